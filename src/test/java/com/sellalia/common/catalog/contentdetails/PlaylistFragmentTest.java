package com.sellalia.common.catalog.contentdetails;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.sellalia.common.catalog.activity.MainActivity;
import com.sellalia.common.catalog.content.CatalogContent;
import com.sellalia.common.media.video.VideoView;
import com.sellalia.common.network.content.Content;
import com.sellalia.smosh.AppStart;
import com.smosh.android.R;
import com.smosh.standin.StandInServers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;
import java.util.Map;

/**
 * A playlist opened as MainActivity.openContent opens it (no list of this app shows
 * playlists: its item factory makes videos only, and a playlist deep link goes to the browser)
 * loads its page, shows its items' strip and plays its items one after another.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PlaylistFragmentTest {

	private static Activity openPlaylist() {
		Activity activity = AppStart.launch(null);
		CatalogContent playlist = new CatalogContent();
		playlist.id = 601;
		playlist.type = Content.ContentType2.PLAYLIST;
		playlist.title = "Best of Sketches";
		((MainActivity) activity).openContent(playlist, null, null, null, 0);
		AppStart.settle(activity, 5000);
		return activity;
	}

	@Test
	public void playlistPlaysItsItemsInTurnUnderItsStrip() {
		Activity activity = openPlaylist();
		List<String> texts = AppStart.screenTexts(activity);
		// stubs/server/content.json: playlist 601 holds 102, 103 and 109
		assertTrue(texts.toString(), texts.contains("Sketch: Office Olympics (US only)"));
		assertTrue(texts.toString(), texts.contains("Sketch: Haunted Apartment"));
		VideoView video = (VideoView) activity.findViewById(R.id.video);
		assertEquals(102, video.getContentId());
		assertTrue(video.getCurrentNonAdPlayer().isPlaying());
		// The host's decoder plays 20 s; at the end the next item plays in the same player.
		AppStart.settle(activity, 20000);
		assertEquals(103, video.getContentId());
		assertTrue(video.getCurrentNonAdPlayer().isPlaying());
		assertTrue(playlistPixelAt(1));
	}

	@Test
	public void tappedThumbnailPlaysThatItem() {
		Activity activity = openPlaylist();
		AppStart.tap(activity, "Sketch: Office Olympics (US only)");
		VideoView video = (VideoView) activity.findViewById(R.id.video);
		assertEquals(109, video.getContentId());
		assertTrue(playlistPixelAt(2));
	}

	/** The playlist's pixel (its own id, its item count) for the item at the position. */
	private static boolean playlistPixelAt(int position) {
		for (Map<String, String> pixel : StandInServers.recorded("pixel.content")) {
			if ("601".equals(pixel.get("c")) && "3".equals(pixel.get("cc")) && String.valueOf(position).equals(pixel.get("pos"))) {
				return true;
			}
		}
		return false;
	}
}
