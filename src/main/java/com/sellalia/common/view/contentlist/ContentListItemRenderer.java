package com.sellalia.common.view.contentlist;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Interface for handling the layout and other specifics of custom views in a {@link ContentListAdapter}.
 */
public interface ContentListItemRenderer<T extends Enum<T>&ContentListAdapter.ContentListItemType, I extends ContentListAdapter.ContentListItem<T>> {
    /**
     * Gets the view for the given item.
     *
     * @param context           The hosting {@link Activity}.
     * @param adapter           The {@link ContentListAdapter} associated with the list.
     * @param item              The {@link ContentListAdapter.ContentListItem} to set in the {@link android.view.View}.
     * @param pageIndex         Index of the page <code>item</code> is on.
     * @param indexOnPage       The index of <code>item</code> on its page.
     * @param totalListSize     Total number of items currently in the list.
     * @param convertView       The old view to reuse.
     * @param parent            The parent view.
     *
     * @return the configured view for <code>item</code>.
     */
    public View getView(Activity context, ContentListAdapter<T> adapter, I item, int pageIndex, int indexOnPage,
                        int totalListSize, View convertView, ViewGroup parent);

    /**
     * Calculates the minimum allowed size of the item (in pixels) for the given item.
     *
     * @param adapter       The list adapter owning the item.
     * @param item          The {@link ContentListAdapter.ContentListItem} in question.
     * @param position      The absolute position of <code>item</code> in the item list.
     * @param listPadding   The size of one side of the list's padding (in pixels).
     * @param itemSpacing   The space (in pixels) between items in the active list style.
     *
     * @return The minimum item size in pixels.
     */
    public int getItemSizeMin(ContentListAdapter<T> adapter, I item, int position, int listPadding, int itemSpacing);

    /**
     * Calculates the maximum allowed size of the item (in pixels) for the given item.
     *
     * @param adapter       The list adapter owning the item.
     * @param item          The {@link ContentListAdapter.ContentListItem} in question.
     * @param position      The absolute position of <code>item</code> in the item list.
     * @param listPadding   The size of one side of the list's padding (in pixels).
     * @param itemSpacing   The space (in pixels) between items in the active list style.
     *
     * @return The maximum item size in pixels, or -1 if not restricted.
     */
    public int getItemSizeMax(ContentListAdapter<T> adapter, I item, int position, int listPadding, int itemSpacing);

    /**
     * Calculates the minimum allowed number of columns the item will span.
     *
     * @param adapter       The list adapter owning the item.
     * @param item          The {@link ContentListAdapter.ContentListItem} in question.
     * @param position      The absolute position of <code>item</code> in the item list.
     * @param pageSize      The page size of the list the item would be added to.
     * @param spanSize      The current span size of the list that the item would be added to.
     *
     * @return The minimum item span allowed, or -1 if the span value should not be restricted.
     */
    public int getItemSpanMin(ContentListAdapter<T> adapter, I item, int position, int pageSize, int spanSize);

    /**
     * Calculates the maximum allowed number of columns the item will span.
     *
     * @param adapter       The list adapter owning the item.
     * @param item          The {@link ContentListAdapter.ContentListItem} in question.
     * @param position      The absolute position of <code>item</code> in the item list.
     * @param pageSize      The page size of the list the item would be added to.
     * @param spanSize      The current span size of the list that the item would be added to.
     *
     * @return The maximum item span allowed, or -1 if the span value should not be restricted.
     */
    public int getItemSpanMax(ContentListAdapter<T> adapter, I item, int position, int pageSize, int spanSize);

    /**
     * Gets the number of columns that the given item should span.
     *
     * @param adapter       The list adapter owning the item.
     * @param item          The {@link ContentListAdapter.ContentListItem} in question.
     * @param position      The absolute position of <code>item</code> in the item list.
     * @param pageSize      The page size of the list the item is added to.
     *
     * @return The span for the item.
     */
    public int getItemCellSpan(ContentListAdapter<T> adapter, I item, int position, int pageSize);

    /**
     * Gets the anchor of <code>item</code> within its page.
     *
     * @param adapter       The list adapter owning the item.
     * @param item          The {@link ContentListAdapter.ContentListItem} in question.
     * @param position      The absolute position of <code>item</code> in the item list.
     * @param pageSize      The span size of the list <code>item</code> is added to.
     *
     * @return The anchor of <code>item</code>.
     */
    public int getItemAnchor(ContentListAdapter<T> adapter, I item, int position, int pageSize);

    /**
     * Gets the percentage someone must see a certain {@link View} to notify. See
     * {@link #onItemMovedIntoView(ContentListAdapter, ContentListAdapter.ContentListItem, View)}.
     *
     * @param adapter       The list adapter owning the item.
     * @param item          The {@link ContentListAdapter.ContentListItem} created the view.
     * @param view          The {@link View} created with this item.
     *
     * @return A value between 0.0 and 1.0 of how much of <code>view</code> must
     * be visible. -1 to not notify.
     */
    public float getMovedIntoViewNotifyPercentage(ContentListAdapter<T> adapter, I item, View view);

    /**
     * Called when someone sees the {@link View} for the first time.
     *
     * @see #getMovedIntoViewNotifyPercentage(ContentListAdapter, ContentListAdapter.ContentListItem, View)
     *
     * @param adapter       The list adapter owning the item.
     * @param item          The {@link ContentListAdapter.ContentListItem} created the view.
     * @param view          The {@link View} created with this item.
     */
    public void onItemMovedIntoView(ContentListAdapter<T> adapter, I item, View view);

    /**
     * Called when the add animation has started for the item the view belongs to.
     *
     * @param adapter   The list adapter owning the item.
     * @param item      The newly added item.
     * @param view      The newly added item's view.
     */
    public void onItemAddAnimationStarted(ContentListAdapter<T> adapter, I item, View view);
}
