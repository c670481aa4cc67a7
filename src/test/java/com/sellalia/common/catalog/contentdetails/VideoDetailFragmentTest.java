package com.sellalia.common.catalog.contentdetails;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sellalia.common.catalog.activity.MainActivity;
import com.sellalia.common.catalog.content.CatalogContent;
import com.sellalia.common.network.content.Content;
import com.sellalia.smosh.AppStart;
import com.smosh.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** The video detail page, its country-restricted dialog and a music video's store link. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class VideoDetailFragmentTest {

	@Test
	public void videoLinkOpensTheDetailWithTitleDescriptionAndTabs() {
		Activity activity = AppStart.launch("smosh://video/101");
		List<String> texts = AppStart.screenTexts(activity);
		assertTrue(texts.toString(), texts.contains("Food Battle: The Final Round"));
		assertTrue(texts.toString(), texts.contains("Two friends settle it with snacks."));
		assertTrue(texts.toString(), texts.contains("5/20/2017"));
		assertTrue(texts.toString(), texts.contains("More from Videos"));
	}

	@Test
	public void countryRestrictedVideoShowsItsDialog() {
		Activity activity = AppStart.launch("smosh://video/115");
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog != null && dialog.isShowing());
		List<String> texts = new ArrayList<String>();
		collect(dialog.getWindow().getDecorView(), texts);
		assertTrue(texts.toString(), texts.contains(activity.getString(R.string.country_restricted_title)));
		assertFalse(AppStart.screenTexts(activity).contains("Sketch: Canada Day (Canada only)"));
	}

	@Test
	public void musicVideoCarriesItsStoreLinkFromItsStoreTag() {
		// stubs/server/content.json: 110 is tagged "amazon" and "google play", each with a store link
		Activity activity = AppStart.launch("smosh://video/110");
		View video = activity.findViewById(R.id.video);
		assertTrue(video instanceof com.sellalia.smosh.media.video.VideoView);
		// Not an Amazon device: the Play link is preferred over the other store's.
		assertEquals("https://play.google.com/store/music/album?id=SandwichSong",
				ReflectionHelpers.getField(video, "musicStoreUrl"));
	}

	@Test
	public void itemOpenedWhileBackStillClosesAPageIsShownAndBackReturnsBeneathIt() {
		MainActivity activity = (MainActivity) AppStart.launch(null);
		// two detail pages fill the phone's two panels
		activity.openContent(video(101), null, null, null, 0);
		AppStart.settle(activity, 3000);
		activity.openContent(video(102), null, null, null, 0);
		AppStart.settle(activity, 3000);
		// Back starts the top page's closing slide (250 ms); the next item is opened before it ends.
		activity.onBackPressed();
		activity.openContent(video(103), null, null, null, 0);
		AppStart.settle(activity, 3000);
		// the new page is on top and shown, not left hidden in the panel the close took away
		assertEquals(103, ((ContentDetailsFragment) activity.getCurrentFragment()).contentId);
		List<String> texts = AppStart.screenTexts(activity);
		assertTrue(texts.toString(), texts.contains("The ghost wants the rent."));

		// Back closes it onto the first page, not onto the channel list
		activity.onBackPressed();
		AppStart.settle(activity, 3000);
		assertEquals(101, ((ContentDetailsFragment) activity.getCurrentFragment()).contentId);
		texts = AppStart.screenTexts(activity);
		assertTrue(texts.toString(), texts.contains("Two friends settle it with snacks."));
		assertFalse(texts.toString(), texts.contains("The ghost wants the rent."));
	}

	private static CatalogContent video(int id) {
		CatalogContent item = new CatalogContent();
		item.id = id;
		item.type = Content.ContentType2.VIDEO;
		return item;
	}

	private static void collect(View view, List<String> texts) {
		if (view instanceof TextView) {
			texts.add(String.valueOf(((TextView) view).getText()).trim());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
