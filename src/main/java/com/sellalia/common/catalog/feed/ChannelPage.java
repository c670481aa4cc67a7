/*
 * Models one channel page, built from a navigation item or from a single content item, and turns
 * the page modules the navigation item loads into either a content list or a set of thumbnail
 * rows. load asks the navigation item for modules with this object as listener; onLoaded sorts
 * them into thumbnails, a content list (possibly picked among filter variants by a saved
 * preference) and a hero response, then handleResponse passes the result to the
 * ChannelListController carried in the request state. The loaded flag, the chosen list and its
 * index are shared state that reset clears and refreshContent partly clears.
 */
package com.sellalia.common.catalog.feed;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sellalia.common.catalog.BaseApplication;
import com.sellalia.common.catalog.R;
import com.sellalia.common.catalog.activity.ChannelListController;
import com.sellalia.common.catalog.activity.ChannelListController.ChannelRequestState;
import com.sellalia.common.catalog.activity.NoContentRunnable;
import com.sellalia.common.catalog.activity.MainActivity;
import com.sellalia.common.catalog.json.HeroResponse;
import com.sellalia.common.catalog.util.CatalogPrefs;
import com.sellalia.common.catalog.util.CatalogUtils;
import com.sellalia.common.catalog.view.contentlist.ContentListItemBase;
import com.sellalia.common.network.content.Content;
import com.sellalia.common.network.content.ContentBase;
import com.sellalia.common.network.content.ContentBase.AssetType;
import com.sellalia.common.network.content.ContentManager;
import com.sellalia.common.network.content.NavigationItem;
import com.sellalia.common.network.content.PageModule;
import com.sellalia.common.util.DebugLog;
import com.sellalia.common.view.contentlist.ContentListAdapter;
import com.sellalia.common.view.image.DownloadedImageView;
import com.sellalia.common.view.thumbnail.ThumbnailContent;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a channel page and handles content loading for channels. 
 */
public final class ChannelPage implements ContentBase.ModuleListener {

	/*
	 * Types used to represent the different channel asset urls
	 */
	private static final AssetType navSelected = AssetType.NAV_SELECTED;
	private static final AssetType navInactive = AssetType.NAV_INACTIVE;
	private static final AssetType navSelectedAlt = AssetType.NAV_SELECTED;
	private static final AssetType contentBackground = AssetType.CONTENT_BACKGROUND;

	// common properties
	public final NavigationItem navigationItem;
	public final int channelId;
	public final String name;
	/**
	 * Derived from the id, e.g. channel 42 gives "channel_42".
	 */
	public final String cacheKey;
	public final String pageUri;
	
	// urls for the various nav items
	public final String navInactiveUrl;
	public final String navSelectedUrl;
	public final String navSelectedAltUrl;
	public final String contentBackgroundUrl;
	
	// textColors
	public final ColorStateList textColors;

	// single item in the channel page
	public SingleContentItem singleItem;

	// the hero item shown above the channel's list, taken off the top of its contents
	public SingleContentItem heroItem;

	// If set, one of the content lists, otherwise first content list
	public ContentListResponse contentList;
	// All page content lists
	public ArrayList<ContentListResponse> contentItems;
	/**
	 * Set from a HeroResponse module in onLoaded; addHeroItem turns it into the first row of the
	 * shown list.
	 */
	private HeroResponse heroResponse;
	public ArrayList<ThumbnailContent> thumbnails;
	/**
	 * -1 means no content list has been taken yet; otherwise it is the number of thumbnails
	 * collected before the list module arrived, i.e. the list's position among the page items.
	 */
	public int contentListIndex = -1;	
	public int pageIndex;
	public int pageCount;
	
	// data loading
	public long lastUpdated;
	/**
	 * Set by onLoaded and cleared by reset or by a successful load that yields nothing, so that
	 * load(request, false) fetches again.
	 */
	private boolean loaded;
	
	/**
	 * Saved sort choice for this channel, read at construction and copied onto whichever content
	 * list becomes current.
	 */
	private int channelSort;
	
