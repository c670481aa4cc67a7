/*
 * Shows one article at a time in a ListView and moves to the next list entry when the footer row
 * is tapped. loadPage asks SlugContent for the page modules, tagging the request with the index.
 * onLoaded drops responses for pages that are no longer current, picks the article out of a
 * CurrentContentResponse, and swaps in a new ArticleAdapter. When no article comes back, or
 * onError fires, the network error view appears with a retry that reloads currentIndex. View
 * changes are posted through runOnUiThread.
 */
package com.sellalia.common.catalog.article;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.sellalia.common.catalog.R;
import com.sellalia.common.catalog.activity.NetworkErrorHelper;
import com.sellalia.common.catalog.content.CatalogContent;
import com.sellalia.common.catalog.feed.CurrentContentResponse;
import com.sellalia.common.catalog.util.CatalogUtils;
import com.sellalia.common.network.content.Content;
import com.sellalia.common.network.content.ContentBase;
import com.sellalia.common.network.content.PageModule;
import com.sellalia.common.network.content.SlugContent;
import com.sellalia.common.view.image.AnimationImageView;

import java.util.ArrayList;

public final class ArticlePageFragment extends ArticleBaseFragment<Content>
    implements AdapterView.OnItemClickListener, ContentBase.ModuleListener {

    private ArticleAdapter adapter;
    private CatalogContent article;

    @Override
    public final void loadPage(int index) {
        // An out-of-range index is ignored: with 3 items lastIndex is 2, so index 3 does nothing.
        if (index >= 0 && index <= lastIndex) {
            // The index becomes the request tag, which onLoaded compares with currentIndex.
            Content content = items.get(index);
            // Load the content that should be displayed
            new SlugContent(content.type, content.id, content.title)
            .loadModules(this, index);
        }
    }

    @Override
    public final void onPageReady() {
        // Nothing
    }

    @Override
    public final String getPageTitle() {
        Content content = items.get(currentIndex);
        return content.getTitle();
    }

    /**
     * Does nothing once the activity is gone. The error views are looked up on the calling thread;
     * the list is hidden and its adapter detached on the UI thread.
     */
    private void showNetworkError(final ViewGroup root, final Runnable retry) {
        if (!isActivityAlive())
            return;

        final AnimationImageView loading = (AnimationImageView) root.findViewById(R.id.loading);
        final ViewGroup error = (ViewGroup) root.findViewById(R.id.network_error);
        final View background = root.findViewById(R.id.network_error_background);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ListView list = (ListView) rootView.findViewById(R.id.list);
                CatalogUtils.setVisibilityIfChanged(list, View.GONE);
                list.setAdapter(null);
                // The error background is optional in the layout.
                if (background != null)
                    background.setVisibility(View.VISIBLE);

                NetworkErrorHelper.setupNetworkError(error, loading, activity, new NetworkErrorHelper.RetryAction() {
                    @Override
                    public void onRetry() {
                        retry.run();
                    }
                });
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the row list that the adapter and onItemClick share.
        if (adapter != null && adapter.items != null)
            adapter.items.clear();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // HTML row types are 5 or more, so only the footer matches ITEM_TYPE_END (4). On the last
        // article a footer tap does nothing.
        ArticleAdapter.ArticleItem item = adapter.items.get(position);

        if (item.type == ArticleAdapter.ITEM_TYPE_END && currentIndex < lastIndex) {
            // currentIndex moves forward before the request, so onLoaded accepts the new page and
            // drops a late response for the old one.
            currentIndex++;
            loadPage(currentIndex);
        }
    }

    @Override
    public void onLoaded(ContentBase contentBase, ArrayList<PageModule> modules,
        Object requestTag) {

        // A page that is no longer current, after a quick second footer tap, is dropped.
        if (requestTag instanceof Integer && (Integer) requestTag != currentIndex)
            return;
        // Reset first, so an article from an earlier page is never shown when this response has
        // none.
        article = null;
        // The first CurrentContentResponse found wins; any later ones are skipped.
        if (modules != null && modules.size() > 0) {
            for (PageModule module : modules) {
                if (module instanceof CurrentContentResponse) {
                    article = ((CurrentContentResponse) module).currentContent;
                    break;
                }
            }
        }

        if (!isActivityAlive())
            return;

        if (article != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ListView list = (ListView) rootView.findViewById(R.id.list);
                    CatalogUtils.setVisibilityIfChanged(list, View.VISIBLE);
                    // The old adapter is detached before the new one is built, and both happen on
                    // the UI thread.
                    list.setAdapter(null);
                    adapter = new ArticleAdapter(activity, article);
                    list.setAdapter(adapter);
                    loadingView.showAnimation(false);
                    list.setOnItemClickListener(ArticlePageFragment.this);

                    // The header moves to the title of the newly current item.
                    headerView.setText(getPageTitle());
                }
            });
        } else {
            // A response with no article counts as a network error; retry reloads whatever index
            // is current at that time.
            showNetworkError((ViewGroup) rootView, new Runnable() {
                @Override
                public void run() {
                    loadPage(currentIndex);
                }
            });
        }
    }

    @Override
    public void onError(ContentBase contentBase, String errorMessage, Object requestTag) {
        showNetworkError((ViewGroup) rootView, new Runnable() {
            @Override
            public void run() {
                loadPage(currentIndex);
            }
        });
    }
}
