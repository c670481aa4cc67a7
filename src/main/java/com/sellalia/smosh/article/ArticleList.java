/*
 * Pages through the article feed for a list module. createPager hands out an ArticlePage whose
 * start offset equals the number of items already held. Each page requests 20 recent articles, and
 * fetch turns the JSON data array into list items through the shared item creator. hasMore stops
 * paging once a fetched page comes back empty.
 */
package com.sellalia.smosh.article;

import android.net.Uri;
import android.text.TextUtils;

import com.sellalia.common.catalog.feed.ContentListResponse;
import com.sellalia.common.network.content.Content;
import com.sellalia.common.network.content.ContentBase;
import com.sellalia.common.network.content.ContentListModule;
import com.sellalia.common.network.content.ContentManager;
import com.sellalia.common.util.DebugLog;
import com.sellalia.common.view.contentlist.ContentListAdapter;
import com.sellalia.smosh.content.ContentItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.SAXException;

/**
 * Article list module. Paging ends when a page comes back empty.
 */
public final class ArticleList extends ContentListResponse {

	private final ContentListAdapter.ItemCreator pageItemCreator;

	@Override
	public ContentListModule.ContentPager createPager() {
		// With 20 items already loaded, the next page requests start=20; a list with no items
		// starts at 0.
		int start = items != null ? items.size() : 0;
		return new ArticlePage(uri, id, start, pageItemCreator);
	}

	/**
	 * True only for a non-empty URL that contains the article host string.
	 */
	public static boolean isArticleApiUrl(String url) {
		return !TextUtils.isEmpty(url) && url.contains("videos.example");
	}

	public ArticleList(ContentBase dataItem, List<? extends Content> items, ContentListAdapter.ItemCreator itemCreator) throws JSONException {
		super(dataItem, items);
		this.pageItemCreator = itemCreator;
	}

	@Override
	public boolean hasMore() {
		// remainingCount is the size of the last page fetched (-1 before any): an empty page ends.
		return remainingCount != 0;
	}

	public static final class ArticlePage extends ContentListModule.ContentPager {

		private final ContentListAdapter.ItemCreator itemCreator;

		private final String pageUrl;

		protected ArticlePage(String pageUri, int id, int start, ContentListAdapter.ItemCreator itemCreator) {
			super(pageUri, id);
			// The pageUri given to this constructor goes only to the base class; fetch uses the
			// URL built here.
			Uri.Builder uri = ContentManager.buildSiteUri("https://videos.example/hub/articles/all",
					null);

			uri.appendQueryParameter("start", String.valueOf(start));
			uri.appendQueryParameter("limit", "20");
			uri.appendQueryParameter("sort", "recent");
			pageUrl = uri.build().toString();

			this.itemCreator = itemCreator;
		}

		@Override
		public ArrayList<Content> fetch() throws ParserConfigurationException, SAXException, IOException {
			JSONObject response = new ArticleResponseParser().requestSync(pageUrl, null);
			ArrayList<Content> data = new ArrayList<Content>();

			// A null response, from a failed request or a result other than ok, marks the load as
			// failed and returns an empty list.
			if ( response != null ) {
				try {
					JSONArray array = response.getJSONArray("data");
					int arrayLength = array.length();

					for ( int i = 0; i < arrayLength; i++ ) {
						// The cast requires the item creator to return a ContentItem for an
						// Article in SUMMARY style.
						data.add((ContentItem) itemCreator.newItem(new Article(array.getJSONObject(i)), ContentListAdapter.ItemStyle.SUMMARY));
					}
					// Records this page's size, so an empty page sets it to 0.
					remainingAmount = arrayLength;

				} catch ( JSONException e ) {
					// A missing data array is only logged: the empty list is returned and
					// loadFailed stays unset.
					DebugLog.logException(getClass(), "No data object at root of results", e);
				}
			} else {
				this.loadFailed = true;
			}

			return data;
		}
	}

}
