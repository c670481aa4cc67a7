package com.sellalia.common.catalog.feed.model;

import com.sellalia.common.catalog.view.contentlist.MainContentListAdapter;

/**
 * Holds the list adapter currently showing a content list response, set by
 * EndlessCatalogAdapter.setRequest so the response knows which adapter displays it.
 */
public final class AdapterHolder {
    public MainContentListAdapter<?> adapter;
}
