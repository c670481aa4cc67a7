package com.sellalia.common.catalog.view.contentlist;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.sellalia.smosh.AppStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** On the Music channel a song, or the store badge, opens its store page. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SongListRendererTest {

	@Test
	public void songAndBadgeOpenTheirStorePages() {
		Activity activity = AppStart.launch(null);
		AppStart.tap(activity, "home");
		AppStart.tap(activity, "Music");

		AppStart.tap(activity, "Robot Rock");
		Intent song = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, song.getAction());
		// stubs/server/content.json: the song's own url
		assertEquals("https://play.google.com/store/music/album?id=robot", song.getDataString());

		// the badge carries no url of its own: the default all-music page
		AppStart.tap(activity, "Google Play");
		Intent badge = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, badge.getAction());
		assertEquals("https://play.google.com/store/music", badge.getDataString());
	}
}
