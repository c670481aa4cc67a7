/*
 * Shows one channel page at a time inside the shared channel_root view. Selecting a channel or an
 * index hides the list container and shows the channel there, and bindChannel later builds a
 * horizontal content adapter and makes the container visible again. For channels with a hero item,
 * bindChannel takes that item off the front of the contents and shows it in a separate frame,
 * which updateHeroLayout sizes. The static lastChannels list is filled by restoreSelection and
 * read by the first setChannels call of each instance and by setSelectedIndex, so restoreSelection
 * must run before any selection by index.
 */
package com.sellalia.common.catalog.activity;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.sellalia.common.BaseApplication;
import com.sellalia.common.activities.sidedrawer.SideDrawerHost;
import com.sellalia.common.catalog.R;
import com.sellalia.common.catalog.content.ChannelItem;
import com.sellalia.common.catalog.feed.ChannelPage;
import com.sellalia.common.catalog.feed.SingleContentItem;
import com.sellalia.common.catalog.view.contentlist.AllSongsListItem;
import com.sellalia.common.network.ImageDownloader;
import com.sellalia.common.network.content.Content;
import com.sellalia.common.network.content.ContentManager.ContentList;
import com.sellalia.common.util.AppUtils;
import com.sellalia.common.util.DebugLog;
import com.sellalia.common.view.contentlist.ContentListAdapter;
import com.sellalia.common.view.contentlist.EndlessContentListAdapter;
import com.sellalia.common.view.image.AnimationImageView;
import com.sellalia.common.view.image.DownloadedImageView;
import com.sellalia.common.view.thumbnail.ThumbnailContent;
import com.devsmart.android.ui.HorizontalListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Controller that shows one channel page at a time, with a hero frame for series channels.
 */
public class ChannelPageHandler extends ChannelListController implements View.OnClickListener, ImageDownloader.ImageDownloadListener {
	
	/**
	 * Shared by every instance and null until restoreSelection first runs; setSelectedIndex
	 * indexes into it directly.
	 */
	public static ArrayList<ChannelPage> lastChannels;
	
	public EndlessContentListAdapter<?> contentAdapter;
	public AdapterView horizontalList;
    public ViewGroup listContainer;
	
	private AnimationImageView loadingImage;
	
	/**
	 * Stays false until the first setChannels call, so the lastChannels substitution happens at
	 * most once per instance.
	 */
	private boolean initialLoadDone;
	
	public ChannelPageHandler(MainActivity activity) {
		super(activity);
		// May be null if the activity has no such view yet; findLoadingView looks it up again in
		// that case.
		loadingImage = (AnimationImageView) activity.findViewById(R.id.loading);
	}
	
	@Override
	public final boolean isMusicEnabled() {
		boolean musicEnabled = false;
		if (selectedIndex >= 0 && selectedChannel != null) {
			setSelectedIndex(selectedIndex);
			musicEnabled = true;
		}
		return musicEnabled;
	}
	
	@Override
	protected final void setChannels(ArrayList<ChannelPage> channels, boolean forceRestart) {
		// on the first load, use the channels remembered by an earlier instance
		if (!initialLoadDone) {
			// The list passed in is replaced on this one call by whatever lastChannels holds at that
			// moment, unless lastChannels is still null.
			if (lastChannels != null) channels = lastChannels;
			initialLoadDone = true;
		}
		super.setChannels(channels, forceRestart);
	}

