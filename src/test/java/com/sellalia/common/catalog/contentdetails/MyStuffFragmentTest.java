package com.sellalia.common.catalog.contentdetails;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.sellalia.common.analytics.StatsPixel;
import com.sellalia.common.network.content.Content;
import com.sellalia.smosh.AppStart;
import com.smosh.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

/** Job 26: watch history in My Stuff (from the started app). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MyStuffFragmentTest {

	/** A view tracked as the video player tracks it. */
	private static void watch(int contentId, String title) {
		new StatsPixel.StatsPixelBuilder().setValid(true).requireContent().setRequestType(Content.ContentType2.VIDEO)
				.setCaptionCount(null).includeDeviceInfo().setType(StatsPixel.StatsType.VIDEO).setSiteId(1)
				.setContentId(contentId).setRequestId(title).setPosition(30).send();
	}

	@Test
	public void historyListsTrackedViews() {
		Activity activity = AppStart.launch(null);
		watch(101, "Food Battle: The Final Round");
		watch(103, "Sketch: Haunted Apartment");
		AppStart.settle(activity, 1000);
		assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_my_stuff));
		AppStart.settle(activity, 4000);
		List<String> screen = AppStart.screenTexts(activity);
		assertTrue(screen.toString(), screen.contains("Sketch: Haunted Apartment"));
		assertTrue(screen.contains("Clear history"));
	}
}
