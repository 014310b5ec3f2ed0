/*
 * Checks that the minimum distance and minimum time chosen in Settings are used in the GPS request
 * the next time SmartTracker starts.
 */
package com.quavedor.ljsoft.smarttracker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.location.LocationRequest;
import android.preference.ListPreference;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Test
	public void chosenLimitsAreRequestedAtTheNextStart() throws Exception {
		SmartTracker tracker = TestApp.launch();
		// With no choice made yet, the request has interval 0.
		assertEquals(0, request(tracker).getIntervalMillis());
		shadowOf(tracker).getNextStartedActivity();
		TestApp.selectMenu(tracker, "Settings");
		Settings settings = Robolectric.buildActivity(Settings.class,
				shadowOf(tracker).getNextStartedActivity()).setup().get();
		ListPreference distance = (ListPreference) settings.findPreference("settings_item_distance");
		ListPreference minTime = (ListPreference) settings.findPreference("settings_item_mintime");
		assertEquals("Minimum distance", distance.getTitle());
		assertEquals("Minimum time", minTime.getTitle());
		// Values are stored as strings: distance in meters and minimum time in milliseconds, read
		// at the next launch.
		distance.setValue("50");
		minTime.setValue("10000");
		LocationRequest next = request(TestApp.launch());
		assertEquals(50f, next.getMinUpdateDistanceMeters(), 0f);
		assertEquals(10000, next.getIntervalMillis());
	}

	private static LocationRequest request(SmartTracker tracker) {
		List<LocationRequest> requests = TestApp.gps(tracker).getLocationRequests("gps");
		// The last request belongs to the newest registration.
		return requests.get(requests.size() - 1);
	}
}
