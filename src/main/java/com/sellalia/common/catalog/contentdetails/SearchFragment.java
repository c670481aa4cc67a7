/*
 * Runs a video search and lists the results with endless paging. bindViews reads the "query"
 * argument and calls search, which starts a SearchRequestTask in the background. That task fetches
 * page one and passes it to showResults on the UI thread. The adapter then asks getItems for more
 * pages, with this fragment acting as its item source. searchRequest is the feed all of these
 * share. scrollPosition carries the first visible row across view destruction and detach.
 */
package com.sellalia.common.catalog.contentdetails;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sellalia.common.catalog.R;
import com.sellalia.common.catalog.content.CatalogContent;
import com.sellalia.common.catalog.feed.SearchResultsFeed;
import com.sellalia.common.catalog.tracking.DailyTracker;
import com.sellalia.common.catalog.util.CatalogUtils;
import com.sellalia.common.catalog.view.contentlist.EndlessCatalogAdapter;
import com.sellalia.common.network.content.Content;
import com.sellalia.common.network.content.ContentManager;
import com.sellalia.common.util.DebugLog;
import com.sellalia.common.view.contentlist.ContentListAdapter;
import com.sellalia.common.view.contentlist.EndlessContentListAdapter;
import com.sellalia.common.view.image.AnimationImageView;

import java.util.ArrayList;
import java.util.List;

public final class SearchFragment<T extends Enum<T> & ContentListAdapter.ContentListItemType<T>>
    extends BaseCatalogFragment implements EndlessCatalogAdapter.ItemSource<T> {

  /** The loading spinner. */
  AnimationImageView loadingView;

  /** The list of returned content. */
  ListView resultsList;

  /** The header text. */
  TextView headerText;

  protected EndlessContentListAdapter listAdapter;

  /**
   * First visible row, saved in onDestroyView and onDetach. showResults and onAttach apply it, and
   * showResults then resets it to 0.
   */
  private int scrollPosition;

  /** The currently active search feed. */
  SearchResultsFeed searchRequest;

  @Override
  protected final int getLayoutId() {
    return R.layout.search_page;
  }

  @Override
  public final int getMenuMode(boolean sideMenuShowing) {
    // Mode 2 (the main menu) whether or not the side menu is showing.
    return 2;
  }

  @Override
  protected final void setupTabletLayout() {
    bindViews();
  }

  @Override
  protected final void setupPhoneLayout() {
    bindViews();
  }

  private void bindViews() {
    headerText = (TextView) rootView.findViewById(R.id.header_text);
    loadingView = (AnimationImageView) rootView.findViewById(R.id.loading);
    resultsList = (ListView) rootView.findViewById(R.id.list);

    final Bundle args = getArguments();
    if (args != null) {
      final String query = args.getString("query");
      // An existing feed is kept here. search replaces it only when the query differs.
      if (searchRequest == null) {
        searchRequest = new SearchResultsFeed(query, Content.ContentType2.VIDEO);
      }
      search(query);
    } else {
      // Without arguments no search runs and the spinner is stopped.
      loadingView.showAnimation(false);
    }
  }

  @Override
  public final void onDestroyView() {
    super.onDestroyView();
    if (resultsList != null) {
      scrollPosition = resultsList.getFirstVisiblePosition();
    }
    loadingView = null;
    resultsList = null;
    headerText = null;
  }

  /**
   * Start searching for the specified query.
   *
   * @param query the query to search for.
   */
  public final void search(final String query) {
    // A null or empty query does nothing, so the spinner and header are left as they are.
    if (!TextUtils.isEmpty(query)) {
      loadingView.showAnimation(true);
      if (!isTablet) {
        headerText.setText(getString(R.string.search_header, query));
      }

      // The comparison ignores case, so "Cats" after "cats" reuses the feed. With no current feed
      // the comparison is against null, and a new feed is always made.
      if (!query.equalsIgnoreCase(searchRequest != null ? searchRequest.query : null)) {
        searchRequest = new SearchResultsFeed(query, Content.ContentType2.VIDEO);
      }
      DailyTracker.trackPageView(activity, "Search");
      activity.runOnUiThread(new Runnable() {
        @Override public final void run() {
          // The old adapter is removed before the new request, so earlier results are not shown
          // while it loads.
          if (listAdapter != null) {
            resultsList.setAdapter(null);
            listAdapter = null;
          }
          loadingView.showAnimation(true);
          // The task reads searchRequest, headerText and loadingView through this fragment.
          CatalogUtils.runInBackground(new SearchRequestTask(SearchFragment.this), "Search Request");
        }
      });
    }
  }

  /** Display the search results in the list view. */
  protected final void showResults(final ArrayList<CatalogContent> results) {
    if (activity != null) {
      if (isTablet) {
        // On tablets the header shows the feed's total result count.
        headerText.setText(activity.getString(R.string.search_results, searchRequest.total));
      }

      // Null or empty results leave the list as it was.
      if (results != null && results.size() > 0) {
        listAdapter = activity.createAdapter(resultsList, searchRequest, results, ContentListAdapter.Style.SEARCH);
        resultsList.setAdapter(listAdapter);
        resultsList.setSelection(scrollPosition);
        scrollPosition = 0;
        resultsList.setDividerHeight(0);
        resultsList.setVisibility(View.VISIBLE);
      }
      // createAdapter may return a non-endless adapter, and only an endless one gets this fragment
      // as its item source.
      if (listAdapter instanceof EndlessCatalogAdapter) {
        ((EndlessCatalogAdapter) listAdapter).setItemSource(this);
      }
    }
  }

  @Override
  public void setTopPadding(final int numPixels) {
    // The padding value goes to the activity as a top menu state change.
    activity.onTopMenuStateChanged(numPixels);
  }

  // Scroll position

  @Override
  public final void onAttach(final Activity activity) {
    super.onAttach(activity);
    if (resultsList != null) {
      // Restores the row saved in onDetach when the list still exists.
      resultsList.setSelection(scrollPosition);
    }
  }

  @Override
  public final void onDetach() {
    super.onDetach();
    if (resultsList != null) {
      scrollPosition = resultsList.getFirstVisiblePosition();
    }
  }

  @Override
  public List<ContentListAdapter.ContentListItem<T>> getItems(ContentManager.ContentList<?> currentFeed) {
    final List<ContentListAdapter.ContentListItem<T>> items = new ArrayList<ContentListAdapter.ContentListItem<T>>();
    try {
      // Holding the feed's lock makes concurrent page requests on the same feed run one after
      // another.
      synchronized (currentFeed) {
        final ArrayList<CatalogContent> results = ((SearchResultsFeed) currentFeed).loadNextPage();
        if (results != null) {
          final ContentListAdapter.ItemCreator creator = activity.createItemCreator();
          for (final CatalogContent result : results) {
            // The creator's items are cast unchecked to this list's type, and null items are
            // skipped.
            final ContentListAdapter.ContentListItem<T> item = (ContentListAdapter.ContentListItem<T>) creator.newItem(result, ContentListAdapter.ItemStyle.SUMMARY);
            if (item != null) {
              items.add(item);
            }
          }
        }
      }
    } catch (Exception e) {
      // Any failure is logged, and the items gathered so far are returned, so the result is never
      // null.
      DebugLog.logWarn(ContentManager.class, "Error loading next page of feed items: " + e);
    }
    return items;
  }
}
