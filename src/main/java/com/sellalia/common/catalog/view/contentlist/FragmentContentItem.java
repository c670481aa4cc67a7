package com.sellalia.common.catalog.view.contentlist;

import android.support.annotation.UiThread;
import android.support.v4.app.Fragment;

import com.sellalia.common.catalog.activity.MainActivity;
import com.sellalia.common.catalog.contentdetails.MyStuffFragment;
import com.sellalia.common.catalog.util.CatalogUtils;
import com.sellalia.common.network.content.Content;
import com.sellalia.common.view.contentlist.ContentListAdapter;
import com.sellalia.common.view.contentlist.ContentListAdapter.ContentListItemType;

/**
 * Content list item that can remove itself from its adapter once loading has finished.
 */
public final class FragmentContentItem<T extends Enum<T> & ContentListItemType<T>> extends ContentListItemBase<T> {

    public boolean detailsLoadFailed;
    ContentListAdapter<T> contentAdapter;
    public String tabName;
    public MainActivity activity;
    public MyStuffFragment.MyStuffTab fragmentHost;
    boolean pendingUpdate;
    boolean handled;
    /** Set on the first bind, once the activity, adapter and tab are attached. */
    boolean ready;

    public FragmentContentItem(T itemType, Content data) {
        super(itemType, data);
    }

    /** Called when loading has finished. */
    @UiThread
    public final void onLoadComplete(boolean success, boolean isFavoriteUpdate) {
        // pendingUpdate is cleared whether or not loading succeeded.
        pendingUpdate = false;
        if (success) {
            // On success the item removes itself. The adapter is refreshed only when neither the
            // removal nor a favorite update reported a change.
            boolean updated = contentAdapter.removeItem(this);
            // The favorite is cleared only while the activity is still alive.
            if (isFavoriteUpdate && CatalogUtils.isActivityAlive(activity)) {
                activity.setFavorite(id, false);
                updated = true;
            }
            if (!updated) {
                contentAdapter.notifyDataSetChanged();
            }
        } else {
            // On failure the item stays in place and the list is redrawn.
            contentAdapter.notifyDataSetChanged();
        }
    }

    @Override
    @UiThread
    public final void notifyItemChanged() {
        // contentAdapter must be assigned before this or onLoadComplete runs.
        contentAdapter.notifyDataSetChanged();
    }

    /** True once the item's details (its share url and thumbnail) are loaded. */
    public final boolean hasDetails() {
        return !CatalogUtils.isEmptyOrNull(shareUrl);
    }

    /** Returns the activity's current fragment if it is a {@link MyStuffFragment}, otherwise null. */
    public final MyStuffFragment getVisibleFragment() {
        // Returns null when the activity is gone, so callers need no separate check.
        if (!CatalogUtils.isActivityAlive(activity)) {
            return null;
        }
        Fragment currentFragment = activity.getCurrentFragment();
        return (currentFragment instanceof MyStuffFragment) ? (MyStuffFragment) currentFragment : null;
    }
}
