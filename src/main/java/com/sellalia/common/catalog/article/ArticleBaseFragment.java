/*
 * Base fragment for paging through a list of articles passed in its arguments. newArguments packs
 * the list, the start index and a title into a Bundle. Phone and tablet setup both call
 * initFromArguments, which reads the list and index and sets lastIndex. It then calls setupViews
 * (header text, loading animation, then onPageReady) and finally loadPage(currentIndex).
 * Subclasses supply page loading, the title and the ready hook; getPageTitle runs only after items
 * and currentIndex are set.
 */
package com.sellalia.common.catalog.article;

import android.os.Bundle;
import android.os.Parcelable;
import android.widget.TextView;

import com.sellalia.common.catalog.R;
import com.sellalia.common.catalog.contentdetails.BaseCatalogFragment;
import com.sellalia.common.network.content.Content;
import com.sellalia.common.view.image.AnimationImageView;

import java.util.ArrayList;
import java.util.List;

public abstract class ArticleBaseFragment<T extends Parcelable> extends BaseCatalogFragment {

    public List<T> items;
    public int currentIndex;
    public int lastIndex;
    public TextView headerView;
    public AnimationImageView loadingView;

    /**
     * The keys here must match the ones read back in initFromArguments.
     */
    public static Bundle newArguments(ArrayList<Content> contentItems, int index, String title) {
        Bundle args = new Bundle();
        args.putParcelableArrayList("articleItems", contentItems);
        args.putInt("articleIndex", index);
        args.putString("title", title);
        return args;
    }

    @Override
    protected final int getLayoutId() {
        return R.layout.article_pager;
    }

    @Override
    protected final void setupPhoneLayout() {
        initFromArguments();
    }

    @Override
    protected final void setupTabletLayout() {
        initFromArguments();
    }

    private void initFromArguments() {
        // Save the arguments
        Bundle args = getArguments();
        items = args.getParcelableArrayList("articleItems");
        currentIndex = args.getInt("articleIndex");
        // The highest valid index. ArticlePageFragment compares indexes against it, so an empty
        // list gives -1 and no index passes.
        lastIndex = items.size() - 1;

        // setupViews must run before loadPage so the header and loading views exist when results
        // arrive.
        setupViews();
        loadPage(currentIndex);
    }

    public void setupViews() {
        headerView = (TextView) rootView.findViewById(R.id.header_text);
        headerView.setText(getPageTitle());

        loadingView = (AnimationImageView) rootView.findViewById(R.id.loading);
        loadingView.showAnimation(true);

        onPageReady();
    }

    public abstract void loadPage(int index);

    public abstract void onPageReady();

    public abstract String getPageTitle();
}
