/*
 * Adapts a list of catalog content for the main activity and registers itself as the change
 * listener of each base item it receives, so any item change redraws the list. It also walks a
 * view tree and adds each view that takes fragment lifecycle callbacks to the handler fragment's
 * callback list, without duplicates. Registration does nothing while no handler fragment is set,
 * so itemHandler must be assigned before views are registered.
 */
package com.sellalia.common.catalog.view.contentlist;

import android.view.View;
import android.view.ViewGroup;

import com.sellalia.common.media.video.VideoView;
import com.sellalia.common.activities.lifecycle.LifecycleFragment;
import com.sellalia.common.catalog.activity.MainActivity;
import com.sellalia.common.catalog.contentdetails.CdpContentFragment;
import com.sellalia.common.view.contentlist.ContentListAdapter;
import com.sellalia.common.view.contentlist.EndlessContentListAdapter;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Main content list adapter.
 */
public final class MainContentListAdapter<T extends Enum<T> & ContentListAdapter.ContentListItemType<T>> extends ContentListAdapter<T> implements ContentListAdapter.ListItemListener  {
	public final MainActivity activity;
	
	public MainContentListAdapter(EndlessContentListAdapter.Holder holder) {
		super(holder);
		// The holder's activity must be a MainActivity, or this cast throws ClassCastException.
		activity = (MainActivity) holder.activity;
	}
	
	@Override
	public final void addItems(Collection<ContentListAdapter.ContentListItem<T>> items) {
		// The superclass adds the items first. Listeners are then attached only to items that
		// extend ContentListItemBase, and other item kinds never notify this adapter.
		super.addItems(items);
		for(ContentListAdapter.ContentListItem<T> item : items) {
			if(item instanceof ContentListItemBase) {
				ContentListItemBase<T> cc = (ContentListItemBase<T>) item;
				cc.setListItemListener(this);
			}
		}
	}
	
	/**
	 * Package-private. registerViews uses it as the fragment whose callback list receives the
	 * views.
	 */
	CdpContentFragment itemHandler;

	/**
	 * Update listener.
	 */
	@Override
	public final void onItemChanged() {
		// Refreshes every row, because the listener is not told which item changed.
		notifyDataSetChanged();
	}
	
	/**
	 * The detail page's video player gets the handler fragment's lifecycle callbacks, like the
	 * list's own views.
	 */
	public final void setVideoView(VideoView videoView) {
		registerViews(videoView);
	}

	public final void registerViews(View view) {
		if(itemHandler == null) return;
		if(view instanceof LifecycleFragment.FragmentCallback) {
			LifecycleFragment fragment = itemHandler;
			LifecycleFragment.FragmentCallback callback = (LifecycleFragment.FragmentCallback) view;
			// The list is created on first use. The contains check keeps a view whose tree is
			// walked twice from receiving each callback twice.
			if(fragment.fragmentCallbacks == null) {
				fragment.fragmentCallbacks = new ArrayList<>();
				fragment.fragmentCallbacks.add(callback);
			} else if(!fragment.fragmentCallbacks.contains(callback)) {
				fragment.fragmentCallbacks.add(callback);
			}
		}
		// Recurses into the children, so a player nested inside a layout is found too. A group
		// that is itself a callback is registered, and its children are still visited.
		if(view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for(int i = 0, n = group.getChildCount(); i < n; i += 1) {
				registerViews(group.getChildAt(i));
			}
		}
	}
}
