/*
 * Fetches one page of the member's favourites from the favourites API URL and turns its video
 * entries into CatalogContent items. fetchItems adds pageNumber and ContentManager's page size to
 * the URL and makes a synchronous request. It sets reachedEnd when the page held fewer entries
 * than the page size.
 */
package com.sellalia.common.catalog.feed;

import android.net.Uri;
import android.text.TextUtils;

import com.sellalia.common.catalog.R;
import com.sellalia.common.catalog.content.CatalogContent;
import com.sellalia.common.catalog.util.CatalogUtils;
import com.sellalia.common.network.content.ApiRequest;
import com.sellalia.common.network.content.Content;
import com.sellalia.common.network.content.ContentManager;
import com.sellalia.common.util.DebugLog;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FavoriteFeed extends ContentFeedParser {
	
	/**
	 * 1-based page sent as pageNumber. This class reads it but never changes it.
	 */
	int pageNumber = 1;
	boolean reachedEnd;

	public FavoriteFeed() {
		super(tagMap, favoritesUrl());
	}

	@Override
	public final ArrayList<CatalogContent> fetchItems() {
		String urlString;
		try {
			urlString = url.toURI().toString();
		} catch (URISyntaxException e) { DebugLog.logException(FavoriteFeed.class, "Error parsing favorites feed URL", e); urlString = ""; }
		ArrayList<CatalogContent> content = new ArrayList<CatalogContent>();
		if (!TextUtils.isEmpty(urlString)) {
			urlString = Uri.parse(urlString).buildUpon()
					.appendQueryParameter("pageNumber", String.valueOf(pageNumber))
					.appendQueryParameter("pageSize", String.valueOf(ContentManager.getPageSize()))
					.build().toString();
			ApiRequest request = new ApiRequest();
			JSONObject result = request.requestSync(urlString, null);
			try {
				JSONArray items = result.getJSONArray("data");
				int num = items.length();
				for (int i = 0; i < num; i++) {
					JSONObject item = items.getJSONObject(i);
					// Only video items are kept, and each one is marked inFavorites.
					if (Content.typeFrom(item) == Content.ContentType2.VIDEO) {
						CatalogContent broadcast = new CatalogContent(item);
						broadcast.inFavorites = true;
						content.add(broadcast);
					}
				}
				// Counts every entry, including skipped non-video ones. Example: with a page size
				// of 20, a page of 20 entries holding 5 videos leaves reachedEnd false.
				reachedEnd = num < ContentManager.getPageSize();
			} catch (Exception e) {
				e.printStackTrace();
				// Any exception while reading the response, such as a missing data array, discards
				// the partial list. Callers can tell this null result apart from the empty list
				// returned when there is no URL.
				content = null;
			}
		}
		return content;
	}
	
	/**
	 * Returns null when the configured string is not a valid URL.
	 */
	private static URL favoritesUrl() {
		URL url = null;
		try {
			url = new URL(CatalogUtils.getString(R.string.api_favorite_get));
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return url;
	}

}
