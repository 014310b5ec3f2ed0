/*
 * Checks the SmartGoogleMaps screen in its three uses: a live map fed with fixes from a running
 * session, the history map of a recorded session, and a map centred on one point, plus the switch
 * between satellite and map views. The map activity is built from the intent that SmartTracker
 * started, and pins renders every overlay as kind, longitude and latitude, so one string compares
 * the whole map.
 */
package com.quavedor.ljsoft.smarttracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PermissionInfo;

import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class MapsTest {

	@Test
	public void liveMapPinsEachFollowingFix() throws Exception {
		SmartTracker tracker = TestApp.launch();
		TestApp.startSession(tracker, "walk");
		TestApp.click(tracker.findViewById(R.id.btnViewMapMode));
		ActivityController<SmartGoogleMaps> controller = Robolectric.buildActivity(SmartGoogleMaps.class,
				shadowOf(tracker).getNextStartedActivity()).setup();
		SmartGoogleMaps map = controller.get();
		// Only senders holding the app's signature permission reach the live map.
		for (ShadowApplication.Wrapper receiver : shadowOf(map.getApplication()).getRegisteredReceivers()) {
			assertEquals(PermissionInfo.PROTECTION_SIGNATURE, map.getPackageManager()
					.getPermissionInfo(receiver.broadcastPermission, 0).getProtection());
		}
		// The user leaves the map and comes back to it.
		controller.pause().stop().start().resume().pause().stop().start().resume();
		// Fixes reach the main screen's location listener, and the map must still receive them
		// after the pause and resume cycles; Spot pressed before the third fix makes that pin a
		// spot.
		TestApp.fix(tracker, 127, 37, 1);
		TestApp.fix(tracker, 128, 38, 1);
		TestApp.click(tracker.findViewById(R.id.btnReportSpot));
		TestApp.fix(tracker, 129, 39, 1);
		assertEquals("trace 127 37;trace 128 38;spot 129 39;", pins(map));
	}

	@Test
	public void historyMapPinsStartEndSpotsAndEveryThirdPoint() throws Exception {
		SmartTracker tracker = TestApp.launch();
		// Ten points with Spot pressed before index 4, so the fifth point, at 131 and 41, is the
		// spot.
		TestApp.record(tracker, "walk", 10, 4);
		// Entry 1 is Draw map in the list menu.
		ListMenuTest.choose(tracker, 0, 1);
		SmartGoogleMaps map = open(tracker);
		// History pins are added after the map is set up, so this polls up to 100 times at 50 ms
		// until five overlays exist.
		for (int i = 0; i < 100 && mapView(map).getOverlays().size() < 5; i++) {
			Thread.sleep(50);
			TestApp.idle();
		}
		// Start and end mark indices 0 and 9 and the spot index 4; trace pins fall at index 3,
		// three points after the start, and at index 7, three points after the spot, while index 6
		// gets none.
		assertEquals("start 127 37;trace 130 40;spot 131 41;trace 134 44;end 136 46;", pins(map));
		// Overlay 1 is the first trace pin; its title holds the point's index and its snippet the
		// coordinates.
		OverlayItem item = ((SmartItemizedOverlay) mapView(map).getOverlays().get(1)).getItem(0);
		assertEquals("Point[3]", item.getTitle());
		assertEquals("Longitude:130.0\nLatitude:40.0", item.getSnippet());
	}

	@Test
	public void menuSwitchesSatelliteAndMap() throws Exception {
		SmartTracker tracker = TestApp.launch();
		TestApp.click(tracker.findViewById(R.id.btnViewMapMode));
		SmartGoogleMaps map = open(tracker);
		TestApp.selectMenu(map, "Satellite");
		assertTrue(mapView(map).isSatellite());
		TestApp.selectMenu(map, "Map");
		assertFalse(mapView(map).isSatellite());
	}

	@Test
	public void showMapOpensOnThePoint() throws Exception {
		SmartTracker tracker = TestApp.launch();
		// LocationInfo is an inner class, so it is created through the database instance.
		SmartTrackerDb.LocationInfo point = tracker.smartTrackerDb.new LocationInfo();
		point.trackingId = "none";
		point.longitude = "126.5";
		point.latitude = "-33.25";
		point.spot = "Y";
		point.pinType = "spot";
		// showMap only starts the map intent; open then builds the activity from it.
		tracker.showMap(point);
		SmartGoogleMaps map = open(tracker);
		assertEquals("spot 126.5 -33.25;", pins(map));
		// E6 coordinates are degrees times a million, so -33.25 becomes -33250000; the map is
		// centred on the point.
		assertEquals(-33250000, mapView(map).getMapCenter().getLatitudeE6());
	}

	/** Creates the map screen from the intent that SmartTracker started: the device's part. */
	private static SmartGoogleMaps open(SmartTracker tracker) {
		SmartGoogleMaps map = Robolectric.buildActivity(SmartGoogleMaps.class,
				shadowOf(tracker).getNextStartedActivity()).setup().get();
		TestApp.idle();
		return map;
	}

	private static MapView mapView(SmartGoogleMaps map) {
		return (MapView) map.findViewById(R.id.mapView);
	}

	/** Each pin as its kind (by drawable and spot flag), longitude and latitude. */
	private static String pins(SmartGoogleMaps map) {
		// Parallel arrays: a pin's drawable resource picks its kind, and the spot flag must be set
		// on the spot kind and on no other.
		int[] drawables = { R.drawable.pin_start, R.drawable.pin_end, R.drawable.pin_spot, R.drawable.pin_trace };
		String[] kinds = { "start", "end", "spot", "trace" };
		StringBuilder pins = new StringBuilder();
		for (Overlay overlay : mapView(map).getOverlays()) {
			SmartItemizedOverlay pin = (SmartItemizedOverlay) overlay;
			int drawable = shadowOf(pin.getDefaultMarker()).getCreatedFromResId();
			for (int i = 0; i < kinds.length; i++) {
				if (drawables[i] == drawable) {
					assertEquals(kinds[i].equals("spot"), pin.spot);
					pins.append(kinds[i]);
				}
			}
			// Only each overlay's first item is read, one pin per overlay; dividing E6 values by
			// 1e6 gives degrees.
			pins.append(' ').append(pin.getItem(0).getPoint().getLongitudeE6() / 1e6)
					.append(' ').append(pin.getItem(0).getPoint().getLatitudeE6() / 1e6).append(';');
		}
		// Whole degrees print as 127.0, so the trailing ".0" is dropped: "127.0 37.0;" becomes
		// "127 37;".
		return pins.toString().replace(".0 ", " ").replace(".0;", ";");
	}
}
