package com.sellalia.smosh;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.sellalia.common.activities.splash.SplashController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

/**
 * The app starts as the start command starts it, its splash ends on its timeout
 * (the ad stand-in fills no ad) and the first channel's items show. A new session's splash:
 * AnalyticsJobTest.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStartTest {

	@Test
	public void startShowsTheFirstChannelsItems() {
		Activity activity = AppStart.launch(null);
		assertFalse(SplashController.isSplashActive());
		List<String> screen = AppStart.screenTexts(activity);
		// stubs/server/content.json: the menu's first channel "home", newest videos first
		assertTrue(screen.toString(), screen.contains("Home"));
		assertTrue(screen.toString(), screen.contains("Food Battle: The Final Round"));
		assertTrue(screen.toString(), screen.contains("Sketch: The Job Interview"));
		assertFalse(screen.toString(), screen.contains("Retry"));
		assertTrue(AppStart.drawerTexts(activity).toString(), AppStart.drawerTexts(activity).contains("Music"));
	}
}
