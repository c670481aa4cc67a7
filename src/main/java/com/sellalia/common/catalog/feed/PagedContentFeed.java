/*
 * Keeps a parcelable, paged list of catalog content for one "my stuff" tab and picks where each
 * page comes from: the local history database for the history tab, a reused FavoriteFeed for the
 * favorites tab, and no source for other tabs. Callers ask getPage for a source, and loaded
 * results come back through addItems. addItems converts each item through the optional item
 * creator, drops history items already listed, appends the rest and flags favorites. replaceItems
 * clears the skip counters before replacing the whole list. The skip counters shift page numbers
 * in getPage and are settled by the next addItems.
 */
package com.sellalia.common.catalog.feed;

import android.os.Parcel;
import android.os.Parcelable;

import com.sellalia.common.catalog.BaseApplication;
import com.sellalia.common.catalog.R;
import com.sellalia.common.catalog.history.HistoryContent;
import com.sellalia.common.catalog.history.HistoryDatabase;
import com.sellalia.common.catalog.history.HistorySync;
import com.sellalia.common.catalog.content.CatalogContent;
import com.sellalia.common.catalog.contentdetails.MyStuffFragment.MyStuffTab;
import com.sellalia.common.network.content.Content.ContentType2;
import com.sellalia.common.network.feed.PagedSource;
import com.sellalia.common.network.feed.ParcelableList;
import com.sellalia.common.util.DebugLog;
import com.sellalia.common.view.contentlist.ContentListAdapter.ContentListItem;
import com.sellalia.common.view.contentlist.ContentListAdapter.ItemCreator;
import com.sellalia.common.view.contentlist.ContentListAdapter.ItemCreatorHolder;
import com.sellalia.common.view.contentlist.ContentListAdapter.ItemStyle;

import java.util.ArrayList;
import java.util.List;

public class PagedContentFeed extends ParcelableList<CatalogContent> implements ItemCreatorHolder {

    public static final Parcelable.Creator<PagedContentFeed> CREATOR = new Parcelable.Creator<PagedContentFeed>() {
            @Override
            public PagedContentFeed createFromParcel(Parcel in) {
                return new PagedContentFeed(in);
            }

            @Override
            public PagedContentFeed[] newArray(int size) {
                return new PagedContentFeed[size];
            }
        };

    private final MyStuffTab pageType;

    public ItemCreator<?> itemCreator;

    private FavoriteFeed favoritesFeed;

    /**
     * Page size comes from an integer resource read once per instance; it sizes history pages and
     * the skip arithmetic.
     */
    private final int pageSize = BaseApplication.getAppResources().getInteger(R.integer.content_list_page_size);

    /**
     * skippedItems counts items taken off the page numbering; skippedPages holds the whole pages
     * the last getPage call took off, until addItems settles them.
     */
    private int skippedPages, skippedItems;

    PagedContentFeed(Parcel source) {
        super(source, CatalogContent.CREATOR);
        // The tab is restored from its ordinal, written after the superclass data; the item
        // creator, favorites feed and skip counters are not in the parcel and start unset.
        pageType = MyStuffTab.values()[source.readInt()];
    }

    public PagedContentFeed(MyStuffTab pageType) {
        super();
        this.pageType = pageType;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(pageType.ordinal());
    }

    @Override
    public void setContentListItemCreator(ItemCreator<?> itemCreator) {
        this.itemCreator = itemCreator;
    }

    @Override
    public synchronized final void replaceItems(List<? extends CatalogContent> items) {
        // A full replacement starts the page numbering over, so both skip counters are cleared
        // before the list changes.
        skippedItems = skippedPages = 0;

        super.replaceItems(items);

        markFavorites(items);
    }

