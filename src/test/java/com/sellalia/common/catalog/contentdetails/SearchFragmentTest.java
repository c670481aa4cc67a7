package com.sellalia.common.catalog.contentdetails;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;

import com.sellalia.smosh.AppStart;
import com.smosh.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

/** Job 28: search (action bar field, system search intent, deep link) shows the results. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SearchFragmentTest {

	private static List<String> results(Activity activity, String query) {
		List<String> screen = AppStart.screenTexts(activity);
		System.out.println("search: " + screen);
		String heading = "Results for \"" + query + "\"";
		assertTrue(screen.toString(), screen.contains(heading));
		return screen.subList(screen.indexOf(heading), screen.size());
	}

	@Test
	public void searchDeepLinkShowsTheResults() {
		Activity activity = AppStart.launch("smosh://search/Sketch");
		List<String> screen = results(activity, "Sketch");
		assertTrue(screen.contains("Sketch: The Job Interview"));
		assertTrue(screen.contains("Sketch: Haunted Apartment"));
		assertFalse(screen.contains("Games Night: Retro Racers"));
	}

	@Test
	public void actionBarSearchFieldShowsTheResultsAndATapOpensOne() {
		Activity activity = AppStart.launch(null);
		MenuItem item = shadowOf(activity).getOptionsMenu().findItem(R.id.menu_search);
		assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_search));
		MenuItemCompat.expandActionView(item);
		AppStart.settle(activity, 500);
		// Typed and submitted as a person would.
		((SearchView) MenuItemCompat.getActionView(item)).setQuery("Games Night", true);
		AppStart.settle(activity, 4000);
		List<String> screen = results(activity, "Games Night");
		assertTrue(screen.contains("Games Night: Retro Racers"));
		assertTrue(screen.contains("Games Night: Puzzle Panic"));
		assertFalse(screen.contains("Sketch: Haunted Apartment"));

		AppStart.tap(activity, "Games Night: Puzzle Panic");
		AppStart.settle(activity, 3000);
		System.out.println("opened: " + AppStart.screenTexts(activity));
		assertFalse(AppStart.screenTexts(activity).contains("Results for \"Games Night\""));
		assertTrue(AppStart.screenTexts(activity).contains("Games Night: Puzzle Panic"));
	}

	@Test
	public void systemSearchIntentShowsTheResults() {
		Activity activity = AppStart.launch(null);
		AppStart.launched.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Food"));
		AppStart.settle(activity, 4000);
		List<String> screen = results(activity, "Food");
		assertTrue(screen.contains("Food Battle: The Final Round"));
		assertTrue(screen.contains("Behind the Scenes: Food Battle"));
	}
}
