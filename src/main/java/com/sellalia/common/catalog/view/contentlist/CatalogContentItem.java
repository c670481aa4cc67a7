/*
 * Abstract list item that listens for activity lifecycle and fragment callbacks, and extends the
 * superclass's equality with itemIndex, so two items the superclass counts as equal still differ
 * when their indexes differ.
 */
package com.sellalia.common.catalog.view.contentlist;

import com.sellalia.common.activities.lifecycle.ActivityLifecycleListener;
import com.sellalia.common.activities.lifecycle.LifecycleFragment;
import com.sellalia.common.view.contentlist.ContentListAdapter.ContentListItemType;

public abstract class CatalogContentItem<T extends Enum<T> & ContentListItemType<T>> extends Poll<T>
        implements ActivityLifecycleListener, LifecycleFragment.FragmentCallback {

    /**
     * Position that tells otherwise equal items apart in equals.
     */
    protected int itemIndex;
    boolean selected2;
    /** Set once the item has registered itself with the activity's lifecycle. */
    boolean registered;

    @Override
    public boolean equals(Object o) {
        if (!super.equals(o)) {
            return false;
        }
        CatalogContentItem<?> item = (CatalogContentItem<?>) o;
        return item.itemIndex == itemIndex;
    }
}
