/*
 * Makes the device look as if it has the Play store package installed, launches, and expects the
 * YouTube prompt. It then taps Cancel, destroys that activity and launches again. The second
 * launch must show no dialog. texts() and tapText() walk the dialog's view tree to read its labels
 * and to click a button by its text.
 */
package com.sellalia.common.catalog.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sellalia.smosh.AppStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** On a phone with Google Play but no YouTube app, the start prompts to get YouTube, once per app version. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class YouTubePromptTest {

	@Test
	public void startPromptsForYouTubeOncePerAppVersion() {
		PackageInfo play = new PackageInfo();
		play.packageName = "com.android.vending";
		// Only the package name is set; the test needs that package to be installed.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(play);

		Activity first = AppStart.launch(null);
		Dialog prompt = ShadowDialog.getLatestDialog();
		assertTrue(prompt != null && prompt.isShowing());
		List<String> texts = texts(prompt.getWindow().getDecorView(), new ArrayList<String>());
		assertTrue(texts.toString(), texts.contains("YouTube update needed"));
		tapText(prompt.getWindow().getDecorView(), "Cancel");
		AppStart.settle(first, 500);
		// The first activity is fully destroyed before the second launch, as at the end of a
		// visit.
		AppStart.launched.pause().stop().destroy();

		// After the reset, getLatestDialog can no longer return the first prompt.
		ShadowDialog.reset();
		AppStart.launch(null);
		Dialog again = ShadowDialog.getLatestDialog();
		// The comparison is against null, so on failure the message shows the texts of any dialog
		// still showing.
		assertEquals(null, again == null || !again.isShowing() ? null : texts(again.getWindow().getDecorView(), new ArrayList<String>()).toString());
	}

	/**
	 * Depth-first, in child order, with each text trimmed.
	 */
	private static List<String> texts(View view, List<String> out) {
		if (view instanceof TextView) {
			out.add(String.valueOf(((TextView) view).getText()).trim());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), out);
			}
		}
		return out;
	}

	private static boolean tapText(View view, String text) {
		// The match ignores case and surrounding spaces, so a button shown as "CANCEL" still
		// matches "Cancel".
		if (view instanceof TextView && text.equalsIgnoreCase(String.valueOf(((TextView) view).getText()).trim())) {
			// If this view has no click listener, performClick returns false and the parent's loop
			// goes on to later siblings.
			return view.performClick();
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (tapText(((ViewGroup) view).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}
}
