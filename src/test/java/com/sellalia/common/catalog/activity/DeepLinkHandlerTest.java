/*
 * Starts the app from one link per test and checks where each route ends. For pages the app shows
 * itself it checks the screen texts; when the app falls back to the browser it checks the
 * ACTION_VIEW intent. The @Before reset gives each test a cold process and an empty request log,
 * so every recorded request belongs to that test alone.
 */
package com.sellalia.common.catalog.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.sellalia.smosh.AppStart;
import com.sellalia.smosh.FreshProcess;
import com.smosh.standin.StandInServers;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;


/** Each route of DeepLinkHandler, from the app's start with a link. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DeepLinkHandlerTest {

	@Before
	public void coldStart() {
		FreshProcess.reset();
		StandInServers.start();
		StandInServers.clearRecorded();
	}

	/** Whether the app asked the page builder for the given item (uri=type/id-N). */
	private static String browsed(Activity activity) {
		// Drains the started-activity queue in order and returns the data of the first ACTION_VIEW
		// intent, dropping any others before it. Intents read here are consumed, and null means no
		// view intent was started.
		Intent next;
		while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
			if (Intent.ACTION_VIEW.equals(next.getAction())) {
				return String.valueOf(next.getData());
			}
		}
		return null;
	}

	@Test
	public void galleryLinkWithAnImageIdOpensAtThatImage() {
		// the second segment is the image's content id (GalleryFragment's imageContentId); 403 is the 3rd of 6
		Activity activity = AppStart.launch("smosh://gallery/301/403");
		assertTrue(AppStart.screenTexts(activity).toString(), AppStart.screenTexts(activity).contains("3 of 6"));
	}

	@Test
	public void galleriesLinkOpensTheGalleryAtItsImage() {
		Activity activity = AppStart.launch("smosh://galleries/302/409");
		assertTrue(AppStart.screenTexts(activity).toString(), AppStart.screenTexts(activity).contains("2 of 4"));
	}

	@Test
	public void galleriesLinkWithoutGalleryOrGalleriesChannelFallsBackToItsAltUrl() {
		Activity activity = AppStart.launch("smosh://galleries?altUrl=https://www.smosh.com/galleries");
		// The fallback opens the altUrl with deeplink=false added as its query.
		assertEquals("https://www.smosh.com/galleries?deeplink=false", browsed(activity));
	}

	@Test
	public void videoLinkWithANonNumericIdLeavesNoLoadingOverlay() {
		MainActivity activity = (MainActivity) AppStart.launch("smosh://video/latest");
		// A non-numeric video id must not leave the overlay flag set once launch has settled.
		assertFalse(activity.loadingOverlayShown);
	}

	@Test
	public void featuredLinkWithANonNumericIdFallsBackToItsAltUrl() {
		// the id is read once the channels have loaded, after the splash
		Activity activity = AppStart.launch("smosh://featured/latest?altUrl=https://www.smosh.com/featured");
		assertEquals("https://www.smosh.com/featured?deeplink=false", browsed(activity));
	}

	@Test
	public void channelLinkSelectsTheChannelOfItsId() {
		MainActivity activity = (MainActivity) AppStart.launch("smosh://channel/2");
		// Channel id 2 is the one named Music in the channel list the servers return.
		assertEquals("Music", activity.catalogController.getSelectedChannel().name);
	}

	@Test
	public void unsupportedRouteFallsBackToItsAltUrlInTheBrowser() {
		Activity activity = AppStart.launch("smosh://playlist/5?altUrl=https://www.smosh.com/playlist/5");
		assertEquals("https://www.smosh.com/playlist/5?deeplink=false", browsed(activity));
	}

	@Test
	public void webLinkFollowsTheSitesDeepLinkHeader() {
		Activity activity = AppStart.launch("http://www.smosh.com/content/105");
		assertTrue(AppStart.screenTexts(activity).contains("Games Night: Retro Racers"));
		assertTrue(AppStart.screenTexts(activity).contains("More from Videos"));
	}

	@Test
	public void webLinkWithoutAppPageGoesThroughTheRedirectEndpoint() {
		Activity activity = AppStart.launch("http://www.smosh.com/about");
		// A web path with no in-app page goes to the API's redirect endpoint, with the original
		// URL percent-encoded in url and deeplink=false appended.
		assertEquals("https://api.contenthost.com/v2/redirect?url=http%3A%2F%2Fwww.smosh.com%2Fabout&deeplink=false",
				browsed(activity));
	}

	@Test
	public void deeplinkExtraAndNewIntentAreRouted() {
		// Here the link rides in a deeplink extra on an ACTION_MAIN intent rather than as the
		// intent's data. The longer 8000 ms settle gives startup and routing time to finish before
		// the image request is looked for.
		Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("deeplink", "smosh://image/402");
		org.robolectric.android.controller.ActivityController<com.sellalia.smosh.activity.MainActivity> controller =
				Robolectric.buildActivity(com.sellalia.smosh.activity.MainActivity.class, intent).setup();
		Activity activity = controller.get();
		AppStart.settle(activity, 8000);
		assertTrue(String.valueOf(StandInServers.recorded("request")).contains("path=/v2/content/image"));

		// A link arriving while the app runs is handled too.
		controller.newIntent(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("smosh://video/103"))).pause().resume();
		AppStart.settle(activity, 3000);
		assertTrue(AppStart.screenTexts(activity).toString(), AppStart.screenTexts(activity).contains("Sketch: Haunted Apartment"));
	}
}
