/*
 * Robolectric test of the settings list opened from the drawer. It flips the Autoplay preference,
 * follows About us to the terms text, and checks that Contact us starts an ACTION_SEND intent to
 * the support address. tapRow locates a visible title with find, then clicks the row that holds
 * it, because the rows handle clicks with their own listeners.
 */
package com.sellalia.common.catalog.contentdetails;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.sellalia.common.catalog.activity.MainActivity;
import com.sellalia.common.catalog.util.CatalogPrefs;
import com.sellalia.smosh.AppStart;
import com.smosh.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

/** The settings list, the legal pages from raw text and contact by e-mail. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SettingsFragmentTest {

	/** Taps a settings row (its own click listener) found by its title. */
	public static void tapRow(Activity activity, String title) {
		// The title must be on a shown view. Otherwise find returns null and the parent walk below
		// throws a NullPointerException.
		android.view.View view = find(activity.getWindow().getDecorView(), title);
		// Climbs to the direct child of the AdapterView, which is the row that owns the click
		// listener.
		while (!(view.getParent() instanceof android.widget.AdapterView)) {
			view = (android.view.View) view.getParent();
		}
		view.performClick();
		AppStart.settle(activity, 2000);
	}

	/**
	 * Hidden subtrees return null at once, so text inside a hidden panel is never matched.
	 * Children are searched from last to first, so when two shown views carry the same text, the
	 * later child wins.
	 */
	private static android.view.View find(android.view.View view, String text) {
		if (!view.isShown()) {
			return null;
		}
		if (view instanceof android.widget.TextView && text.equals(((android.widget.TextView) view).getText().toString())) {
			return view;
		}
		if (view instanceof android.view.ViewGroup) {
			for (int i = ((android.view.ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
				android.view.View found = find(((android.view.ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void settingsListTogglesAutoplayAndAboutUsShowsTermsAndContact() {
		Activity activity = AppStart.launch(null);
		((MainActivity) activity).onStartDrawer();
		AppStart.settle(activity, 2000);
		List<String> screen = AppStart.screenTexts(activity);
		assertTrue(screen.containsAll(java.util.Arrays.asList("About us", "Autoplay", "Notifications", "Log in", "Log out")));
		// The value is read before and after the tap, so the check passes whichever state Autoplay
		// starts in.
		boolean autoplay = CatalogPrefs.isAutoplayNext(activity);
		tapRow(activity, "Autoplay");
		assertNotEquals(autoplay, CatalogPrefs.isAutoplayNext(activity));

		tapRow(activity, "About us");
		tapRow(activity, "Terms of use");
		screen = AppStart.screenTexts(activity);
		assertTrue(screen.toString(), screen.toString().contains("These terms apply to your use of the Smosh app."));
		AppStart.tap(activity, "back");

		tapRow(activity, "Contact us");
		// getNextStartedActivity returns the intent that the Contact us tap started.
		Intent mail = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] {"support@smosh.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
	}
}
