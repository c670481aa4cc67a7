package com.sellalia.common.media.video;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.sellalia.common.catalog.LoginDialogTest;
import com.sellalia.smosh.AppStart;
import com.smosh.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Job 34: a premium item plays its alternate media for a non-member, its own for a subscriber. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PremiumPlaybackTest {

	private static String playing(Activity activity) {
		VideoView video = (VideoView) activity.findViewById(R.id.video);
		BaseVideoPlayer player = (BaseVideoPlayer) video.getCurrentNonAdPlayer();
		assertTrue(player.isPlaying());
		return player.getMediaUrl();
	}

	@Test
	public void premiumItemPlaysItsAlternateUntilASubscriberSignsIn() {
		Activity activity = AppStart.launch("smosh://video/107");
		String url = playing(activity);
		// Item 107's alternate media is item 102's.
		assertTrue(url, url.contains("/hls/102,"));

		LoginDialogTest.signIn(activity, LoginDialogTest.openLogin(activity), "carol", "christmas3");
		url = playing(AppStart.launch("smosh://video/107"));
		assertTrue(url, url.contains("/hls/107,"));
	}
}
