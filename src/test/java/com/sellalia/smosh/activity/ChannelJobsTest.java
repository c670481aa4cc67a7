package com.sellalia.smosh.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.sellalia.smosh.AppStart;
import com.smosh.standin.StandInServers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Browse channels, the articles hub channel, the music channel (the start: AppStartTest). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ChannelJobsTest {

	/** The drawer lists the menu; the Music channel shows its page and its song list. */
	@Test
	public void drawerOpensTheMusicChannelWithItsSongs() {
		Activity activity = AppStart.launch(null);
		assertEquals("[Home, Music, Articles]", AppStart.drawerTexts(activity).toString());
		AppStart.tap(activity, "home");
		AppStart.tap(activity, "Music");
		List<String> screen = AppStart.screenTexts(activity);
		assertTrue(screen.toString(), screen.contains("Music Video: Sandwich Song"));
		// the song list: visible songs only, newest first, with the store badge
		assertTrue(screen.toString(), screen.containsAll(java.util.Arrays.asList("Sandwich Song", "Robot Rock", "Google Play")));
		assertFalse(screen.toString(), screen.contains("Unreleased Demo"));
	}

	/** The hub channel lists the latest articles and stops paging at the first empty page. */
	@Test
	public void articlesHubListsArticlesAndStopsAtAnEmptyPage() {
		StandInServers.clearRecorded();
		Activity activity = AppStart.launch(null);
		AppStart.tap(activity, "home");
		AppStart.tap(activity, "Articles");
		List<String> screen = AppStart.screenTexts(activity);
		assertTrue(screen.toString(), screen.contains("Five Things About Food Battle"));
		assertTrue(screen.toString(), screen.contains("Meet the Cast"));
		List<String> starts = new ArrayList<String>();
		for (Map<String, String> r : StandInServers.recorded("request")) {
			if ("/hub/articles/all".equals(r.get("path"))) {
				starts.add(r.get("query").replaceAll(".*start=(\\d+).*", "$1"));
			}
		}
		// 3 articles: after the first page at most one empty page at start=3 is asked for, no more
		assertTrue(starts.toString(), java.util.Collections.frequency(starts, "3") <= 1);
	}
}