	private final Class<?> logClass = getClass();

	/**
	 * Wraps a single content item: there is no navigation item and no custom text colors, and the
	 * content list is parsed straight from the item with the saved sort applied.
	 */
	public ChannelPage(SingleContentItem item) {
		// Set properties
		navigationItem = null;
		textColors = null;
		
		singleItem = item;
		contentList = ContentListResponse.parse(item);
		
		channelId = item.id;
		name = item.name;
		cacheKey = "channel_" + channelId;
		pageUri = item.uri;
		
		navInactiveUrl = item.getAsset(navInactive);
		navSelectedUrl = item.getAsset(navSelected);
		navSelectedAltUrl = item.getAsset(navSelectedAlt);
		contentBackgroundUrl = item.getAsset(contentBackground);
		
		channelSort = CatalogPrefs.getChannelSelectedSort(channelId);
		contentList.sortType = channelSort;
	}

	/**
	 * Built from a navigation item; contentList stays null until onLoaded picks one.
	 */
	public ChannelPage(NavigationItem navItem) {
		navigationItem = navItem;
		channelId = navItem.id;
		name = navItem.name;
		cacheKey = "channel_" + channelId;
		pageUri = navItem.uri;
		
		navInactiveUrl = navItem.getAsset(navInactive);
		navSelectedUrl = navItem.getAsset(navSelected);
		navSelectedAltUrl = navItem.getAsset(navSelectedAlt);
		contentBackgroundUrl = navItem.getAsset(contentBackground);

		// set text colors if custom color is set
		if (navItem.color != 0xFF000000) {
			Resources res = BaseApplication.getAppResources();
			int pressed = res.getColor(R.color.navigation_item_text_pressed);
			int pressedAlt = res.getColor(R.color.navigation_item_text_pressed);
			int pressedItem = res.getColor(R.color.navigation_item_text_pressed);
			
			this.textColors = new ColorStateList(
				new int [][] {{android.R.attr.state_pressed}, {android.R.attr.state_focused}, {android.R.attr.state_activated}, {}},
				new int [] {
						pressed == 0xFF000000 ? navItem.color : pressed, 
						pressedAlt == 0xFF000000 ? navItem.color : pressedAlt, 
						pressedItem == 0xFF000000 ? navItem.color : pressedItem, 
						navItem.color
				}
			);				
		} else {
			this.textColors = null;
		}

		channelSort = CatalogPrefs.getChannelSelectedSort(channelId);
	}
	
	/**
	 * Load background image for a ChannelPage. The placeholder is shown first and replaced once the background has been downloaded.
	 * 
	 * @param page ChannelPage 
	 * @param image DownloadedImageView where the image will be placed.
	 */
	public static void loadBackground(final ChannelPage page, MainActivity activity, final DownloadedImageView image) {
		if (image != null) {
			
			// Start with the placeholder; the downloaded image replaces it
			if (activity != null) {
				// The placeholder is set at once so the view is never blank while the background
				// downloads.
				Drawable placeholderDrawable = activity.getPlaceholderDrawable(page);
				if (placeholderDrawable != null) {
					image.setImageDrawable(placeholderDrawable);
				}
			}
			
			// see if there is a page background
			if (page != null && !TextUtils.isEmpty(page.contentBackgroundUrl)) {
				// post so the view has been measured
				image.post(new Runnable() {
					
					@Override
					public void run() {
						// get min and max size
						int min = Math.min(image.getMeasuredWidth(), image.getMeasuredHeight());
						// Measured sizes exist only after layout, hence the posted Runnable; e.g.
						// a 1080x1920 view asks for a crop with min 1080 and max 1920.
						int max = Math.max(image.getMeasuredWidth(), image.getMeasuredHeight());
						// resolve full url
						String url = CatalogUtils.getCroppedUrl(page.contentBackgroundUrl, min, max);
						
						image.download(url);
					}
				});
			}
		}
	}	

