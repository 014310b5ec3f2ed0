/*
 * Exercises the menu that a long press on a session row opens. Each test records stopped sessions
 * through TestApp, picks an entry with choose, then checks what that entry produced: the files
 * written under /sdcard/gpslogger, the intent started, or the rows left in the list and the
 * database. TestApp.record waits for the writer thread, so every point is stored before the menu
 * acts.
 */
package com.quavedor.ljsoft.smarttracker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ListMenuTest {
	/**
	 * Indices of the entries in the menu dialog's item list, in the order the app shows them.
	 * clickOnItem takes these indices, so they must change if the menu's order does.
	 */
	private static final int EMAIL = 0, DRAW_MAP = 1, SD_CARD = 2, DELETE = 3, DELETE_ALL = 4;

	@Test
	public void sdCardWritesNmeaAndLocFiles() throws Exception {
		SmartTracker tracker = TestApp.launch();
		// Three points with Spot pressed before the third one (index 2), so the session holds one
		// RMC sentence and three location rows.
		String id = TestApp.record(tracker, "trip a/b", 3, 2);
		choose(tracker, 0, SD_CARD);
		// File names take the session id with colons turned into dots, then an underscore and the
		// session name with '/' and ' ' also turned into dots, so "trip a/b" becomes "trip.a.b".
		String base = "/sdcard/gpslogger/" + id.replace(":", ".") + "_trip.a.b";
		try {
			assertEquals(TestApp.RMC_A, read(base + ".nmea"));
			// Each .loc line is longitude, latitude, altitude, accuracy, bearing, speed and time
			// in milliseconds, in the values TestApp.fix sets, one line per point.
			assertEquals("127.0,37.0,40.0,8.0,90.0,1.0,1300000000000\n"
					+ "128.0,38.0,40.0,8.0,90.0,1.0,1300000000000\n"
					+ "129.0,39.0,40.0,8.0,90.0,1.0,1300000000000\n", read(base + ".loc"));
		} finally {
			// Deleted in finally so that a failed assertion leaves no files on the card for later
			// runs.
			new File(base + ".nmea").delete();
			new File(base + ".loc").delete();
		}
	}

	@Test
	public void emailSendsTheLocFile() throws Exception {
		SmartTracker tracker = TestApp.launch();
		String id = TestApp.record(tracker, "trip", 3, 2);
		choose(tracker, 0, EMAIL);
		String filename = id.replace(":", ".") + "_trip";
		// The send intent is wrapped in a chooser, so the mail intent is read from the chooser's
		// EXTRA_INTENT.
		Intent chooser = shadowOf(tracker).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("[Smart Tracker] trip", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(filename, mail.getStringExtra(Intent.EXTRA_TEXT));
		// The attachment is the .loc file as a file URI; the next check confirms the file exists
		// with one line per point.
		assertEquals(Uri.parse("file:///sdcard/gpslogger/" + filename + ".loc"),
				mail.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals(3, read("/sdcard/gpslogger/" + filename + ".loc").split("\n").length);
		new File("/sdcard/gpslogger/" + filename + ".nmea").delete();
		new File("/sdcard/gpslogger/" + filename + ".loc").delete();
	}

	@Test
	public void deleteAndDeleteAllRemoveSessions() throws Exception {
		SmartTracker tracker = TestApp.launch();
		String older = TestApp.record(tracker, "one", 3, 2);
		// Ids are time stamps to the millisecond, so the pause keeps the two ids apart; the list
		// shows the newer session at position 0.
		Thread.sleep(10);
		String newer = TestApp.record(tracker, "two", 3, 2);
		choose(tracker, 0, DELETE);
		assertEquals(1, tracker.lvTrackingList.getCount());
		// A deleted session reads back from getTracking with an empty trackingId, and its location
		// and NMEA rows are gone.
		assertEquals("", tracker.smartTrackerDb.getTracking(newer).trackingId);
		assertEquals(0, TestApp.count(tracker.smartTrackerDb.queryLocationData(newer)));
		assertEquals(0, TestApp.count(tracker.smartTrackerDb.queryNmeaData(newer)));
		// Deleting one session leaves the other session's points in place.
		assertEquals(3, TestApp.count(tracker.smartTrackerDb.queryLocationData(older)));
		// After the first delete the older session is the only row, at position 0; Delete all then
		// empties the list and both tables.
		choose(tracker, 0, DELETE_ALL);
		assertEquals(0, tracker.lvTrackingList.getCount());
		assertEquals(0, TestApp.count(tracker.smartTrackerDb.queryLocationData(older)));
		assertEquals(0, TestApp.count(tracker.smartTrackerDb.queryNmeaData(older)));
	}

	@Test
	public void drawMapOpensTheSessionMap() throws Exception {
		SmartTracker tracker = TestApp.launch();
		String id = TestApp.record(tracker, "trip", 3, 2);
		choose(tracker, 0, DRAW_MAP);
		Intent map = shadowOf(tracker).getNextStartedActivity();
		assertEquals(SmartGoogleMaps.class.getName(), map.getComponent().getClassName());
		// The map screen receives the session id under the extra "indexId".
		assertEquals(id, map.getStringExtra("indexId"));
	}

	/** Long press on a list row, then the menu entry. */
	static void choose(SmartTracker tracker, int position, int entry) {
		ListView list = tracker.lvTrackingList;
		list.getOnItemLongClickListener().onItemLongClick(list, TestApp.row(tracker, position),
				position, position);
		TestApp.idle();
		shadowOf(TestApp.dialog()).clickOnItem(entry);
		TestApp.idle();
	}

	private static String read(String path) throws Exception {
		// Reads the whole file into one string in the platform's default charset.
		return new String(Files.readAllBytes(new File(path).toPath()));
	}
}
