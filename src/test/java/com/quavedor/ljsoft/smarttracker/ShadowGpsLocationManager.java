package com.quavedor.ljsoft.smarttracker;

import android.location.GpsStatus;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the device's GPS: keeps the GpsStatus and NMEA listeners that the app registers until it
 * removes them, which Robolectric at SDK 35 refuses or drops, so that tests can send status events
 * and sentences.
 */
@Implements(LocationManager.class)
public class ShadowGpsLocationManager extends ShadowLocationManager {
	final List<GpsStatus.Listener> statusListeners = new ArrayList<GpsStatus.Listener>();
	final List<GpsStatus.NmeaListener> nmeaListeners = new ArrayList<GpsStatus.NmeaListener>();

	@Implementation
	protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
		return statusListeners.add(listener);
	}

	@Implementation
	protected boolean addNmeaListener(GpsStatus.NmeaListener listener) {
		return nmeaListeners.add(listener);
	}

	@Implementation
	protected void removeGpsStatusListener(GpsStatus.Listener listener) {
		statusListeners.remove(listener);
	}

	@Implementation
	protected void removeNmeaListener(GpsStatus.NmeaListener listener) {
		nmeaListeners.remove(listener);
	}

	void sendStatus(int event) {
		for (GpsStatus.Listener listener : statusListeners) {
			listener.onGpsStatusChanged(event);
		}
	}

	void sendNmea(String sentence) {
		for (GpsStatus.NmeaListener listener : nmeaListeners) {
			listener.onNmeaReceived(0, sentence);
		}
	}
}
