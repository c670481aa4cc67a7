/*
 * Wraps a ContentListAdapter in the endless-loading EndlessAdapter and drives its new-item
 * animations. The constructor takes its settings from a Holder and may fill placeholder items,
 * which turns smooth scrolling on. expandList records when loading starts, and onDataReady uses
 * that time to spread the new item animations. While placeholder items remain and adding is not
 * done, it keeps expanding. Loaded data waits in tempItems and tempNewItems until appendCachedData
 * passes it to the wrapped adapter on the UI thread. An optional listener hears when expansion
 * starts and stops.
 */
package com.sellalia.common.view.contentlist;

import android.app.Activity;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.commonsware.cwac.endless.EndlessAdapter;
import com.sellalia.common.R;
import com.sellalia.common.activities.lifecycle.LifecycleHost;
import com.sellalia.common.util.DebugLog;
import com.sellalia.common.view.image.AnimationImageView;

import java.util.ArrayList;
import java.util.List;

public abstract class EndlessContentListAdapter<T extends Enum<T>&ContentListAdapter.ContentListItemType<T>>
extends EndlessAdapter {

    /**
     * Lower and upper clamps for the per-item animation delay computed in onDataReady.
     */
    private static final int MIN_NEW_ITEM_ANIMATION_DELAY_MS = 100;
    private static final int MAX_NEW_ITEM_ANIMATION_DELAY_MS = 1000;

    public final Activity activity;
    /**
     * Decides in getPendingView whether the library's loading layout or an empty View is shown.
     */
    private final boolean hasLoadingLayout;
    /**
     * Written by expandList, read by onDataReady to measure how long the last load took.
     */
    private long loadingStartedTime;
    private OnListExpandingListener<T> listener;
    /**
     * Ensures the listener gets one started call per expansion run; it is cleared only when the
     * stopped call is made.
     */
    private boolean expandingList;

    public static class Holder<A extends Activity&LifecycleHost, T extends Enum<T>&ContentListAdapter.ContentListItemType<T>> {
        /** The hosting Activity. */
        public A activity;
        /** Parent list view. */
        public AdapterView<?> listView;
        /** The ContentListAdapter as the base. */
        public ContentListAdapter listAdapter;
        /** The {@link ContentListAdapter.ContentListItemType} class for the items. */
        public Class<T> itemTypeClass;
        public boolean useDisableRecycleFlag;
        /** Loading layout resource, or 0 for none. */
        public int loadingLayout;
        /** Display placeholder items before data is ready. */
        public ContentListAdapter.ContentListItem<T> placeholderItem;
        /** Placeholder page size. */
        public int placeholderPageSize;
        /** The style presented by the list. */
        public ContentListAdapter.Style listStyle;
    }

    /**
     * The wrapped adapter must be a ContentListAdapter, because getWrappedAdapter casts to it.
     */
    public EndlessContentListAdapter (Holder holder) {
        super(holder.activity, holder.listAdapter, holder.loadingLayout);
        this.activity = holder.activity;
        hasLoadingLayout = holder.loadingLayout != 0;
        // Placeholders need both an item and a positive page size; setting them up switches smooth
        // scrolling on, which sets the animation delay to the maximum.
        if (holder.placeholderItem != null && holder.placeholderPageSize > 0) {
            getWrappedAdapter().initPlaceholderItems(holder.placeholderItem, holder.placeholderPageSize);
            setSmoothScroll(true);
            if (hasLoadingLayout) {
                DebugLog.logInfo(getClass(), "Loading layout is covered by placeholer, "
                        + "as placeholer is on the top of loading layout");
            }
        }
    }

    @Override
    public void setSmoothScroll(boolean smooth) {
        // Smooth scrolling gives new items a 1000 ms animation delay; turning it off sets the
        // delay to 0.
        getWrappedAdapter().setNewItemAnimationDelay(smooth?MAX_NEW_ITEM_ANIMATION_DELAY_MS:0);
        super.setSmoothScroll(smooth);
    }

    public interface OnListExpandingListener<T extends Enum<T>&ContentListAdapter.ContentListItemType<T>> {
        void onListExpandingStarted(EndlessContentListAdapter<T> endlessAdapter);
        void onListExpandingStopped(EndlessContentListAdapter<T> endlessAdapter);
    }

    public void setOnListExpandingListener(OnListExpandingListener<T> listener) {
        this.listener = listener;
    }

    public void setOnItemClickListener(ContentListAdapter.OnItemClickListener<T> listener) {
        getWrappedAdapter().setOnItemClickListener(listener);
    }

    public void setItemSpacing(int spacing) {
        getWrappedAdapter().setItemSpacing(spacing);
    }

    public void setItemSpacing(int spacing, boolean includeListEdges) {
        getWrappedAdapter().setItemSpacing(spacing, includeListEdges);
    }

    public void setNewItemAnimation(int anim) {
        getWrappedAdapter().setNewItemAnimation(anim);
    }

    public void setDoneAddingItems() {
        getWrappedAdapter().setDoneAddingItems();
    }

    public void resumeAddingItems() {
        getWrappedAdapter().resumeAddingItems();
    }

    @Override
    public ContentListAdapter<T> getWrappedAdapter() {
        // The cast throws ClassCastException if the holder's listAdapter was not a
        // ContentListAdapter.
        return (ContentListAdapter)super.getWrappedAdapter();
    }

    /**
     * Data waiting for appendCachedData. tempItems replaces the wrapped adapter's whole list;
     * tempNewItems is added after it.
     */
    protected ArrayList<ContentListAdapter.ContentListItem<T>> tempItems;
    public ArrayList<ContentListAdapter.ContentListItem<T>> tempNewItems;

    /**
     * If {@link #tempItems} or {@link #tempNewItems} are set, hands them to the
     * wrapped adapter on the UI thread and clears them.
     */
    @Override
    protected void appendCachedData() {
        if (tempItems != null || tempNewItems != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final ContentListAdapter<T> wrappedAdapter = getWrappedAdapter();
                    // The fields are copied to locals and cleared before use, so each batch is
                    // handed over once. Data stored after this point waits for the next call.
                    final ArrayList<ContentListAdapter.ContentListItem<T>> items = tempItems;
                    final List newItems = tempNewItems;
                    tempItems = null;
                    tempNewItems = null;

                    // Items are replaced before new ones are added, so the new items land after
                    // the fresh list. An empty new-item list is skipped.
                    if (items != null)
                        wrappedAdapter.setItems(items, false);
                    if (newItems != null && !newItems.isEmpty())
                        wrappedAdapter.addItems(newItems);
                }
            });
        }
    }

    /**
     * If {@link #getSmoothScroll()} returns <code>true</code>, spreads the new item
     * animations over the time the last load took, and keeps expanding the list while
     * placeholder items remain. Otherwise notifies the listener that expanding stopped.
     */
    @Override
    public void onDataReady() {
        super.onDataReady();
        boolean growItems = false;
        if (getSmoothScroll()) {
            ContentListAdapter<T> adapter = getWrappedAdapter();
            long now = SystemClock.elapsedRealtime();
            // A null pending-animation collection counts as 0 pending.
            int pendingCount = (adapter.pendingNewItemAnimations == null? 0 : adapter.pendingNewItemAnimations.size);
            // The load time is shared among the pending animations and clamped. For example, 2400
            // ms over 6 items gives 400 ms each. 300 ms over 6 gives 50, which is raised to 100.
            // 12000 ms over 6 gives 2000, which is capped at 1000. With nothing pending, the delay
            // is 1000.
            int delay = pendingCount > 0 ?
                    Math.max(Math.min(
                            (int) (now - loadingStartedTime) / pendingCount,
                            MAX_NEW_ITEM_ANIMATION_DELAY_MS),
                            MIN_NEW_ITEM_ANIMATION_DELAY_MS)
                    : MAX_NEW_ITEM_ANIMATION_DELAY_MS;
            adapter.setNewItemAnimationDelay(delay);
            // keep expanding while placeholder items remain and adding isn't done
            if (adapter.hasPlaceholderItems() && !adapter.isDoneAddingItems())
                growItems = true;
        }
        // growItems can only be true when smooth scrolling is on. Otherwise the stopped callback
        // fires and expandingList is reset, so the next expandList reports a start again.
        if (growItems)
            expandList();
        else if (runInBackground && listener != null) {
            expandingList = false;
            listener.onListExpandingStopped(this);
        }
    }

    /** Set loading started time so {@link #onDataReady()} can animate items correctly. */
    @Override
    public void expandList() {
        // runInBackground comes from EndlessAdapter. The started callback fires only when no
        // expansion is already in progress.
        if (runInBackground && listener != null && !expandingList) {
            this.expandingList = true;
            listener.onListExpandingStarted(this);
        }

        // The time is recorded before super.expandList starts loading, so onDataReady measures
        // from the start of the load.
        loadingStartedTime = SystemClock.elapsedRealtime();
        super.expandList();
    }

    @Override
    protected void appendEmptyDataToSmoothScroll() {
        // Adds placeholder items in place of empty data while loading is under way.
        getWrappedAdapter().addPlaceholderItems();
    }

    /**
     * Uses an empty view when there is no loading layout, and starts the
     * loading animation if the view has one.
     */
    @Override
    protected View getPendingView(ViewGroup parent) {
        View res;
        // With no loading layout, an empty View is used, and it holds no R.id.loading child.
        if (hasLoadingLayout)
            res = super.getPendingView(parent);
        else
            res = new View(getContext());
        // The loading animation starts only when the pending view contains an R.id.loading view.
        AnimationImageView loadingView = (AnimationImageView)res.findViewById(R.id.loading);
        if (loadingView != null)
            loadingView.showAnimation(true);
        return res;
    }
}
