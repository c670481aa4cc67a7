package com.sellalia.smosh.article2;

import static org.junit.Assert.assertEquals;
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

/** Job 3: a tap on an article of the hub channel opens it in the article pager (job 13). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ArticleClickRendererTest {

	@Test
	public void tapOnAnArticleOpensItInThePager() {
		Activity activity = AppStart.launch(null);
		AppStart.tap(activity, "home");
		AppStart.tap(activity, "Articles");
		StandInServers.clearRecorded();
		// the second article of the hub (newest first): the pager opens at it
		AppStart.tap(activity, "Meet the Cast");
		List<String> screen = AppStart.screenTexts(activity);
		assertTrue(screen.toString(), screen.containsAll(java.util.Arrays.asList("Previous", "Reload", "Share", "Next")));
		assertTrue(screen.toString(), screen.indexOf("Meet the Cast") < screen.lastIndexOf("Meet the Cast"));
		List<String> bodies = new ArrayList<String>();
		for (Map<String, String> r : StandInServers.recorded("request")) {
			if ("/api/article".equals(r.get("path"))) {
				bodies.add(r.get("query"));
			}
		}
		// stubs/server/content.json: "Meet the Cast" is article 802
		assertEquals("id=802", bodies.get(0));
	}
}
