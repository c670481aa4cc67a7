/*
 * Robolectric tests that reach search results by three routes and then read the texts on screen: a
 * search deep link, the action bar's SearchView, and an ACTION_SEARCH intent delivered to the
 * running activity. results() checks for the "Results for" heading and keeps only the texts from
 * that heading on, so the assertions look at the result list rather than the rest of the screen.
 * One test makes StandInServers fail "/search" requests to reach the Retry state. Another reads
 * the requests the server recorded to check which page numbers were asked for.
 */
package com.sellalia.common.catalog.contentdetails;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.sellalia.smosh.AppStart;
import com.smosh.android.R;
import com.smosh.standin.StandInServers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Search (action bar field, system search intent, deep link) shows the results. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SearchFragmentTest {

	/**
	 * Asserting the heading first gives a failure message that lists every screen text. Without
	 * it, indexOf would return -1 and subList would throw IndexOutOfBoundsException. For example,
	 * [Home, Results for "Sketch", Sketch: The Job Interview] becomes its last two entries.
	 */
	private static List<String> results(Activity activity, String query) {
		List<String> screen = AppStart.screenTexts(activity);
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
		// A title that does not match is absent, so the list holds the query's matches and not the
		// whole catalog.
		assertFalse(screen.contains("Games Night: Retro Racers"));
	}

	@Test
	public void actionBarSearchFieldShowsTheResultsAndATapOpensOne() {
		Activity activity = AppStart.launch(null);
		MenuItem item = shadowOf(activity).getOptionsMenu().findItem(R.id.menu_search);
		// clickMenuItem returns whether the menu item was handled; expanding the action view then
		// makes the SearchView available for the query.
		assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_search));
		MenuItemCompat.expandActionView(item);
		AppStart.settle(activity, 500);
		// Typed and submitted as a person would.
		((SearchView) MenuItemCompat.getActionView(item)).setQuery("Games Night", true);
		// The longer settle gives the submitted search time to answer before the results are read.
		AppStart.settle(activity, 4000);
		List<String> screen = results(activity, "Games Night");
		assertTrue(screen.contains("Games Night: Retro Racers"));
		assertTrue(screen.contains("Games Night: Puzzle Panic"));
		assertFalse(screen.contains("Sketch: Haunted Apartment"));

		AppStart.tap(activity, "Games Night: Puzzle Panic");
		AppStart.settle(activity, 3000);
		// Once the heading is gone, the tapped item's page has replaced the results, and its title
		// still shows there.
		assertFalse(AppStart.screenTexts(activity).contains("Results for \"Games Night\""));
		assertTrue(AppStart.screenTexts(activity).contains("Games Night: Puzzle Panic"));
	}

	@Test
	public void systemSearchIntentShowsTheResults() {
		Activity activity = AppStart.launch(null);
		// newIntent hands the search intent to the activity that is already running instead of
		// starting a new one.
		AppStart.launched.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Food"));
		AppStart.settle(activity, 4000);
		List<String> screen = results(activity, "Food");
		assertTrue(screen.contains("Food Battle: The Final Round"));
		assertTrue(screen.contains("Behind the Scenes: Food Battle"));
	}

	/** The page numbers of the search requests the server received. */
	private static List<String> requestedPages() throws Exception {
		List<String> pages = new ArrayList<String>();
		// Only requests whose path ends in /search count, in the order recorded() returns them.
		for (Map<String, String> r : StandInServers.recorded("request")) {
			if (r.get("path").endsWith("/search")) {
				// Drops everything up to "apiRequestJson=" and URL-decodes the rest. For example,
				// "...apiRequestJson=%7B%22pageNumber%22%3A2%7D" becomes {"pageNumber":2}.
				String json = URLDecoder.decode(r.get("query").replaceFirst(".*apiRequestJson=", ""), "UTF-8");
				// Keeps only the digits after "pageNumber":, giving "2" for the example above. If
				// the key is missing, the whole decoded text is added instead.
				pages.add(json.replaceFirst(".*\"pageNumber\":(\\d+).*", "$1"));
			}
		}
		return pages;
	}

	@Test
	public void noMatchesShowsACountOfNoneAndAFailedSearchShowsRetry() {
		Activity activity = AppStart.launch("smosh://search/Zebra");
		List<String> screen = AppStart.screenTexts(activity);
		// "0 results" with no network error message tells an empty answer apart from a failed one.
		assertTrue(screen.toString(), screen.contains("0 results"));
		assertFalse(screen.contains(activity.getString(R.string.network_error_message)));

		// From here on, search requests fail. The finally block resets this with no paths, even if
		// an assertion throws, so the Retry step and later tests get answers again.
		StandInServers.failRequests("/search");
		try {
			AppStart.launched.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Sketch"));
			AppStart.settle(activity, 4000);
			screen = results(activity, "Sketch");
			assertTrue(screen.toString(), screen.contains(activity.getString(R.string.network_error_message)));
			// A failed search shows the error message and none of the query's matches.
			assertFalse(screen.contains("Sketch: The Job Interview"));
		} finally {
			StandInServers.failRequests();
		}
		// The server answers again: Retry runs the search once more.
		AppStart.tap(activity, activity.getString(R.string.retry));
		AppStart.settle(activity, 4000);
		screen = results(activity, "Sketch");
		assertFalse(screen.contains(activity.getString(R.string.network_error_message)));
		assertTrue(screen.contains("Sketch: The Job Interview"));
	}

	@Test
	public void scrollingToTheEndLoadsTheNextPage() throws Exception {
		StandInServers.start();
		// Clearing the recorded requests means requestedPages() sees only the requests this launch
		// makes.
		StandInServers.clearRecorded();
		// "e" matches 21 videos: a page of 20, then the oldest on page 2.
		Activity activity = AppStart.launch("smosh://search/e");
		List<String> screen = results(activity, "e");
		assertTrue(screen.contains("Food Battle: The Final Round"));
		// Exactly one search request, for page 1, before any scrolling.
		assertEquals("[1]", requestedPages().toString());

		ListView list = null;
		for (ListView candidate : lists(activity.getWindow().getDecorView(), new ArrayList<ListView>())) {
			// The results list is the shown ListView whose grandparent holds a header_text view.
			// If several match, the last one found is kept.
			if (candidate.isShown() && ((View) candidate.getParent().getParent()).findViewById(R.id.header_text) != null) {
				list = candidate;
			}
		}
		assertTrue(list != null);
		// Scrolled to the end as a person would: the last row asks for the next page.
		for (int i = 0; i < 3; i++) {
			list.setSelection(list.getAdapter().getCount() - 1);
			AppStart.settle(activity, 2000);
		}
		assertEquals("2", requestedPages().get(1));
		// The 21st match sits alone on page 2, so seeing it shows page 2 was added to the list.
		assertTrue(AppStart.screenTexts(activity).contains("Archive Reel: Three"));
	}

	/**
	 * Collects every ListView in the tree depth-first into found, hidden ones included; the caller
	 * filters them with isShown().
	 */
	private static List<ListView> lists(View view, List<ListView> found) {
		if (view instanceof ListView) {
			found.add((ListView) view);
		}
		// The instanceof check sits in the loop condition, so a view that is not a ViewGroup skips
		// the loop.
		for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
			lists(((android.view.ViewGroup) view).getChildAt(i), found);
		}
		return found;
	}
}
