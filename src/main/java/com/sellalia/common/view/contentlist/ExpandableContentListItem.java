package com.sellalia.common.view.contentlist;

import android.view.View;

/**
 * Base implementation of {@link ContentListAdapter.ContentListItem}, which can have an expanded and a collapsed
 * state.
 */
public abstract class ExpandableContentListItem<T extends Enum<T>&ContentListAdapter.ContentListItemType<T>>
implements ContentListAdapter.ContentListItem<T>
{
    /**
     * Package-private so Renderer can read the state directly.
     */
    boolean expanded;

    public ExpandableContentListItem() {
        this(false);
    }

    public ExpandableContentListItem(boolean defaultExpanded) {
        this.expanded = defaultExpanded;
    }

    /**
     * Indicates whether the item is in expanded state (whatever that means for the current
     * {@link com.sellalia.common.view.contentlist.ContentListAdapter.ContentListItemType}).
     * @return Item expanded status.
     */
    public boolean isExpanded() {
        return expanded;
    }

    @Override
    public boolean onClick(ContentListAdapter<T> adapter, View view) {
        // The state is toggled before notifyDataSetChanged so sizes are recomputed with the new
        // state. The click is always reported as handled.
        expanded = !expanded;
        adapter.notifyDataSetChanged();
        return true;
    }

    /**
     * Base implementation of {@link ContentListItemRenderer}, for rendering {@link ExpandableContentListItem}
     * models.
     */
    public static abstract class Renderer<T extends Enum<T>&ContentListAdapter.ContentListItemType<T>, I extends ExpandableContentListItem<T>>
    extends BaseContentListItemRenderer<T, I>
    {
        /**
         * Final so subclasses size items only through the overloads that take the expanded state.
         */
        @Override
        public final int getItemSize(ContentListAdapter<T> adapter, I item, int pos, int padding, int spacing) {
            return getItemSize(adapter, item, pos, padding, spacing, item.expanded);
        }

        @Override
        public final int getItemSizeMin(ContentListAdapter<T> adapter, I item, int pos, int padding, int spacing) {
            return getItemSizeMin(adapter, item, pos, padding, spacing, item.expanded);
        }

        protected int getItemSize(ContentListAdapter<T> adapter, I item, int pos, int padding, int spacing,
                                  boolean isExpanded) {
            return 0;
        }

        /**
         * The minimum size defaults to the size for the same expanded state.
         */
        protected int getItemSizeMin(ContentListAdapter<T> adapter, I item, int pos, int padding, int spacing,
                                     boolean isExpanded) {
            return getItemSize(adapter, item, pos, padding, spacing, isExpanded);
        }
    }
}
