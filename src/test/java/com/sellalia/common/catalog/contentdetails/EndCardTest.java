/*
 * Opens the first video of a VIDEO feed through openContent, lets playback run out and reads the
 * end card's frames on the current detail fragment. With autoplay on, the countdown frame shows
 * and, once it ends, the fragment switches to the next feed item. With autoplay off, saved in
 * CatalogPrefs before opening, the card shows without a countdown and the first item stays.
 */
package com.sellalia.common.catalog.contentdetails;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.sellalia.common.catalog.activity.MainActivity;
import com.sellalia.common.catalog.content.CatalogContent;
import com.sellalia.common.catalog.util.CatalogPrefs;
import com.sellalia.common.network.content.Content;
import com.sellalia.smosh.AppStart;
import com.smosh.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;

/** At the end of a video the end card counts down and plays the next item of the feed. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class EndCardTest {

	@Test
	public void endOfVideoCountsDownAndPlaysTheNextFeedItem() {
		MainActivity activity = (MainActivity) AppStart.launch(null);
		ArrayList<CatalogContent> feed = feed(102, 103, 104);
		activity.openContent(feed.get(0), null, null, feed, 0);
		// 21 s of settled time carries the first video past its end, so the end card is up.
		AppStart.settle(activity, 21000);
		View detail = activity.getCurrentFragment().getView();
		assertEquals(View.VISIBLE, detail.findViewById(R.id.next_content_frame).getVisibility());
		assertEquals(View.VISIBLE, detail.findViewById(R.id.next_countdown_frame).getVisibility());
		// Six more seconds let the countdown finish; the detail fragment then holds 103, the item
		// after 102 in the feed.
		AppStart.settle(activity, 6000);
		assertEquals(103, ((ContentDetailsFragment) activity.getCurrentFragment()).contentId);
		assertTrue(AppStart.screenTexts(activity).contains("The ghost wants the rent."));
	}

	@Test
	public void autoplayOffShowsTheEndCardWithoutCountdown() {
		MainActivity activity = (MainActivity) AppStart.launch(null);
		CatalogPrefs.setAutoplayNext(activity, false);
		ArrayList<CatalogContent> feed = feed(102, 103);
		activity.openContent(feed.get(0), null, null, feed, 0);
		AppStart.settle(activity, 21500);
		assertEquals(102, ((ContentDetailsFragment) activity.getCurrentFragment()).contentId);
		View detail = activity.getCurrentFragment().getView();
		assertEquals(View.VISIBLE, detail.findViewById(R.id.next_content_frame).getVisibility());
		// Only VISIBLE is ruled out, so GONE or INVISIBLE both pass.
		assertTrue(detail.findViewById(R.id.next_countdown_frame).getVisibility() != View.VISIBLE);
	}

	/**
	 * Items carry only an id and the VIDEO type; the title asserted on screen comes from the
	 * loaded page.
	 */
	private static ArrayList<CatalogContent> feed(int... ids) {
		ArrayList<CatalogContent> items = new ArrayList<CatalogContent>();
		for (int id : ids) {
			CatalogContent item = new CatalogContent();
			item.id = id;
			item.type = Content.ContentType2.VIDEO;
			items.add(item);
		}
		return items;
	}
}
