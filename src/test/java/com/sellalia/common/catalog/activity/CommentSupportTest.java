/*
 * Opens a video by link, waits for its detail page, then drives the favorite toggle through the
 * login dialog. A refused sign-in must send no favorite.add, and a good one exactly one for
 * content 102, with its toast and the local favorite state. A second toggle must send nothing
 * further. StandInServers records each call, so the test can count them.
 */
package com.sellalia.common.catalog.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.app.Fragment;

import com.sellalia.common.catalog.LoginDialogTest;
import com.sellalia.common.catalog.contentdetails.ContentDetailsFragment;
import com.sellalia.smosh.AppStart;
import com.smosh.standin.StandInServers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

/** Adding the shown video to the favorites, signing in first. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CommentSupportTest {

	@Test
	public void addsTheShownVideoToTheFavoritesAfterSigningIn() {
		Activity activity = AppStart.launch("smosh://video/102");
		MainActivity main = (MainActivity) activity;
		Fragment top = null;
		// Polls for the detail page up to 20 rounds of 500 ms, about 10 s of host time, and stops
		// as soon as it is the current fragment.
		for (int i = 0; i < 20 && !(top instanceof ContentDetailsFragment); i++) {
			AppStart.settle(activity, 500);
			top = main.getCurrentFragment();
		}
		assertTrue(String.valueOf(top), top instanceof ContentDetailsFragment);

		// What the favorite menu item does (ActionBarController hands it on in restricted mode).
		main.toggleFavorite();
		AppStart.settle(activity, 1000);
		Dialog login = ShadowDialog.getLatestDialog();
		// The same dialog object is answered again two lines below, after this refused password.
		LoginDialogTest.signIn(activity, login, "alice", "not-her-password");
		assertTrue(StandInServers.recorded("favorite.add").isEmpty());
		LoginDialogTest.signIn(activity, login, "alice", "wonderland1");
		AppStart.settle(activity, 2000);

		List<Map<String, String>> added = StandInServers.recorded("favorite.add");
		assertEquals(1, added.size());
		assertEquals("102", added.get(0).get("contentId"));
		assertEquals("Added to your favorites.", ShadowToast.getTextOfLatestToast());
		assertTrue(main.isFavorite(102));

		// Already a favorite: nothing more is sent.
		main.toggleFavorite();
		AppStart.settle(activity, 2000);
		assertEquals(1, StandInServers.recorded("favorite.add").size());
	}
}
