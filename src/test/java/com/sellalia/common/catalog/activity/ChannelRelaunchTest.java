package com.sellalia.common.catalog.activity;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.sellalia.smosh.AppStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

/** The launcher started again in a live process: the channel pages loaded before are reused. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ChannelRelaunchTest {

	@Test
	public void secondStartShowsTheFirstChannelsItems() {
		Activity first = AppStart.launch(null);
		// The user backs out of the app
		first.finish();
		AppStart.launched.destroy();
		Activity second = AppStart.launch(null);
		List<String> screen = AppStart.screenTexts(second);
		// stubs/server/content.json: the menu's first channel "home", newest videos first
		assertTrue(screen.toString(), screen.contains("Food Battle: The Final Round"));
		assertTrue(screen.toString(), screen.contains("Sketch: The Job Interview"));
	}
}
