/*
 * Checks the main SmartTracker screen as the launcher opens it: its first texts, the intro
 * activity it starts, how GPS fixes and status events are shown, the back-key exit confirmation,
 * the Quit menu, and the removal of its GPS listeners on destroy. Each test launches a fresh
 * activity and drives it through ShadowGpsLocationManager and the shadow dialogs, idling the main
 * looper after each step so that posted work has run before the assertions.
 */
package com.quavedor.ljsoft.smarttracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.location.GpsStatus;
import android.os.Process;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavedor.ljsoft.common.LJSoftIntro;

import java.text.SimpleDateFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	@Test
	public void launcherShowsMainScreenAndStartsIntro() throws Exception {
		SmartTracker tracker = TestApp.launch();
		String screen = TestApp.screen(tracker.findViewById(android.R.id.content));
		// Prints the texts of the whole view tree to help read a failing layout check; nothing is
		// asserted on it.
		System.out.println(screen);
		assertEquals("GPS not ready", text(tracker, R.id.tvGpsStatus));
		assertEquals("Not tracking", text(tracker, R.id.tvTrackingStatus));
		assertEquals("Start", text(tracker, R.id.btnStartTracking));
		assertEquals("View map", text(tracker, R.id.btnViewMapMode));
		assertEquals("Spot", text(tracker, R.id.btnReportSpot));
		// Spot is off at launch; TrackingTest shows it turns on only after the second fix of a
		// running session.
		assertFalse(tracker.findViewById(R.id.btnReportSpot).isEnabled());
		assertTrue(text(tracker, R.id.tvCopyright).startsWith("Copyright"));
		// The intro is started while the main screen is set up, so its intent is among the started
		// activities.
		Intent intro = shadowOf(tracker).getNextStartedActivity();
		assertEquals(LJSoftIntro.class.getName(), intro.getComponent().getClassName());
	}

	@Test
	public void introPlaysFadesIgnoresKeysAndFinishes() throws Exception {
		SmartTracker tracker = TestApp.launch();
		Intent intent = shadowOf(tracker).getNextStartedActivity();
		// Registers the intro's sound resource with the media shadow as 1000 ms long with no
		// preparation delay, so that a player for it can be created and run to its end.
		DataSource spaceseed = DataSource.toDataSource("android.resource://"
				+ tracker.getPackageName() + "/" + R.raw.spaceseed);
		ShadowMediaPlayer.addMediaInfo(spaceseed, new ShadowMediaPlayer.MediaInfo(1000, 0));
		final ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
		// Keeps the shadow of the player that gets created, so its data source and final state can
		// be checked.
		ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player[0] = shadow);
		ActivityController<LJSoftIntro> controller = Robolectric.buildActivity(LJSoftIntro.class, intent).setup();
		LJSoftIntro intro = controller.get();
		assertEquals(spaceseed, player[0].getDataSource());
		// Started, played through while the intro was set up, then released.
		assertEquals(ShadowMediaPlayer.State.END, player[0].getState());
		assertTrue(shadowOf((View) intro.findViewById(R.id.ivIntroLogo)).getAnimations().get(0) instanceof AlphaAnimation);
		// A full back press, down then up; the intro must ignore it and stay open.
		intro.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		intro.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(intro.isFinishing());
		// Rotated: the recreated intro closes by itself too.
		intro = controller.recreate().get();
		// Polls up to 80 times at 100 ms, about 8 s, for the recreated intro to finish on its own.
		for (int i = 0; i < 80 && !intro.isFinishing(); i++) {
			Thread.sleep(100);
		}
		assertTrue(intro.isFinishing());
	}

	@Test
	public void fixesShowLocation() throws Exception {
		SmartTracker tracker = TestApp.launch();
		// Speed is given in m/s and shown in km/h: 10 × 3.6 = 36.0 here, and 5 × 3.6 = 18.0 for
		// the second fix.
		TestApp.fix(tracker, 127.1, 37.5, 10);
		String first = text(tracker, R.id.tvLocationInformation);
		assertTrue(first, first.contains("Longitude:127.1˚") && first.contains("Latitude:37.5˚"));
		assertTrue(first, first.contains("Altitude:40.0m") && first.contains("Accuracy:8.0m"));
		assertTrue(first, first.contains("Bearing:90.0˚") && first.contains("Speed:36.0km/h"));
		// The first fix after launch has index 0, and its time is the fixed timestamp from
		// TestApp.fix, formatted in the default zone.
		assertTrue(first, first.contains(" - Index:0\n") && first.contains("Time:"
				+ new SimpleDateFormat("yyyy.MM.dd HH:mm:ss").format(1300000000000L)));
		TestApp.fix(tracker, 126.9, 37.6, 5);
		String second = text(tracker, R.id.tvLocationInformation);
		assertTrue(second, second.contains("Longitude:126.9˚") && second.contains("Speed:18.0km/h"));
	}

	@Test
	public void destroyedScreenStopsListening() throws Exception {
		// Built with a controller instead of TestApp.launch so that the test can drive pause, stop
		// and destroy itself.
		ActivityController<SmartTracker> controller = Robolectric.buildActivity(SmartTracker.class).setup();
		ShadowGpsLocationManager gps = TestApp.gps(controller.get());
		controller.pause().stop().destroy();
		// All three listener kinds must be gone after destroy, or the shadow would still hand
		// fixes, status events and sentences to the destroyed activity.
		assertTrue(gps.getLocationUpdateListeners().isEmpty());
		assertTrue(gps.statusListeners.isEmpty());
		assertTrue(gps.nmeaListeners.isEmpty());
	}

	@Test
	public void statusEventsSetTextAndIcon() throws Exception {
		SmartTracker tracker = TestApp.launch();
		// The last event, 99, is none of the GpsStatus constants and must fall to the default text
		// and icon.
		int[] events = { GpsStatus.GPS_EVENT_FIRST_FIX, GpsStatus.GPS_EVENT_SATELLITE_STATUS,
				GpsStatus.GPS_EVENT_STARTED, GpsStatus.GPS_EVENT_STOPPED, 99 };
		String[] texts = { "Status: First fix", "Status: Satellites in view", "Status: GPS started",
				"Status: GPS stopped", "No GPS event" };
		// Only GPS_EVENT_STOPPED and the unknown event give the off icon; the other three give the
		// on icon.
		int[] icons = { R.drawable.gps_on, R.drawable.gps_on, R.drawable.gps_on, R.drawable.gps_off,
				R.drawable.gps_off };
		for (int i = 0; i < events.length; i++) {
			TestApp.gps(tracker).sendStatus(events[i]);
			TestApp.idle();
			assertEquals(texts[i], text(tracker, R.id.tvGpsStatus));
			ImageView icon = (ImageView) tracker.findViewById(R.id.ivGps);
			// getCreatedFromResId tells which drawable resource the icon was loaded from.
			assertEquals(icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
		}
	}

	@Test
	public void backTwiceThenOkEndsTheProcess() throws Exception {
		// One back arms the exit and the dialog asks for another back; a second back asks to exit,
		// where No disarms it, so the third back only arms again and the fourth back with OK ends
		// the process.
		SmartTracker tracker = TestApp.launch();
		back(tracker);
		assertEquals("Press Back once more to exit.", shadowOf(TestApp.dialog()).getMessage());
		TestApp.press(DialogInterface.BUTTON_POSITIVE);
		back(tracker);
		assertEquals("Exit Smart Tracker?", shadowOf(TestApp.dialog()).getMessage());
		TestApp.press(DialogInterface.BUTTON_NEGATIVE);
		back(tracker);
		assertEquals("Press Back once more to exit.", shadowOf(TestApp.dialog()).getMessage());
		TestApp.press(DialogInterface.BUTTON_POSITIVE);
		back(tracker);
		TestApp.press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void buttonBetweenBacksDisarmsExit() throws Exception {
		// A button click between the two backs disarms the exit, so the second back only arms it
		// again and the process stays alive.
		SmartTracker tracker = TestApp.launch();
		back(tracker);
		TestApp.press(DialogInterface.BUTTON_POSITIVE);
		TestApp.click(tracker.findViewById(R.id.btnViewMapMode));
		back(tracker);
		assertEquals("Press Back once more to exit.", shadowOf(TestApp.dialog()).getMessage());
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void quitEndsTheProcess() throws Exception {
		SmartTracker tracker = TestApp.launch();
		// Quit ends the process at once, without the back-key dialogs.
		TestApp.selectMenu(tracker, "Quit");
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void copyrightOpensVendorSite() throws Exception {
		SmartTracker tracker = TestApp.launch();
		TestApp.click(tracker.findViewById(R.id.tvCopyright));
		Intent view = shadowOf(tracker).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://m.tracker-vendor.example", view.getDataString());
	}

	private static void back(SmartTracker tracker) {
		// Sends a full press, down then up, and idles so the dialog the app shows becomes the
		// latest dialog for the next check.
		tracker.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		tracker.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		TestApp.idle();
	}

	private static String text(SmartTracker tracker, int id) {
		return ((TextView) tracker.findViewById(id)).getText().toString();
	}
}
