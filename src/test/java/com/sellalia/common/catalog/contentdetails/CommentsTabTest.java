/*
 * Launches the app from video and gallery deep links, taps the comments tab and reads every text
 * on screen. The assertions rest on the comments the server returns for each item and on the order
 * in which their texts appear in that list.
 */
package com.sellalia.common.catalog.contentdetails;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.sellalia.smosh.AppStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

/** An item's comments in the comments tab of the phone's video and gallery detail pages. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CommentsTabTest {

	@Test
	public void videoCommentsTabListsItsCommentsWithRepliesUnderTheirParent() {
		Activity activity = AppStart.launch("smosh://video/101");
		AppStart.tap(activity, "content_details_tab_comments");
		List<String> screen = AppStart.screenTexts(activity);
		assertTrue(screen.toString(), screen.contains("Comments (3)"));
		// stubs/server/content.json: newest first, 9002 replies to 9001
		int newest = screen.indexOf("The judges were biased.");
		int parent = screen.indexOf("Team Sandwich forever!");
		int reply = screen.indexOf("Tacos are better.");
		// Order is checked by index: the newest comment comes before the parent, and the reply
		// comes after its parent. A missing text gives -1, which fails the first check.
		assertTrue(screen.toString(), newest >= 0 && newest < parent && parent < reply);
	}

	@Test
	public void galleryImageCommentsShowInItsTab() {
		// 401, the first image of gallery 301, has one comment
		Activity activity = AppStart.launch("smosh://gallery/301");
		AppStart.tap(activity, "content_details_tab_comments");
		List<String> screen = AppStart.screenTexts(activity);
		assertTrue(screen.toString(), screen.contains("Round one goes to the tacos."));
	}
}
