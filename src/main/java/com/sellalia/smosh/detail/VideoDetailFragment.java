/*
 * Adjusts the common video detail screen. In restricted mode the favorite menu item is removed for
 * premium content. Autoplay is always turned off when a section is shown. After playback starts, a
 * music store URL from the content's tags is handed to the app's own VideoView. Amazon's store is
 * tried first on Amazon devices and Google Play first elsewhere, each falling back to the other.
 */
package com.sellalia.smosh.detail;

import android.text.TextUtils;
import android.view.Menu;
import android.webkit.URLUtil;

import com.sellalia.common.catalog.content.CatalogContent;
import com.sellalia.common.catalog.util.CatalogUtils;
import com.sellalia.common.network.content.Content;
import com.sellalia.common.network.content.Tag;
import com.sellalia.smosh.Application;
import com.sellalia.smosh.media.video.VideoView;

public final class VideoDetailFragment
		extends com.sellalia.common.catalog.contentdetails.VideoDetailFragment {
	@Override
	public final void onCreateMenu(Menu menu) {
		if (Application.isRestrictedMode()) {
			// The menu id is looked up by name at runtime. A result of 0 means no such resource
			// exists, so nothing is removed.
			int menuId = this.activity.getResources().getIdentifier("menu_favorite", "id", this.activity.getPackageName());
			if (menuId != 0
					&& getCurrentContent().isPremium()) {
				menu.removeItem(menuId);
			}
		}
	}

	@Override
	protected final void playVideo(CatalogContent content, String descriptionText, String episodeNav) {
		super.playVideo(content, descriptionText, episodeNav);
		
		if (content != null && content.tags != null
				&& this.videoView instanceof VideoView) {
			String storeUrl;
			if (CatalogUtils.isAmazonDevice()) {
				storeUrl = findStoreUrl(content, "amazon");
				if (TextUtils.isEmpty(storeUrl)) {
					storeUrl = findStoreUrl(content, "google play");
				}
			}
			else {
				storeUrl = findStoreUrl(content, "google play");
				if (TextUtils.isEmpty(storeUrl)) {
					storeUrl = findStoreUrl(content, "amazon");
				}
			}
			((VideoView)this.videoView).setMusicStoreUrl(storeUrl);
		}
	}

	// a single tag is used whatever its name; only http(s) urls are returned
	private static String findStoreUrl(CatalogContent content, String name) {
		// With several tags, the first whose name matches ignoring case wins. No match, or a value
		// that is not http or https, returns null, which triggers the other store as fallback.
		String storeUrl = null;
		if (content.tags != null) {
			if (content.tags.size() != 1) {
				for (int i = 0; i < content.tags.size(); i++) {
					Tag tag = content.tags.get(i);
					if (tag.name != null
							&& tag.name.equalsIgnoreCase(name)) {
						storeUrl = tag.value;
						break;
					}
				}
			}
			else {
				storeUrl = content.tags.get(0).value;
			}
			if (!URLUtil.isHttpUrl(storeUrl) && !URLUtil.isHttpsUrl(storeUrl)) {
				storeUrl = null;
			}
		}
		return storeUrl;
	}

	@Override
	protected final void showSection(com.sellalia.common.catalog.billing.ListenerHost.Section section, boolean autoplay) {
		// Whatever autoplay value the caller passes, the base class always receives false.
		super.showSection(section, false);
	}
}