	public static void applyTextColor(final TextView view, ColorStateList textColors)
	{
		if (view != null) {
			// Null colors fall back to the header_text resource color.
			if (textColors != null) {
				view.setTextColor(textColors);
			} else {
				view.setTextColor(BaseApplication.getAppResources().getColor(R.color.header_text));
			}
		}
	}	
	
	/**
	 * Drops the current list, thumbnails and hero so the next load(request, false) fetches again;
	 * contentItems and singleItem are left as they are.
	 */
	public synchronized void reset()
	{
		if (contentList != null) contentList = null;
		if (thumbnails != null) thumbnails = null;
		if (heroResponse != null) heroResponse = null;
		contentListIndex = -1;
		loaded = false;
		pageIndex = 0;
		pageCount = 0;
	}
	
	/**
	 * Get the content items from channel page.
	 * 
	 * @return Array of content items or <code>null</code> if there is no content list.
	 */
	public ArrayList<Content> getItems() {
		return contentList == null ? null : contentList.getItems();
	}
	
	/**
	 * Fetches only when forced or not yet loaded; the reply arrives through onLoaded or onError
	 * with the request as tag. navigationItem must be non-null, which only the NavigationItem
	 * constructor provides.
	 */
	public final void load(ChannelRequestState request, boolean reload)
	{
		if (reload || !loaded) {
			navigationItem.loadModules(this, request);
		}
	}
	
	public final void refreshContent(ChannelRequestState request)
	{
		// With the index back at -1, onLoaded accepts a new list module instead of logging it as a
		// duplicate; the old contentList object stays until a module replaces it.
		contentListIndex = -1;
		load(request, true);
	}
	
	@Override
	public final void onLoaded(ContentBase parent, ArrayList<PageModule> data, Object tag)
	{
		loaded = true;
		// The tag is the ChannelRequestState passed to load; without one the modules are stored
		// but the controller is not notified.
		boolean doAfterLoad = tag != null;
		// Cleared so a reload does not append thumbnails to those from the previous load.
		if (thumbnails != null && thumbnails.size() > 0) thumbnails.clear();
		
		for (PageModule module : data) {
			if (module instanceof SingleContentItem) {
				addThumbnail((SingleContentItem) module);
				continue;
			}
			
			if (module instanceof FilterCollectionModule) {
				ArrayList<PageModule> modules = ((FilterCollectionModule) module).modules;
				// Only the first filter collection with submodules is taken, and only while no
				// list index is set. Each submodule becomes a list and the one matching the saved
				// filter id becomes current, else the first; e.g. saved filter 7 with lists 3, 7,
				// 9 selects the second.
				if (contentListIndex < 0 && modules.size() > 0) {
					contentListIndex = getItemCount();
					
					contentItems = new ArrayList<ContentListResponse>(modules.size());
					
					int filterId = CatalogPrefs.getChannelSelectedFilter(channelId);
					
					for (PageModule submodule : modules) {
						ContentListResponse filterList = ContentListResponse.parse(submodule);
						if (filterList.id == filterId) {
							this.contentList = filterList;
						}
						
						contentItems.add(filterList);
					}
					
					if (this.contentList == null) {
						this.contentList = contentItems.get(0);
					}
					
					contentList.sortType = channelSort;
					continue;
				} else {
					DebugLog.log(logClass, "Multiple content lists in page: " + name + " (" + channelId + ")");
				}
			} else if (module instanceof CollectionModule) {
				// Every submodule of a plain collection is added as a thumbnail.
				for (PageModule submodule : ((CollectionModule) module).modules) {
					addThumbnail((SingleContentItem) submodule);
				}
				continue;
			} else if (module instanceof ContentListResponse) {
				// A plain list module is taken only when no list has been chosen yet.
				if (contentListIndex < 0) {
					contentListIndex = getItemCount();
					this.contentList = ((ContentListResponse) module);
					contentList.sortType = channelSort;
					continue;
				} else {
					DebugLog.log(logClass, "Multiple content lists in page: " + name + " (" + channelId + ")");
				}
			} else if (module instanceof HeroResponse) {
				heroResponse = (HeroResponse) module;
				continue;
			}
		}
		
		if (doAfterLoad) {
			handleResponse((ChannelRequestState) tag, true);
		}
	}
	
