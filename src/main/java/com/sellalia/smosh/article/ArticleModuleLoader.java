/*
 * Loads the first article page for a navigation tab and wraps it as a single ArticleList module.
 * fetchModules builds the request URL from the path and fetches and validates it through
 * ArticleResponseParser. It turns each JSON object into a list item via the item creator. It then
 * reports success or failure to the listener and returns the same module list.
 */
package com.sellalia.smosh.article;

import android.net.Uri;

import com.sellalia.common.network.content.Content;
import com.sellalia.common.network.content.ContentBase;
import com.sellalia.common.network.content.ContentManager;
import com.sellalia.common.network.content.NavigationItem;
import com.sellalia.common.network.content.PageModule;
import com.sellalia.common.util.DebugLog;
import com.sellalia.common.view.contentlist.ContentListAdapter;
import com.sellalia.smosh.content.ContentItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ArticleModuleLoader extends NavigationItem {

	private final ContentListAdapter.ItemCreator itemCreator;

	public ArticleModuleLoader(JSONObject tab, ContentListAdapter.ItemCreator itemCreator) throws JSONException {
		super(tab);
		this.itemCreator = itemCreator;
	}

	/**
	 * Loads the article list module for the given path and reports the result to the listener.
	 */
	@Override
	protected final ArrayList<PageModule> fetchModules(String path, ContentBase.ModuleListener listener, Object userData) {
		ArrayList<PageModule> modules = null;
		try {
			// Requests offset 0 with 20 recent items, the same query shape that ArticlePage uses
			// for later pages.
			final Uri.Builder uri = ContentManager.buildSiteUri("https://videos.example/hub/articles/all",
					path);

			uri.appendQueryParameter("start", "0");
			uri.appendQueryParameter("limit", "20");
			uri.appendQueryParameter("sort", "recent");
			String pageUri = uri.build().toString();

			ArticleResponseParser parser = new ArticleResponseParser();
			JSONObject data = parser.requestSync(pageUri, null);
			// Null here means the request failed or the result was not ok, so modules stays null
			// and the listener gets onError.
			if ( data != null ) {
				modules = new ArrayList<PageModule>(1);

				try {
					JSONArray moduleList = data.getJSONArray("data");
					int listLength = moduleList.length();

					List<Content> items = new ArrayList<Content>(listLength);
					for ( int i = 0; i < listLength; i++ ) {
						JSONObject itemData = moduleList.optJSONObject(i);
						// Non-object entries are skipped, so playheadIndex follows the JSON
						// position: for entries [object, 5, object], the two items get indices 0
						// and 2.
						if ( itemData != null ) {
							ContentItem item = (ContentItem) itemCreator.newItem(new Article(itemData), ContentListAdapter.ItemStyle.SUMMARY);
							item.playheadIndex = i; // set the playhead index to be the order it showed up in
							items.add(item);
						}
					}
                    ArticleList list = new ArticleList(this, items, itemCreator);
					modules.add(list);
				} catch (JSONException e) {
					// modules is already an empty, non-null list here, so the listener still
					// receives onLoaded, with no modules.
					DebugLog.logException(getClass(), "No data object at root of page results: " + this.uri, e);
				}
			}

			if ( listener != null ) {
				if ( modules != null ) {
					listener.onLoaded(this, modules, userData);

				} else {
					listener.onError(this,
							"Unable to load page modules",
							userData);
				}
			}

		} catch ( Exception e ) {
			// Any exception in the block reaches the listener as its class name and message.
			DebugLog.logWarn(ContentManager.class, "Error loading page modules");

			if ( listener != null ) {
				listener.onError(this,
						e.getClass().getSimpleName() + ": " + e.getMessage(),
						userData);
			}
		}

		return modules;
	}
}
