/*
 * Renders content-list cells for articles and videos. getView inflates a container once and picks
 * one of three thumbnail layouts. It inflates that layout as a child through bindView only on
 * first use, then hides the other children so a recycled container can switch layouts. bindView
 * fills the image and title, starts the loading animation and sets a click that opens videos. As
 * the download listener, this renderer stops that animation when the image arrives. The size and
 * span methods derive cell dimensions from the adapter's style, orientation and list span, using a
 * 16:9 thumbnail ratio.
 */
package com.sellalia.smosh.article2;

import android.app.Activity;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sellalia.common.catalog.BaseApplication;
import com.sellalia.common.network.ImageDownloader.ImageDownloadListener;
import com.sellalia.common.view.contentlist.BaseContentListItemRenderer;
import com.sellalia.common.view.contentlist.ContentListAdapter;
import com.sellalia.common.view.image.AnimationImageView;
import com.sellalia.common.view.image.DownloadedImageView;
import com.sellalia.smosh.activity.MainActivity;
import com.sellalia.smosh.content.ContentItem;
import com.sellalia.smosh.content.ContentListView;
import com.sellalia.smosh.f.SmoshCatalog;
import com.smosh.android.R;

public class ArticleRenderer
		extends BaseContentListItemRenderer
		implements ImageDownloadListener {
	/**
	 * Pixel height of a description-style row, used as the fixed size for non-first items in
	 * vertical channel lists and for search rows without small thumbnails.
	 */
	private final int descriptionHeight;
	private final int imageBackground;
	private final int itemSpacing;

	/**
	 * Cached child views and bind state, stored as the child's tag so a reused child skips the
	 * findViewById lookups.
	 */
	public final static class ItemHolder {
		public DownloadedImageView image;
		public AnimationImageView loadingView;
		public TextView titleView;
		public View rootView;
		public ContentItem item;
		public int position;
		public ThumbnailType thumbnailType;

	}

	/**
	 * Stored as the container's tag, with one slot per layout. Each slot stays null until that
	 * layout is first needed and is then reused.
	 */
	protected static final class ThumbnailHolder {
		public View largeThumbnail;
		public View smallThumbnail;
		public View descriptionView;
	}
	
	protected enum ThumbnailType { THUMBNAIL_LARGE, THUMBNAIL_SMALL, THUMBNAIL_DESCRIPTION }

	public ArticleRenderer() {
		super();

		Resources resources = BaseApplication.getAppResources();
		this.descriptionHeight = resources.getDimensionPixelSize(R.dimen.contentItem_description_height);
		this.imageBackground = resources.getColor(R.color.contentGallery_imageBackground);
		// The dimension is half the gap, so doubling gives the full spacing subtracted and
		// re-added in the 16:9 size math.
		this.itemSpacing = resources.getDimensionPixelSize(R.dimen.contentItem_item_half_spacing) * 2;
	}

	/**
	 * Fills one thumbnail child: it inflates and caches it when view is null, or reuses the holder
	 * from its tag. It then refreshes the holder state, click, image download and title, and
	 * returns the child for the caller to keep in its ThumbnailHolder slot.
	 */
	protected View bindView(final Activity activity, final ContentItem item, View view, ViewGroup parent,
			final int resourceId, final int position, ThumbnailType thumbnailType) {
		ItemHolder holder;
		if (view == null) {
			view = LayoutInflater.from(activity).inflate(resourceId, parent, false);
			// inflate is called without attaching, so the new child is added to the container
			// here.
			parent.addView(view);
			holder = new ItemHolder();
			holder.image = (DownloadedImageView)view.findViewById(com.zendesk.sdk.R.id.image);
			holder.loadingView = (AnimationImageView)view.findViewById(R.id.loading);
			// The image's tag carries its loading view so onImageDownloadComplete can reach the
			// spinner from the ImageView alone.
			holder.image.setTag(holder.loadingView);
			holder.titleView = (TextView)view.findViewById(com.zendesk.sdk.R.id.title);
			view.setTag(holder);
		}
		else {
			holder = (ItemHolder)view.getTag();
		}
		holder.position = position;
		holder.item = item;
		holder.rootView = view;
		holder.thumbnailType = thumbnailType;
		
		// Set on every bind because the listener captures this item and position; a recycled child
		// must not open the previous item.
		holder.rootView.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View view) {
				ArticleRenderer.playVideo((MainActivity)activity, item, position);
			}
		});
		
		if (holder.loadingView != null) {
			holder.loadingView.showAnimation(true);
		}
		DownloadedImageView image = holder.image;
		// Large maps to 2, small to 1 and description to 0; the value is passed straight to
		// getThumbnailUrl as its third argument.
		int thumbInstance;
		switch (holder.thumbnailType) {
		case THUMBNAIL_LARGE:
			thumbInstance = 2;
			break;
		case THUMBNAIL_SMALL:
			thumbInstance = 1;
			break;
		default:
			thumbInstance = 0;
			break;
		}
		image.download(item.getThumbnailUrl(BaseApplication.getAppContext(), 0, thumbInstance), imageBackground, this);
		String title = item.getTitle();
		// A null title or a layout without a title view leaves the current text untouched.
		if (title != null
				&& holder.titleView != null) {
			holder.titleView.setText(title);
		}
		return view;
	}

	/**
	 * Opens only VIDEO items, and only while the activity is active. Other types and a null type
	 * do nothing.
	 */
	static void playVideo(MainActivity mainActivity, ContentItem item, int position) {
		if (item.type != null
				&& SmoshCatalog.isActivityActive(mainActivity)) {
			switch (item.type) {
			case VIDEO:
				mainActivity.openVideo(item, mainActivity.catalogController.getSelectedChannel(),
						null, null, position);
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onImageDownloadComplete(ImageView view, boolean fromCache) {
		// The tag was set to the matching loading view in bindView. The view is null-checked
		// because a layout may have no loading view.
		AnimationImageView loadingView = (AnimationImageView)view.getTag();
		if (loadingView != null) {
			loadingView.showAnimation(false);
		}
	}

	/**
	 * Returns WRAP_CONTENT unless the style is CHANNEL or SEARCH. Example for a vertical channel's
	 * first item with a list span of 1080: 1080 / 1.7777778 = 607.5, truncated to 607. Later items
	 * get descriptionHeight.
	 */
	@Override
	public int getItemSizeMin(ContentListAdapter adapter,
			ContentListAdapter.ContentListItem item, int position, int attractorPosition, int sizeHint) {
		ContentItem contentItem = (ContentItem)item;
		int itemSize = LinearLayout.LayoutParams.WRAP_CONTENT;
		if (adapter.style != null) {
			// 1.7777778F is the 16:9 aspect ratio of the thumbnails
			switch (adapter.style) {
				case CHANNEL:
					if (adapter.getOrientation() == LinearLayout.VERTICAL) {
						// Matches getView, which shows the large thumbnail for playhead index 0
						// and the description layout otherwise when small thumbnails are off.
						if (contentItem.playheadIndex == 0) {
		                    itemSize = (int)(adapter.getListSpan() / 1.7777778F);
		                }
		                else {
		                    itemSize = descriptionHeight;
		                }
					}
					else {
						// Example with a horizontal phone list, list span 1080, adapter spacing 12
						// and itemSpacing 16: the width is (1080 - 24) / 3 = 352, and the size is
						// (352 - 16) * 1.7777778 = 597 + 16 = 613.
						itemSize = (int) ((computeItemWidth(adapter) - itemSpacing) * 1.7777778F) + itemSpacing;
					}
					break;
				case SEARCH:
					if (SmoshCatalog.useSmallThumbnails()) {
						// Spacing is removed before the 16:9 division and added back. For example,
						// (1080 - 16) / 1.7777778 = 598, plus 16 gives 614.
						itemSize = (int) ((adapter.getListSpan() - itemSpacing) / 1.7777778F) + itemSpacing;
					}
					else {
						itemSize = descriptionHeight;
					}
					break;
				default:
					break;
			}
		}
		return itemSize;
	}

	@Override
	public int getItemSpanMax(ContentListAdapter adapter, ContentListAdapter.ContentListItem item, int position, int attractorPosition, int sizeHint) {
		return computeSpan(adapter);
	}

	@Override
	public int getItemSpanMin(ContentListAdapter adapter, ContentListAdapter.ContentListItem item, int position, int attractorPosition, int sizeHint) {
		return computeSpan(adapter);
	}

	/**
	 * Small thumbnails take priority whenever enabled. Otherwise playhead index 0 gets the large
	 * layout and every other item the description layout.
	 */
	@Override
	public View getView(Activity activity, ContentListAdapter adapter, ContentListAdapter.ContentListItem item, int position,
			int attractorPosition, int sizeHint, View view, ViewGroup parent) {
		ContentItem contentItem = (ContentItem)item;
		ThumbnailType thumbnailType;
		if (SmoshCatalog.useSmallThumbnails()) {
			thumbnailType = ThumbnailType.THUMBNAIL_SMALL;
		}
		else if (contentItem.playheadIndex == 0) {
			thumbnailType = ThumbnailType.THUMBNAIL_LARGE;
		}
		else {
			thumbnailType = ThumbnailType.THUMBNAIL_DESCRIPTION;
		}
		ThumbnailHolder thumbnailHolder;
		ViewGroup rootView;
		// A new container gets an empty ThumbnailHolder. A recycled one keeps its holder and any
		// children already inflated into it.
		if (view == null) {
			rootView = (ViewGroup)LayoutInflater.from(activity).inflate(R.layout.content_item_base, parent, false);
			thumbnailHolder = new ThumbnailHolder();
			rootView.setTag(thumbnailHolder);
		}
		else {
			rootView = (ViewGroup)view;
			thumbnailHolder = (ThumbnailHolder)rootView.getTag();
		}
		switch (thumbnailType) {
		case THUMBNAIL_LARGE:
			thumbnailHolder.largeThumbnail = bindView(activity, contentItem, thumbnailHolder.largeThumbnail,
					rootView, R.layout.grid_item_large_thumbnail, position, thumbnailType);
			break;
		case THUMBNAIL_SMALL:
			thumbnailHolder.smallThumbnail = bindView(activity, contentItem, thumbnailHolder.smallThumbnail,
					rootView, R.layout.grid_item_small_thumbnail, position, thumbnailType);
			break;
		case THUMBNAIL_DESCRIPTION:
			thumbnailHolder.descriptionView = bindView(activity, contentItem, thumbnailHolder.descriptionView,
					rootView, R.layout.grid_item_description, position, thumbnailType);
			break;
		default:
			break;
		}
		// Only the child of the chosen type stays visible. Children inflated for earlier bindings
		// of this container are hidden, not removed.
		if (thumbnailHolder.largeThumbnail != null) {
			thumbnailHolder.largeThumbnail.setVisibility((thumbnailType == ThumbnailType.THUMBNAIL_LARGE) ? View.VISIBLE : View.GONE);
		}
		if (thumbnailHolder.smallThumbnail != null) {
			thumbnailHolder.smallThumbnail.setVisibility((thumbnailType == ThumbnailType.THUMBNAIL_SMALL) ? View.VISIBLE : View.GONE);
		}
		if (thumbnailHolder.descriptionView != null) {
			thumbnailHolder.descriptionView.setVisibility((thumbnailType == ThumbnailType.THUMBNAIL_DESCRIPTION) ? View.VISIBLE : View.GONE);
		}
		return rootView;
	}
	
	/**
	 * Uses the full list span for vertical channels and search. Horizontal channels use the
	 * computed column width, and other or null styles get MATCH_PARENT.
	 */
	private static int computeSpan(ContentListAdapter<ContentListView.ContentType2> adapter) {
		int span = ViewGroup.LayoutParams.MATCH_PARENT;
		if (adapter.style != null) {
			switch (adapter.style) {
				case CHANNEL:
					span = (adapter.getOrientation() == LinearLayout.VERTICAL)
							? adapter.getListSpan()
							: computeItemWidth(adapter);
					break;
				case SEARCH:
					span = adapter.getListSpan();
					break;
				default:
					break;
			}
		}
		return span;
	}
	
	/**
	 * Horizontal lists fit 3 columns on phones and 5 otherwise, sharing the span minus the gaps
	 * between columns. Example: a span of 1000, spacing 10 and 5 columns gives (1000 - 40) / 5 =
	 * 192.
	 */
	private static int computeItemWidth(ContentListAdapter adapter) {
		int itemWidth;
		if (adapter.getOrientation() == LinearLayout.VERTICAL) {
			itemWidth = adapter.getListSpan();
		}
		else {
			int numCols = SmoshCatalog.isPhone(adapter.activity) ? 3 : 5;
			itemWidth = (adapter.getListSpan() - ((numCols - 1) * adapter.getItemSpacing())) / numCols;
		}
		return itemWidth;
	}
}
