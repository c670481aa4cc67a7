package com.sellalia.common.catalog.contentdetails;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.sellalia.common.activities.OAuthAccessTokenActivity;
import com.sellalia.smosh.AppStart;
import com.smosh.android.R;
import com.smosh.standin.StandInServers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

/** About us shows the Facebook like and Twitter follower counts; like the Facebook page, follow the Twitter account. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AboutUsFragmentTest {

	/** The Twitter sign-in activity that the app started, with its page asked for. */
	private static OAuthAccessTokenActivity startSignIn(Activity activity) {
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(OAuthAccessTokenActivity.class.getName(), started.getComponent().getClassName());
		OAuthAccessTokenActivity signIn = Robolectric.buildActivity(OAuthAccessTokenActivity.class, started).setup().get();
		AppStart.settle(signIn, 2000);
		return signIn;
	}

	/** What the sign-in page's WebView is sent to once the person has answered Twitter's page. */
	private static void answer(OAuthAccessTokenActivity signIn, String callback) {
		WebView web = (WebView) ((ViewGroup) signIn.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, callback));
		AppStart.settle(signIn, 2000);
	}

	private static List<String> graphRequests() {
		List<String> out = new java.util.ArrayList<String>();
		for (Map<String, String> r : StandInServers.recorded("request")) {
			if ("graph.facebook.com".equals(r.get("host"))) {
				out.add(r.get("path") + "?" + r.get("query"));
			}
		}
		return out;
	}

	@Test
	public void showsCountsOpensFacebookAndFollowsOnTwitter() throws Exception {
		// First the Graph API fails: the like count keeps loading, the follower count shows.
		StandInServers.failRequests("access_token=");
		Activity activity;
		try {
			activity = AppStart.launch(null);
			assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_settings));
			AppStart.settle(activity, 3000);
			List<String> screen = AppStart.screenTexts(activity);
			assertTrue(screen.toString(), screen.contains("2,765,432"));
			assertFalse(screen.toString(), screen.contains("8,412,345"));
			assertEquals(View.VISIBLE, activity.findViewById(R.id.facebookLoading).getVisibility());
		}
		finally {
			StandInServers.failRequests();
		}
		// Opened again, the page asks again.
		AppStart.tap(activity, "back");
		assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_settings));
		AppStart.settle(activity, 3000);
		List<String> screen = AppStart.screenTexts(activity);
		assertTrue(screen.toString(), screen.contains("2,765,432"));
		// The page's likes from the Graph API, asked with the app's token "{id}|{secret}" (sent unencoded).
		assertTrue(screen.toString(), screen.contains("8,412,345"));
		assertTrue(graphRequests().contains("/smosh?access_token=000000000000000%7Cfacebook-secret-placeholder"));

		activity.findViewById(R.id.facebooklayout).performClick();
		Intent page = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals("http://www.facebook.com/smosh", page.getDataString());

		// Not signed in with Twitter yet: the button opens the sign-in page; the person says no.
		activity.findViewById(R.id.twitterBackground).performClick();
		AppStart.settle(activity, 1500);
		OAuthAccessTokenActivity signIn = startSignIn(activity);
		answer(signIn, "oauth://twitter-callback?denied=rt");
		assertTrue(signIn.isFinishing());
		assertTrue(StandInServers.recorded("twitter.follow").isEmpty());

		// Again, and this time the person grants access on Twitter's page (followed as a browser would).
		activity.findViewById(R.id.twitterBackground).performClick();
		AppStart.settle(activity, 1500);
		signIn = startSignIn(activity);
		WebView web = (WebView) ((ViewGroup) signIn.findViewById(android.R.id.content)).getChildAt(0);
		String authorize = shadowOf(web).getLastLoadedUrl();
		assertTrue(authorize, authorize.startsWith("https://api.twitter.com/oauth/authorize?oauth_token="));
		HttpURLConnection twitterPage = (HttpURLConnection) new URL(authorize).openConnection();
		twitterPage.setInstanceFollowRedirects(false);
		assertEquals(302, twitterPage.getResponseCode());
		answer(signIn, twitterPage.getHeaderField("Location"));
		assertEquals("You now follow Smosh on Twitter.", ShadowToast.getTextOfLatestToast());
		assertTrue(signIn.isFinishing());
		List<Map<String, String>> follows = StandInServers.recorded("twitter.follow");
		assertEquals(1, follows.size());
		assertEquals("smosh", follows.get(0).get("screen_name"));
		assertFalse(signIn.getSharedPreferences("TwitterOAuth", 0).getString("token", "").isEmpty());

		// Signed in now: the button follows at once.
		activity.findViewById(R.id.twitterBackground).performClick();
		AppStart.settle(activity, 2000);
		assertEquals(2, StandInServers.recorded("twitter.follow").size());
	}
}
