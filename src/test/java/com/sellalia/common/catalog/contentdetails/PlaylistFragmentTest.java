package com.sellalia.common.catalog.contentdetails;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.sellalia.common.catalog.activity.MainActivity;
import com.sellalia.common.catalog.content.CatalogContent;
import com.sellalia.common.network.content.Content;
import com.sellalia.smosh.AppStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

/**
 * Job 9: a playlist opened as MainActivity.openContent opens it (no list of this app shows
 * playlists: its item factory makes videos only) loads its page and shows its items' strip.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PlaylistFragmentTest {

	@Test
	public void playlistShowsItsItemsStrip() {
		Activity activity = AppStart.launch(null);
		CatalogContent playlist = new CatalogContent();
		playlist.id = 601;
		playlist.type = Content.ContentType2.PLAYLIST;
		playlist.title = "Best of Sketches";
		((MainActivity) activity).openContent(playlist, null, null, null, 0);
		AppStart.settle(activity, 5000);
		List<String> texts = AppStart.screenTexts(activity);
		// stubs/server/content.json: playlist 601 holds 102, 103 and 109
		assertTrue(texts.toString(), texts.contains("Sketch: Office Olympics (US only)"));
		assertTrue(texts.toString(), texts.contains("Sketch: Haunted Apartment"));
	}
}