	@Override
	protected final void restoreSelection(ChannelPage channel) {
		// Captures the superclass list before super.restoreSelection runs.
		lastChannels = super.channels;
		super.restoreSelection(channel);
	}
	
	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
		super.onItemClick(adapter, view, position, id);
		// The clicked position is reused as an index into lastChannels by setSelectedIndex.
		setSelectedIndex(position);
	}
	
	@Override
	public void selectChannel(ChannelPage channel) {
		super.selectChannel(channel);
		// Hidden here and made visible again by bindChannel once content is bound.
		if (this.listContainer != null) this.listContainer.setVisibility(View.GONE);
		View channelView = this.getChannelView(channel);
		if (channelView != null) {
			this.showChannelAt(channelView, channel);
		}
	}
	
	@Override
	protected final View getChannelView(ChannelPage channel) {
		// Every channel shares one root view, so the channel argument is not used.
		return activity.findViewById(R.id.channel_root);
	}
	
	@Override
	public final EndlessContentListAdapter getContentAdapter(ChannelPage channel) {
		// Returns the adapter from the latest bindChannel call whatever channel is passed, and
		// null before the first bind.
		return contentAdapter;
	}
	
	/**
	 * @see R.id#series_hero_frame
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.series_hero_frame) {
			ChannelPage channel = getSelectedChannel();
			// The new page is built from heroItem, but the check is on thumbnails.
			if (channel != null && channel.thumbnails != null) {
				// opens the hero series item
				ChannelPage series = new ChannelPage(channel.heroItem);
				selectChannel(series);
				trackSelectedChannel();
			}
		} else {
			super.onClick(v);
		}
	}
	
	@Override
	public void setSelectedIndex(int selection) {
		super.setSelectedIndex(selection);
		// Resizes the hero frame and the adapter for the new selection before the channel is
		// shown.
		onSelectionChanged();
		if (this.listContainer != null) this.listContainer.setVisibility(View.GONE);
		// The selection must be a valid index into lastChannels, not just into the adapter.
		View channelView = this.getChannelView(lastChannels.get(selection));
		if (channelView != null) this.showChannelAt(channelView, selection);
		refreshItemViews(selection);
	}
	
	@Override
	protected final void onSelectionChanged() {
		super.onSelectionChanged();
		updateHeroLayout((ViewGroup) activity.findViewById(R.id.series_hero_frame));
	}
	
	@Override
	protected final void applyHeader(final ChannelPage channel, View channelView, String headerTitle, String subtitle) {
		ActionBarController menu = activity.menuHandler;
		Resources res = BaseApplication.getAppResources();
		// When the title begins with the playlist prefix string, the prefix is cut off and the
		// rest shown with the flag true; only titles without the prefix get the channel's text
		// colors.
		if (headerTitle.startsWith( res.getString(R.string.actionbar_playlist_text) )) {
			menu.setTitle(headerTitle.substring(res.getString(R.string.actionbar_playlist_text).length()), true);
		} else {
			menu.setTitle(headerTitle, false);
			ChannelPage.applyTextColor(menu.titleView, channel != null ? channel.textColors : null);
		}
		menu.countView.setText(subtitle);
		// A null or empty subtitle hides the count view.
		menu.countView.setVisibility((TextUtils.isEmpty(subtitle)) ? View.GONE : View.VISIBLE);

		DownloadedImageView background = (DownloadedImageView) channelView.findViewById(R.id.channel_page_background);
		ChannelPage.loadBackground(channel, activity, background);
	}
	
	@Override
	public final void onLoaded(final ContentList<Content> feed, final ArrayList<Content> contents, Object tag) {
		// Compared by identity, so a stale request's tag never matches even if it is equal in
		// value.
		if (pendingRequest == tag) // ignore results that don't belong to the pending request
			super.onLoaded(feed, contents, tag);
	}
	
	@Override
	protected void bindChannel(ViewGroup channelLayout, final ChannelPage channel, ArrayList<? extends ThumbnailContent> contents) {
		// Plain channels bind to expandable_item_content, while series channels bind to
		// series_item_content and also get a hero frame.
		if (channel.heroItem == null) {
			horizontalList = (HorizontalListView) channelLayout.findViewById(R.id.expandable_item_content);
			// create a normal channel feed
			contentAdapter = activity.createAdapter(horizontalList, channel.contentList, contents, ContentListAdapter.Style.CHANNEL);
			contentAdapter.getWrappedAdapter().setOrientation(LinearLayout.HORIZONTAL);
		} else {
			// set up series page

			horizontalList = (HorizontalListView) channelLayout.findViewById(R.id.series_item_content);

			// remove hero item
			if (contents != null && contents.size() > 0 && (channel.heroItem == null || channel.heroItem.id == ((SingleContentItem) contents.get(0)).id)) {
				channel.heroItem = (SingleContentItem) contents.remove(0);
			}

			ViewGroup heroFrame = (ViewGroup) channelLayout.findViewById(R.id.series_hero_frame);
			heroFrame.setOnClickListener(this);
			// Kept hidden until the hero content is filled in below.
			heroFrame.setVisibility(View.GONE);
			
			// create a normal channel feed
			contentAdapter = activity.createAdapter(horizontalList, channel.contentList, contents, ContentListAdapter.Style.CHANNEL);
			
			contentAdapter.getWrappedAdapter().setOrientation(LinearLayout.HORIZONTAL);
			
			// show hero item
			if (channel.heroItem != null) {
				Resources res = activity.getResources();
				View heroLoading = heroFrame.findViewById(R.id.series_hero_loading);
				
				DownloadedImageView heroImage = (DownloadedImageView) heroFrame.findViewById(R.id.series_hero_image);
				
				int defaultColor = res.getColor(R.color.contentGallery_imageBackground);
				String thumbnail = channel.heroItem.getThumbnailUrl(null, false);
				if (thumbnail != null) {
					// The URL is cropped to the maximum hero width and the portrait hero height;
					// passing this as listener makes onImageDownloadComplete run when the download
					// ends.
					thumbnail = AppUtils.getCroppedUrl(thumbnail, res.getDimensionPixelSize(R.dimen.series_hero_width_max), res.getDimensionPixelSize(R.dimen.series_hero_height_portrait));
					heroLoading.setVisibility(View.VISIBLE);
					heroImage.download(thumbnail, defaultColor, this);
				} else {
					DebugLog.log(ownerClass, "No thumbnail for hero module: " + channel.heroItem.id);
					heroLoading.setVisibility(View.GONE);
					heroImage.setBackgroundColor(defaultColor);
					heroImage.setImageDrawable(null);
				}
	
				Content content = channel.heroItem.content;
				// Flag visibility is only touched when the hero has content with a positive id;
				// otherwise it keeps its previous state.
				if (content != null && content.id > 0) {
					ImageView flag = (ImageView) heroFrame.findViewById(R.id.flag);
					if (channel.heroItem.flagged) {
						flag.setImageResource(R.drawable.flag);
						flag.setVisibility(View.VISIBLE);
					} else {
						flag.setVisibility(View.GONE);
					}
				}
				heroFrame.setVisibility(View.VISIBLE);
			}
			
			// Runs after the visibility change because updateHeroLayout only sizes a frame that is
			// visible.
			updateHeroLayout(heroFrame);
		}

		horizontalList.setAdapter(contentAdapter);
		horizontalList.setTag(channel);
		// Restores the page position the channel last stored.
		horizontalList.setSelection(channel.pageIndex);

		HorizontalListView hlv = (HorizontalListView) horizontalList;
		hlv.setOnScrolledListener(new HorizontalListView.a_2() {
			@Override
			public void onScrolled(int i, MotionEvent ev) {
				// When the reported value is zero and an event is present, the drawer switches to
				// fullscreen touch and a copy of the event goes to the activity. If the previous
				// value stored in pageCount was non-zero, the copy is turned into ACTION_DOWN so
				// the activity sees a new gesture start. The copy is recycled after dispatch, and
				// the original event is left unchanged.
				if (i == 0) {
					if (ev != null) {
						activity.setTouchMode(SideDrawerHost.TouchMode.FULLSCREEN);
						MotionEvent evt = MotionEvent.obtain(ev);
						if (channel.pageCount != 0) {
							evt.setAction(MotionEvent.ACTION_DOWN);
						}
						// dispatch the event to the activity
						activity.dispatchTouchEvent(evt);
						evt.recycle();
					}
				} else {
					activity.setTouchMode(SideDrawerHost.TouchMode.MARGIN);
				}
				channel.pageCount = i;
			}
		});
		
		// Remembered so that selectChannel and setSelectedIndex can hide this container again.
		listContainer = (ViewGroup) horizontalList.getParent();
		listContainer.setVisibility(View.VISIBLE);
	}
	
	@Override
	protected final int getPositionOf(View v) {
		// Positions are horizontal, so a view's left edge is used.
		return v.getLeft();
	}
	
	@Override
	protected final AnimationImageView findLoadingView(View channelView) {
		if (loadingImage == null) loadingImage = (AnimationImageView) activity.findViewById(R.id.loading);
		return loadingImage;
	}
	
	@Override
	protected void onContentChanged() {
		if (horizontalList != null) {
			// New content starts scrolled back to the first item.
			horizontalList.setScrollX(0);
			horizontalList.setSelection(0);
		}
		if (contentAdapter != null) {
			contentAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	protected int getItemSpan(boolean landscape) {
		return 0;
	}
	
	@Override
	protected AllSongsListItem createSongListItem(List<ChannelItem> items) {
		return null;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Re-sizes the hero row for the new orientation.
		updateHeroLayout((ViewGroup) activity.findViewById(R.id.series_hero_frame));
	}
	
	/**
	 * Sizes the frame only when it is visible and the selected channel has items or a hero;
	 * otherwise the adapter falls back to its default size. The parent's measured size is used,
	 * and the screen size replaces it before the first measurement. For example, a portrait height
	 * of 1000 gives a hero row of 400 and leaves 600 for the adapter, and a landscape height of
	 * 900 gives 300 and 600.
	 */
	private void updateHeroLayout(ViewGroup frame) {
		if (frame != null && frame.getVisibility() == View.VISIBLE) {
			ChannelPage channel = getSelectedChannel();
			if (channel != null && (channel.getItemCount() > 0 || channel.heroItem != null)) {
				int width = ((ViewGroup) frame.getParent()).getMeasuredWidth();
				if (width <= 0) width = activity.getResources().getDisplayMetrics().widthPixels;
				int height = ((ViewGroup) frame.getParent()).getMeasuredHeight();
				if (height <= 0) height = activity.getResources().getDisplayMetrics().heightPixels;
				int rowHeight;
				if (AppUtils.isLandscape(frame.getContext())) {
					rowHeight = height / 3;
				} else {
					rowHeight = height * 2 / 5;
				}
				AppUtils.setLayoutSize(frame, -3, rowHeight);
				if (contentAdapter != null) contentAdapter.getWrappedAdapter().updateSize(width, height - rowHeight);
			} else {
				if (contentAdapter != null) contentAdapter.getWrappedAdapter().updateSize();
			}
		} else {
			if (contentAdapter != null) contentAdapter.getWrappedAdapter().updateSize();
		}
	}
	
	@Override
	public void onImageDownloadComplete(ImageView image, boolean refresh) {
		// The image's tag holds the animated view whose animation is stopped; images with no tag
		// are ignored.
		AnimationImageView sibling = (AnimationImageView) image.getTag();
		if (sibling != null) sibling.showAnimation(false);
	}
}
