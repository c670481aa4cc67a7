/*
 * Loads search results page by page from the search API for one query and one content type,
 * keeping the loaded items in memory. loadNextPage runs fetchPage, which builds the request URL,
 * calls the API synchronously and parses each result, then addItems converts them through the
 * optional item creator and appends them. The page field is both the next page number to request
 * and the end marker: fetchPage sets it to -1 when no more results are expected, and hasMore reads
 * it. A loading flag guarded by the instance lock lets only one fetch run at a time.
 */
package com.sellalia.common.catalog.feed;

import android.net.Uri;
import android.text.TextUtils;

import com.sellalia.common.BaseApplication;
import com.sellalia.common.catalog.R;
import com.sellalia.common.catalog.content.CatalogContent;
import com.sellalia.common.catalog.util.CatalogUtils;
import com.sellalia.common.network.content.ApiRequest;
import com.sellalia.common.network.content.ContentManager.ContentList;
import com.sellalia.common.network.content.Content.ContentType2;
import com.sellalia.common.util.DebugLog;
import com.sellalia.common.view.contentlist.ContentListAdapter.ContentListItem;
import com.sellalia.common.view.contentlist.ContentListAdapter.ItemCreator;
import com.sellalia.common.view.contentlist.ContentListAdapter.ItemCreatorHolder;
import com.sellalia.common.view.contentlist.ContentListAdapter.ItemStyle;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchResultsFeed implements ContentList<CatalogContent>, ItemCreatorHolder {

    public ItemCreator<?> itemCreator;

    private ContentType2 contentType;

    public String query;

    /**
     * page starts at 1 and becomes -1 after the last page; total is taken from the first response
     * that reports a non-zero value.
     */
    public int page = 1, total;

    /**
     * Null until the first non-null list reaches addItems.
     */
    protected ArrayList<CatalogContent> items;

    private boolean loading;

    public SearchResultsFeed(String query, ContentType2 type) {
        this.query = query;
        this.contentType = type;
    }

    /**
     * Blocks the calling thread because fetchPage makes a synchronous request; a fetch that
     * returns null adds nothing and the current list is returned.
     */
    public final ArrayList<CatalogContent> loadNextPage() {
        addItems(fetchPage());
        return items;
    }

    @Override
    public void setContentListItemCreator(ItemCreator<?> itemCreator) {
        this.itemCreator = itemCreator;
    }

    @Override
    public final boolean hasMore() {
        return (page != -1);
    }

    @Override
    public final ArrayList<CatalogContent> getItems() {
        return null;
    }

    @Override
    public final void replaceItems(List<? extends CatalogContent> updatedItems) {
        // Clearing keeps the same list object; when items is still null, addItems creates it.
        if (items != null) {
            items.clear();
        }
        addItems(updatedItems);
    }

    @Override
    public final void addItems(List<? extends CatalogContent> updatedItems) {
        if (updatedItems != null) {
            List<? extends CatalogContent> newItems = updatedItems;
            if (itemCreator != null) {
                ArrayList<CatalogContent> convertedItems = new ArrayList<CatalogContent>(updatedItems.size());
                for (CatalogContent item : updatedItems) {
                    ContentListItem<?> newItem = itemCreator.newItem(item, ItemStyle.SUMMARY);
                    if (newItem instanceof CatalogContent) {
                        convertedItems.add((CatalogContent) newItem);
                    }
                }
                newItems = convertedItems;
            }
            if (items != null) {
                items.addAll(newItems);
            } else {
                items = new ArrayList<CatalogContent>(newItems);
            }
        }
    }

    public final ArrayList<CatalogContent> fetchPage() {
        boolean allowFetch;
        synchronized (this) {
            if (!loading) {
                // Sets loading and allowFetch together under the lock, so a second caller arriving
                // mid-fetch gets null back instead of sending a second request.
                allowFetch = loading = true;
            } else {
                allowFetch = false;
            }
        }

        ArrayList<CatalogContent> results = null;
        if (allowFetch) {
            try {
                String url = Uri.parse(CatalogUtils.getApiUrl(R.string.api_search)).buildUpon()
                        .appendQueryParameter("version", BaseApplication.getAppContext().getString(R.string.page_builder_version))
                        .appendQueryParameter("apiRequestJson", buildSearchRequestJson(query, contentType, page))
                        .build().toString();
                // A null response leaves results null and page unchanged, so the same page can be
                // requested again.
                JSONObject response = new ApiRequest().requestSync(url, null);

                if (response != null) {
                    results = new ArrayList<CatalogContent>();
                    try {
                        JSONArray array = response.optJSONArray("data");
                        if (total == 0) {
                            total = response.optInt("total");
                        }
                        if (array != null && array.length() > 0) {
                            for (int i = 0, l = array.length(); i < l; i++) {
                                results.add(new CatalogContent(array.optJSONObject(i)));
                            }

                            // Each request asks for 20 per page, so a total under 20 fits on one
                            // page. Example: total 12 ends paging after page 1, while total 45
                            // moves page from 1 to 2.
                            if (total < 20) {
                                page = -1;
                            } else {
                                page++;
                            }
                        } else {
                            // An empty or missing data array marks the end of the results.
                            page = -1;
                        }
                    } catch (JSONException e) {
                        // If an item fails to parse, items read before it are still returned and
                        // page is advanced as above, so the next load does not fetch them again.
                        DebugLog.logException(getClass(), "No data object at root of results", e);
                        page = total < 20 ? -1 : page + 1;
                    }

                }
            } finally {
                // The finally block clears loading even when the request throws, so later fetches
                // can still run.
                synchronized (this) {
                    loading = false;
                }
            }
        }

        return results;
    }

    private static String buildSearchRequestJson(String query, ContentType2 type, int page) {
        String json = null;
        // An empty query or a page of -1 gives null here, and that null is what fetchPage passes
        // as the apiRequestJson parameter.
        if (!TextUtils.isEmpty(query) && page >= 0) {
            JSONObject root = new JSONObject();
            try {
                ArrayList<String> typeNames = new ArrayList<String>();
                typeNames.add(type.name);
                root.put("contentTypes", new JSONArray(typeNames));
                // The query is trimmed before sending; pageSize 20 matches the total check in
                // fetchPage.
                root.put("q", query.trim());
                root.put("pageSize", 20);
                root.put("pageNumber", page);
            } catch (JSONException e) {
                DebugLog.logWarn(SearchResultsFeed.class, "Error");
            }
            json = root.toString();
        }

        return json;
    }

}
