package com.quavedor.ljsoft.smarttracker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;

/** Plays the user's and the device's part against the app as the launcher starts it. */
final class TestApp {
	static final String RMC_A = "$GPRMC,081836.000,A,3751.65,S,14507.36,E,000.0,360.0,130998,011.3,E*62";

	private TestApp() {
	}

	/** Starts the launcher activity from the package manager's launch intent. */
	static SmartTracker launch() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class);
		return (SmartTracker) Robolectric.buildActivity(launcher, intent).setup().get();
	}

	static ShadowGpsLocationManager gps(SmartTracker tracker) {
		return Shadow.extract(tracker.locationManager);
	}

	static void fix(SmartTracker tracker, double longitude, double latitude, float speed) {
		Location location = new Location("gps");
		location.setLongitude(longitude);
		location.setLatitude(latitude);
		location.setAltitude(40);
		location.setAccuracy(8);
		location.setBearing(90);
		location.setSpeed(speed);
		location.setTime(1300000000000L);
		gps(tracker).simulateLocation(location);
		idle();
	}

	/** Builds the activity's options menu and selects the item with that title. */
	static void selectMenu(Activity activity, String title) {
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getTitle().toString().equals(title)) {
				activity.onOptionsItemSelected(menu.getItem(i));
				idle();
				return;
			}
		}
		throw new AssertionError("no menu item " + title);
	}

	/** Start (No, where it asks to continue), then OK in the name dialog. */
	static void startSession(SmartTracker tracker, String name) {
		click(tracker.findViewById(R.id.btnStartTracking));
		if (dialog().findViewById(R.id.input_text) == null) {
			press(DialogInterface.BUTTON_NEGATIVE);
		}
		((EditText) dialog().findViewById(R.id.input_text)).setText(name);
		press(DialogInterface.BUTTON_POSITIVE);
	}

	/** Stop, then Yes. */
	static void stopSession(SmartTracker tracker) {
		click(tracker.findViewById(R.id.btnStartTracking));
		press(DialogInterface.BUTTON_POSITIVE);
	}

	/**
	 * Records a stopped session: one RMC sentence, then points at longitude 127, 128, ... and
	 * latitude 37, 38, ..., with Spot pressed before point spotAt (at least 2). Returns its id.
	 */
	static String record(SmartTracker tracker, String name, int points, int spotAt) throws Exception {
		startSession(tracker, name);
		String id = tracker.tracking.trackingId;
		gps(tracker).sendNmea(RMC_A);
		for (int i = 0; i < points; i++) {
			if (i == spotAt) {
				click(tracker.findViewById(R.id.btnReportSpot));
			}
			fix(tracker, 127 + i, 37 + i, 1);
		}
		stopSession(tracker);
		awaitLocations(tracker, id, points);
		return id;
	}

	static int count(Cursor cursor) {
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	/** Waits for SmartTrackerDb's writer thread, which writes a flushed batch within 5 s. */
	static int awaitLocations(SmartTracker tracker, String id, int rows) throws InterruptedException {
		for (int i = 0; i < 80 && count(tracker.smartTrackerDb.queryLocationData(id)) < rows; i++) {
			Thread.sleep(100);
		}
		return count(tracker.smartTrackerDb.queryLocationData(id));
	}

	/** The session list's row at that position, as the app's adapter makes it. */
	static View row(SmartTracker tracker, int position) {
		return tracker.lvTrackingList.getAdapter().getView(position, null, tracker.lvTrackingList);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	static void press(int button) {
		dialog().getButton(button).performClick();
		idle();
	}

	static void click(View view) {
		view.performClick();
		idle();
	}

	/** The texts that a view tree shows, one line each. */
	static String screen(View view) {
		if (view instanceof TextView) {
			return ((TextView) view).getText() + "\n";
		}
		StringBuilder texts = new StringBuilder();
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts.append(screen(((ViewGroup) view).getChildAt(i)));
			}
		}
		return texts.toString();
	}
}
