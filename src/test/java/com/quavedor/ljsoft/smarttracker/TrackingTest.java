/*
 * Checks the life of a tracking session on the main screen: starting with a name, cancelling,
 * recording points and spots, stopping, continuing a stopped session, and how the session list
 * orders and marks rows. Points are written by SmartTrackerDb's writer thread, so tests wait
 * through TestApp.awaitLocations before reading rows. Fixes that arrive while no session is
 * running are not saved.
 */
package com.quavedor.ljsoft.smarttracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
	@Test
	public void newSessionIsStoredAndShown() throws Exception {
		SmartTracker tracker = TestApp.launch();
		TestApp.startSession(tracker, "walk");
		String id = tracker.tracking.trackingId;
		// The id is a time stamp: three two-digit date fields, then a time to the millisecond.
		assertTrue(id, id.matches("\\d\\d\\.\\d\\d\\.\\d\\d-\\d\\d:\\d\\d:\\d\\d\\.\\d\\d\\d"));
		assertEquals("walk", tracker.smartTrackerDb.getTracking(id).trackingName);
		assertEquals("Tracking: walk", text(tracker.findViewById(R.id.tvTrackingStatus)));
		assertEquals("Stop", text(tracker.findViewById(R.id.btnStartTracking)));
		assertEquals(1, tracker.lvTrackingList.getCount());
		View row = TestApp.row(tracker, 0);
		// While the session runs, a row shows the id as its name and only the session name as its
		// info.
		assertEquals(id, text(row.findViewById(R.id.tvIndexName)));
		assertEquals("walk", text(row.findViewById(R.id.tvIndexInfo)));
	}

	@Test
	public void cancelLeavesTrackingOff() throws Exception {
		SmartTracker tracker = TestApp.launch();
		TestApp.click(tracker.findViewById(R.id.btnStartTracking));
		TestApp.press(DialogInterface.BUTTON_NEGATIVE);
		// A fix after Cancel must not turn saving on.
		TestApp.fix(tracker, 127.1, 37.5, 1);
		assertFalse(tracker.bSavingDb);
		assertEquals("Not tracking", text(tracker.findViewById(R.id.tvTrackingStatus)));
		assertEquals("Start", text(tracker.findViewById(R.id.btnStartTracking)));
		assertEquals(0, tracker.lvTrackingList.getCount());
	}

	@Test
	public void pointsAndSpotAreRecordedAndStopEndsTheSession() throws Exception {
		SmartTracker tracker = TestApp.launch();
		TestApp.startSession(tracker, "walk");
		String id = tracker.tracking.trackingId;
		TestApp.fix(tracker, 127.1, 37.5, 1);
		// Spot stays disabled after the first fix and is enabled by the second.
		assertFalse(tracker.findViewById(R.id.btnReportSpot).isEnabled());
		TestApp.fix(tracker, 127.2, 37.6, 1);
		assertTrue(tracker.findViewById(R.id.btnReportSpot).isEnabled());
		TestApp.click(tracker.findViewById(R.id.btnReportSpot));
		assertEquals("The next point is saved as a spot.", ShadowToast.getTextOfLatestToast());
		// The spot marks only the next point: 127.3 is saved with Y and 127.4 goes back to N.
		TestApp.fix(tracker, 127.3, 37.7, 1);
		TestApp.fix(tracker, 127.4, 37.8, 1);
		TestApp.stopSession(tracker);
		assertEquals(4, TestApp.awaitLocations(tracker, id, 4));
		Cursor cursor = tracker.smartTrackerDb.queryLocationData(id);
		StringBuilder points = new StringBuilder();
		while (cursor.moveToNext()) {
			// Column 2 holds the longitude and column 9 the spot flag.
			points.append(cursor.getString(2)).append(' ').append(cursor.getString(9)).append(';');
		}
		cursor.close();
		assertEquals("127.1 N;127.2 N;127.3 Y;127.4 N;", points.toString());

		// Stop writes the end date, which the row then shows in brackets after the name.
		String endDate = tracker.smartTrackerDb.getTracking(id).endDate;
		assertTrue(endDate, endDate.matches("\\d{4}\\.\\d\\d\\.\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		assertEquals("Not tracking", text(tracker.findViewById(R.id.tvTrackingStatus)));
		assertEquals("Start", text(tracker.findViewById(R.id.btnStartTracking)));
		assertFalse(tracker.findViewById(R.id.btnReportSpot).isEnabled());
		assertEquals("walk [" + endDate + "]", text(TestApp.row(tracker, 0).findViewById(R.id.tvIndexInfo)));
	}

	@Test
	public void pointsAreFlushedPastOneHundred() throws Exception {
		SmartTracker tracker = TestApp.launch();
		TestApp.startSession(tracker, "long");
		String id = tracker.tracking.trackingId;
		// A hundred points stay buffered: after 5.5 s, longer than the writer's 5 s, none are
		// stored; the 101st fix flushes all 101.
		for (int i = 0; i < 100; i++) {
			TestApp.fix(tracker, 127 + i / 1000.0, 37.5, 1);
		}
		Thread.sleep(5500);
		assertEquals(0, TestApp.count(tracker.smartTrackerDb.queryLocationData(id)));
		TestApp.fix(tracker, 128, 37.5, 1);
		assertEquals(101, TestApp.awaitLocations(tracker, id, 101));
	}

	@Test
	public void onlyNewValidRmcSentencesAreStored() throws Exception {
		SmartTracker tracker = TestApp.launch();
		TestApp.startSession(tracker, "nmea");
		String id = tracker.tracking.trackingId;
		// The same sentence one second later.
		String second = TestApp.RMC_A.replace("081836", "081837");
		// RMC_A twice, a copy with status V, a GGA sentence and a later RMC; only the first RMC_A
		// and the later one are stored, while the repeat, the V fix and the GGA sentence are
		// dropped.
		String[] sentences = { TestApp.RMC_A, TestApp.RMC_A, TestApp.RMC_A.replace(",A,", ",V,"),
				"$GPGGA,081838,3751.65,S,14507.36,E,1,05,1.5,280.2,M,-34.0,M,,,*75", second };
		for (String sentence : sentences) {
			TestApp.gps(tracker).sendNmea(sentence);
		}
		// One fix before stopping gives awaitLocations a row to wait for before the NMEA rows are
		// read.
		TestApp.fix(tracker, 127.1, 37.5, 1);
		TestApp.stopSession(tracker);
		TestApp.awaitLocations(tracker, id, 1);
		Cursor cursor = tracker.smartTrackerDb.queryNmeaData(id);
		assertEquals(2, cursor.getCount());
		cursor.moveToFirst();
		assertEquals(TestApp.RMC_A, cursor.getString(2));
		cursor.moveToNext();
		assertEquals(second, cursor.getString(2));
		cursor.close();
	}

	@Test
	public void startAfterStopOffersToContinue() throws Exception {
		SmartTracker tracker = TestApp.launch();
		TestApp.startSession(tracker, "walk");
		String id = tracker.tracking.trackingId;
		TestApp.gps(tracker).sendNmea(TestApp.RMC_A);
		TestApp.fix(tracker, 127.1, 37.5, 1);
		TestApp.stopSession(tracker);
		// After a stop, Start asks to continue; No leads to the name dialog for a new session, and
		// Cancel there leaves tracking off.
		TestApp.click(tracker.findViewById(R.id.btnStartTracking));
		assertEquals("[walk] Continue this session?", shadowOf(TestApp.dialog()).getMessage().toString());
		TestApp.press(DialogInterface.BUTTON_NEGATIVE);
		assertNotNull(TestApp.dialog().findViewById(R.id.input_text));
		TestApp.press(DialogInterface.BUTTON_NEGATIVE);
		TestApp.click(tracker.findViewById(R.id.btnStartTracking));
		// Yes resumes the same session id and adds no list row.
		TestApp.press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(tracker.bSavingDb);
		assertEquals(id, tracker.tracking.trackingId);
		assertEquals("Tracking: walk", text(tracker.findViewById(R.id.tvTrackingStatus)));
		assertEquals(1, tracker.lvTrackingList.getCount());
		// A new second, so the sentence is not dropped as a repeat.
		TestApp.gps(tracker).sendNmea(TestApp.RMC_A.replace("081836", "081837"));
		TestApp.fix(tracker, 127.2, 37.6, 1);
		TestApp.stopSession(tracker);
		// Both stops' rows are written, though the second flush comes before the writer runs.
		assertEquals(2, TestApp.awaitLocations(tracker, id, 2));
		assertEquals(2, TestApp.count(tracker.smartTrackerDb.queryNmeaData(id)));
	}

	@Test
	public void listIsNewestFirstAndMarksOnlyTheRunningSession() throws Exception {
		SmartTracker tracker = TestApp.launch();
		// Empty names are accepted; rows are told apart by id.
		TestApp.startSession(tracker, "");
		String first = tracker.tracking.trackingId;
		TestApp.stopSession(tracker);
		// Ids are stamped to the millisecond, so the pause keeps them apart and the second session
		// sorts first.
		Thread.sleep(10);
		TestApp.startSession(tracker, "");
		String second = tracker.tracking.trackingId;
		assertEquals(second, text(TestApp.row(tracker, 0).findViewById(R.id.tvIndexName)));
		assertEquals(first, text(TestApp.row(tracker, 1).findViewById(R.id.tvIndexName)));
		// Only the running session's row shows the location icon; after the stop every row hides
		// it.
		assertEquals(View.VISIBLE, TestApp.row(tracker, 0).findViewById(R.id.ivLocation).getVisibility());
		assertEquals(View.GONE, TestApp.row(tracker, 1).findViewById(R.id.ivLocation).getVisibility());
		TestApp.stopSession(tracker);
		assertEquals(View.GONE, TestApp.row(tracker, 0).findViewById(R.id.ivLocation).getVisibility());
		assertEquals(View.GONE, TestApp.row(tracker, 1).findViewById(R.id.ivLocation).getVisibility());
	}

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}
}