    @SuppressWarnings("unchecked")
    @Override
    public synchronized final void addItems(List<? extends CatalogContent> updatedItems) {
        if (updatedItems != null) {
            List<? extends CatalogContent> newItems = updatedItems;
            if (itemCreator != null) {
                ArrayList<CatalogContent> convertedItems = new ArrayList<CatalogContent>(updatedItems.size());
                for (CatalogContent item : updatedItems) {
                    // Items the creator turns into anything other than a CatalogContent are
                    // dropped from the page.
                    ContentListItem<?> newItem = itemCreator.newItem(item, ItemStyle.SUMMARY);
                    if (newItem instanceof CatalogContent) {
                        convertedItems.add((CatalogContent) newItem);
                    }
                }
                newItems = convertedItems;
            }

            if (pageType == MyStuffTab.HISTORY) {
                List<CatalogContent> currentItems = getItems();
                if (currentItems != null) {
                    // Leave out items that are already in the list
                    ArrayList<CatalogContent> deduplicatedItems = new ArrayList<CatalogContent>(newItems.size());
                    for (CatalogContent item : newItems) {
                        // contains relies on CatalogContent equality; a page that only repeats
                        // rows already shown adds nothing.
                        if (!currentItems.contains(item)) {
                            deduplicatedItems.add(item);
                        }
                    }
                    newItems = deduplicatedItems;
                }
            }

            super.addItems(newItems);

            if (skippedPages != 0) {
                // Example with pageSize 20: skippedItems 25 gave skippedPages 2 in getPage, so
                // here skippedItems becomes max(25 - 40, 0) = 0 and later pages are not shifted
                // again.
                skippedItems = Math.max(skippedItems - (skippedPages * pageSize), 0);
                skippedPages = 0;
            }

            markFavorites(newItems);
        }
    }

    private void markFavorites(List<? extends CatalogContent> items) {
        if (pageType == MyStuffTab.FAVORITES) {
            if (items != null) {
                for (CatalogContent item : items) {
                    // Favorites are flagged through inFavorites; other tabs leave items untouched.
                    item.inFavorites = true;
                }
            }
        }
    }

    @Override
    public final boolean hasMore() {
        // Favorites use the FavoriteFeed's own end flag; before the first favorites page is
        // requested the feed is null and more is reported.
        return pageType == MyStuffTab.FAVORITES ? (favoritesFeed == null || !favoritesFeed.reachedEnd) : super.hasMore();
    }

    @Override
    public final PagedSource<CatalogContent> getPage(int pageNum) {
        PagedSource<CatalogContent> parser = null;

        if (skippedItems > 0) {
            // Rounds up: with pageSize 20 and skippedItems 25, skippedPages is (25 + 19) / 20 = 2,
            // so a request for page 5 becomes page 3.
            skippedPages = (skippedItems + (pageSize - 1)) / pageSize;
            pageNum -= skippedPages;
        }

        if (pageType == MyStuffTab.HISTORY) {
            HistoryContent end = null;
            if (getLast() != null) {
                // The history row matching the last listed item's content id becomes the end
                // passed to HistorySync; with an empty list or no matching row it stays null.
                ArrayList<HistoryContent> results = new HistoryDatabase(BaseApplication.getAppContext())
                  .queryHistories("contentid = ?", new String[] {String.valueOf(getLast().id)});
                if (!results.isEmpty()) {
                    end = results.get(0);
                }
            }

            parser = new HistorySync(pageNum, pageSize, ContentType2.VIDEO, end);
        }
        else if (pageType == MyStuffTab.FAVORITES) {
            if (favoritesFeed == null) {
                favoritesFeed = new FavoriteFeed();
            }

            // The same FavoriteFeed is reused across pages and only its page number changes, so
            // its reachedEnd flag stays available to hasMore.
            favoritesFeed.pageNumber = pageNum;

            parser = favoritesFeed;
        }
        else {
            // Other tabs get a null source after the log entry.
            DebugLog.log(PagedContentFeed.class, "No feed parser available for page type " + pageType.toString());
        }

        return parser;
    }

}
