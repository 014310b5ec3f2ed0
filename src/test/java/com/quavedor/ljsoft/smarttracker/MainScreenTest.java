package com.quavedor.ljsoft.smarttracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.TextView;

import com.quavedor.ljsoft.common.LJSoftIntro;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	@Test
	public void launcherShowsMainScreenAndStartsIntro() throws Exception {
		SmartTracker tracker = TestApp.launch();
		String screen = TestApp.screen(tracker.findViewById(android.R.id.content));
		System.out.println(screen);
		assertEquals("GPS not ready", text(tracker, R.id.tvGpsStatus));
		assertEquals("Not tracking", text(tracker, R.id.tvTrackingStatus));
		assertEquals("Start", text(tracker, R.id.btnStartTracking));
		assertEquals("View map", text(tracker, R.id.btnViewMapMode));
		assertEquals("Spot", text(tracker, R.id.btnReportSpot));
		assertFalse(tracker.findViewById(R.id.btnReportSpot).isEnabled());
		assertTrue(text(tracker, R.id.tvCopyright).startsWith("Copyright"));
		Intent intro = shadowOf(tracker).getNextStartedActivity();
		assertEquals(LJSoftIntro.class.getName(), intro.getComponent().getClassName());
	}

	@Test
	public void introPlaysFadesIgnoresKeysAndFinishes() throws Exception {
		SmartTracker tracker = TestApp.launch();
		Intent intent = shadowOf(tracker).getNextStartedActivity();
		DataSource spaceseed = DataSource.toDataSource("android.resource://"
				+ tracker.getPackageName() + "/" + R.raw.spaceseed);
		ShadowMediaPlayer.addMediaInfo(spaceseed, new ShadowMediaPlayer.MediaInfo(1000, 0));
		final ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
		ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player[0] = shadow);
		LJSoftIntro intro = Robolectric.buildActivity(LJSoftIntro.class, intent).setup().get();
		assertEquals(spaceseed, player[0].getDataSource());
		// Started, and played through while the intro was set up.
		assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, player[0].getState());
		assertTrue(shadowOf((View) intro.findViewById(R.id.ivIntroLogo)).getAnimations().get(0) instanceof AlphaAnimation);
		intro.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		intro.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(intro.isFinishing());
		for (int i = 0; i < 80 && !intro.isFinishing(); i++) {
			Thread.sleep(100);
		}
		assertTrue(intro.isFinishing());
	}

	private static String text(SmartTracker tracker, int id) {
		return ((TextView) tracker.findViewById(id)).getText().toString();
	}
}
