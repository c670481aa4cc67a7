/*
 * Drives the channel navigation list and the content pages of those channels. The constructor
 * configures ContentManager and registers its module factories. It then binds the channel entries
 * either to a ListView adapter or, when the channels view is another container, to child views
 * inside it, remembering the enclosing ScrollView. Channel data flows from loadMenu through
 * onItemsLoaded into setChannels, which stores the list in static fields shared by every instance
 * and restores the selection. showChannelAt loads a channel's items, and the ContentManager
 * callbacks (onLoaded, onLoadFailed, onHasMore) hand them on the UI thread to the subclass through
 * bindChannel. The selection is selectedIndex, overridden by selectedChannel whenever that is set.
 */
package com.sellalia.common.catalog.activity;

import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.sellalia.common.catalog.BaseApplication;
import com.sellalia.common.catalog.R;
import com.sellalia.common.catalog.content.ChannelItem;
import com.sellalia.common.catalog.feed.ChannelPage;
import com.sellalia.common.catalog.feed.CollectionModule;
import com.sellalia.common.catalog.feed.ContentListResponse;
import com.sellalia.common.catalog.feed.CurrentContentResponse;
import com.sellalia.common.catalog.feed.FeaturedModule;
import com.sellalia.common.catalog.feed.FilterCollectionModule;
import com.sellalia.common.catalog.feed.MusicListRequest;
import com.sellalia.common.catalog.feed.NextContentItem;
import com.sellalia.common.catalog.feed.SingleContentItem;
import com.sellalia.common.catalog.json.HeroResponse;
import com.sellalia.common.catalog.tracking.DailyTracker;
import com.sellalia.common.catalog.util.CatalogUtils;
import com.sellalia.common.catalog.view.contentlist.AllSongsListItem;
import com.sellalia.common.network.ImageDownloader;
import com.sellalia.common.network.content.Content;
import com.sellalia.common.network.content.ContentManager;
import com.sellalia.common.network.content.NavigationItem;
import com.sellalia.common.util.DebugLog;
import com.sellalia.common.view.ModifiedConfigLayoutInflater;
import com.sellalia.common.view.contentlist.EndlessContentListAdapter;
import com.sellalia.common.view.image.AnimationImageView;
import com.sellalia.common.view.image.ToggleDownloadedImageView;
import com.sellalia.common.view.thumbnail.ThumbnailContent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public abstract class ChannelListController implements View.OnClickListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener, MusicListRequest.MusicListListener, ContentManager.LoadCallback<Content>, ContentManager.DownloadListener, ContentManager.PageListener<Content> {

	/**
	 * Ties one content request to its channel and the page container it fills. It is passed as the
	 * opaque data object through ContentManager and cast back in each callback.
	 */
	public static final class ChannelRequestState {
		public final ChannelPage channel;
		public final ViewGroup container;
		public final ChannelListController controller;

		public ChannelRequestState(ChannelListController controller, ChannelPage channel, ViewGroup container) {
			this.controller = controller;
			this.channel = channel;
			this.container = container;
		}
	}

	/**
	 * Static flag set by markDataRefreshed and cleared by resetChannels; RefreshChannelsRunnable
	 * resets the channels only while it is set.
	 */
	public static boolean dataRefreshed = false;

	/**
	 * Channel list shared by all controllers. It is null until the menu first loads, and
	 * runWhenReady defers work while it is null.
	 */
	protected static ArrayList<ChannelPage> channels;
	/**
	 * Index of channels by channelId, rebuilt whenever channels is replaced; on a duplicate id the
	 * later channel in the list wins.
	 */
	protected static SparseArray<ChannelPage> channelsById;

	protected final Class<?> ownerClass = getClass();
	public final MainActivity activity;
	public final String musicChannelName;
	protected ArrayAdapter<ChannelPage> channelAdapter;
	private final ColorStateList textColorNormal;
	private static final String apiKey = null;

	private final ColorStateList textColorSelected;

	/**
	 * Latest request started by showChannelAt; stop clears it.
	 */
	public ChannelRequestState pendingRequest;
	/**
	 * Work deferred by runWhenReady until channels exist; restoreSelection runs it once and then
	 * clears it.
	 */
	private Runnable pendingRunnable;
	/**
	 * Position of the selected channel in channels; showChannelAt sets it to -1 when there are no
	 * channels.
	 */
	protected int selectedIndex;
	/**
	 * When non-null, getSelectedChannel returns this instead of the channel at selectedIndex.
	 * selectChannel sets it; setSelectedIndex and selectChannelByName clear it.
	 */
	protected ChannelPage selectedChannel;
	protected ListView listView;
	protected ScrollView scrollView;
	protected ViewGroup channelContainer;

	// State
	public int activeIndex = -1;
	protected boolean itemClicked;

	/**
	 * Requests the navigation menu. The answer arrives in onItemsLoaded, which hides the spinner
	 * again, or in onError.
	 */
	protected final void loadChannels() {
		ContentManager.loadMenu(this, this.activity);
		setLoadingVisible(true);
	}

	public ChannelListController(MainActivity activity) {
		this.activity = activity;

		musicChannelName = activity.getResources().getString(R.string.channel_with_music_list_item);

		ViewGroup container = (ViewGroup) activity.findViewById(R.id.channels);
		textColorNormal = ContextCompat.getColorStateList(activity, R.color.navigation_item_text);

		textColorSelected = ContextCompat.getColorStateList(activity, R.color.navigation_item_text_selected);

		// ContentManager must be configured and its module factories registered before loadMenu or
		// any item load runs, so this happens before anything else in the constructor.
		int contentListPageSize = activity.getResources().getInteger(R.integer.content_list_page_size);
		ContentManager.configure(activity, activity.getString(R.string.api_app_name), contentListPageSize, ChannelListController.apiKey);
		ContentManager.registerModuleFactory(new ContentListResponse.ContentListResponseFactory());
		ContentManager.registerModuleFactory(new FeaturedModule.FeaturedModuleFactory());
		ContentManager.registerModuleFactory(new CollectionModule.CollectionParser());
		ContentManager.registerModuleFactory(new FilterCollectionModule.FilterCollectionFactory());
		ContentManager.registerModuleFactory(new SingleContentItem.SingleContentFactory());
		ContentManager.registerModuleFactory(new CurrentContentResponse.CurrentContentResponseFactory());
		ContentManager.registerModuleFactory(new NextContentItem.NextContentFactory());
		ContentManager.registerModuleFactory(new HeroResponse.HeroFactory());
		// A missing channels view or a ListView takes the adapter path; when the view is missing,
		// a new ListView is created here to hold the adapter.
		if (container == null || container instanceof ListView) {
			ListView listView = (ListView) container;
			if (listView == null) {
				listView = new ListView(this.activity);
			}

			// Each row is drawn by createItemView and highlighted when its position equals
			// selectedIndex.
			channelAdapter = new ArrayAdapter<ChannelPage>(this.activity, 0) {
				@Override
				public final View getView(int position, View convertView, ViewGroup parent) {
					return createItemView(convertView, parent, getItem(position), position == selectedIndex);
				}

				@Override
				public final int getViewTypeCount() {
					return 30;
				}

				// Each position below the type count is its own view type and later positions are
				// not recycled, so getView only ever gets back a convertView built for that same
				// position.
				@Override
				public final int getItemViewType(int position) {
					return position < getViewTypeCount() ? position : AdapterView.ITEM_VIEW_TYPE_IGNORE;
				}
			};
			listView.setAdapter(channelAdapter);
			this.listView = listView;
			this.listView.setDividerHeight(0);
			this.listView.setOnItemClickListener(this);
		} else {
			channelContainer = container;
			// Walks up the parents to the nearest ScrollView so scrollToSelected can scroll it;
			// the walk stops at the first parent that is not a ViewGroup.
			ViewParent parent = container.getParent();
			while (parent != null && scrollView == null) {
				if (parent instanceof ScrollView) {
					scrollView = (ScrollView) parent;
				} else if (!(parent instanceof ViewGroup)) {
					parent = null;
				} else {
					parent = parent.getParent();
				}
			}
		}
		// Applies whatever channels were already loaded. With replaceExisting true, this selects
		// index 0 and tracks the page view, or keeps the static lists null when nothing is loaded
		// yet.
		setChannels(ChannelListController.channels, true);
	}

	public static int getChannelCount() {
		return channels == null ? 0 : channels.size();
	}

	public static ChannelPage getChannel(int index) {
		return channels.get(index);
	}

	public static ChannelPage getChannelById(int id) {
		return channelsById == null ? null : channelsById.get(id);
	}

	/**
	 * Only one deferred runnable is kept: a second call before the channels load replaces the
	 * first.
	 */
	public final void runWhenReady(Runnable channelRunnable) {
		if (channels == null) {
			pendingRunnable = channelRunnable;
		} else {
			pendingRunnable = null;
			channelRunnable.run();
		}
	}

	public boolean isMusicEnabled() {
		return false;
	}

	@Override
	public final void onItemsLoaded(ArrayList<NavigationItem> items) {
		int resultCount = items.size();
		final ArrayList<ChannelPage> channelsAdded = new ArrayList<>(resultCount);
		for (final NavigationItem navigationItem : items) {
			channelsAdded.add(new ChannelPage(navigationItem));
		}
		activity.runOnUiThread(new Runnable() {
			public void run() {
				setLoadingVisible(false);
				setChannels(channelsAdded, false);
			}
		});
	}

	private void setLoadingVisible(boolean visible) {
		AnimationImageView loadingView = (AnimationImageView) activity.findViewById(R.id.loading);
		if (loadingView != null) {
			loadingView.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * With replaceExisting false and channels already present, the new list is adopted only if its
	 * size or any channelId in order differs, and the old selection is carried over. Otherwise the
	 * list is adopted as it is and selection goes to index 0. Example: old ids [3,5,8] and new ids
	 * [3,5,8] return early. New ids [3,8] differ in size and are adopted; if index 1 (id 5) was
	 * selected, restoreSelection looks for id 5 and then for its name.
	 */
	protected void setChannels(ArrayList<ChannelPage> channelList, boolean replaceExisting) {
		if (channelList == null) {
			if (replaceExisting) {
				ChannelListController.channels = null;
				ChannelListController.channelsById = null;
			}
		} else {
			ChannelPage item = null;
			final boolean reset;
			if (!replaceExisting && ChannelListController.channels != null && ChannelListController.channels.size() > 0) {
				reset = false;
				if (channels == channelList) {
					return;
				}
				boolean shouldReset;
				int size = channelList.size();
				if (size != channels.size()) {
					shouldReset = true;
				} else {
					shouldReset = false;
					for (int i = 0; i < size; i++) {
						if (channelList.get(i).channelId != channels.get(i).channelId) {
							shouldReset = true;
							break;
						}
					}
					if (!shouldReset) {
						return;
					}
				}

				// Reads the old selected channel before channels is overwritten; an index past the
				// end gives null, and selection then falls back to 0.
				item = selectedIndex < ChannelListController.channels.size() ? ChannelListController.channels.get(selectedIndex) : null;
			} else {
				reset = true;
			}

			ChannelListController.channels = channelList;
			ChannelListController.channelsById = new SparseArray<>(channelList.size());
			for (final ChannelPage channel : channelList) {
				ChannelListController.channelsById.put(channel.channelId, channel);
			}

			restoreSelection(item);
			// The page view is tracked only on a full reset, not when an updated list keeps the
			// selection.
			if (reset) {
				trackSelectedChannel();
			}
		}
	}

	/**
	 * Finds the old channel in the new list by id, then by case-insensitive name, and selects its
	 * index, or 0 if neither matches. It then sets each inactive nav icon's priority flag (false
	 * only for the selected channel), rebuilds the adapter or the container children, and finally
	 * runs any deferred work.
	 */
	protected void restoreSelection(ChannelPage oldChannel) {
		if (oldChannel == null) {
			setSelectedIndex(0);
		} else {
			ChannelPage newChannel = ChannelListController.channelsById.get(oldChannel.channelId);
			if (newChannel == null) {
				for (ChannelPage channel : ChannelListController.channels) {
					if (channel.name.equalsIgnoreCase(oldChannel.name)) {
						newChannel = channel;
						break;
					}
				}
			}
			if (newChannel == null) {
				setSelectedIndex(0);
			} else {
				setSelectedIndex(ChannelListController.channels.indexOf(newChannel));
			}
		}
		int channelCount = 0;
		for (ChannelPage channel : ChannelListController.channels) {
			ImageDownloader.setPriority(channel.navInactiveUrl, channelCount != selectedIndex);
			++channelCount;
		}
		if (channelAdapter != null) {
			channelAdapter.clear();
			for (ChannelPage channel : ChannelListController.channels) {
				channelAdapter.add(channel);
			}
			channelAdapter.notifyDataSetChanged();
		}
		if (channelContainer != null) {
			channelContainer.removeAllViews();
			boolean first = true;
			for (ChannelPage channel : ChannelListController.channels) {
				View view = createItemView(null, channelContainer, channel, first);
				first = false;
				// Each child gets this controller as its click listener, so onClick can map it
				// back to its position.
				view.setOnClickListener(this);
				channelContainer.addView(view);
			}
		}
		// Deferred work runs only after the views reflect the new list and selection.
		if (pendingRunnable != null) {
			pendingRunnable.run();
			pendingRunnable = null;
		}
	}

	@Override
	public final void onError() {
		// The menu failed to load: the network error is shown in the channel root, and a retry
		// reloads the whole menu.
		ViewGroup container = (ViewGroup) activity.findViewById(R.id.channel_root);

		showNetworkError(container, new Runnable() {
			public void run() {
				loadChannels();
			}
		});
	}

	/**
	 * Logs a page view for the channel at selectedIndex. When selectedChannel is a different page,
	 * its name is appended; for example, index on "News" with selectedChannel "Hero" tracks
	 * "Channel_News_Hero".
	 */
	public final void trackSelectedChannel() {
		if (ChannelListController.channels != null && selectedIndex >= 0 && selectedIndex < ChannelListController.channels.size()) {
			ChannelPage currentChannel = ChannelListController.channels.get(selectedIndex);
			if (selectedChannel == null || selectedChannel == currentChannel) {
				trackChannel(currentChannel, null);
			} else {
				trackChannel(currentChannel, selectedChannel.name);
			}
		}
	}

	/**
	 * Only tracks the page view; selectedIndex is not changed here.
	 */
	protected final void selectChannelAt(int position) {
		if (ChannelListController.channels != null && position >= 0 && position < ChannelListController.channels.size()) {
			ChannelPage currentChannel = ChannelListController.channels.get(position);
			trackChannel(currentChannel, null);
		}
	}

	private void trackChannel(ChannelPage currentChannel, String previousName) {
		if (currentChannel != null) {
			String trackingName = "Channel_" + currentChannel.name;
			if (previousName != null) {
				trackingName += "_" + previousName;
			}
			DailyTracker.trackPageView(activity, trackingName);
		}
	}

	/**
	 * Clears selectedChannel so the index alone decides getSelectedChannel again; no views are
	 * redrawn here.
	 */
	public void setSelectedIndex(int selectedIndex) {
		selectedChannel = null;
		this.selectedIndex = selectedIndex;
	}

	/**
	 * Case-insensitive search. A match sets selectedIndex and calls onSelectionChanged; no match
	 * leaves selectedIndex as it was and returns null. selectedChannel is cleared either way.
	 */
	public ChannelPage selectChannelByName(String channelName) {
		selectedChannel = null;
		ChannelPage currentChannel = null;
		int channelIndex = 0;
		for (ChannelPage channel : channels) {
			if (channelName.equalsIgnoreCase(channel.name)) {
				currentChannel = channel;
				selectedIndex = channelIndex;
				onSelectionChanged();
				break;
			} else {
				++channelIndex;
			}
		}
		return currentChannel;
	}

	/**
	 * Sets an override page without touching selectedIndex, so onBackPressed can return to the
	 * indexed channel.
	 */
	public void selectChannel(ChannelPage currentChannel) {
		selectedChannel = currentChannel;
		onSelectionChanged();
	}

	/**
	 * selectedChannel wins; otherwise the channel at selectedIndex when it is in range, else null.
	 */
	public final ChannelPage getSelectedChannel() {
		ChannelPage currentChannel = selectedChannel;
		if (currentChannel != null || ChannelListController.channels == null || selectedIndex < 0 || selectedIndex >= ChannelListController.channels.size()) {
			return currentChannel;
		} else {
			return ChannelListController.channels.get(selectedIndex);
		}
	}

	protected void onSelectionChanged() {
		// Only sub class may need to do something on selection changed.
	}

	/**
	 * Drops the view references; refreshItemViews and scrollToSelected then do nothing.
	 */
	public void releaseViews() {
		listView = null;
		scrollView = null;
		channelContainer = null;
	}

	/**
	 * Sets the selected channel's inactive icon priority flag to true, the value restoreSelection
	 * gives unselected channels.
	 */
	public final void markSelectedChannelRead() {
		ChannelPage currentChannel = getSelectedChannel();
		if (currentChannel != null) {
			ImageDownloader.setPriority(currentChannel.navInactiveUrl, true);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		itemClicked = true;
		activity.getSlidingMenu().showContent();
		ChannelPage channel = ChannelListController.channels.get(position);
		selectChannelAt(position);
		DailyTracker.trackEventWithValue("Channels", "CloseDrawer_ChannelClick", channel.name);
	}

	@Override
	public void onClick(View view) {
		if (channelContainer != null) {
			int position = channelContainer.indexOfChild(view);
			if (position >= 0) {
				onItemClick(null, view, position, view.getId());
			}
		}
	}

	/**
	 * Reuses view when given, else inflates channel_list_item. A channel's own textColors are
	 * applied with the activated state carrying selection; without them, the controller's normal
	 * or selected color list is used.
	 */
	final View createItemView(View view, ViewGroup parent, ChannelPage channel, boolean selected) {
		ViewGroup itemView;
		if (view == null) {
			itemView = (ViewGroup) ModifiedConfigLayoutInflater.from(parent.getContext()).inflate(R.layout.channel_list_item, parent, false);
		} else {
			itemView = (ViewGroup) view;
		}

		ToggleDownloadedImageView image = (ToggleDownloadedImageView) itemView.findViewById(R.id.icon);
		TextView name = (TextView) itemView.findViewById(R.id.name);
		View selectedBackground = itemView.findViewById(R.id.navigation_item_root);
		image.setStates(channel.navSelectedUrl, channel.navInactiveUrl, selected);
		if (selectedBackground != null) {
			selectedBackground.setActivated(selected);
		}
		name.setText(channel.name);
		if (channel.textColors != null) {
			name.setTextColor(channel.textColors);
			name.setActivated(selected);
		} else {
			name.setTextColor(selected ? textColorSelected : textColorNormal);
		}
		return itemView;
	}

	/**
	 * Hands RefreshChannelsRunnable to CatalogUtils.runInBackground. It resets channel data if
	 * marked refreshed, then calls onContentChanged on the UI thread.
	 */
	public final void refreshSelectedChannel() {
		ChannelPage channel = getSelectedChannel();
		if (channel != null) {
			ImageDownloader.setPriority(channel.navInactiveUrl, false);
			CatalogUtils.runInBackground(new RefreshChannelsRunnable(this),  "RefreshChannelsIfNeeded");
		}
	}

	/**
	 * Redraws items so the highlight follows the given index. Container children are updated in
	 * place, one child per channel in the same order.
	 */
	protected final void refreshItemViews(int selectedIndex) {
		if (listView != null) {
			((ArrayAdapter<?>) listView.getAdapter()).notifyDataSetChanged();
		}
		if (channelContainer != null) {
			int childCount = ChannelListController.channels.size();
			for (int childIndex = 0; childIndex < childCount; ++childIndex) {
				ChannelPage channel = ChannelListController.channels.get(childIndex);
				View childView = channelContainer.getChildAt(childIndex);
				createItemView(childView, channelContainer, channel, childIndex == selectedIndex);
			}
		}
	}

	public static boolean isDataRefreshed() {
		return ChannelListController.dataRefreshed;
	}

	public static void markDataRefreshed() {
		ChannelListController.dataRefreshed = true;
	}

	/**
	 * Calls reset on every channel and clears dataRefreshed; while channels is null it does
	 * nothing and the flag stays as it is.
	 */
	public static void resetChannels() {
		if (ChannelListController.channels != null) {
			for (ChannelPage channel : ChannelListController.channels) {
				channel.reset();
			}
			dataRefreshed = false;
		}
	}

	/**
	 * For the ListView, it jumps only when the selection is at or beyond the first or last visible
	 * position. For the container, it adds up the child's and each ancestor's offsets below the
	 * ScrollView to get the child's position in the scroll content, then scrolls by the least
	 * amount that shows it.
	 */
	public final void scrollToSelected() {
		if (listView != null) {
			if (selectedIndex <= listView.getFirstVisiblePosition() || selectedIndex >= listView.getLastVisiblePosition()) {
				listView.setSelection(selectedIndex);
			}
		} else if (channelContainer != null && scrollView != null && selectedIndex >= 0 && selectedIndex < channelContainer.getChildCount()) {
			View selected = channelContainer.getChildAt(selectedIndex);
			int x = (int) selected.getX();
			int y = (int) selected.getY();
			ViewGroup parent = channelContainer;
			// scrollView was found as an ancestor of channelContainer in the constructor, so this
			// walk reaches it; the scroll view's own offset is not added.
			do {
				int newX = (int) parent.getX();
				int newY = (int) parent.getY();
				parent = (ViewGroup) parent.getParent();
				if (parent != scrollView) {
					x += newX;
					y += newY;
				}
			} while (parent != scrollView);
			if (scrollView.getScrollY() > y) {
				scrollView.setScrollY(y);
			} else {
				// Example: child at y 400 with height 100 in a 300-high view at scrollY 0 gives
				// minY = 400 + 100 - 300 = 200, so it scrolls to 200 and the child's bottom edge
				// is just visible.
				int minY = y + selected.getHeight() - scrollView.getHeight();
				if (scrollView.getScrollY() < minY) {
					scrollView.setScrollY(minY);
				}
			}
			if (scrollView.getScrollX() > x) {
				scrollView.setScrollX(x);
			} else {
				int minX = x + selected.getWidth() - scrollView.getWidth();
				if (scrollView.getScrollX() < minX) {
					scrollView.setScrollX(minX);
				}
			}
		}
	}

	/**
	 * With no channels, it only sets selectedIndex to -1 and shows nothing.
	 */
	public final void showChannelAt(View item, int position) {
		if (ChannelListController.channels.size() == 0) {
			selectedIndex = -1;
		} else {
			ChannelPage channel = ChannelListController.channels.get(position);
			showChannelAt(item, channel);
		}
	}

	/**
	 * Hides the error and empty views, starts the loading animation and sets the header, then
	 * picks where the items come from.
	 */
	public final void showChannelAt(View item, ChannelPage channel) {
		ViewGroup errorView = (ViewGroup) item.findViewById(R.id.network_error);
		CatalogUtils.setVisibilityIfChanged(errorView, View.GONE);
		ViewGroup noContent = (ViewGroup) item.findViewById(R.id.no_content);
		CatalogUtils.setVisibilityIfChanged(noContent, View.GONE);
		findLoadingView(item).showAnimation(true);

		applyHeader(channel, item, channel.name, null);
		ArrayList<Content> content = channel.getItems();
		ChannelRequestState state = new ChannelRequestState(this, channel, (ViewGroup) item);
		// Marks this as the latest request; stop clears it again.
		pendingRequest = state;
		if (channel.contentListIndex >= 0 || channel.getItemCount() <= 0) {
			// Without a content list, the channel loads itself. With one, items that are missing
			// or older than 1800000 ms (30 minutes) since lastUpdated are fetched again, and fresh
			// items go straight to onLoaded.
			if (channel.contentList == null) {
				channel.load(state, false);
			} else if (content == null || SystemClock.elapsedRealtime() - channel.lastUpdated > 1800000) {
				// Stale content: Request an update.
				ContentManager.loadItemsWithCallback(channel.contentList, this.activity, false, this, state);
			} else {
				// Current content
				ChannelListController.this.onLoaded(channel.contentList, content, state);
			}
		} else {
			// Use thumbnail URLs as a stopgap until we have full content.
			ChannelListController.this.onThumbnailsReady(channel.thumbnails, state);
		}
	}

	@Override
	public void onLoaded(ContentManager.ContentList<Content> contentList, ArrayList<Content> content, Object data) {
		onThumbnailsReady(content, data);

		ChannelRequestState state = (ChannelRequestState) data;
		String channelName = state.channel.name;
		if (isMusicSection() && channelName != null && channelName.trim().equalsIgnoreCase(musicChannelName)) {
			/**
			 * send request to get music
			 */
			MusicListRequest musicRequest = new MusicListRequest(this);
			ChannelPage musicChannel = state.channel;
			musicRequest.sendRequest(ContentManager.buildSiteUri(BaseApplication.getAppResources().getString(R.string.api_music_get), null)
					.appendQueryParameter("os", "android")
					.appendQueryParameter("sort", "recent")
					.build().toString(), (JSONObject) null, musicChannel);
		}
	}

	protected boolean isMusicSection() {
		return false;
	}

	/**
	 * May be called off the UI thread; the view work is posted to the UI thread only while the
	 * activity is alive. Pull-to-refresh is enabled only when the channel has content-list items,
	 * an item count or a single item; otherwise the refresher is left as it was.
	 */
	public final void onThumbnailsReady(final ArrayList<? extends ThumbnailContent> content, Object dataObject) {
		final ChannelRequestState state = (ChannelRequestState) dataObject;
		final AnimationImageView loadingView = findLoadingView(state.container);
		if (CatalogUtils.isActivityAlive(activity)) {
			try {
				activity.runOnUiThread(new Runnable() {
					public void run() {
						SwipeRefreshLayout refresher = (SwipeRefreshLayout) state.container.findViewById(R.id.pull_to_refresh_layout);
						ListView contentList = (ListView) state.container.findViewById(R.id.list);

						if (refresher != null && contentList != null) {
							ChannelPage channel = state.channel;
							ArrayList<Content> itemList = null;
							if (channel.contentList != null) {
								itemList = channel.contentList.getItems();
							}

							boolean hasData = (itemList != null && !itemList.isEmpty()) || channel.getItemCount() > 0 || (channel.singleItem != null && channel.singleItem.content != null);
							if (hasData) {
								refresher.setEnabled(true);
								refresher.setRefreshing(false);
								refresher.setOnRefreshListener(new ChannelRefreshListener(ChannelListController.this, refresher, state));
							}
						}

						bindChannel(state.container, state.channel, content);
						// Stores the bound content on the container, keyed by the container's own
						// id.
						state.container.setTag(state.container.getId(), content);
						loadingView.showAnimation(false);
					}
				});
			} catch(Exception e) {
			}
		}
	}

	@Override
	public final void onLoadFailed(final ContentManager.ContentList<Content> contentList, Object data) {
		final ChannelRequestState state = (ChannelRequestState) data;
		showNetworkError(state.container, new Runnable() {
			public void run() {
				ContentManager.loadItemsWithCallback(contentList, activity, false, ChannelListController.this, state);
			}
		});
	}

	@Override
	public final void onHasMore(final ContentManager.ContentList<Content> contentList, final Object state) {
		final ViewGroup container = ((ChannelRequestState) state).container;
		final Thread loader = new Thread(new Runnable() {
			public void run() {
				ContentManager.loadItemsAsync(contentList, activity, false, ChannelListController.this, null, state);
			}
		}, "loadContentItems");
		if (CatalogUtils.isActivityAlive(activity)) {
			try {
				activity.runOnUiThread(new RetryOnFailureRunnable(this, container, loader));
			} catch (Exception e) {
				// Ignore
			}
		}
	}

	/**
	 * Views are looked up on the calling thread and changed on the UI thread. Pull-to-refresh is
	 * disabled, and NetworkErrorHelper sets up the error view with the retry wired to the given
	 * runnable.
	 */
	public final void showNetworkError(ViewGroup container, final Runnable retry) {
		if (CatalogUtils.isActivityAlive(activity)) {
			final SwipeRefreshLayout refresher = (SwipeRefreshLayout) container.findViewById(R.id.pull_to_refresh_layout);
			final AnimationImageView loadingView = findLoadingView(container);
			final ViewGroup networkError = (ViewGroup) container.findViewById(R.id.network_error);
			final View networkErrorBackground = container.findViewById(R.id.network_error_background);
			try {
				activity.runOnUiThread(new Runnable() {
					public void run() {
						if (refresher != null) {
							refresher.setEnabled(false);
						}
						if (networkErrorBackground != null) {
							networkErrorBackground.setVisibility(View.VISIBLE);
						}
						NetworkErrorHelper.setupNetworkError(networkError, loadingView, activity, new NetworkErrorHelper.RetryAction() {
							public void onRetry() {
								retry.run();
							}
						});
					}
				});
			} catch (Exception e) {
				// Ignore
			}
		}
	}

	@Override
	public final void onMusicLoaded(List<ChannelItem> items, Object object) {
		ChannelPage musicChannel = (ChannelPage) object;
		if (CatalogUtils.isActivityAlive(activity)) {
			if (!CatalogUtils.isEmptyList(items) && musicChannel != null) {
				activity.runOnUiThread(new AddContentItemsRunnable(this, musicChannel, items));
			}
		}
	}

	@Override
	public final void onError(String message) {
		DebugLog.logInfo(ownerClass, "Music request error: " + message);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Do nothing
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Update current position
		int navigationItemIndex = view.isInTouchMode() ? firstVisibleItem : view.getSelectedItemPosition();
		if (navigationItemIndex >= 0) {
			// Converts the adapter position to a child index; a selected item that is off screen
			// has no child and is skipped.
			View firstView = view.getChildAt(navigationItemIndex - firstVisibleItem);
			if (firstView != null) {
				ChannelPage currentChannel = (ChannelPage) view.getTag();
				currentChannel.pageIndex = navigationItemIndex;
				currentChannel.pageCount = getPositionOf(firstView);
			}
		}
	}

	/** The activity stops: a request still under way no longer updates a page. */
	public final void stop() {
		pendingRequest = null;
	}

	/** The activity pauses: the shown channel is marked read. */
	public final void onActivityPause() {
		markSelectedChannelRead();
	}

	/** The activity is back (the splash stopped): the shown channel refreshes if needed. */
	public final void onActivityResume() {
		refreshSelectedChannel();
	}

	/** The drawer opened: the selected channel is scrolled into view. */
	public final void onDrawerOpen() {
		scrollToSelected();
	}

	/**
	 * Back on a hero series page goes back to the channel at selectedIndex. False when no such page
	 * is shown, so the activity handles back itself.
	 */
	public final boolean onBackPressed() {
		if (selectedChannel == null) {
			return false;
		}
		setSelectedIndex(selectedIndex);
		return true;
	}

	public void onConfigurationChanged(Configuration newConfig) {
	}

	protected abstract View getChannelView(ChannelPage channelPage);

	protected abstract void applyHeader(ChannelPage channel, View view, String channelName, String channelDescription);

	protected abstract AnimationImageView findLoadingView(View container);

	protected abstract AllSongsListItem createSongListItem(List<ChannelItem> items);

	protected abstract int getPositionOf(View feedItemView);

	public static ArrayList<ChannelPage> getChannels() {
		return ChannelListController.channels;
	}

	/**
	 * Returns an empty string rather than null when no channel is selected.
	 */
	public final String getSelectedChannelName() {
		ChannelPage currentChannel = getSelectedChannel();
		return currentChannel != null ? currentChannel.name : "";
	}

	public abstract EndlessContentListAdapter getContentAdapter(ChannelPage selectedChannel);

	/**
	 * Position at which AddContentItemsRunnable inserts the song item, chosen by orientation.
	 */
	protected abstract int getItemSpan(boolean landscape);

	protected abstract void onContentChanged();

	protected abstract void bindChannel(ViewGroup container, ChannelPage selectedChannel, ArrayList<? extends ThumbnailContent> thumbnails);
}
