/*
 * Registers share targets with Robolectric's package manager for a plain-text ACTION_SEND, then
 * drives each share entry point and checks what leaves the app: the popup's rows, the package of
 * the chosen target and the EXTRA_TEXT URL. The detail page covers the menu item and the popup
 * with its See all expansion. The second test covers the article pager's chooser and a My Stuff
 * history row, whose items are first tracked through StatsPixel.
 */
package com.sellalia.common.catalog.activity.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.widget.ListView;

import com.sellalia.common.catalog.activity.MainActivity;
import com.sellalia.common.analytics.StatsPixel;
import com.sellalia.common.catalog.contentdetails.ContentDetailsFragment;
import com.sellalia.common.network.content.Content;
import com.sellalia.common.util.PopupDialog;
import com.sellalia.smosh.AppStart;
import com.smosh.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The detail page's share menu item and share popup, the article pager's share button and My Stuff's row share carry the item's URL. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ShareAppsAdapterTest {

	/**
	 * Each target answers exactly ACTION_SEND with type text/plain. nonLocalizedLabel gives the
	 * row its text without a resource, and the tests expect rows in the order the targets were
	 * added.
	 */
	private static void addShareApp(Activity activity, String pkg, String label) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = pkg;
		info.activityInfo.name = pkg + ".Share";
		info.nonLocalizedLabel = label;
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), info);
	}

	/**
	 * Builds every adapter position with a fresh view (null convertView) and reads its label, so
	 * the result includes any See all row and not just the rows on screen.
	 */
	private static List<String> rows(ListView list) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			out.add(String.valueOf(((android.widget.TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.label)).getText()));
		}
		return out;
	}

	@Test
	public void sharesTheShownVideosUrlFromTheMenuAndThePopup() {
		Activity activity = AppStart.launch("smosh://video/101");
		Fragment top = null;
		// Polls up to 20 times at 500 ms until the detail fragment is current; otherwise the
		// assert below reports what was on top.
		for (int i = 0; i < 20 && !(top instanceof ContentDetailsFragment); i++) {
			AppStart.settle(activity, 500);
			top = ((MainActivity) activity).getCurrentFragment();
		}
		assertTrue(String.valueOf(top), top instanceof ContentDetailsFragment);
		// The heading is the item's own share URL, which the video-detail answer carries.
		String url = "https://www.smosh.com/content/101";

		// Forces the options menu to be rebuilt for the detail page before the title and the share
		// item are read.
		activity.invalidateOptionsMenu();
		AppStart.settle(activity, 500);
		assertEquals(url, ((MainActivity) activity).getSearchTitle());
		Menu menu = shadowOf(activity).getOptionsMenu();
		assertTrue(menu.findItem(R.id.menu_share).isVisible());

		// With five targets the popup first shows three of them plus a See all row at position 3;
		// after expanding, position 2 is still the third target added.
		String[][] apps = {{"com.twitter.android", "Twitter"}, {"com.android.mms", "Messages"}, {"com.google.android.gm", "Gmail"},
				{"com.facebook.katana", "Facebook"}, {"com.skype.raider", "Skype"}};
		for (String[] app : apps) {
			addShareApp(activity, app[0], app[1]);
		}
		// The share button of the end screen (phones show it with the player's end card) opens the popup.
		((ContentDetailsFragment) top).showShareDialog(((ContentDetailsFragment) top).getCurrentContent(), 300, 400);
		AppStart.settle(activity, 500);
		PopupDialog popup = (PopupDialog) ShadowDialog.getLatestDialog();
		assertTrue(popup.isShowing());
		ListView list = (ListView) popup.layout.content;
		assertEquals("[Twitter, Messages, Gmail, See all]", rows(list).toString());

		// Position 3 is the See all row; the click swaps in the full list within the same
		// ListView.
		list.performItemClick(null, 3, 3);
		assertEquals("[Twitter, Messages, Gmail, Facebook, Skype]", rows(list).toString());
		list.performItemClick(null, 2, 2);
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("com.google.android.gm", sent.getComponent().getPackageName());
		// The popup shares the loaded item's own shareUrl (the API's).
		assertEquals("https://www.smosh.com/content/101", sent.getStringExtra(Intent.EXTRA_TEXT));
		// Picking a target dismisses the popup.
		assertTrue(!popup.isShowing());
	}

	@Test
	public void articlePagerAndMyStuffShareTheirItemsUrls() {
		Activity activity = AppStart.launch(null);
		addShareApp(activity, "com.twitter.android", "Twitter");
		addShareApp(activity, "com.google.android.gm", "Gmail");
		// two views tracked as the video player tracks them, for My Stuff's history
		for (int id : new int[] {101, 103}) {
			new StatsPixel.StatsPixelBuilder().setValid(true).requireContent().setRequestType(Content.ContentType2.VIDEO)
					.setCaptionCount(null).includeDeviceInfo().setType(StatsPixel.StatsType.VIDEO).setSiteId(1)
					.setContentId(id).setRequestId("v" + id).setPosition(30).send();
		}
		// the side drawer's third channel: the articles hub
		((MainActivity) activity).catalogController.onItemClick(null, null, 2, 2);
		AppStart.settle(activity, 3000);
		AppStart.tap(activity, "Meet the Cast");
		AppStart.tap(activity, "article_share");
		// The article share is a chooser titled Share with. The first target travels as
		// EXTRA_INTENT and the remaining one in EXTRA_INITIAL_INTENTS, and both carry the same
		// text.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Share with", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent first = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("com.twitter.android", first.getPackage());
		assertEquals("Meet the Cast", first.getStringExtra(Intent.EXTRA_SUBJECT));
		// the article's own address: the article API base (DEV: http) and its path
		assertEquals("https://api.contenthost.com/v2/article/meet-the-cast", first.getStringExtra(Intent.EXTRA_TEXT));
		Intent second = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
		assertEquals("com.google.android.gm", second.getPackage());
		assertEquals(first.getStringExtra(Intent.EXTRA_TEXT), second.getStringExtra(Intent.EXTRA_TEXT));

		// the next page shares its own article
		AppStart.tap(activity, "article_right");
		AppStart.tap(activity, "article_share");
		// Each share starts a new chooser, which is read off the queue here without rechecking its
		// title.
		first = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Our Favourite Bloopers", first.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("https://api.contenthost.com/v2/article/bloopers", first.getStringExtra(Intent.EXTRA_TEXT));

		// My Stuff: a history row's share button opens the share popup for that item
		AppStart.tap(activity, "back");
		// clickMenuItem returns true only if the activity handled the item.
		assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_my_stuff));
		AppStart.settle(activity, 4000);
		AppStart.tap(activity, "share_btn");
		PopupDialog popup = (PopupDialog) ShadowDialog.getLatestDialog();
		assertTrue(popup.isShowing());
		ListView list = (ListView) popup.layout.content;
		// With only two targets there is no See all row, so position 1 is the second target.
		assertEquals("[Twitter, Gmail]", rows(list).toString());
		list.performItemClick(null, 1, 1);
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.google.android.gm", sent.getComponent().getPackageName());
		// The sent text is the URL of item 103, one of the two views tracked above.
		assertEquals("https://www.smosh.com/content/103", sent.getStringExtra(Intent.EXTRA_TEXT));
	}
}
