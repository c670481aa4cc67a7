/*
 * Opens an ARTICLE item through MainActivity.openContent from a plainly launched app and checks
 * three results: a CdpContentFragment on top, a /v2/page request naming the article, and a video
 * frame in its view. The request check reads what StandInServers recorded under "request".
 */
package com.sellalia.common.catalog.contentdetails;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.sellalia.common.catalog.activity.MainActivity;
import com.sellalia.common.catalog.content.CatalogContent;
import com.sellalia.common.network.content.Content;
import com.sellalia.smosh.AppStart;
import com.smosh.android.R;
import com.smosh.standin.StandInServers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Map;

/** An ARTICLE item opens its content page. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CdpContentFragmentTest {

	private static CatalogContent article(int id, String title) {
		CatalogContent c = new CatalogContent();
		c.id = id;
		c.type = Content.ContentType2.ARTICLE;
		c.title = title;
		return c;
	}

	private static boolean requestedPage(String uri) {
		for (Map<String, String> r : StandInServers.recorded("request")) {
			// Only slashes are percent-encoded before matching, so "article/id-501" is looked for
			// as "uri=article%2Fid-501" anywhere in the query; any other character must appear
			// exactly as sent.
			if (r.get("path").equals("/v2/page") && r.get("query").contains("uri=" + uri.replace("/", "%2F"))) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void articleItemOpensContentPageWithVideoFrame() {
		Activity activity = AppStart.launch(null);
		((MainActivity) activity).openContent(article(501, "How We Made Food Battle"), null, null, null, 0);
		AppStart.settle(activity, 3000);
		Object top = ((MainActivity) activity).getContentViewWorker().getTopFragment();
		// String.valueOf(top) is the failure message, so a failed check names whatever fragment
		// was on top instead.
		assertTrue(String.valueOf(top), top instanceof CdpContentFragment);
		assertTrue(requestedPage("article/id-501"));
		assertTrue(((CdpContentFragment) top).getView().findViewById(R.id.video_frame) != null);
	}
}
