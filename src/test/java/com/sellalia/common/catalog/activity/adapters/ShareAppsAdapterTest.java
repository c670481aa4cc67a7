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
import com.sellalia.common.catalog.contentdetails.ContentDetailsFragment;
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

/** Job 19: the detail page's share menu item and share popup carry the item's share URL. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ShareAppsAdapterTest {

	private static void addShareApp(Activity activity, String pkg, String label) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = pkg;
		info.activityInfo.name = pkg + ".Share";
		info.nonLocalizedLabel = label;
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), info);
	}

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
		for (int i = 0; i < 20 && !(top instanceof ContentDetailsFragment); i++) {
			AppStart.settle(activity, 500);
			top = ((MainActivity) activity).getCurrentFragment();
		}
		assertTrue(String.valueOf(top), top instanceof ContentDetailsFragment);
		// The heading is the item's own share URL, which the video-detail answer carries.
		String url = "https://www.smosh.com/content/101";

		activity.invalidateOptionsMenu();
		AppStart.settle(activity, 500);
		assertEquals(url, ((MainActivity) activity).getSearchTitle());
		Menu menu = shadowOf(activity).getOptionsMenu();
		assertTrue(menu.findItem(R.id.menu_share).isVisible());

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

		list.performItemClick(null, 3, 3);
		assertEquals("[Twitter, Messages, Gmail, Facebook, Skype]", rows(list).toString());
		list.performItemClick(null, 2, 2);
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("com.google.android.gm", sent.getComponent().getPackageName());
		// The popup shares the loaded item's own shareUrl (the API's).
		assertEquals("https://www.smosh.com/content/101", sent.getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(!popup.isShowing());
	}
}
