/*
 * Checks NmeaParser on full and short RMC sentences, and LocationParser on .loc lines, including
 * lines with the wrong field count or unreadable numbers.
 */
package com.quavedor.ljsoft.smarttracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParsersTest {

	@Test
	public void rmcSentenceIsDecoded() {
		NmeaParser south = new NmeaParser();
		south.parse("$GPRMC,081836.250,A,3751.65,S,14507.36,E,010.0,359.9,130911,011.3,E*62");
		// Status A gives accuracy 1, and status V gives 0.
		assertEquals(1f, south.getAccuracy(), 0f);
		TimeZone zone = TimeZone.getDefault();
		// Time must not depend on the device's zone, so it is read again under a zone nine hours
		// from UTC.
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+09:00"));
		try {
			// 2011-09-13 08:18:36.250 UTC, also on a device whose zone is not UTC
			assertEquals(1315901916250L, south.getTime());
		} finally {
			TimeZone.setDefault(zone);
		}
		// Positions in ddmm.mm become degrees plus minutes over 60, negated for S and for W.
		assertEquals(-(37 + 51.65 / 60), south.getLatitude(), 1e-9);
		assertEquals(145 + 7.36 / 60, south.getLongitude(), 1e-9);
		// 10.0 knots is 18.52 km/h, kept as 18; bearing 359.9 is kept as 359.
		assertEquals(18, south.getSpeed());
		assertEquals(359, south.getBearing());
		NmeaParser north = new NmeaParser();
		north.parse("$GPRMC,235959.999,V,4807.038,N,01131.000,W,0,0,311219,,*1A");
		assertEquals(0f, north.getAccuracy(), 0f);
		assertEquals(1577836799999L, north.getTime());
		assertEquals(48 + 7.038 / 60, north.getLatitude(), 1e-9);
		assertEquals(-(11 + 31.0 / 60), north.getLongitude(), 1e-9);
	}

	@Test
	public void shortSentenceLeavesFieldsUnset() {
		NmeaParser parser = new NmeaParser();
		// This sentence lacks the last fields and the checksum, so time and accuracy stay unset:
		// accuracy is null and both getters return 0.
		parser.parse("$GPRMC,081836,A,3751.65,S,14507.36,E,000.0,360.0,130998");
		assertNull(parser.accuracy);
		assertEquals(0, parser.getTime());
		assertEquals(0f, parser.getAccuracy(), 0f);
	}

	@Test
	public void locLineIsReadBack() {
		LocationParser parser = new LocationParser();
		parser.parse("127.1,37.5,40.0,8.0,90.0,1.5,1300000000000");
		// Lines with six or eight fields are ignored, so the first line's values remain.
		parser.parse("1,2,3,4,5,6");
		parser.parse("1,2,3,4,5,6,7,8");
		assertEquals(127.1, parser.getLongitude(), 0);
		assertEquals(37.5, parser.getLatitude(), 0);
		assertEquals(40.0, parser.getAltitude(), 0);
		assertEquals(8f, parser.getAccuracy(), 0f);
		assertEquals(90f, parser.getBearing(), 0f);
		assertEquals(1.5f, parser.getSpeed(), 0f);
		assertEquals(1300000000000L, parser.getTime());
		// Unreadable numbers come out as 0 instead of throwing.
		parser.parse("east,37.5,40.0,8.0,90.0,1.5,noon");
		assertEquals(0, parser.getLongitude(), 0);
		assertEquals(0, parser.getTime());
	}
}
