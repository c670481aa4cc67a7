/*
 * Endless-scrolling catalog adapter that wraps a MainContentListAdapter and fills it page by page
 * from a content list request. setRequest stores the request, points a ContentListResponse back at
 * the inner adapter and resumes loading. cacheInBackground then takes items from ContentManager,
 * or from an ItemSource when one is set. It keeps only items whose list item type belongs to the
 * adapter's enum class and hands them over through tempNewItems. Loading yields nothing until a
 * request is set, and it stops once the request reports no more items.
 */
package com.sellalia.common.catalog.view.contentlist;

import android.app.Activity;

import com.sellalia.common.activities.lifecycle.LifecycleHost;
import com.sellalia.common.catalog.contentdetails.CdpContentFragment;
import com.sellalia.common.catalog.feed.model.AdapterHolder;
import com.sellalia.common.catalog.feed.ContentListResponse;
import com.sellalia.common.network.content.ContentManager;
import com.sellalia.common.network.content.ContentManager.ContentList;
import com.sellalia.common.util.DebugLog;
import com.sellalia.common.view.contentlist.ContentListAdapter.ContentListItem;
import com.sellalia.common.view.contentlist.ContentListAdapter.ContentListItemType;
import com.sellalia.common.view.contentlist.ContentListAdapter.ItemCreatorHolder;
import com.sellalia.common.view.contentlist.EndlessContentListAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class EndlessCatalogAdapter<T extends Enum<T> & ContentListItemType<T>> extends EndlessContentListAdapter<T> {

    public final Class<?> logTag = this.getClass();

    private Class<T> itemTypeClass;
    public ContentList<?> request;

    /** Interface to obtain a list of items instead of the server. If not set, the request itself will be used. */
    public ItemSource itemSource;

    public interface ItemSource<T extends Enum<T> & ContentListItemType<T>> {

        /** Obtains the items for the given content list. */
        List<ContentListItem<T>> getItems(ContentList<?> contentList);
    }

    @SuppressWarnings("unchecked")
    public <A extends Activity & LifecycleHost> EndlessCatalogAdapter(Holder<A, T> builder) {
        // The inner adapter is put on the builder first, so the holder given to the super
        // constructor already carries it; nothing can run before the super call.
        super(withListAdapter(builder));
        itemTypeClass = builder.itemTypeClass;
    }

    /** Installs the inner list adapter on the holder before it reaches the super constructor. */
    private static <A extends Activity & LifecycleHost, T extends Enum<T> & ContentListItemType<T>> Holder<A, T> withListAdapter(
            Holder<A, T> builder) {
        builder.listAdapter = new MainContentListAdapter<>(builder);
        return builder;
    }

    public <S extends ContentList<?> & ItemCreatorHolder> void setRequest(S list) {
        request = list;
        if (request instanceof ContentListResponse) {
            ContentListResponse response = (ContentListResponse) list;
            MainContentListAdapter<T> adapter = getInnerAdapter();
            // An existing holder is reused and one is created only when absent, so the response
            // always ends up pointing at this adapter's inner list.
            if (response.adapterHolder == null) {
                response.adapterHolder = new AdapterHolder();
            }
            response.adapterHolder.adapter = adapter;
        }
        resumeAddingItems();
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean cacheInBackground() throws Exception {
        if (request == null) {
            // Without a request there is nothing to load, and false tells the caller that no more
            // data follows.
            return false;
        }

        List<ContentListItem<T>> items;
        if (itemSource == null) {
            items = (List<ContentListItem<T>>) (List<?>) ContentManager.loadItems(request, getContext());
        } else {
            items = itemSource.getItems(request);
        }

        ArrayList<ContentListItem<T>> listItems = new ArrayList<>(items.size());

        for (Object item : items) {
            // Filters items by type. For example, of four loaded items where one has a type from
            // another enum and one is null, two are kept, one is logged and the null is dropped
            // silently.
            if (item instanceof ContentListItem<?> &&
                    itemTypeClass.isInstance(((ContentListItem<T>) item).getListItemType())) {
                ContentListItem<T> listItem = (ContentListItem<T>) item;
                listItems.add(listItem);
            } else if (item != null) {
                DebugLog.log(logTag, "Incorrect item type added to content list: " + item.getClass());
            }
        }

        // An empty page leaves tempNewItems as it was rather than setting an empty list.
        if (listItems.size() > 0) {
            tempNewItems = listItems;
        }

        boolean hasMore = request.hasMore();
        if (!hasMore) {
            setDoneAddingItems();
        }

        return hasMore;
    }

    public final void setItemSource(ItemSource itemSource) {
        this.itemSource = itemSource;
        MainContentListAdapter<T> adapter = getInnerAdapter();
        // The cdp content fragment can be either the item source or the item handler.
        if (this.itemSource instanceof CdpContentFragment) {
            adapter.itemHandler = (CdpContentFragment) itemSource;
        }
    }

    @SuppressWarnings("unchecked")
    public final MainContentListAdapter<T> getInnerAdapter() {
        return (MainContentListAdapter<T>) super.getWrappedAdapter();
    }
}
