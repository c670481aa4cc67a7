package com.sellalia.common.media.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.sellalia.smosh.AppStart;
import com.smosh.android.R;
import com.smosh.standin.StandInServers;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Map;

/** Jobs 6 and 7: native playback of a detail's video, and the video ads asked for around it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class VideoViewTest {

	@Before
	public void forgetAds() {
		AdsLoader.requestedAdTags.clear();
	}

	@Test
	public void nativeVideoPlaysAndReportsItsViews() {
		Activity activity = AppStart.launch("smosh://video/101");
		VideoView video = (VideoView) activity.findViewById(R.id.video);
		assertTrue(video.getCurrentNonAdPlayer() instanceof VideoPlayerController);
		assertTrue(video.getCurrentNonAdPlayer().isPlaying());
		boolean viewed = false;
		for (Map<String, String> pixel : StandInServers.recorded("pixel.content")) {
			viewed |= "101".equals(pixel.get("c")) && "vw".equals(pixel.get("event"));
		}
		assertTrue(viewed);
		// Its data allows no pre-roll (no prerollAllowed), so no ad was asked for.
		assertTrue(AdsLoader.requestedAdTags.isEmpty());
	}

	@Test
	public void preRollAndMidRollAreAskedForWithTheAdTag() {
		Activity activity = AppStart.launch("smosh://video/105");
		assertEquals(AdsLoader.requestedAdTags.toString(), 1, AdsLoader.requestedAdTags.size());
		String tag = AdsLoader.requestedAdTags.get(0);
		assertTrue(tag, tag.startsWith("https://pubads.g.doubleclick.net/gampad/ads?sz=640x480&iu=/0000000/smosh_app/preroll&"));
		assertTrue(tag, tag.contains("&cust_params=cntid%3D105%26"));
		assertTrue(tag, tag.endsWith("&ad_rule=1"));
		// The ad break at 12 s asks again once the video is past it.
		AppStart.settle(activity, 14000);
		assertEquals(2, AdsLoader.requestedAdTags.size());
		assertTrue(AdsLoader.requestedAdTags.get(1).contains("cntid%3D105"));
	}
}