	/**
	 * Errors without a request tag are dropped; otherwise handleResponse runs with success false.
	 */
	@Override
	public final void onError(ContentBase parent, String error, Object tag)
	{
		if (tag != null) {
			handleResponse((ChannelRequestState)tag, false);
		}
	}	
	
	/**
	 * Three outcomes: no list but thumbnails gives thumbnail rows; no list and no thumbnails gives
	 * a no-content view on success or a network error with retry on failure; a list gives its
	 * items or, when empty, a ContentManager load reported to the controller.
	 */
	private void handleResponse(final ChannelRequestState state, boolean success)
	{
		final ChannelListController controller = state.controller;
		final ViewGroup container = state.container;
		
		if (contentList == null) {
			if (thumbnails != null && thumbnails.size() > 0) {
				addHeroItem(thumbnails, controller);
				
				final ArrayList items = new ArrayList();
				final ContentListAdapter.ItemCreator creator = controller.activity.createItemCreator();
				
				for (ThumbnailContent item : thumbnails) {
					// SingleContentItem thumbnails go through the activity's item creator and only
					// its first viewing item is kept; other thumbnails are added as Content.
					if (item instanceof SingleContentItem && creator != null) {
						List<?> viewingItems = 
							creator.newViewingItems((PageModule) item);
						if (viewingItems != null && viewingItems.size() > 0) {
							items.add((ContentListItemBase) viewingItems.get(0));
						}
					} else {
						items.add((Content) item);
					}
				}

				controller.onThumbnailsReady(items, state);
			} else {
				if (success) {
					// Clearing loaded lets the next load(request, false) fetch again.
					this.loaded = false;
					
					// Nothing loaded (ie. not even an empty page)
					if (CatalogUtils.isActivityAlive(controller.activity)) {
						try {
							controller.activity.runOnUiThread(
									new NoContentRunnable(controller, container));
						} catch (Exception e) {
							// ignore; the activity may already be gone
						}
					}
				} else {
					// retry loading
					controller.showNetworkError(container, new Runnable() {
						@Override
						public void run() {
							// Retry passes reload false, which fetches only while loaded is false.
							load(state, false);
						}
					});
				}
			}
		} else {
			ArrayList<Content> items = contentList.getItems();
			if (items != null && items.size() > 0) {
				addHeroItem(items, controller);
				controller.onLoaded(contentList, items, state);
			} else {
				// Empty list: its items are fetched separately and delivered to the controller as
				// callback with the same request state.
				ContentManager.loadItemsWithCallback(contentList, controller.activity, false, controller, state);
			}
		}	
	}
	
	/**
	 * Builds the hero row from heroResponse through the item creator and inserts it at index 0,
	 * unless items already contains an equal item.
	 */
	private void addHeroItem(ArrayList items, ChannelListController controller)
	{
		final ContentListAdapter.ItemCreator creator = controller.activity.createItemCreator();
		ContentListItemBase item = null;
		if (heroResponse != null && creator != null) {
			List<?> viewingItems = 
				creator.newViewingItems(heroResponse);
			if (viewingItems != null && viewingItems.size() > 0) {
				item = (ContentListItemBase) viewingItems.get(0);
			}
			
			if (item != null && items.contains(item)) {
				item = null;
			}
		}
		if (item != null) {
			items.add(0, item);
		}
	}
	
	public final void addThumbnail(SingleContentItem thumb)
	{
		if (thumbnails == null) {
			thumbnails = new ArrayList<ThumbnailContent>();
		}
		// Only items with content and a positive total count are kept; the list exists after the
		// first call even when nothing is added.
		if (thumb.content != null && thumb.totalCount > 0) {
			thumbnails.add(thumb);
		}
	}
	
	public final int getItemCount()
	{
		return thumbnails == null ? 0 : thumbnails.size();
	}	
	
}
