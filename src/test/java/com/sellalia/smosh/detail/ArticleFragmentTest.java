package com.sellalia.smosh.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.sellalia.common.catalog.activity.MainActivity;
import com.sellalia.smosh.AppStart;
import com.sellalia.smosh.article.Article;
import com.smosh.android.R;
import com.smosh.standin.StandInServers;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Map;

/** A tapped hub article opens in the article pager, which reads the hub's articles. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ArticleFragmentTest {

	private static ArticleFragment top(Activity activity) {
		// The cast holds only once an article has been opened, which each test does before calling
		// this.
		return (ArticleFragment) ((MainActivity) activity).getContentViewWorker().getTopFragment();
	}

	private static String loadedHtml(ArticleFragment fragment) {
		// The Robolectric shadow records the last loadDataWithBaseURL call; its data field is the
		// page HTML.
		return shadowOf((WebView) fragment.getView().findViewById(R.id.article_webview)).getLastLoadDataWithBaseURL().data;
	}

	private static boolean requestedArticle(String id) {
		for (Map<String, String> r : StandInServers.recorded("request")) {
			// Host, path and query must all match, and the query must be exactly id=<id>, so a
			// request with further parameters would not count.
			if (r.get("host").equals("video.publisher.example") && r.get("path").equals("/api/article")
					&& r.get("query").equals("id=" + id)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void hubArticleOpensInPagerAndPagesOn() {
		Activity activity = AppStart.launch(null);
		// the side drawer's articles hub; its second article (newest first) opens the pager there
		AppStart.tap(activity, "home");
		AppStart.tap(activity, "Articles");
		// Meet the Cast is the hub's second article, so the pager opens on it with article 803 as
		// its only right neighbour.
		AppStart.tap(activity, "Meet the Cast");

		ArticleFragment pager = top(activity);
		assertTrue(requestedArticle("802"));
		assertEquals("Meet the Cast", pager.headerView.getText().toString());
		assertEquals("video.publisher.example/api/article?id=802",
				((TextView) pager.getView().findViewById(R.id.article_url)).getText().toString());
		String html = loadedHtml(pager);
		assertTrue(html, html.contains("<h1>Meet the Cast</h1><h1>Meet the cast</h1><p>Everyone is here.</p>"));
		assertTrue(html.contains("file:///android_asset/article-style.css"));
		assertTrue(html.contains("file:///android_asset/article-script.js"));

		AppStart.tap(activity, "article_right");
		assertTrue(requestedArticle("803"));
		assertEquals("Our Favourite Bloopers", pager.headerView.getText().toString());
		assertTrue(loadedHtml(pager).contains("<p>So many takes.</p>"));
		// the hub's last article: no further right
		assertFalse(pager.getView().findViewById(R.id.article_right).isEnabled());
	}

	@Test
	public void articleWithoutBodyShowsErrorAndRetries() throws Exception {
		Activity activity = AppStart.launch(null);
		ArrayList<Article> articles = new ArrayList<Article>();
		articles.add(new Article(new JSONObject("{\"_id\":899,\"title\":\"Gone Missing\",\"path\":\"/gone\"}")));
		// as a hub row tap does
		((MainActivity) activity).showArticles(articles, 0, "Articles");
		AppStart.settle(activity, 2000);

		ArticleFragment pager = top(activity);
		assertTrue(requestedArticle("899"));
		View error = pager.getView().findViewById(R.id.load_error);
		assertEquals(View.VISIBLE, error.getVisibility());
		// Cleared first so the check after the click proves a new request was made, not the
		// earlier one.
		StandInServers.clearRecorded();
		error.performClick();
		AppStart.settle(activity, 2000);
		assertTrue(requestedArticle("899"));
	}
}
