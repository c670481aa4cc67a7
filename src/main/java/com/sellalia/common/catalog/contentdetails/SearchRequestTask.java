/*
 * Background job that loads page one of the fragment's current search feed and hands the outcome
 * to the UI thread. A non-null, empty result sets the header to a zero-results message. Otherwise
 * the items are added to the feed and shown. A null result shows the network error view, whose
 * retry runs a new task. Nothing is posted once the activity is no longer alive.
 */
package com.sellalia.common.catalog.contentdetails;

import android.view.ViewGroup;

import com.sellalia.common.catalog.R;
import com.sellalia.common.catalog.activity.NetworkErrorHelper;
import com.sellalia.common.catalog.content.CatalogContent;
import com.sellalia.common.catalog.util.CatalogUtils;
import com.sellalia.common.view.image.AnimationImageView;

import java.util.ArrayList;

final class SearchRequestTask implements Runnable {
  final SearchFragment fragment;
  SearchRequestTask(final SearchFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public final void run() {
    // Resetting the page to 1 makes every run start from the first page, retries included.
    fragment.searchRequest.page = 1;
    final ArrayList<CatalogContent> result = fragment.searchRequest.fetchPage();
    if (result != null) {
      if (fragment.isActivityAlive()) {
        try {
          fragment.activity.runOnUiThread(new Runnable() {
            public void run() {
              if (result.size() == 0) {
                // Here result.size() is 0, so the header reports zero results.
                fragment.headerText.setText(fragment.activity.getString(R.string.search_results, result.size()));
              } else {
                fragment.searchRequest.addItems(result);
                fragment.showResults(result);
              }
              fragment.loadingView.showAnimation(false);
            }
          });
        } catch (Exception e) { }
      }
    } else {
      if (fragment.isActivityAlive() && fragment.rootView != null) {
        // The views are looked up on the background thread, and only the error setup is posted to
        // the UI thread.
        final AnimationImageView loadingView = (AnimationImageView) fragment.rootView.findViewById(R.id.loading);
        final ViewGroup group = (ViewGroup) fragment.rootView.findViewById(R.id.network_error);
        try {
          fragment.activity.runOnUiThread(new Runnable() {
            @Override public final void run() {
              NetworkErrorHelper.setupNetworkError(group, loadingView, fragment.activity, new NetworkErrorHelper.RetryAction() {
                @Override public final void onRetry() {
                  // Each retry builds a new task for the same fragment.
                  CatalogUtils.runInBackground(new SearchRequestTask(fragment), "Search Request");
                }
              });
            }
          });
        } catch (Exception e) { }
      }
    }
  }
}
