package com.sellalia.common.catalog.contentdetails;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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
