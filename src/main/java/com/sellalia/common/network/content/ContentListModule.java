/*
 * A page module that holds a list of content items, together with paging state and an optional
 * item creator that decides how list entries are built from JSON. Items arrive from the module
 * JSON's contentList, from a Parcel, or as explicit lists through replaceItems and addItems.
 * createPager captures the current paging position in a ContentPager. Its fetch requests the next
 * batch from the page-module endpoint and reports how many items remain.
 */
package com.sellalia.common.network.content;

import android.net.Uri;
import android.os.Parcel;

import com.sellalia.common.R;
import com.sellalia.common.util.DebugLog;
import com.sellalia.common.view.contentlist.ContentListAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.SAXException;

public abstract class ContentListModule extends PageModule
        implements ContentManager.ContentList<Content>, ContentListAdapter.ItemCreatorHolder {

    public ArrayList<Content> items;
    /**
     * A value of -1 means the remaining count is unknown, and hasMore treats that as more to load.
     */
    public int remainingCount = -1;
    public int offset;
    /**
     * A value of -1 means no sort type, so the pager leaves out the sortType parameter.
     */
    public int sortType = -1;
    public ContentListAdapter.ItemCreator<?> itemCreator;

    public ContentListModule(ContentBase parent) {
        super(parent);
    }

    public ContentListModule(ContentBase parent, List<? extends Content> items) {
        super(parent);
        replaceItems(items);
        remainingCount = -1;
    }

    public ContentListModule(JSONObject json) throws JSONException {
        super(json);

        JSONArray contentListArray = json.getJSONArray("contentList");
        int len = contentListArray.length();
        if (len > 0) {
            // An empty contentList leaves items null, which hasMore reports as more to load.
            ArrayList<Content> items = new ArrayList<Content>(json.length());
            if (itemCreator == null) {
                // On this path entries go through Content.fromJson and each gets its position as
                // playheadIndex. The creator path below drops null results and leaves
                // playheadIndex untouched.
                for (int i = 0; i < len; ++i) {
                    JSONObject item = contentListArray.getJSONObject(i);
                    Content content = Content.fromJson(item);
                    content.playheadIndex = i;
                    content.setOverrideUrl("content list");
                    items.add(content);
                }
            }
            else {
                for (int i = 0; i < len; ++i) {
                    JSONObject item = contentListArray.getJSONObject(i);
                    Content content = itemCreator.newContentItem(item);
                    if (content != null) {
                        content.setOverrideUrl("content list");
                        items.add(content);
                    }
                }
            }
            replaceItems(items);
        }
    }

    /**
     * Writes the base fields, then offset, remainingCount and the items. sortType and itemCreator
     * are not written, so an unparcelled module has sortType -1 and no creator.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(offset);
        dest.writeInt(remainingCount);
        dest.writeTypedList(items);
    }

    public ContentListModule(Parcel parcel) {
        super(parcel);
        offset = parcel.readInt();
        remainingCount = parcel.readInt();

        // Items is always a non-null list after unparcelling, even when nothing was written.
        items = new ArrayList<Content>();
        parcel.readTypedList(items, Content.CREATOR);
    }

    @Override
    public final ArrayList<Content> getItems() {
        return items;
    }

    /**
     * Clears the existing list in place instead of swapping it, so a list reference obtained
     * earlier from getItems sees the new contents. addItems is called under the same lock.
     */
    @Override
    public final synchronized void replaceItems(List<? extends Content> items) {
        if (this.items != null) {
            this.items.clear();
        }
        addItems(items);
    }

    @Override
    public synchronized void addItems(List<? extends Content> items) {
        if (this.items != null) {
            this.items.addAll(items);
        }
        else {
            this.items = new ArrayList<Content>(items);
        }
    }

    @Override
    public boolean hasMore() {
        // Stays true until a response reports zero remaining: remainingCount 5 or -1 gives true,
        // and 0 gives false.
        return items == null || remainingCount != 0;
    }

    /**
     * Makes one request for one page of a module. The URL is fixed when the pager is built, so
     * each later page needs a new pager from createPager.
     */
    public static class ContentPager {
        @SuppressWarnings("unchecked")
        protected ContentPager(ContentListAdapter.ItemCreator itemCreator, int pageSize, String pageUri, int lastContentId, int moduleId, int sortType) {
            Uri.Builder b = ContentManager
                .buildUriForId(R.string.api_page_module_get, null)
                .appendQueryParameter("uri", pageUri)
                .appendQueryParameter("pageModuleId", String.valueOf(moduleId))
                .appendQueryParameter("pageSize", String.valueOf(pageSize));
            if (sortType >= 0) {
                b.appendQueryParameter("sortType", String.valueOf(sortType));
            }
            if (lastContentId > 0) {
                b.appendQueryParameter("lastContentId", String.valueOf(lastContentId));
            }
            // When no creator is given, this falls back to Content.factory if that object is also
            // an ItemCreator.
            this.itemCreator = (itemCreator == null && Content.factory instanceof ContentListAdapter.ItemCreator) ? (ContentListAdapter.ItemCreator)Content.factory : itemCreator;

            this.moduleId = moduleId;
            this.url = b.build().toString();
        }
        public ContentPager(String uri, int moduleId) {
            // Page size 20, starting from the beginning of the list, with no sort type and no
            // creator.
            this(null, 20, uri, 0, moduleId, -1);
        }
        private int moduleId;
        private final String url;
        private final ContentListAdapter.ItemCreator<?> itemCreator;

        public int remainingAmount;
        public boolean loadFailed;

        public ArrayList<Content> fetch() throws ParserConfigurationException, SAXException, IOException {
            JSONObject root = new ApiRequest().requestSync(url, null);
            ArrayList<Content> result = new ArrayList<Content>();
            if (root != null) {
                try {
                    JSONArray contentListArray = root.getJSONArray("contentList");
                    int len = contentListArray.length();
                    for (int i = 0; i < len; ++i) {
                        JSONObject entry = contentListArray.getJSONObject(i);
                        if (itemCreator == null) {
                            Content content = Content.fromJson(entry);
                            content.setOverrideUrl("content list");
                            result.add(content);
                        }
                        else {
                            Content content = itemCreator.newContentItem(entry);
                            if (content != null) {
                                content.setOverrideUrl("content list");
                                result.add(content);
                            }
                        }
                    }
                    // An empty page sets remainingAmount to 0 without reading contentRemainingAmt.
                    // Otherwise a missing count raises a JSONException, which keeps the items
                    // parsed so far.
                    remainingAmount = len == 0 ? 0 : root.getInt("contentRemainingAmt");
                }
                catch (JSONException e) {
                    DebugLog.logException(getClass(), "No data object at root of results", e);
                }
            }
            else {
                // Only a null response sets loadFailed; JSON errors are logged and return whatever
                // was parsed.
                loadFailed = true;
            }

            return result;
        }
    }

    public ContentPager createPager() {
        int lastContentId = 0;
        // The id of the last loaded item marks the paging position. For example, items ending with
        // id 57 request the page after lastContentId 57; with no items the value stays 0 and the
        // parameter is left out.
        if (items != null && items.size() > 0) {
            Content last = items.get(items.size() - 1);
            if (last != null) {
                lastContentId = last.id;
            }
        }
        return new ContentPager(
                itemCreator,
                ContentManager.pageSize, uri,
                lastContentId,
                id,
                sortType);
    }

    @Override
    public void setContentListItemCreator(ContentListAdapter.ItemCreator<?> creator) {
        itemCreator = creator;
    }
}
