/*
 * Gives every ContentListItemRenderer query except getView a default answer, so a subclass
 * overrides only what differs. getItemSize is an extra hook outside the interface, and
 * getItemSizeMin returns whatever it gives.
 */
package com.sellalia.common.view.contentlist;

import android.view.View;

/**
 * Base implementation of {@link ContentListItemRenderer}.
 */
public abstract class BaseContentListItemRenderer<T extends Enum<T> & ContentListAdapter.ContentListItemType<T>, I extends ContentListAdapter.ContentListItem<T>>
implements ContentListItemRenderer<T, I>
{
    /**
     * Returns 0 unless overridden. getItemSizeMin forwards its arguments here, so overriding this
     * one method also sets the minimum size.
     */
    public int getItemSize(ContentListAdapter<T> adapter, I item, int position, int listPadding, int itemSpacing) {
        return 0;
    }

    @Override
    public int getItemSizeMin(ContentListAdapter<T> adapter, I item, int position, int listPadding, int itemSpacing) {
        return getItemSize(adapter, item, position, listPadding, itemSpacing);
    }

    @Override
    public int getItemSizeMax(ContentListAdapter<T> adapter, I item, int position, int listPadding, int itemSpacing) {
        // -1 is the interface's value for an unrestricted maximum; both span bounds below use it
        // the same way.
        return -1;
    }

    @Override
    public int getItemSpanMin(ContentListAdapter<T> adapter, I item, int position, int pageSize, int spanSize) {
        return -1;
    }

    @Override
    public int getItemSpanMax(ContentListAdapter<T> adapter, I item, int position, int pageSize, int spanSize) {
        return -1;
    }

    @Override
    public int getItemCellSpan(ContentListAdapter<T> adapter, I item, int position, int pageSize) {
        // One column per item by default.
        return 1;
    }

    @Override
    public int getItemAnchor(ContentListAdapter<T> adapter, I item, int position, int pageSize) {
        return 0;
    }

    @Override
    public void onItemAddAnimationStarted(ContentListAdapter<T> adapter, I item, View itemView) {
    }

    @Override
    public float getMovedIntoViewNotifyPercentage(ContentListAdapter<T> adapter, I item, View itemView) {
        // -1 is the interface's value for no visibility notification.
        return -1;
    }

    @Override
    public void onItemMovedIntoView(ContentListAdapter<T> adapter, I item, View itemView) {
    }
}
