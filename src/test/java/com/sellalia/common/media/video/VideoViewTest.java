package com.sellalia.common.media.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.webkit.WebView;

import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.sellalia.common.catalog.content.CatalogContent;
import com.sellalia.common.media.PlaybackSource;
import com.sellalia.common.media.PlayerOverlay;
import com.sellalia.common.util.AppUtils;
import com.sellalia.smosh.AppStart;
import com.smosh.android.R;
import com.smosh.standin.StandInServers;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/**
 * Playback of a detail's video (native, live, upcoming live, web embed, error
 * messages), and the video ads asked for around it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class VideoViewTest {

	@Before
	public void forgetAds() {
		AdsLoader.requestedAdTags.clear();
	}

	@After
	public void serversAnswerAgain() {
		StandInServers.failRequests();
		AppUtils.setTimeOffset(0);
	}

	private static VideoView video(Activity activity) {
		return (VideoView) activity.findViewById(R.id.video);
	}

	private static BaseVideoPlayer player(Activity activity) {
		return (BaseVideoPlayer) video(activity).getCurrentNonAdPlayer();
	}

	/** The device's decoder fails the stream being played. */
	private static void failStream(Activity activity, int what) {
		MediaPlayer mp = ReflectionHelpers.getField(player(activity), "mediaPlayer");
		shadowOf(mp).invokeErrorListener(what, 0);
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

	@Test
	public void qualityMenuReopensTheChosenRenditionAndTheFullscreenButtonSwitches() {
		Activity activity = AppStart.launch("smosh://video/101");
		VideoView video = video(activity);
		BaseVideoPlayer player = player(activity);
		assertTrue(player.isPlaying());
		// Tapping the picture shows the controls, with the quality button (two renditions).
		activity.findViewById(R.id.video_surface).performClick();
		AppStart.settle(activity, 300);
		assertTrue(player.controls.isShowing());
		activity.findViewById(R.id.video_ctrl_quality_btn).performClick();
		AppStart.settle(activity, 300);
		assertTrue(player.controls.qualityDialog.isShowing());
		android.view.ViewGroup menu = (android.view.ViewGroup) player.controls.qualityDialog.layout.content;
		java.util.List<String> labels = new java.util.ArrayList<String>();
		for (int i = 1; i < menu.getChildCount(); i++) {
			labels.add(String.valueOf(((android.widget.TextView) menu.getChildAt(i)).getText()));
		}
		// The HLS variants are listed by width (CatalogContent keeps one version per width), after Auto.
		assertEquals("[Auto, 1280, 640]", labels.toString());
		// Each pick reopens that rendition (the one playing first is chosen by the screen's size).
		PlaybackSource source = ReflectionHelpers.getField(video, "mediaHolder");
		String first = player.getMediaUrl();
		int pick = first.equals(source.content.versions.get(640).uri) ? 1280 : 640;
		menu.getChildAt(labels.indexOf(String.valueOf(pick)) + 1).performClick();
		AppStart.settle(activity, 1000);
		assertFalse(player.controls.qualityDialog.isShowing());
		assertEquals(source.content.versions.get(pick).uri, player.getMediaUrl());
		assertTrue(player.getMediaUrl(), player.getMediaUrl().contains(pick == 1280 ? ",2400," : ",800,"));
		assertTrue(player.isPlaying());

		// The fullscreen button switches the player to fullscreen; the window drops its status bar.
		activity.findViewById(R.id.video_ctrl_fullscreen_stretch_btn).performClick();
		AppStart.settle(activity, 2000);
		assertTrue(video.isFullscreen());
		assertTrue((activity.getWindow().getAttributes().flags & android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
	}

	@Test
	public void upcomingLiveItemShowsTheCountdownInsteadOfPlaying() {
		Activity activity = AppStart.launch("smosh://video/117");
		VideoView video = video(activity);
		assertEquals(PlayerOverlay.OverlayState.COUNTDOWN, video.overlayController.state);
		assertTrue(video.getCurrentNonAdPlayer() == null || !video.getCurrentNonAdPlayer().isPlaying());
		// The six digits show the hours, minutes and seconds left until 2040-12-31T20:00:00.
		PlaybackSource source = ReflectionHelpers.getField(video, "mediaHolder");
		long left = (source.content.liveDate.getTime() - AppUtils.getServerDate().getTime()) / 1000;
		String shown = text(activity, R.id.hoursLeft) + text(activity, R.id.hoursRight) + ":" + text(activity, R.id.minutesLeft)
				+ text(activity, R.id.minutesRight) + ":" + text(activity, R.id.secondsLeft) + text(activity, R.id.secondsRight);
		assertTrue(shown, shown.startsWith((left / 3600) + ":" + String.format("%02d", left % 3600 / 60) + ":")
				|| shown.startsWith((left / 3600) + ":" + String.format("%02d", (left - 1) % 3600 / 60) + ":"));

		// The server's clock one second before the start: the countdown reaches zero and the stream plays.
		AppUtils.setTimeOffset(source.content.liveDate.getTime() - java.util.Calendar.getInstance().getTimeInMillis() - 300);
		AppStart.settle(activity, 3000);
		assertEquals("000000", text(activity, R.id.hoursLeft) + text(activity, R.id.hoursRight) + text(activity, R.id.minutesLeft)
				+ text(activity, R.id.minutesRight) + text(activity, R.id.secondsLeft) + text(activity, R.id.secondsRight));
		assertFalse(video.overlayController.state == PlayerOverlay.OverlayState.COUNTDOWN);
		assertTrue(String.valueOf(video.getCurrentNonAdPlayer()), player(activity).isPlaying());
	}

	private static String text(Activity activity, int id) {
		return String.valueOf(((android.widget.TextView) activity.findViewById(id)).getText());
	}

	@Test
	public void liveStreamRestartsAfterAFailureWithoutAMessage() {
		Activity activity = AppStart.launch("smosh://video/108");
		assertTrue(player(activity).isPlaying());
		assertTrue(player(activity).getMediaUrl(), player(activity).getMediaUrl().endsWith("/video/108/master.m3u8"));

		// A failure takes the live back-off's first step (a restart at once) instead of a message.
		failStream(activity, MediaPlayer.MEDIA_ERROR_SERVER_DIED);
		assertEquals(1, video(activity).livestreamBackoff.attempt);
		AppStart.settle(activity, 1000);
		assertTrue(player(activity).isPlaying());
		assertTrue(player(activity).getMediaUrl().endsWith("/video/108/master.m3u8"));
		assertFalse(video(activity).overlayController.state == PlayerOverlay.OverlayState.ERROR);
	}

	@Test
	public void aVideoThatCannotBePlayedShowsItsMessage() {
		Activity activity = AppStart.launch("smosh://video/104");
		// Item 104 has one version: the decoder's failure leaves nothing else to try.
		failStream(activity, MediaPlayer.MEDIA_ERROR_UNKNOWN);
		AppStart.settle(activity, 1000);
		assertTrue(AppStart.screenTexts(activity).toString(), AppStart.screenTexts(activity).contains("The video could not be played."));
	}

	@Test
	public void webEmbedPlaysInTheWebPlayerOnceItsDetailsArrive() throws Exception {
		Activity activity = AppStart.launch("smosh://video/118");
		VideoView video = video(activity);
		// As an article's video row does: an item of a list, whose details are fetched for playback.
		video.loadVideo(new PlaybackSource(new CatalogContent(new JSONObject("{\"id\":118,\"contentType\":1,\"title\":\"Clip: On Vimeo\"}")), false), true);
		for (int i = 0; i < 20 && !(video.getCurrentNonAdPlayer() instanceof WebVideoPlayer); i++) {
			AppStart.settle(activity, 500);
		}
		assertTrue(String.valueOf(video.getCurrentNonAdPlayer()), video.getCurrentNonAdPlayer() instanceof WebVideoPlayer);
		WebView web = ReflectionHelpers.getField(video.getCurrentNonAdPlayer(), "webView");
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("https://player.vimeo.com/video/76979871"));

		// Its details failing, the load error is shown.
		StandInServers.failRequests("/content/video");
		video.loadVideo(new PlaybackSource(new CatalogContent(new JSONObject("{\"id\":118,\"contentType\":1,\"title\":\"Clip: On Vimeo\"}")), false), true);
		for (int i = 0; i < 20 && !AppStart.screenTexts(activity).contains("The video could not be loaded."); i++) {
			AppStart.settle(activity, 500);
		}
		assertTrue(AppStart.screenTexts(activity).toString(), AppStart.screenTexts(activity).contains("The video could not be loaded."));
	}
}
