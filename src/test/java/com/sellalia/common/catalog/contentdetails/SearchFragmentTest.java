package com.sellalia.common.catalog.contentdetails;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.sellalia.smosh.AppStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

/** Job 28: search from the search/<q> deep link shows the results. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SearchFragmentTest {

	@Test
	public void searchDeepLinkShowsTheResults() {
		Activity activity = AppStart.launch("smosh://search/Sketch");
		List<String> screen = AppStart.screenTexts(activity);
		System.out.println("search: " + screen);
		assertTrue(screen.toString(), screen.contains("Results for \"Sketch\""));
		screen = screen.subList(screen.indexOf("Results for \"Sketch\""), screen.size());
		assertTrue(screen.contains("Sketch: The Job Interview"));
		assertTrue(screen.contains("Sketch: Haunted Apartment"));
		assertFalse(screen.contains("Games Night: Retro Racers"));
	}
}
