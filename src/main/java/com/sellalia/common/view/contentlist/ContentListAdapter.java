package com.sellalia.common.view.contentlist;

import android.animation.Animator;
import android.animation.TimeInterpolator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.annotation.IntRange;
import android.support.annotation.UiThread;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.sellalia.common.activities.lifecycle.ComponentLifecycleListener;
import com.sellalia.common.activities.lifecycle.LifecycleHost;
import com.sellalia.common.network.content.Content;
import com.sellalia.common.network.content.PageModule;
import com.sellalia.common.util.AppUtils;
import com.sellalia.common.util.DebugLog;
import com.sellalia.common.util.IntList;
import com.sellalia.common.view.animation.InterruptibleAnimation;
import com.devsmart.android.ui.HorizontalListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Adapter for list views containing different types of list item, defined by an Enum class.  The adapter manages
 * the creation of items, their visibility and state.  It handles all that belongs to views that the particular 
 * renderers don't.
 *
 * @param <T> the Enum type of your list item types ({@link ContentListItemType})
 */
public class ContentListAdapter<T extends Enum<T> & ContentListAdapter.ContentListItemType> extends BaseAdapter
	implements View.OnClickListener, AbsListView.OnScrollListener, ComponentLifecycleListener,
	InterruptibleAnimation.AnimationListener, HorizontalListView.a_2 {
	
	/**
	 * Bit flags returned by a renderer's getItemAnchor and ORed over a row. Start pins the row's
	 * view to the top or left, end to the bottom or right.
	 */
	public static final int ANCHOR_NONE = 0x00000000;
	public static final int ANCHOR_START = 0x00000001;
	public static final int ANCHOR_END = 0x00000002;
	public static final int ANCHOR_BOTH = 0x00000003;
	/**
	 * View IDs hold two fields. The low 14 bits hold the content index and the bits above hold the
	 * nested list's ID, so listIdMask | index names one item view and getViewId masks it back.
	 * Example: list ID 5 gives the mask 5 << 14 = 0x14000, item 3 gets view ID 0x14003, and that
	 * masks back to 3.
	 */
	private static final int ID_MASK = 0x3FFF;
	private static final int PARENT_ID_SHIFT = 14;

	//Constants to be used by renderers for setting sizes and spans
	public static final int WRAP_CONTENT = -2;
	public static final int MATCH_PARENT = -1;
	public static final float THUMBNAIL_RATIO = 16f / 9f;
	public static final int TESTING_SIZE = -1;
	public static final int HORIZONTAL = 0;
	public static final int VERTICAL = 1;
	/**
	 * The content index passed to renderers for placeholder items. It is never a valid index into
	 * contentItems.
	 */
	private static final int PLACEHOLDER_INDEX = Integer.MAX_VALUE;
	
	public static enum Style {
		CHANNEL,
		CDP,
		MY_STUFF,
		SEARCH,
		SINGLE_MODULE
	}
	
	public static enum ItemStyle {
		SUMMARY,
		DETAILS,
		NEXT
	}

	public final Style style;
	public final Activity activity;
	public final AdapterView<?> listView;

	protected final Class<?> TAG = getClass();
	private final Class<T> itemTypeClass;
	private final boolean useDisableRecycleFlag;

	private int orientation;
	private int listSize;
	private int listSpan;
	private ContentListItem<T> placeholderItem;
	/**
	 * The number of pending placeholder items; placeholderViewCount is the number of rows they
	 * take.
	 */
	private int placeholderItemCount;
	private int placeholderPageSize;
	private int itemSpacing;
	private int itemHalfSpacing;
	private boolean itemSpacingIncludeListEdges;
	private int firstVisibleItemIndex = -1;
	private int lastVisibleItemIndex = -1;
	private int currentTopAnchoredPositionIndex = -1;
	private int currentBottomAnchoredPositionIndex = -1;
	@SuppressLint("RtlHardcoded")
	private int itemGravity = Gravity.LEFT | Gravity.TOP;
	private int listIdMask;
	private int placeholderItemsPerView;
	private int placeholderViewCount;
	private int rootViewBackgroundResId;
	private Drawable rootViewBackground;
	private boolean hideLastItemContentIndexOffset;
	private boolean updatingLayout;

	/**
	 * Content items in list order. A slot holds null after removeItem(ContentListItem) until the
	 * adapter is cleared.
	 */
	protected ArrayList<ContentListItemEx<T>> contentItems = new ArrayList<ContentListItemEx<T>>();
	
	/**
	 * Maps each item to its slot in contentItems.
	 */
	private final HashMap<ContentListItem<T>, Integer> contentItemsLookup = new HashMap<ContentListItem<T>, Integer>();

	/**
	 * Maps list positions to row indexes once any row is anchored. The top and bottom lists hold
	 * positions in this map.
	 */
	private IntList anchoredPositionMap;
	private IntList topAnchoredPositionList;
	private IntList bottomAnchoredPositionList;
	private View topAnchoredView;
	private View bottomAnchoredView;
	private EnumMap<T, View[]> viewsByType;
	private FrameLayout anchoredViewsFrame;

	/**
	 * One entry per row: the content index of the row's first item. A row ends where the next
	 * entry begins, and the last row ends at contentItems.size().
	 */
	private IntList itemContentIndexOffsets = new IntList();
	
	private HashSet<ContentListItemEx<T>> visibleItemsWithListeners = new HashSet<ContentListItemEx<T>>();

	private int removedItems;

	final IntList pendingNewItemAnimations = new IntList();

	private SparseArray<View> cachedViews;

	private int newItemAnimationResId;
	private int newItemAnimatorResId;
	private Animator newItemAnimator;
	private OnItemClickListener<T> clickListener;
	private final Handler mainThreadHandler = new Handler(Looper.getMainLooper());
	private int newItemAnimationDelayMs;
	private boolean addingItemsDone;
	private long lastNewItemAnimationStarted;

	/**
	 * Starts queued add animations. Each run starts one and reposts itself after
	 * newItemAnimationDelayMs while more remain; with no delay, it starts all remaining at once.
	 * The queue is read and changed only while holding its own lock.
	 */
	private final Runnable startNewItemAnimationTask = new Runnable() {

		@Override
		public void run() {
			int contentIndexToAnimate = -1;
			int count;
			synchronized (pendingNewItemAnimations) {
				count = pendingNewItemAnimations.size;
				if (count > 0) {
					//Remove the next animation from the list
					contentIndexToAnimate = pendingNewItemAnimations.removeAt(0);
					count--;
				}
			}

			if (count > 0) {
				//There are still animations to run
				if (newItemAnimationDelayMs > 0) {
					//Wait for the next delay
					mainThreadHandler.postDelayed(this, newItemAnimationDelayMs);
				}
				else {
					//Run all immediately
					int[] animations;
					synchronized (pendingNewItemAnimations) {
						//Make a copy, since we could get more animations added while animating these
						animations = pendingNewItemAnimations.toArray();
						pendingNewItemAnimations.size = 0;
					}

					// These start before contentIndexToAnimate, even though that one was taken
					// from the queue first.
					for (int index : animations) {
						startNewItemAnimation(index);
					}
				}
			}

			//Run the first animation
			if (contentIndexToAnimate >= 0) {
				startNewItemAnimation(contentIndexToAnimate);
			}
		}
	};

	public ContentListAdapter(EndlessContentListAdapter.Holder holder) {
		activity = holder.activity;
		listView = holder.listView;
		itemTypeClass = holder.itemTypeClass;
		orientation = listView instanceof HorizontalListView ? HORIZONTAL : VERTICAL;
		style = holder.listStyle;
		useDisableRecycleFlag = holder.useDisableRecycleFlag;
		//Add listener for lifecycle calls
		((LifecycleHost)holder.activity).addListener(this);
		if (listView instanceof ListView) {
			((ListView)listView).setOnScrollListener(this);
		}

		//Get the current size to initialize values correctly
		int size;
		int span;
		if (orientation == VERTICAL) {
			//For vertical, make sure we get more than zero in both height and width
			size = Math.max(listView.getHeight(), listView.getMeasuredHeight());
			span = Math.max(listView.getWidth(), listView.getMeasuredWidth());
		}
		else {
			size = Math.max(listView.getWidth(), listView.getMeasuredWidth());
			span = Math.max(listView.getHeight(), listView.getMeasuredHeight());
		}
		if (size > 0 && span > 0) {
			//We have the size values, go ahead and initialize the size
			updateSize(size, span);
		}
		else if (!activity.isFinishing()) {
			//Activity isn't finished, so there may be a non-zero size after the layout goes through.  Post check
			new Handler().post(new Runnable() {

				@Override
				public void run() {
					if (!activity.isFinishing()) {
						int size;
						int span;
						if (orientation == VERTICAL) {
							//For vertical, make sure we get more than zero in both height and width
							size = Math.max(listView.getHeight(), listView.getMeasuredHeight());
							span = Math.max(listView.getWidth(), listView.getMeasuredWidth());
						}
						else {
							size = Math.max(listView.getWidth(), listView.getMeasuredWidth());
							span = Math.max(listView.getHeight(), listView.getMeasuredHeight());
						}
						if (size > 0 && span > 0) {
							updateSize(size, span);
						}
						else {
							// With still no size after layout, it is taken from a measure of the
							// whole window.
							updateSize();
						}
					}
				}
			});
		}
	}

	/**
	 * @return {@link #HORIZONTAL} or {@link #VERTICAL}
	 */
	public int getOrientation() {
		return orientation;
	}

	/**
	 * Set the orientation of this adapter.  Use {@link #HORIZONTAL} and {@link #VERTICAL} for the values
	 * to pass in.  This must be set to {@link #VERTICAL} when adding items to a vertical list and
	 * {@link #HORIZONTAL} when adding items to a horizontal list.
	 *
	 * @param orientation
	 */
	public void setOrientation(int orientation) {
		if (orientation < HORIZONTAL || orientation > VERTICAL) {
			throw new NullPointerException("Invalid orientation, must not be HORIZONTAL or VERTICAL");
		}
		this.orientation = orientation;
		// Rows are packed across the list, so a new orientation repacks every row.
		refreshListItemOffsets();
		if (contentItems.size() > 0) {
			//Already set some values.  Reset them
			notifyDataSetChanged();
		}
	}

	/**
	 * @return the {@link Gravity} used for layout child views when adding to a viewgroup
	 */
	public int getItemGravity() {
		return itemGravity;
	}

	/**
	 * Default value is top|left.  Sets the {@link Gravity} for the created root child view of the renderers
	 * if any layout gravity is needed/wanted.
	 */
	public void setItemGravity(int itemGravity) {
		this.itemGravity = itemGravity;
	}

	/**
	 * Set the drawable resource ID to use as the background for the created root child view of the renderers.
	 * This will be set as drawable in {@link View#setBackgroundResource(int)}.  If using a drawable
	 * directly instead of a drawable resource ID, call {@link #setContainerItemBackground(Drawable)} instead.
	 *
	 * @param rootViewBackgroundResId the resource ID for the background (0 = no background)
	 * @see #setContainerItemBackground(Drawable)
	 */
	public void setContainerItemBackground(int rootViewBackgroundResId) {
		this.rootViewBackground = null;
		this.rootViewBackgroundResId = rootViewBackgroundResId;
	}

	/**
	 * Allows you to set the drawable to use as the background for the created root child view of the renderers
	 * without having to use a drawable resource ID.  If using a drawable resource, use
	 * {@link #setContainerItemBackground(int)} instead.
	 *
	 * @param rootViewBackground the drawable to use, or null if none
	 * @see #setContainerItemBackground(int)
	 */
	public void setContainerItemBackground(Drawable rootViewBackground) {
		this.rootViewBackgroundResId = 0;
		this.rootViewBackground = rootViewBackground;
	}

	/**
	 * Sets the frame that the anchored views (start, end or both) are added to.  If never set, a frame is
	 * generated from the list's parent when an anchored view is needed.
	 *
	 * @param anchoredViewsFrame the viewgroup to add the anchored views to
	 */
	public void setAnchoredViewsFrame(FrameLayout anchoredViewsFrame) {
		this.anchoredViewsFrame = anchoredViewsFrame;
		// The refresh always runs on the UI thread.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				notifyDataSetChanged();
			}
		});
	}

	/**
	 * A FrameLayout parent is used as is. Under a RelativeLayout, a new frame is added aligned to
	 * all four edges of the list, which needs the list to have an ID. Any other parent gives null,
	 * and anchored views are skipped.
	 */
	private FrameLayout getAnchoredViewsFrame() {
		if (anchoredViewsFrame == null) {
			DebugLog.logInfo(TAG, "setAnchoredViewsFrame never called, so one is being auto generated");
			ViewParent parent = listView.getParent();
			if (parent instanceof FrameLayout) {
				anchoredViewsFrame = (FrameLayout)parent;
			}
			else if (parent instanceof RelativeLayout) {
				anchoredViewsFrame = new FrameLayout(activity);
				int id = listView.getId();
				if (id <= 0) {
					//Set unique ID
					id = AppUtils.nextId();
					listView.setId(id);
				}
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(0, 0);
				params.addRule(RelativeLayout.ALIGN_TOP, id);
				params.addRule(RelativeLayout.ALIGN_BOTTOM, id);
				params.addRule(RelativeLayout.ALIGN_LEFT, id);
				params.addRule(RelativeLayout.ALIGN_RIGHT, id);
				anchoredViewsFrame.setLayoutParams(params);
				((RelativeLayout)parent).addView(anchoredViewsFrame);
			}
			else {
				DebugLog.log(TAG, "Unable to generate anchored views frame.  Anchored views will be ignored.");
			}
		}
		return anchoredViewsFrame;
	}

	/**
	 * Sets the animation to use for added items, by resource ID
	 *
	 * @param newItemAnimationResId the animation resource ID (0 = no animation)
	 * @see InterruptibleAnimation#fromAnimationId(int)
	 */
	public void setNewItemAnimation(int newItemAnimationResId) {
		this.newItemAnimationResId = newItemAnimationResId;
	}

	/**
	 * Sets the animator to use for added items, by the animator resource ID.
	 *
	 * @param newItemAnimatorResId the animator resource ID (0 = no animator)
	 * @see InterruptibleAnimation#fromAnimatorId(int)
	 */
	public void setNewItemAnimator(int newItemAnimatorResId) {
		this.newItemAnimatorResId = newItemAnimatorResId;
	}

	/**
	 * Sets the animator to use for added items, using the animator object and it's interpolator.
	 *
	 * @param animator the animator to use
	 * @param interpolator the interpolator of the animation
	 */
	public void setNewItemAnimator(Animator animator, TimeInterpolator interpolator) {
		this.newItemAnimator = animator;
		this.newItemAnimatorInterpolator = interpolator;
	}

	/**
	 * If using a non-zero value for the animation resource ID, this is the delay in milliseconds before triggering the next
	 * item visible.  Allows for a nice staggered animation of the list items without much code.
	 *
	 * @param newItemAnimationDelayMs
	 */
	public void setNewItemAnimationDelay(int newItemAnimationDelayMs) {
		this.newItemAnimationDelayMs = newItemAnimationDelayMs;
	}

	/**
	 * Example: 8 shown rows and 2 placeholder views give 10. Once adding is done, placeholders no
	 * longer count.
	 */
	@Override
	public int getCount() {
		//List item view is calculated when the orientation, list size and list span are set.  Calculate it and store it
		int listSize = getVisibleItemContentIndexOffsetSize();
		return (addingItemsDone ? 0 : placeholderViewCount) + listSize;
	}

	private TimeInterpolator newItemAnimatorInterpolator;

	/**
	 * Gives the number of rows the list shows: all offset rows, minus a hidden trailing row, and
	 * while items are still being added, minus one for each anchored position in use. Example: 10
	 * rows with a hidden last row and a current bottom anchor give 8.
	 */
	private int getVisibleItemContentIndexOffsetSize() {
		int size = itemContentIndexOffsets.size;
		if (hideLastItemContentIndexOffset && size > 0) {
			//We have one that isn't visible yet, so decrement the size
			size--;
		}
		if (!addingItemsDone) {
			if (currentBottomAnchoredPositionIndex >= 0 && size > 0) {
				//There is another extra for the anchored position view
				size--;
			}
			if (currentTopAnchoredPositionIndex >= 0 && size > 0) {
				//There is another extra for the anchored position view
				size--;
			}
		}
		return size;
	}

	/**
	 * @return the number of content items added to the list, not including removed items
	 */
	public int getContentItemCount() {
		return contentItems.size() - removedItems;
	}

	/**
	 * @return the current size of the list in pixels
	 */
	public int getListSize() {
		return listSize;
	}

	/**
	 *
	 * @return the current display size across of items in pixels
	 */
	public int getListSpan() {
		return listSpan;
	}

	/**
	 * Sets the pixel spacing between items in the list.  This includes the ends of the list by default.
	 *
	 * @param itemSpacing the pixel spacing between items in the list
	 * @see #setItemSpacing(int, boolean)
	 */
	public void setItemSpacing(int itemSpacing) {
		setItemSpacing(itemSpacing, true);
	}

	/**
	 * Allows you to set the pixel spacing between the items in the list and that items be spaced from the ends
	 * of the list.
	 *
	 * @param itemSpacing the pixel spacing between items in the list
	 * @param itemSpacingIncludeListEdges true if the end of the list should be spaced like between the other items
	 */
	public void setItemSpacing(int itemSpacing, boolean itemSpacingIncludeListEdges) {
		this.itemSpacing = itemSpacing;
		// Integer half, so an odd spacing loses a pixel. Example: 15 gives 7.
		this.itemHalfSpacing = this.itemSpacing / 2;
		this.itemSpacingIncludeListEdges = itemSpacingIncludeListEdges;
		// Rebuilds every row, since spacing changes how many items fit in each.
		updateListItemOffsets(0);
	}

	/**
	 * @return the pixel spacing between items in the list
	 */
	public int getItemSpacing() {
		return itemSpacing;
	}

	/**
	 * @return true if the item spacing is set for items should have the ends spaced the same as between all the other items in the list
	 */
	public boolean getItemSpacingIncludesListEdges() {
		return itemSpacingIncludeListEdges;
	}

	/**
	 * Checks to see if the list contains the content based on the content ID.  This assumes that your item
	 * is a {@link Content} type
	 *
	 * @param id the ID of the content
	 * @return true if an item with that content ID is in the list
	 */
	public boolean containsContent(int id) {
		for (ContentListItemEx<T> item : contentItems) {
			if (item.data instanceof Content && ((Content)item.data).id == id) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Type 0 is for mixed rows, and types 1 through the enum length are one per item type. With
	 * the disable-recycle flag, each content index up to getMaxItemIndex also gets its own type.
	 * Example: 3 item types give 4 view types, or 3 + 1 + 16383 = 16387 with the flag.
	 */
	@Override
	public int getViewTypeCount() {
		//Create a new item view type for each type set to not reuse in the convert views and 1 extra for anything else
		T[] types = itemTypeClass.getEnumConstants();
		return types.length + (1 + (useDisableRecycleFlag ? getMaxItemIndex() + 1 : 0));
	}

	/**
	 * @return the max index of the content items in the list (0-index) to assume for view recycling
	 */
	protected int getMaxItemIndex() {
		// ID_MASK is the largest content index a view ID can hold, so this returns 16382.
		// getViewTypeCount reserves one view type for each index up to this one.
		return ID_MASK - 1;
	}

	/**
	 * Returns 0 for a row holding more than one item type, and ordinal + 1 for a row of a single
	 * type. A row bound to a content item whose type disables recycling gets index + 1 + the enum
	 * length. Example: with 3 item types, a non-recyclable item at content index 7 gets view type
	 * 11, so its view is never handed to another row.
	 */
	@Override
	public int getItemViewType(int position) {
		int pos = getAdjustedPosition(position, false);
		if (pos >= getVisibleItemContentIndexOffsetSize()) {
			//A placeholder needs to be displayed
			return placeholderItem == null ? 0 : placeholderItem.getListItemType().ordinal() + 1;
		}
		int offset = itemContentIndexOffsets.get(pos);
		int offsetEnd = pos + 1 < itemContentIndexOffsets.size ? itemContentIndexOffsets.get(pos + 1) : contentItems.size();
		T first = contentItems.get(offset).data.getListItemType();
		boolean disableRecycle = first.disableRecycle();
		int index = offset;
		if (!useDisableRecycleFlag || !disableRecycle) {
			for (int i = offset + 1; i < offsetEnd; i++) {
				ContentListItemEx<T> item = contentItems.get(i);
				if (item != null && !item.data.getListItemType().equals(first)) {
					first = null;
					if (!useDisableRecycleFlag) {
						break;
					}
					if (item.data.getListItemType().disableRecycle()) {
						//This item can't be recycled, so the view type is bound to its index
						disableRecycle = true;
						index = i;
						break;
					}
				}
			}
		}
		return useDisableRecycleFlag && disableRecycle ? index + 1 + itemTypeClass.getEnumConstants().length : (first == null ? 0 : first.ordinal() + 1);
	}

	/**
	 * IDs are row indexes that can repeat, so they can't be stable.
	 */
	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public long getItemId(int position) {
		//Since there are some view spacing offsets added when items are of type divider, the items can have different ID's than
		//the positions in the list and CAN have duplicates
		return getAdjustedPosition(position, false);
	}
	
	/**
	 * Set all of the items in the adapter to the ones in the collection passed in and hides any placeholder views.
	 * 
	 * @param items
	 * @see #addItems(Collection)
	 */
	public void setItems(Collection<ContentListItem<T>> items) {
		setItems(items, true);
	}

	/**
	 * Set all of the items in the adapter to the ones in the collection passed in.
	 *
	 * @param items
	 * @param shouldHidePlaceholderViews true to hide any placeholder views
	 * @see #addItems(Collection)
	 */
	public void setItems(Collection<ContentListItem<T>> items, boolean shouldHidePlaceholderViews) {
		clearItems();

		if (items != null) {
			addItems (items);
		}
		if (shouldHidePlaceholderViews) {
			//Clear out the number of waiting placeholders for the applied results
			placeholderItemCount = 0;
			updatePlaceholderViewCount();
		}
		notifyDataSetChanged();
	}

	/**
	 * Adds a collection of <code>ContentListItem<T></code> to this adapter.  If an added item already exists in the list 
	 * of items, it will not be added. The order of the items in the list is the same as the order of the collection. 
	 * 
	 * @param items
	 */
	@UiThread
	public void addItems(Collection<ContentListItem<T>> items) {
		if (items != null) {
			// The first pass subtracts items already in the lookup from the count. Only the rest
			// take the place of pending placeholders.
			int itemsSize = items.size();
			boolean dupes = false;
			for (ContentListItem<T> item : items) {
				if (contentItemsLookup.get(item) != null) {
					dupes = true;
					itemsSize--;
				}
			}

			if (itemsSize > 0) {
				int oldSize = contentItems.size();
				// On the first batch, a list ID in the nested range automatically becomes this
				// list's ID mask.
				if (oldSize == 0 && listView != null) {
					int id = listView.getId();
					if (id > 0 && id < 0x1C00) {
						setNestedListParentId(id);
					}
					// Debug only: warns when an AdapterView ancestor exists but no mask was set.
					if (DebugLog.debugEnabled && listIdMask == 0) {
						ViewParent parent = listView;
						do {
							parent = parent.getParent();
							if (parent instanceof AdapterView) {
								DebugLog.log(TAG, "Adding items to a sub-list without calling setNestedListParentId on the adapter");
							}
						} while (parent != null);
					}
				}
				int index = oldSize;
				for (ContentListItem<T> item : items) {
					// When no duplicates were found, the lookup check is skipped.
					if (!dupes || contentItemsLookup.get(item) == null) {
						contentItemsLookup.put(item, index);
						contentItems.add(new ContentListItemEx<T>(item));
						index++;
					}
				}
				//There are new items added each showing a new possible row
				placeholderItemCount = Math.max(placeholderItemCount - itemsSize, 0);
				updatePlaceholderViewCount();
				// The rescan starts at the last shown row, which may have been left short and can
				// now be filled.
				updateListItemOffsets(getVisibleItemContentIndexOffsetSize());
			}
		}
	}

	/**
	 * Add a single item to this adapter at the index specified.  If the item already is in the adapter, then the item
	 * will not be added.  You cannot add to an index higher than the current size.  Any placeholder items will be replaced
	 * if any.
	 * 
	 * @param index starting from zero
	 * @param item
	 */
	@UiThread
	public void addItem(int index, ContentListItem<T> item) {
		if (contentItemsLookup.get(item) == null) {
			if (index < 0 || index > contentItems.size()) {
				DebugLog.log(TAG, "Index " + index + " is out of bounds. Cannot add item");
			}
			else {
				//Update the lookup of items with the new index
				for (Map.Entry<ContentListItem<T>, Integer> entry : contentItemsLookup.entrySet()) {
					Integer position = entry.getValue();
					if (position >= index) {
						entry.setValue(position + 1);
					}
				}
				contentItemsLookup.put(item, index);
				//Add the item to the list
				contentItems.add(index, new ContentListItemEx<T>(item));
				if (placeholderItemCount > 0) {
					//One of the rows found has been added, so decrement the count
					placeholderItemCount--;
					updatePlaceholderViewCount();
				}
				//Update all items offsets to accomodate the inserted item.
				refreshListItemOffsets();
			}
		}
	}

	/**
	 * Removes the item at the index given.  You cannot remove items higher than the current size minus one.
	 * 
	 * @param index starting from zero
	 * @return the item removed
	 */
	@UiThread
	public ContentListItem<T> removeItem(int index) {
		ContentListItem<T> item = null;
		if (index >= 0 && index < contentItems.size()) {
			//Update the lookup map.  Remove the item at the index to be removed and update everything thats greater
			for (Iterator<Map.Entry<ContentListItem<T>, Integer>> iterator = contentItemsLookup.entrySet().iterator(); iterator.hasNext();) {
				Map.Entry<ContentListItem<T>, Integer> entry = iterator.next();
				Integer position = entry.getValue();
				if (position == index) {
					iterator.remove();
				}
				else if (position > index) {
					entry.setValue(position - 1);
				}
			}
			//Remove the valute from the lists of items
			ContentListItemEx<T> removed = contentItems.remove(index);
			if (removed != null) {
				item = removed.data;
			}
			else {
				removedItems--;
			}
			if (placeholderItemCount > 0) {
				//One of the current list items has been removed, so we need to increment the count of placeholders
				placeholderItemCount++;
				updatePlaceholderViewCount();
			}
			//Update all items offsets  accomodate the removed item
			refreshListItemOffsets();
		}
		return item;
	}

	/**
	 * Set this before adding any items to the list.  This sets this list as a parent list to another list
	 * (such as this list being contained inside another adapterview). The ID is used as a mask on the IDs
	 * of the item views of this list.
	 *
	 * @param id the id to set this list to, between 0 and 0x1C00.
	 */
	public void setNestedListParentId(@IntRange(from=0, to=0x1C00) int id) {
		// Only IDs from 1 up to 0x1BFF become a mask. The largest, 0x1BFF << 14 = 0x6FFC000, still
		// leaves view IDs positive, which getViewId needs because it masks only non-negative IDs.
		// An ID of 0 leaves the mask unchanged.
		if (id > 0 && id < 0x1C00) {
			//Set mask for this list based on the ID passed in
			listIdMask = id << PARENT_ID_SHIFT;
		}
		else if (DebugLog.debugEnabled && (id < 0|| id >= 0x1C00)) {
			DebugLog.log(TAG, "ID passed to setNestedListParentId must be between 0 and 0x1C00: " + id);
		}
	}

	/**
	 * Negative IDs such as NO_ID come back unchanged, so callers can tell apart views that aren't
	 * item views.
	 */
	private int getViewId(View view) {
		int id = view.getId();
		if (id >= 0) {
			return id & ID_MASK;
		}
		return id;
	}

	@Override
	public void onAnimationStart(InterruptibleAnimation animation) {
		// Once the timestamp is non-zero, getView keeps the item's view visible on every rebind.
		ContentListItemEx<T> item = (ContentListItemEx<T>)animation.tag;
		//Set the visible timestamp even before the animation is done to catch anything on the scroll handler
		item.itemVisibleTimestamp = SystemClock.uptimeMillis() + animation.getTotalDuration();
		View view = animation.getView();
		if (view != null) {
			view.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onAnimationEnd(InterruptibleAnimation animation) {
		@SuppressWarnings("unchecked")
		ContentListItemEx<T> item = (ContentListItemEx<T>)animation.tag;
		//Make sure the timestamp is set correctly for this item
		item.itemVisibleTimestamp = SystemClock.uptimeMillis();
		onNewItemAnimationDone(item, animation.getView());
	}

	/**
	 * Marks the item shown and notifies its renderer, but only if the renderer asked for
	 * move-into-view calls by returning a percentage of 0 or more.
	 */
	private void onNewItemAnimationDone(ContentListItemEx<T> item, View view) {
		if (item.itemVisibleTimestamp == 0) {
			//No timestamp set yet, so set one now
			item.itemVisibleTimestamp = SystemClock.uptimeMillis();
		}
		//Clear out the item animation to let the item to be cleaned up
		item.newItemAnimation = null;
		ContentListItem<T> listItem = item.data;
		ContentListItemRenderer<T, ContentListItem<T>> renderer = listItem.getListItemType().getRenderer();
		// ContentListItemEx doesn't override equals, so this finds this exact wrapper's slot.
		int contentIndex = contentItems.indexOf(item);
		if (view == null) {
			//It was not included, try to get it again based on the ID.  Will return null if not found
			view = getViewForContent(contentIndex);
		}
		if (renderer.getMovedIntoViewNotifyPercentage(this, listItem, view) >= 0) {
			renderer.onItemMovedIntoView(this, listItem, view);
		}
	}

	/**
	 * Removes the item given in the collection.  This can cause the surrounding items to become anchored
	 * when the list scrolls.
	 * 
	 * @param item
	 * @return true if the item was in the list
	 */
	public boolean removeItem(ContentListItem<T> item) {
		Integer pos = contentItemsLookup.get(item);
		if (pos == null) {
			return false;
		}
		// Removing by item leaves a null slot, so every later content index, and the view IDs
		// built from them, stay valid. removedItems counts these slots, and when every slot is
		// null the adapter is cleared instead.
		removedItems++;
		if (removedItems >= contentItems.size()) {
			//Have removed all of the items, so just clear the list
			clearItems();
			notifyDataSetChanged();
		}
		else {
			//Leave the value in the list.  This allows us to keep a view count the same for items that have anchored views
			contentItems.set(pos, null);
			contentItemsLookup.remove(item);
			// The rescan starts one row before the item's row, so the earlier row can take the
			// freed space.
			updateListItemOffsets(Math.max(getItemContainerIndex(pos) - 1, 0));
		}
		return true;
	}

	/**
	 * Finds the row holding a content index by scanning the row offsets. Example: offsets 0, 3, 5
	 * and content index 4 give row 1.
	 */
	private int getItemContainerIndex(int contentIndex) {
		int i = 1;
		while (i < itemContentIndexOffsets.size && itemContentIndexOffsets.get(i) <= contentIndex) {
			i++;
		}
		return i - 1;
	}

	/**
	 * Clears the adapter of all the existing items
	 */
	@UiThread
	public void clearItems() {
		// Every structure holding content or row indexes is reset together, since those indexes
		// would no longer match the cleared lists.
		addingItemsDone = false;
		contentItems.clear();
		contentItemsLookup.clear();
		if (cachedViews != null) {
			cachedViews.clear();
		}
		visibleItemsWithListeners.clear();
		try {
			listView.removeAllViews();
		} catch (UnsupportedOperationException e) {
			// do nothing here; adapter views don't support removing their views
		}
		removedItems = 0;
		firstVisibleItemIndex = -1;
		itemContentIndexOffsets.size = 0;
		anchoredPositionMap = null;
		topAnchoredPositionList = null;
		bottomAnchoredPositionList = null;
		currentTopAnchoredPositionIndex = -1;
		currentBottomAnchoredPositionIndex = -1;
		topAnchoredView = null;
		bottomAnchoredView = null;
		// Locked because the animation task reads the queue under the same lock.
		synchronized (pendingNewItemAnimations) {
			//Clear out any pending animations
			pendingNewItemAnimations.size = 0;
		}
		notifyDataSetChanged();
	}

	/**
	 * Used to indicate that the list has hit the end instead of more items after the ones just added.  Can also
	 * be used as a quick way to clear out any placeholder views still in the list.
	 */
	public void setDoneAddingItems() {
		if (!addingItemsDone) {
			// From a thread other than the UI thread this is posted, so isDoneAddingItems can
			// still return false right after the call.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// Adding items is completed, so clear out the placeholders and show the last row
					addingItemsDone = true;
					placeholderItemCount = 0;
					updatePlaceholderViewCount();
					// The hidden last row's items had their shown time cleared; they are shown again.
					for (int i = 0; hideLastItemContentIndexOffset && i < contentItems.size(); i++) {
						if (contentItems.get(i) != null) {
							addAnimationToQueue(i, null);
						}
					}
					hideLastItemContentIndexOffset = false;
					notifyDataSetChanged();
				}
			});
		}
	}

	/**
	 * If you are adding items using {@link #addItems(Collection)} or {@link #addItem(int, ContentListItem)} and
	 * previously called {@link #setDoneAddingItems()}, call this method again if you want to add items after the calling
	 * the setDoneAddingItems method.
	 */
	public void resumeAddingItems() {
		if (addingItemsDone) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					addingItemsDone = false;
					// A page of placeholders is shown again.
					placeholderItemCount = placeholderPageSize;
					updatePlaceholderViewCount();
					notifyDataSetChanged();
				}
			});
		}
	}

	/**
	 * Runs at once on the main thread, otherwise posts to it, so callers on other threads see the
	 * change later.
	 */
	private void runOnUiThread(Runnable task) {
		if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
			task.run();
		}
		else {
			mainThreadHandler.post(task);
		}
	}

	public boolean isDoneAddingItems() {
		return addingItemsDone;
	}
	
	/**
	 * Returns the ContentListItemEx wrapper of the row's first item, not the ContentListItem
	 * itself.
	 */
	@Override
	public Object getItem(int position) {
		int pos = itemContentIndexOffsets.get(getAdjustedPosition(position, false));
		return contentItems.get(pos);
	}
	
	/**
	 * Call once to indicate a list item to be showed as the placeholder item in the list.  A page of placeholders
	 * is shown each time you call {@link #addPlaceholderItems()}.
	 * 
	 * @param item
	 * @param numberOfPlaceholderItems the number of placeholders in a page
	 */
	public void initPlaceholderItems(ContentListItem<T> item, int numberOfPlaceholderItems) {
		placeholderItem = item;
		placeholderPageSize = numberOfPlaceholderItems;
		// Forces a size refresh so the placeholders per view are computed for the new item.
		updateSize(listSize, listSpan, true);
	}

	/**
	 * call each time you want to show a new page of content being loaded
	 */
	public void addPlaceholderItems() {
		// Ignored after setDoneAddingItems or without initPlaceholderItems, but the list is
		// notified either way.
		if (!addingItemsDone && placeholderItem != null && placeholderPageSize > 0) {
			placeholderItemCount += placeholderPageSize;
			updatePlaceholderViewCount();
		}
		notifyDataSetChanged();
	}

	@UiThread
	private void updatePlaceholderViewCount() {
		// Placeholder items are grouped into views, and a remainder too small to fill a view is
		// dropped. Example: 10 placeholder items at 3 per view give 3 views.
		placeholderViewCount = placeholderItemsPerView == 0 ? 0 : placeholderItemCount / placeholderItemsPerView;
	}

	/**
	 * @return true if there are any placeholders being shown to the user
	 */
	public boolean hasPlaceholderItems() {
		return placeholderItem != null && placeholderItemCount > 0;
	}
	
	/**
	 * When the orientation changes, it is best to set this flag to true before the changes of size
	 * are made and reset it to false after the orientation change is made.  This also should be done
	 * if the size of the adapterview changes after the orientation changes are made.
	 * 
	 * @param updating
	 */
	public void setUpdatingLayout(boolean updating) {
		// updateSize ignores calls while updating. Turning updating off forces a refresh with the
		// sizes stored at that point.
		if (updatingLayout != updating) {
			updatingLayout = updating;
			if (!updating && listSize > 0 && listSpan > 0) {
				//Done updating, so use the values to update and refresh the items
				updateSize(listSize, listSpan, true);
			}
		}
	}

	/**
	 * Updates the size of the list for the items and determining where in the list items should be anchored.
	 * {@link #setNestedListParentId(int)} must be called before calling updateSize if
	 * setNestedListParentId is going to be called.
	 * 
	 * @param listSize in pixels, the height of a vertical list or width of a horizontal list
	 * @param listSpan in pixels, the width of a vertical list or height of a horizontal list
	 */
	public void updateSize(int listSize, int listSpan) {
		updateSize(listSize, listSpan, false);
	}

	/**
	 * Updates the size of the list for the items and determining where in the list items should be anchored.
	 * {@link #setNestedListParentId(int)} must be called before calling updateSize if
	 * setNestedListParentId is going to be called.
	 * 
	 * @param listSize in pixels, the height of a vertical list or width of a horizontal list
	 * @param listSpan in pixels, the width of a vertical list or height of a horizontal list
	 * @param force true to update even if the sizes didn't change
	 */
	@UiThread
	public void updateSize(int listSize, int listSpan, boolean force) {
		if (!updatingLayout) {
			// Without force, only a change to a positive size or span triggers a refresh. Nothing
			// is applied while updatingLayout is set.
			if (force || (listSize != this.listSize && listSize > 0) || (listSpan != this.listSpan && listSpan > 0)) {
				this.listSize = listSize;
				this.listSpan = listSpan;
				//Set placeholder parameters, if available
				if (placeholderItem != null) {
					@SuppressWarnings("unchecked")
					ContentListItemRenderer<T, ContentListItem<T>> renderer =
							(ContentListItemRenderer<T, ContentListItem<T>>)placeholderItem.getListItemType().getRenderer();
					// The placeholder renderer is asked with PLACEHOLDER_INDEX and -1 for the
					// container values. A span of 0 or less means one placeholder per view.
					int span = renderer.getItemSpanMin(this, placeholderItem, PLACEHOLDER_INDEX, -1, -1);
					//Don't care about the size for these
					renderer.getItemSizeMin(this, placeholderItem, PLACEHOLDER_INDEX, -1, -1);
					if (span <= 0) {
						//A placeholder only shows one per view
						placeholderItemsPerView = 1;
						placeholderViewCount = placeholderItemCount;
					}
					else {
						//Can show many per item
						placeholderItemsPerView = Math.max(this.listSpan / span, 1);
						//Update the view count if there are any placeholders visible
						if (placeholderItemCount > 0) {
							//Just divide the count and don't add for the remainder
							placeholderViewCount = placeholderItemCount / placeholderItemsPerView;
						}
					}
				}
				refreshListItemOffsets();
			}
		}
	}

	/**
	 * Updates the size of the list from a measure of the activity's window.
	 * {@link #setNestedListParentId(int)} must be called before calling updateSize if
	 * setNestedListParentId is going to be called.
	 */
	public void updateSize() {
		updateSize(false);
	}
	
	/**
	 * Updates the size of the list from a measure of the activity's window.
	 * {@link #setNestedListParentId(int)} must be called before calling updateSize if
	 * setNestedListParentId is going to be called.
	 * 
	 *  @param force Forces a measure and updates list item offsets
	 */
	public void updateSize(boolean force) {
		if (activity == null) {
			updateSize(0, 0, force);
		}
		else {
			// Measures the whole decor view at the display size, so the list's measured size can
			// be read before layout. From API 20 the real display size is used; older versions
			// fall back to display metrics.
			Point point = new Point();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
				activity.getWindowManager().getDefaultDisplay().getRealSize(point);
			} else {
				DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
				point.x = metrics.widthPixels;
				point.y = metrics.heightPixels;
			}
			final int widthSpec = View.MeasureSpec.makeMeasureSpec(point.x, View.MeasureSpec.EXACTLY);
			final int heightSpec = View.MeasureSpec.makeMeasureSpec(point.y, View.MeasureSpec.EXACTLY);
			activity.getWindow().getDecorView().measure(widthSpec, heightSpec);
			if (orientation == VERTICAL) {
				updateSize(listView.getMeasuredHeight(), listView.getMeasuredWidth(), force);
			} else {
				updateSize(listView.getMeasuredWidth(), listView.getMeasuredHeight(), force);
			}
		}
	}

	/**
	 * Refreshes all the list items offsets and anchor positions.  Call whenever you are adding and removing
	 * list items interleaved with adding other items.  Best if called in the UI thread messages to make
	 * sure things layout correctly.
	 * 
	 * @see #updateListItemOffsets(int)
	 */
	public void refreshListItemOffsets() {
		updateListItemOffsets(0);
	}

	/**
	 * Measures a renderer view built with TESTING_SIZE to learn a WRAP_CONTENT item's span. With a
	 * map, one view per item type is reused through the scan; with null, each call makes a fresh
	 * view.
	 */
	private View getMeasuredTestView(HashMap<ContentListItemType<T>, View> testViews, ContentListItem<T> item, int index, int containerIndex) {
		ContentListItemType<T> type = item.getListItemType();
		@SuppressWarnings("unchecked")
		ContentListItemRenderer<T, ContentListItem<T>> contentRenderer = (ContentListItemRenderer<T, ContentListItem<T>>)type.getRenderer();
		//Reuse a test view of the same type if there is one
		View recycledView = null;
		if (testViews != null) {
			recycledView = testViews.get(type);
		}
		View testView = contentRenderer.getView(activity, this, item, index, containerIndex, TESTING_SIZE, recycledView, listView);
		if (testViews != null) {
			testViews.put(type, testView);
		}
		measureView(testView);
		return testView;
	}

	private void measureView(View view) {
		measureView(view, listSpan);
	}

	/**
	 * Passes the span for the cross axis and 0 for the scroll axis.
	 */
	private void measureView(final View view, final int listSpan) {
		AppUtils.measureView(view, orientation == VERTICAL ? listSpan : 0, orientation == VERTICAL ? 0 : listSpan);
	}
	
	/**
	 * Recalculates the content index offsets of the rows in the list and the anchored positions.  New items
	 * met while doing so are queued for their add animations, so make sure to call notifyDataSetChanged()
	 * after calling this method.
	 * 
	 * @param rescanStartingFrom any data after this index will be rescanned and the other data will be kept if possible or reused
	 */
	@UiThread
	private void updateListItemOffsets(int rescanStartingFrom) {
		if (contentItems.isEmpty()) {
			itemContentIndexOffsets.size = 0;
			notifyDataSetChanged();
			return;
		}
		
		// startingFrom is a row index, clamped to the existing rows. Rows before it keep their
		// offsets; only rows from it onward are rebuilt.
		int startingFrom = Math.max(Math.min(rescanStartingFrom, itemContentIndexOffsets.size - 1), 0);
		
		//Determine if we need to remove any anchor points after rescan point
		if (topAnchoredPositionList != null) {
			int stop = topAnchoredPositionList.size;
			for (int i = 0; i < stop; i++) {
				int index = topAnchoredPositionList.get(i);
				if (index >= startingFrom) {
					topAnchoredPositionList.setSize(i);
					break;
				}
			}
		}
		// bottomAnchoredPositionList holds indexes into anchoredPositionMap, and the map turns
		// list positions into row indexes. Both are cut back at the first bottom entry whose row
		// is rescanned.
		int needAnchorPosition = -1;
		if (bottomAnchoredPositionList != null) {
			int stop = bottomAnchoredPositionList.size;
			if (stop > 0) {
				for (int i = 0; i < stop; i++) {
					int index = bottomAnchoredPositionList.get(i);
					if (index >= anchoredPositionMap.size || anchoredPositionMap.get(index) >= startingFrom) {
						anchoredPositionMap.setSize(bottomAnchoredPositionList.get(i));
						bottomAnchoredPositionList.setSize(i);
						break;
					}
				}
				if (bottomAnchoredPositionList.size == 0) {
					anchoredPositionMap.setSize(0);
				}
				else {
					//Need to determine if we need an anchored view for the next content index item
					int index = bottomAnchoredPositionList.get(bottomAnchoredPositionList.size - 1);
					if (index >= 0 && index == anchoredPositionMap.size - 1) {
						//The item being removed has a last item array, remove it for now.  It will be added back when the new items are added.
						index = anchoredPositionMap.get(index);
						needAnchorPosition = index;
						anchoredPositionMap.setSize(anchoredPositionMap.size - 1);
						bottomAnchoredPositionList.setSize(bottomAnchoredPositionList.size - 1);
					}
				}
			}
		}

		// Each pass of the loop builds one row. It records the content index of the row's first
		// non-null item in offsets, then keeps taking items while their spans, each plus
		// itemSpacing, fit within maxListSpan.
		IntList offsets = new IntList();
		int i = startingFrom < itemContentIndexOffsets.size ? itemContentIndexOffsets.get(startingFrom) : 0, size = contentItems.size();
		HashMap<ContentListItemType<T>, View> testViews = new HashMap<ContentListItemType<T>, View>();
		// With edge spacing the row loses one spacing overall. Without it, the spacing added after
		// the last item is allowed to overhang. Example: listSpan 1000 and spacing 20 give 980 or
		// 1020. With 300 pixel items and edges included, the running totals are 320, 640, 960 and
		// then 1280, so three items fit in a row.
		int maxListSpan = itemSpacingIncludeListEdges ? listSpan - itemSpacing : listSpan + itemSpacing;
		int containerIndex = 0;
		boolean rowFilled = true;
		ContentListItemEx<T> tmpItem = null;
		while (i < contentItems.size()) {
			//Skip the removed items
			while (true) {
				tmpItem = contentItems.get(i);
				if (tmpItem != null) {
					break;
				}

				i++;
				if (i >= contentItems.size()) {
					break;
				}
			}
			ContentListItemEx<T> item = tmpItem;
			if (item == null) {
				break;
			}
			ContentListItem<T> data = item.data;
			@SuppressWarnings("unchecked")
			ContentListItemRenderer<T, ContentListItem<T>> contentRenderer = (ContentListItemRenderer<T, ContentListItem<T>>)data.getListItemType().getRenderer();
			offsets.add(i);
			int anchorFlags = 0;
			anchorFlags |= contentRenderer.getItemAnchor(this, data, i, 0);
			int neededItemSpan = contentRenderer.getItemSpanMin(this, data, i, 0, -1);
			// An item at least as wide as the row fills the row alone. rowFilled then
			// marks the row as full.
			if (neededItemSpan == MATCH_PARENT || neededItemSpan >= maxListSpan) {
				//This is an item that returns match_parent as its size, so just display it as such
				rowFilled = true;
			}
			else {
				rowFilled = false;
			}
			// A WRAP_CONTENT span is found by measuring a test view, reused per item type within
			// this scan.
			if (neededItemSpan == WRAP_CONTENT) {
				//Need to determine the size of the item in the list
				View testView = getMeasuredTestView(testViews, data, i, 0);
				if (orientation == VERTICAL) {
					neededItemSpan = testView.getMeasuredWidth();
				} else {
					neededItemSpan = testView.getMeasuredHeight();
				}
				rowFilled = neededItemSpan >= maxListSpan;
			}
			addAnimationToQueue(i, item);
			i++;
			if (rowFilled) {
				//Item's view takes up space correctly since more items won't be added on either side
				containerIndex = 0;
			}
			else {
				containerIndex = 1;
				neededItemSpan += itemSpacing;
				size = contentItems.size();
				while (true) {
					if (i >= size) {
						break;
					}
					item = contentItems.get(i);
					if (item != null) {
						data = item.data;
						contentRenderer = (ContentListItemRenderer<T, ContentListItem<T>>)item.data.getListItemType().getRenderer();
						int span = contentRenderer.getItemSpanMin(this, data, i, containerIndex, -1);
						if (span == MATCH_PARENT) {
							//Takes up the whole row
							span = listSpan;
						}
						else if (span == WRAP_CONTENT) {
							//Get the span of the test view
							View testView = getMeasuredTestView(testViews, data, i, containerIndex);
							if (orientation == VERTICAL) {
								span = testView.getMeasuredWidth();
							} else {
								span = testView.getMeasuredHeight();
							}
						}
						neededItemSpan += span + itemSpacing;
						// Breaking before i++ leaves this item to start the next row, without
						// queuing it here.
						if (neededItemSpan > maxListSpan) {
							//item doesn't fit with this many in the row, break out and create a row
							break;
						}
						//This item is still visible in same row, search for anchored views
						anchorFlags |= contentRenderer.getItemAnchor(this, data, i, containerIndex);
						addAnimationToQueue(i, item);
						containerIndex++;
					}
					i++;
				}
			}
			// Once a map exists, every row is recorded in it. Before that, only a row with an
			// anchor flag creates the map. index is the row's absolute row index.
			if (anchoredPositionMap != null || (anchorFlags & ANCHOR_BOTH) != 0) {
				int index = offsets.size + startingFrom - 1;
				// An end-anchored row is kept out of the map. It is appended only when the next
				// end-anchored row is met or the scan ends, so its list position comes after the
				// rows scanned after it. Example: rows 0 to 4 with row 2 end-anchored give the map
				// 0, 1, 3, 4, 2, and a bottom entry pointing at map slot 4.
				if ((anchorFlags & ANCHOR_END) == ANCHOR_END) {
					//Make sure anchored position for item has an offset index created
					if (anchoredPositionMap == null) {
						//Create it with 20 more since we will be adding a new item soon
						anchoredPositionMap = new IntList(index + 20);
						//Fill the map with the positions as is
						for (int j = 0; j < index; j++) {
							anchoredPositionMap.add(j);
						}
					}
					//Must be at the bottom, add to list of bottom anchored map positions
					if (bottomAnchoredPositionList == null) {
						bottomAnchoredPositionList = new IntList();
					}
					int newIndex;
					// The row that was held back takes the next map slot here. Its anchor flags
					// are recomputed from its own items, so a start anchor on it is tracked
					// against that slot.
					if (needAnchorPosition >= 0) {
						newIndex = anchoredPositionMap.size;
						//The previous row that needed an anchored position gets it now
						bottomAnchoredPositionList.add(newIndex);
						anchoredPositionMap.add(needAnchorPosition);
						int p = needAnchorPosition - startingFrom;
						// p is the held-back row relative to the rescan start. A negative p means
						// the row lies among the kept rows, so its bounds come from the old
						// offsets.
						int start = p < 0 ? itemContentIndexOffsets.get(p + startingFrom) : offsets.get(p);
						int end = p < -1 ? itemContentIndexOffsets.get(p + startingFrom + 1) : offsets.get(p + 1);
						anchorFlags = getAnchorForItems(start, end);
					}
					else {
						// With nothing held back, this row's flags are cleared. Any start anchor
						// it has is picked up when the row itself is placed in the map.
						anchorFlags = 0;
						newIndex = index;
					}
					//This row now needs a bottom anchored position
					needAnchorPosition = index;
					index = newIndex;
				}
				else if (anchoredPositionMap != null && (anchoredPositionMap.size == 0 || anchoredPositionMap.get(anchoredPositionMap.size - 1) != index)) {
					anchoredPositionMap.add(index);
				}
				if ((anchorFlags & ANCHOR_START) == ANCHOR_START) {
					//This is at the top, keep track
					if (topAnchoredPositionList == null) {
						topAnchoredPositionList = new IntList();
					}
					topAnchoredPositionList.add(index);
				}
			}
		}
		// While more items may still come, a last row that isn't full stays out of the count so
		// later items can fill it.
		hideLastItemContentIndexOffset = !addingItemsDone && !rowFilled;
		if (hideLastItemContentIndexOffset) {
			//There was an item added that doesn't get displayed until the all of the items are added.
			if (offsets.size > 0) {
				int contentItemIndex = offsets.size + startingFrom - 1;
				// clean up animation start times in the content index offset which is no longer used (i.e. non-filling last 
				// row(s) of a grid)
				for (int contentIndex = offsets.get(offsets.size - 1), itemCount = contentItems.size(); contentIndex < itemCount; contentIndex++) {
					pendingNewItemAnimations.remove(contentIndex);
					ContentListItemEx<T> removedItem = contentItems.get(contentIndex);
					if (removedItem != null) {
						removedItem.itemVisibleTimestamp = 0L;
					}
				}
				//Remove this from being in the bottom or top anchored position lists since it won't ever be seen
				if (needAnchorPosition == contentItemIndex) {
					needAnchorPosition = -1;
				}
				if (topAnchoredPositionList != null) {
					int last = topAnchoredPositionList.size - 1;
					if (last >= 0 && topAnchoredPositionList.get(last) == contentItemIndex) {
						topAnchoredPositionList.removeAt(last);
					}
				}
				if (bottomAnchoredPositionList != null) {
					int last = bottomAnchoredPositionList.size - 1;
					if (last >= 0 && bottomAnchoredPositionList.get(last) == contentItemIndex) {
						bottomAnchoredPositionList.removeAt(last);
					}
				}
			}
		}
		// A row still held back when the scan ends is appended as the final map slot.
		if (needAnchorPosition >= 0) {
			//An item before the current items needs to be at the bottom anchored list, but will be anchored higher in the list
			bottomAnchoredPositionList.add(anchoredPositionMap.size);
			anchoredPositionMap.add(needAnchorPosition);
			int p = needAnchorPosition - startingFrom;
			int start = p < 0 ? itemContentIndexOffsets.get(p + startingFrom) : offsets.get(p);
			int end = (p < -1 ? itemContentIndexOffsets.get(p + startingFrom + 1) : p + 1 < offsets.size ? offsets.get(p + 1) : contentItems.size());
			//Check if this is a top anchored view
			int anchorFlags = getAnchorForItems(start, end);
			if ((anchorFlags & ANCHOR_START) == ANCHOR_START) {
				//This is at the top, keep track
				if (topAnchoredPositionList == null) {
					topAnchoredPositionList = new IntList();
				}
				topAnchoredPositionList.add(anchoredPositionMap.size - 1);
			}
		}
		itemContentIndexOffsets.setSize(startingFrom);
		if (offsets.size > 0) {
			//Append the new offsets after the kept ones
			int[] newOffsets = offsets.toArray();
			int insertAt = itemContentIndexOffsets.size;
			if (insertAt < 0 || insertAt > itemContentIndexOffsets.size) {
				throw new IndexOutOfBoundsException("Unable to add items at index: " + insertAt);
			}
			if (newOffsets.length != 0) {
				itemContentIndexOffsets.ensureCapacity(itemContentIndexOffsets.size + newOffsets.length);
				if (insertAt < itemContentIndexOffsets.size) {
					System.arraycopy(itemContentIndexOffsets.values, insertAt, itemContentIndexOffsets.values,
							newOffsets.length + insertAt, itemContentIndexOffsets.size - insertAt);
				}
				System.arraycopy(newOffsets, 0, itemContentIndexOffsets.values, insertAt, newOffsets.length);
				itemContentIndexOffsets.size += newOffsets.length;
			}
		}
		// Always notifies, so callers that change offsets through this method don't need to notify
		// again.
		notifyDataSetChanged();
	}
	
	private int getAnchorForItems(int startingFrom, int endIndex) {
		int anchorFlags = 0;
		for (int i = startingFrom; i < endIndex; i++) {
			ContentListItemEx<T> item = contentItems.get(i);
			if (item != null) {
				ContentListItem<T> data = item.data;
				ContentListItemRenderer<T, ContentListItem<T>> contentRenderer = data.getListItemType().getRenderer();
				anchorFlags |= contentRenderer.getItemAnchor(this, data, i, i - startingFrom);
			}
		}
		return anchorFlags;
	}
	
	/**
	 * Moves a content item toward being shown. Items that are already visible, animating or queued
	 * are skipped. With no animation configured, the item is shown at once.
	 */
	private void addAnimationToQueue(int i, ContentListItemEx<T> item) {
		if (item == null) {
			item = contentItems.get(i);
		}
		if (item.itemVisibleTimestamp != 0 || item.newItemAnimation != null) {
			return;
		}
		//Make sure we don't add it if it's already in the queue
		boolean alreadyQueued = false;
		@SuppressWarnings("hiding")
		IntList pendingNewItemAnimations = this.pendingNewItemAnimations;
		for (int k = 0; k < pendingNewItemAnimations.size; k++) {
			if (pendingNewItemAnimations.get(k) == i) {
				alreadyQueued = true;
				break;
			}
		}
		if (alreadyQueued) {
			return;
		}
		if (newItemAnimationResId > 0 || newItemAnimatorResId > 0 || newItemAnimator != null) {
			//There is an animation or animator, so start it when possible
			if (newItemAnimationDelayMs <= 0 && pendingNewItemAnimations.size <= 0) {
				//Run immediately and set the last new time to now
				lastNewItemAnimationStarted = SystemClock.uptimeMillis();
				startNewItemAnimation(i);
			}
			else {
				boolean queued;
				synchronized (pendingNewItemAnimations) {
					queued = pendingNewItemAnimations.size > 0;
					pendingNewItemAnimations.add(i);
				}
				// Only the call that finds the queue empty schedules the task. Later calls rely on
				// that pending run.
				if (!queued) {
					//Wait for what is left of the delay since the last started animation
					long delay = lastNewItemAnimationStarted == 0 ? 0
							: ((lastNewItemAnimationStarted + newItemAnimationDelayMs) - SystemClock.uptimeMillis());
					if (delay <= 0) {
						mainThreadHandler.post(startNewItemAnimationTask);
					}
					else {
						mainThreadHandler.postDelayed(startNewItemAnimationTask, delay);
					}
				}
			}
		}
		else {
			//There is no animation, so just show it automatically
			item.itemVisibleTimestamp = SystemClock.uptimeMillis();
			lastNewItemAnimationStarted = item.itemVisibleTimestamp;
			onNewItemAnimationDone(item, null);
		}
	}

	private void startNewItemAnimation(int contentItemIndex) {
		if (contentItemIndex < 0 || contentItemIndex >= contentItems.size()) {
			return;
		}
		ContentListItemEx<T> item = contentItems.get(contentItemIndex);
		if (item == null || item.newItemAnimation != null) {
			return;
		}
		InterruptibleAnimation animation = null;
		// An animation resource wins over an animator resource, which wins over an animator
		// object.
		if (newItemAnimationResId > 0) {
			animation = InterruptibleAnimation.fromAnimationId(newItemAnimationResId);
		}
		else if (newItemAnimatorResId > 0) {
			animation = InterruptibleAnimation.fromAnimatorId(newItemAnimatorResId);
		}
		else if (newItemAnimator != null) {
			animation = new InterruptibleAnimation(newItemAnimator, newItemAnimatorInterpolator);
		}
		if (animation != null) {
			animation.setListener(this);
			animation.tag = item;
			//Set the visible timestamp even before the animation is done to catch anything on the scroll handler
			item.itemVisibleTimestamp = SystemClock.uptimeMillis() + animation.getTotalDuration();
			item.newItemAnimation = animation;
			// The view may be null if the item isn't laid out yet. setItemView hands the view to
			// the animation when it is bound later.
			View view = getViewForContent(contentItemIndex);
			animation.setView(view);
			animation.start();
			ContentListItem<T> listItem = item.data;
			@SuppressWarnings("unchecked")
			ContentListItemRenderer<T, ContentListItem<T>> renderer = listItem.getListItemType().getRenderer();
			renderer.onItemAddAnimationStarted(this, listItem, view);
		}
		else {
			//No animation, make sure the visible timestamp is set and handle any onVisible calls
			onNewItemAnimationDone(item, null);
		}
	}

	public View getViewForContent(int contentItemIndex) {
		return listView.findViewById(listIdMask | contentItemIndex);
	}

	/**
	 * Turns a list position into a row index. Without an anchored map, the two are the same.
	 */
	private int getAdjustedPosition(int position, boolean forAnchoredPosition) {
		int pos = position;
		if (pos >= 0 && anchoredPositionMap != null && anchoredPositionMap.size > 0) {
			if (!forAnchoredPosition && !addingItemsDone && pos >= getVisibleItemContentIndexOffsetSize()) {
				//We need to break up the normal positions so get any anchored views
				pos += 1;
			}
			else if (forAnchoredPosition || currentBottomAnchoredPositionIndex >= 0 && pos <= bottomAnchoredPositionList.get(currentBottomAnchoredPositionIndex)) {
				pos = anchoredPositionMap.get(pos);
			}
		}
		return pos;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int cachedViewId = 0;
		if (convertView == null && this.useDisableRecycleFlag) {
			//Views of items that can't be recycled are cached by their view type
			int id = getItemViewType(position);
			// Only the per-index types above the enum length are cached. Each non-recyclable item
			// then gets back its same view even when the list passes no convert view.
			if (id > itemTypeClass.getEnumConstants().length) {
				cachedViewId = id;
				if (cachedViews != null) {
					convertView = cachedViews.get(cachedViewId);
				}
			}
		}
		int pos = getAdjustedPosition(position, false);

		if ((listSize <= 0 || listSpan <= 0) && listView != null) {
			//Size isn't set, so do it right now
			int size;
			int span;
			if (orientation == VERTICAL) {
				size = listView.getHeight();
				span = listView.getWidth();
			}
			else {
				size = listView.getWidth();
				span = listView.getHeight();
			}
			if (size > 0 && span > 0) {
				updateSize(size, span);
				updateListItemOffsets(0);
			}
			DebugLog.logInfo(TAG, "List size not set when getView called: " + span);
		}
		
		//Look into how many views are in this one
		int offset = 0;
		int offsetEnd = 0;
		// Positions beyond the shown rows are placeholders, and containerIndex then holds the
		// number of placeholders per view. Otherwise it holds the number of non-null items in the
		// row.
		boolean isPlaceholder = pos >= getVisibleItemContentIndexOffsetSize();
		int containerIndex = 0;
		if (isPlaceholder) {
			containerIndex = placeholderItemsPerView;
		}
		else {
			offset = itemContentIndexOffsets.get(pos);
			offsetEnd = pos + 1 < itemContentIndexOffsets.size ? itemContentIndexOffsets.get(pos + 1) : contentItems.size();
			for (int i = offset; i < offsetEnd; i++) {
				if (contentItems.get(i) != null) {
					containerIndex++;
				}
			}
		}
		int itemViewType = getItemViewType(position);
		boolean singleView = false;
		if (itemViewType != 0 && containerIndex <= 1) {
			//Since this is the only one in the container, determine if it is a match parent so that we can just
			//return it without a container
			int spanOfItem;
			if (isPlaceholder) {
				@SuppressWarnings("unchecked")
				ContentListItemRenderer<T, ContentListItem<T>> renderer =
						(ContentListItemRenderer<T, ContentListItem<T>>)placeholderItem.getListItemType().getRenderer();
				spanOfItem = renderer.getItemSpanMin(this, placeholderItem, PLACEHOLDER_INDEX, 0, containerIndex);
			}
			else {
				int contentIndex = itemContentIndexOffsets.get(pos);
				ContentListItem<T> data = contentItems.get(contentIndex).data;
				@SuppressWarnings("unchecked")
				ContentListItemRenderer<T, ContentListItem<T>> renderer =
						(ContentListItemRenderer<T, ContentListItem<T>>)data.getListItemType().getRenderer();
				spanOfItem = renderer.getItemSpanMin(this, data, contentIndex, 0, containerIndex);
			}
			singleView = spanOfItem == MATCH_PARENT || spanOfItem >= listSpan + itemSpacing;
		}
		
		View view;
		int viewSize;
		// A lone full-span item is returned without a container only when nothing would be drawn
		// around it: no spacing and no background.
		if (singleView && itemSpacing <= 0 && rootViewBackground == null && rootViewBackgroundResId == 0) {
			if (isPlaceholder) {
				@SuppressWarnings("unchecked")
				ContentListItemRenderer<T, ContentListItem<T>> renderer =
						(ContentListItemRenderer<T, ContentListItem<T>>)placeholderItem.getListItemType().getRenderer();
				viewSize = renderer.getItemSizeMin(this, placeholderItem, PLACEHOLDER_INDEX, 0, containerIndex);
				view = renderer.getView(activity, this, placeholderItem, PLACEHOLDER_INDEX, 0, containerIndex, convertView, listView);
			}
			else {
				offset = itemContentIndexOffsets.get(pos);
				ContentListItemEx<T> item = contentItems.get(offset);
				ContentListItem<T> data = item.data;
				// A recycled view still bound to another item that is animating is dropped and
				// unbound, so that animation keeps its own view.
				if (convertView != null) {
					int tag = getViewId(convertView);
					if (tag >= 0 && tag < contentItems.size() && tag != offset) {
						ContentListItemEx<T> convertItem = contentItems.get(tag);
						if (convertItem != null && convertItem.newItemAnimation != null) {
							//Can't reuse this item, so set the view to not exist anymore
							setItemView(tag, null);
							convertView = null;
						}
					}
				}
				@SuppressWarnings("unchecked")
				ContentListItemRenderer<T, ContentListItem<T>> renderer = (ContentListItemRenderer<T, ContentListItem<T>>)data.getListItemType().getRenderer();
				viewSize = renderer.getItemSizeMin(this, data, offset, 0, containerIndex);
				view = renderer.getView(activity, this, data, offset, 0, containerIndex, convertView, listView);
				updateViewId(view, offset);
				//Make sure it keeps the correct visibility
				view.setVisibility(item.itemVisibleTimestamp == 0 ? View.INVISIBLE : View.VISIBLE);
				if (!(view instanceof AdapterView)) {
					view.setOnClickListener(this);
				}
			}
			if (viewSize == MATCH_PARENT) {
				viewSize = listSize;
			}
		}
		else {
			//Just use a container view to hold everything
			//Get the span used by the items in the container and the largest size of them
			int spanLeft = 0;
			int sizeOfItems = 0;
			if (isPlaceholder) {
				@SuppressWarnings("unchecked")
				ContentListItemRenderer<T, ContentListItem<T>> renderer =
						(ContentListItemRenderer<T, ContentListItem<T>>)placeholderItem.getListItemType().getRenderer();
				spanLeft = renderer.getItemSpanMin(this, placeholderItem, PLACEHOLDER_INDEX, 0, containerIndex) * placeholderItemsPerView;
				int size = renderer.getItemSizeMin(this, placeholderItem, PLACEHOLDER_INDEX, 0, containerIndex);
				sizeOfItems = size == MATCH_PARENT ? listSize : size;
			}
			else {
				int childViewId = 0;
				for (int i = offset; i < offsetEnd; i++) {
					ContentListItemEx<T> item = contentItems.get(i);
					if (item == null) {
						continue;
					}
					ContentListItem<T> data = item.data;
					@SuppressWarnings("unchecked")
					ContentListItemRenderer<T, ContentListItem<T>> renderer = (ContentListItemRenderer<T, ContentListItem<T>>)item.data.getListItemType().getRenderer();
					int spanOfItem = renderer.getItemSpanMin(this, data, i, childViewId, containerIndex);
					if (spanOfItem > 0) {
						spanLeft += spanOfItem;
					}
					int size = renderer.getItemSizeMin(this, data, i, childViewId, containerIndex);
					//If the size found is match parent, then the size is the list size
					if (size == MATCH_PARENT) {
						size = listSize;
					}
					sizeOfItems = Math.max(sizeOfItems, size);
					childViewId ++;
				}
			}
			view = getItemsView(parent.getContext(), pos, convertView, itemViewType, sizeOfItems, spanLeft,
					offset, offsetEnd, containerIndex);
			
			//View size is added to the tag for creating this view
			viewSize = (Integer)view.getTag();
			view.setTag(null);
			view.setClickable(true);
		}
		
		// Every row gets one full spacing along the list. The first row also gets start, and once
		// adding is done the last row gets end. Example: a 200 pixel row with spacing 20 is 220
		// long; with edges included the first and last rows are 230, without them 210.
		int size = viewSize;
		if (itemSpacing > 0) {
			size += itemSpacing;
			int start;
			int end;
			if (itemSpacingIncludeListEdges) {
				start = itemHalfSpacing;
				end = start;
			}
			else {
				start = -itemHalfSpacing;
				end = -itemHalfSpacing;
			}
			if (pos == 0) {
				size += start;
			}
			if (addingItemsDone && pos + 1 == getCount()) {
				size += end;
			}
			// Padding supplies the edges. With edges included, half the spacing goes on both cross
			// sides and on the outer side of the first and last rows; otherwise the padding is
			// zero.
			start = 0;
			end = 0;
			if (itemSpacingIncludeListEdges) {
				int space = itemHalfSpacing;
				start = space;
				end = space;
			}
			if (orientation == VERTICAL) {
				view.setPadding(start, pos == 0 ? start : 0, end, addingItemsDone && pos + 1 == getCount() ? end : 0);
			}
			else {
				view.setPadding(pos == 0 ? start : 0, end, addingItemsDone && pos + 1 == getCount() ? end : 0, start);
			}
		}
		else {
			view.setPadding(0, 0, 0, 0);
		}
		
		// set the layout params of the list item
		ViewGroup.LayoutParams params = view.getLayoutParams();
		int width;
		int height;
		if (orientation == VERTICAL) {
			width = MATCH_PARENT;
			height = size;
		}
		else {
			width = size;
			height = MATCH_PARENT;
		}
		if (params == null) {
			if (listView instanceof AbsListView) {
				params = new AbsListView.LayoutParams(width, height);
			}
			else {
				params = new ViewGroup.LayoutParams(width, height);
			}
		}
		else {
			params.width = width;
			params.height = height;
		}
		view.setLayoutParams(params);

		// Stored after the layout params are set, so the next getView for the same pinned item
		// reuses the finished view.
		if (cachedViewId > 0) {
			if (cachedViews == null) {
				cachedViews = new SparseArray<View>();
			}
			cachedViews.put(cachedViewId, view);
		}
		
		return view;
	}
	
	/**
	 * Builds or refreshes a LinearLayout row with one child per item, laid out across the list.
	 * containerSize is the row's size along the list and grows to fit measured children.
	 * sizeInList is the summed minimum span. The final containerSize is returned in the layout's
	 * tag.
	 */
	private View getItemsView(Context context, int position, View convertView, int itemViewType, int containerSize, int sizeInList, int positionStart, int positionEnd, int totalVisibleItems) {
		boolean isPlaceholder = position >= getVisibleItemContentIndexOffsetSize();
		LinearLayout layout = null;
		if (convertView != null) {
			layout = (LinearLayout)convertView;
			//Containers of mixed types only keep their children if each child still shows an item of the same type
			boolean canReuseChildren = itemViewType == 0;
			if (!isPlaceholder) {
				//Run through the items that will be added to this linearlayout and determine if there is a difference in any of them
				boolean canRecycle = true;
				int childCount = layout.getChildCount(), count = 0;
				for (int i = positionStart; i < positionEnd; i++) {
					ContentListItemEx<T> listItemEx = contentItems.get(i);
					if (listItemEx == null) {
						//Not even a valid list item
						continue;
					}
					if (count >= childCount) {
						//Not the same count of child views, can't reuse
						canReuseChildren = false;
						break;
					}
					int index = getViewId(layout.getChildAt(count));
					if (index != i) {
						if (index < 0) {
							//Was a view added to the linear layout item that is something other than a content list view item.  Don't reuse
							canReuseChildren = false;
						}
						else {
							ContentListItemEx<T> item = contentItems.get(index);
							if (item == null) {
								//The child shows an item that was removed.  Don't reuse
								canReuseChildren = false;
							}
							else if (item.newItemAnimation != null) {
								//Can't reuse this item, so set the view to not exist anymore
								setItemView(index, null);
								canRecycle = false;
							}
							else if (canRecycle && canReuseChildren) {
								//It's in the container but isn't the one specified, so reuse only if it's the same type
								canReuseChildren = item.data.getListItemType() == listItemEx.data.getListItemType();
							}
						}
					}
					count++;
				}
				//Check to make sure it doesn't have any views that can't be reused because there can be less views when refreshed
				for (int i = count; i < childCount; i++) {
					int index = getViewId(layout.getChildAt(i));
					if (index < 0) {
						continue;
					}
					ContentListItemEx<T> item = contentItems.get(index);
					if (item != null && item.newItemAnimation != null) {
						//Can't reuse this item, so set the view to not exist anymore
						setItemView(index, null);
						canRecycle = false;
					}
				}
				if (!canRecycle) {
					//Need to create it
					layout = null;
				}
			}
			// Mixed rows drop all children when they can't be reused. Single-type rows keep theirs
			// and let the renderer refill them.
			if (layout != null && itemViewType == 0 && !canReuseChildren) {
				//Got an existing view with children that can't be reused, so remove them
				layout.removeAllViews();
			}
		}
		if (layout == null) {
			layout = new LinearLayout(context);
			layout.setOrientation(orientation == VERTICAL ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
			layout.setGravity(itemGravity);
			layout.setClickable(false);
			if (rootViewBackgroundResId != 0) {
				layout.setBackgroundResource(rootViewBackgroundResId);
			}
			else if (rootViewBackground != null) {
				layout.setBackgroundDrawable(rootViewBackground);
			}
		}
		boolean spanNeedsRecalc = false;
		// Free space across the row is split evenly, and span is each item's share. Example: a
		// 1000 pixel span with items needing 600 in all and 2 items gives 200 each.
		int spaceLeft = listSpan - sizeInList;
		int span = spaceLeft / totalVisibleItems;
		//Loop through each item and create this items view
		int fixedSpanCount = 0;
		boolean hadChild = false;
		if (isPlaceholder) {
			// Placeholder rows hold totalVisibleItems copies of the placeholder item.
			positionEnd = positionStart + totalVisibleItems;
		}
		for (int i = positionStart, index = 0; i < positionEnd; i++) {
			ContentListItem<T> item;
			ContentListItemEx<T> listItemEx = null;
			int contentIndex;
			if (isPlaceholder) {
				item = placeholderItem;
				contentIndex = PLACEHOLDER_INDEX;
			}
			else {
				listItemEx = contentItems.get(i);
				if (listItemEx == null) {
					continue;
				}
				item = listItemEx.data;
				contentIndex = i;
			}
			View view = layout.getChildAt(index);
			hadChild = view != null;
			@SuppressWarnings("unchecked")
			ContentListItemRenderer<T, ContentListItem<T>> renderer = (ContentListItemRenderer<T, ContentListItem<T>>)item.getListItemType().getRenderer();
			LinearLayout.LayoutParams params;
			view = renderer.getView(activity, this, item, contentIndex, index, totalVisibleItems, view, layout);
			params = (LinearLayout.LayoutParams)view.getLayoutParams();
			int realSpan = -1;
			float weight = 1;
			boolean measured = false;
			int minSpan = renderer.getItemSpanMin(this, item, contentIndex, index, totalVisibleItems);
			if (minSpan == WRAP_CONTENT) {
				measureView(view);
				if (orientation == VERTICAL) {
					minSpan = view.getMeasuredWidth();
				} else {
					minSpan = view.getMeasuredHeight();
				}
				//Remove the width of this and save it in the span
				spaceLeft -= minSpan;
				spanNeedsRecalc = true;
				measured = true;
			}
			if (minSpan >= 0) {
				int maxSpan = renderer.getItemSpanMax(this, item, contentIndex, index, totalVisibleItems);
				// An item whose minimum plus its share would pass its maximum is fixed at the
				// maximum with weight 0, so the other items share the rest by weight.
				if (maxSpan > 0 && minSpan + span > maxSpan) {
					//Instead, set the width or height of this view to be the max available span
					//This requires a recalculation of the span after this item is measured.
					spanNeedsRecalc = true;
					weight = 0;
					fixedSpanCount ++;
					realSpan = maxSpan;
				}
				else {
					realSpan = minSpan;
				}
			}
			int viewSize = renderer.getItemSizeMin(this, item, contentIndex, index, totalVisibleItems);
			if (viewSize == WRAP_CONTENT) {
				if (!measured || realSpan != -1) {
					measureView(view, realSpan == -1 ? listSpan : realSpan);
				}
				if (orientation == VERTICAL) {
					viewSize = view.getMeasuredHeight();
				} else {
					viewSize = view.getMeasuredWidth();
				}
				if (viewSize > containerSize) {
					containerSize = viewSize;
				}
			}
			else if (viewSize == MATCH_PARENT) {
				viewSize = listSize;
			}
			int maxSize = renderer.getItemSizeMax(this, item, contentIndex, index, totalVisibleItems);
			if (maxSize >= 0 && maxSize < viewSize) {
				//Max size cannot be smaller than the normal view size
				maxSize = viewSize;
			}
			// A maximum that fits within the row is used. Otherwise the size becomes MATCH_PARENT
			// and fills the row.
			if (maxSize >= 0 && maxSize <= containerSize) {
				viewSize = maxSize;
			}
			else {
				viewSize = MATCH_PARENT;
			}
			// The values were worked out as the width and height of a vertical list, so they swap
			// for a horizontal one.
			if (orientation != VERTICAL) {
				//Flip the span and the view size
				int temp = viewSize;
				viewSize = realSpan;
				realSpan = temp;
			}
			if (params == null) {
				params = new LinearLayout.LayoutParams(realSpan, viewSize, weight);
			}
			else {
				params.width = realSpan;
				params.height = viewSize;
				params.weight = weight;
			}
			params.gravity = itemGravity;
			// With edges included, every child gets half the spacing on all sides. Otherwise the
			// sides at the row's ends and at the list's ends get none.
			if (itemSpacingIncludeListEdges) {
				params.setMargins(itemHalfSpacing, itemHalfSpacing, itemHalfSpacing, itemHalfSpacing);
			}
			else {
				int s = itemSpacingIncludeListEdges ? itemHalfSpacing : 0;
				if (orientation == VERTICAL) {
					params.setMargins(index == 0 ? s : itemHalfSpacing, position == 0 ? 0 : itemHalfSpacing,
							index == totalVisibleItems - 1 ? s : itemHalfSpacing,
							addingItemsDone && position + 1 == getCount() ? 0 : itemHalfSpacing);
				}
				else {
					params.setMargins(position == 0 ? 0 : itemHalfSpacing, index == 0 ? s : itemHalfSpacing,
							addingItemsDone && position + 1 == getCount() ? 0 : itemHalfSpacing,
							index == totalVisibleItems - 1 ? s : itemHalfSpacing);
				}
			}
			view.setLayoutParams(params);
			//Make sure it keeps the correct visibility
			view.setVisibility(listItemEx == null || listItemEx.itemVisibleTimestamp != 0 ? View.VISIBLE : View.INVISIBLE);
			if (!hadChild) {
				if (!(view instanceof AdapterView)) {
					view.setOnClickListener(this);
				}
				layout.addView(view);
				//Set base ID of list to signify not existing
				view.setId(View.NO_ID);
			}
			updateViewId(view, contentIndex);
			setItemView(contentIndex, view);
			index++;
		}
		
		//Now deal with viewgroups that need to be recalculated with the new max span
		if (!isPlaceholder) {
			while (spanNeedsRecalc && totalVisibleItems > fixedSpanCount) {
				span = spaceLeft / (totalVisibleItems - fixedSpanCount);
				spanNeedsRecalc = false;
				for (int i = positionStart, index = 0; i < positionEnd; i++) {
					ContentListItemEx<T> listItemEx = contentItems.get(i);
					if (listItemEx == null) {
						continue;
					}
					ContentListItem<T> item = listItemEx.data;
					View view = layout.getChildAt(index);
					@SuppressWarnings("unchecked")
					ContentListItemRenderer<T, ContentListItem<T>> renderer = (ContentListItemRenderer<T, ContentListItem<T>>)item.getListItemType().getRenderer();
					int minSpan = renderer.getItemSpanMin(this, item, i, index, totalVisibleItems);
					if (minSpan == WRAP_CONTENT) {
						measureView(view);
						if (orientation == VERTICAL) {
							minSpan = view.getMeasuredWidth();
						} else {
							minSpan = view.getMeasuredHeight();
						}
					}
					if (minSpan >= 0) {
						int maxSpan = renderer.getItemSpanMax(this, item, i, index, totalVisibleItems);
						if (maxSpan > 0 && minSpan + span > maxSpan) {
							//Instead, set the width or height of this view to be the max available span
							//This requires a recalculation of the span after this item is measured.
							spanNeedsRecalc = true;
							fixedSpanCount++;
							//Reset the item to have a max span
							LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)view.getLayoutParams();
							if (orientation == VERTICAL) {
								params.width = maxSpan;
							} else {
								params.height = maxSpan;
							}
							params.weight = 0;
							view.setLayoutParams(params);
						}
					}
					index++;
				}
			}
		}
		// Children beyond this row's count are hidden and unbound, so a recycled row with more
		// children shows only its own.
		int childCount = layout.getChildCount();
		for (int i = totalVisibleItems; i < childCount; i++) {
			View view = layout.getChildAt(i);
			if(view != null) {
				updateViewId(view, View.NO_ID);
				view.setVisibility(View.GONE);
			}
		}
		//Keep track of the view size that were are actually used
		layout.setTag(containerSize);
		
		return layout;
	}

	/**
	 * Moves a view's binding from the content index its ID names to the new one, and gives the
	 * view the ID listIdMask | position. Returns whether the ID changed.
	 */
	private boolean updateViewId(View view, int position) {
		boolean changed = false;
		int id = getViewId(view);
		if (id != position) {
			//Update the view's ID
			setItemView(id, null);
			view.setId(listIdMask | position);
			setItemView(position, view);
			changed = true;
		}
		return changed;
	}
	
	/**
	 * Binds or unbinds the view of a content item, holding the view weakly. Items with a scroll
	 * listener are told their new offset, and a running add animation follows the view.
	 */
	private void setItemView(int contentItemIndex, View view) {
		if (contentItemIndex >= 0 && contentItemIndex < contentItems.size()) {
			ContentListItemEx<T> item = contentItems.get(contentItemIndex);
			if (item != null) {
				if (view == null) {
					item.view = null;
				}
				else {
					item.view = new WeakReference<View>(view);
				}
				if (item.scrollListener != null) {
					int offset;
					if (view != null) {
						visibleItemsWithListeners.add(item);
						offset = getItemViewOffset(view);
					}
					else {
						visibleItemsWithListeners.remove(item);
						if (firstVisibleItemIndex >= 0 && firstVisibleItemIndex < itemContentIndexOffsets.size) {
							if (contentItemIndex < 0) {
								contentItemIndex = contentItemsLookup.get(item.data);
							}
							if (contentItemIndex <= itemContentIndexOffsets.get(firstVisibleItemIndex)) {
								//Not after the first visible item, so use the view's measured size
								View testView = getMeasuredTestView(null, item.data, contentItemIndex, 0);
								offset = (orientation == VERTICAL ? testView.getMeasuredHeight() : testView.getMeasuredWidth());
							}
							else {
								//After the first visible item, so place it a list size away
								offset = -listSize;
							}
						}
						else {
							offset = 0;
						}
					}
					item.scrollListener.onItemScrolled(item.data, offset);
				}
				if (item.newItemAnimation != null) {
					item.newItemAnimation.setView(view);
				}
			}
		}
	}
	
	/**
	 * Set a listener that fires when any content item is clicked in the list
	 * 
	 * @param listener
	 * @see #onClick(View)
	 */
	public void setOnItemClickListener(OnItemClickListener<T> listener) {
		clickListener = listener;
	}
	
	/**
	 * A default onclick listener for any of the views.  This will first notify the item with
	 * {@link ContentListItem#onClick(ContentListAdapter, View)} and if the item returns false,
	 * the {@link OnItemClickListener} will be triggered with that item and the view that was clicked.  The
	 * item click listener can be added with {@link #setOnItemClickListener(OnItemClickListener)}
	 * 
	 */
	@Override
	public void onClick(View v) {
		ContentListItem<T> item = null;
		long now = SystemClock.uptimeMillis();
		long timestamp = now;
		int id = getViewId(v);
		// Placeholder clicks keep the current time, so they always pass the visibility check.
		if (v.getId() == PLACEHOLDER_INDEX) {
			item = placeholderItem;
		}
		else if (id >= 0 && id < contentItems.size()) {
			ContentListItemEx<T> ex = contentItems.get(id);
			if (ex != null) {
				// Only a visible time still in the future, meaning the add animation is running,
				// blocks the click. A timestamp of 0 passes.
				timestamp = ex.itemVisibleTimestamp;
				item = ex.data;
			}
		}
		if (item != null) {
			//If the item is visible, and not consuming the click, send it to our listener
			if (timestamp <= now && !item.onClick(this, v) && clickListener != null) {
				clickListener.onItemClicked(this, item, v);
			}
		}
	}
	
	/**
	 * Set an item scroll listener to receive updates when your item's position changes 
	 * 
	 * @param listener
	 * @param item
	 */
	public void setItemScrollListener(OnItemScrollListener<T> listener, ContentListItem<T> item) {
		Integer pos = contentItemsLookup.get(item);
		if (pos != null){
			ContentListItemEx<T> exItem = contentItems.get(pos);
			exItem.scrollListener = listener;
			if (exItem.view != null) {
				if (listener != null) {
					visibleItemsWithListeners.add(exItem);
				}
				else {
					visibleItemsWithListeners.remove(exItem);
				}
			}
		}
	}
	
	@Override
	@UiThread
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}
	
	/**
	 * Tracks the first and last visible positions to switch the top and bottom anchored views,
	 * then reports offsets to item scroll listeners.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		int lastVisibleItem = firstVisibleItem + visibleItemCount - 1;
		//First check to see if there is a bottom view bound to this last item
		if (currentBottomAnchoredPositionIndex >= 0 
				&& anchoredPositionMap.get(bottomAnchoredPositionList.get(currentBottomAnchoredPositionIndex)) == lastVisibleItem) {
			//Yes this item has a bottom anchored view bound to it.  Get the item's view and see if it's bigger than
			//the anchored view's space.
			boolean badView = false;
			int pos = anchoredPositionMap.get(lastVisibleItem);
			int offset = itemContentIndexOffsets.get(pos);
			View rowView = listView.findViewById(listIdMask | offset);
			if (rowView == null) {
				//Need to create the view so we can measure it correctly.  Make a requested view to check it's actual size
				rowView = getView(pos, null, listView);
				measureView(rowView);
			}
			else if (rowView.getParent() != listView) {
				rowView = (View)rowView.getParent();
			}

			// The row counts as too big when it is larger than the anchored view and more than the
			// anchored view's size of it is still inside the list. The next position is then
			// treated as the last one.
			if (rowView != null && bottomAnchoredView != null) {
				if (orientation == VERTICAL) {
					//Check the height of this view 
					if (rowView.getHeight() > bottomAnchoredView.getHeight()
							&& listSize - rowView.getY() > bottomAnchoredView.getHeight()) {
						badView = true;
					}
				}
				else {
					if (rowView.getWidth() > bottomAnchoredView.getWidth() 
							&& listSize - rowView.getX() > bottomAnchoredView.getWidth()) {
						badView = true;
					}
				}
			}
			if (badView) {
				//Show the next item instead to fill the view space since the one in the batch is too big for the anchored view
				lastVisibleItem += 1;
			}
		}

		if (lastVisibleItem != lastVisibleItemIndex || firstVisibleItem != firstVisibleItemIndex) {
			final int finalLastVisibleItem = lastVisibleItem;
			// Runs at once on the UI thread, otherwise posts, so the anchored views change only on
			// the UI thread.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					int index;
					if (finalLastVisibleItem != lastVisibleItemIndex) {
						//See if the bottom anchored view needs to change
						//Subtract one from the visible item.  This protects against collisions if an anchored
						//view is too big for the list view when scrolling
						index = getAnchoredIndex(finalLastVisibleItem - 1, -1, bottomAnchoredPositionList, true);
						if (index != currentBottomAnchoredPositionIndex) {
							currentBottomAnchoredPositionIndex = index;
							if (bottomAnchoredView != null) {
								bottomAnchoredView.setVisibility(View.GONE);
								bottomAnchoredView = null;
							}
							bottomAnchoredView = initializeAnchoredView(currentBottomAnchoredPositionIndex, bottomAnchoredPositionList, 
									orientation == VERTICAL ? Gravity.BOTTOM : Gravity.RIGHT);
							notifyDataSetChanged();
						}
						lastVisibleItemIndex = finalLastVisibleItem;
					}
					if (firstVisibleItem != firstVisibleItemIndex) {
						//See if the top anchored view needs to change
						index = getAnchoredIndex(firstVisibleItem, -1, topAnchoredPositionList, false);
						if (index != currentTopAnchoredPositionIndex) {
							currentTopAnchoredPositionIndex = index;
							if (topAnchoredView != null) {
								topAnchoredView.setVisibility(View.GONE);
								topAnchoredView = null;
							}
							topAnchoredView = initializeAnchoredView(currentTopAnchoredPositionIndex, topAnchoredPositionList, 
									orientation == VERTICAL ? Gravity.TOP : Gravity.LEFT);
						}
						firstVisibleItemIndex = firstVisibleItem;
					}
				}
			});
		}

		//Notify the item scroll listeners of the new offsets
		for (ContentListItemEx<T> item : visibleItemsWithListeners) {
			View itemView = item.view.get();
			if (itemView != null) {
				// Listeners get the negated position of the item's view, or of its container.
				item.scrollListener.onItemScrolled(item.data, -getItemViewOffset(itemView));
			}
		}
	}

	/**
	 * Searches from an index to get the anchor that is nearest
	 * 
	 * @param startingAt
	 * @param fromIndex
	 * @param anchoredList
	 * @param postionSearchesListView true if the lists being compared to have their positions from the listview (used for bottom anchored views)
	 * @return the index in the anchored list, or -1 if none
	 */
	private int getAnchoredIndex(int startingAt, int fromIndex, IntList anchoredList, boolean postionSearchesListView) {
		// With fromIndex -1, the search runs forward and returns the last entry whose position is
		// at or before startingAt. Example: entries at 2, 6 and 9 with startingAt 7 give index 1;
		// startingAt 1 gives -1.
		if (anchoredList == null) {
			return -1;
		}
		int value = fromIndex;
		int position = fromIndex >= 0 ? anchoredList.get(fromIndex) : -1;
		if (postionSearchesListView) {
			position = getAdjustedPosition(position, true);
		}
		if (startingAt < position) {
			//Find values before the current one
			do {
				value -= 1;
				position = value >= 0 ? anchoredList.get(value) : -1;
				if (postionSearchesListView) {
					position = getAdjustedPosition(position, true);
				}
			} while (startingAt < position);
		}
		else if (startingAt >= position) {
			//Start looking at the anchored view that is after the current value
			while (value + 1 < anchoredList.size) {
				position = anchoredList.get(value + 1);
				if (postionSearchesListView) {
					position = getAdjustedPosition(position, true);
				}
				if (startingAt < position) {
					//The current index is the one that is anchored at the moment
					break;
				}
				value += 1;
			}
		}
		return value;
	}
	
	/**
	 * Initializes the anchored view that matches the index passed in
	 * 
	 * @param index
	 * @param anchoredList
	 * @param defaultGravity
	 * @return View or null if the anchored view is not set yet
	 */
	private View initializeAnchoredView(int index, IntList anchoredList, int defaultGravity) {
		// Shows the anchored view for one anchored entry in the anchored frame. Each item type
		// keeps two views, so the same type can be anchored at the top and bottom at once, and a
		// visible view already in the frame is in use. Returns null when there is no frame or both
		// views are in use.
		View view = null;
		if (index >= 0) {
			FrameLayout frameLayout = getAnchoredViewsFrame();
			if (frameLayout != null) {
				int position = getAdjustedPosition(anchoredList.get(index), true);
				int offset = itemContentIndexOffsets.get(position);
				ContentListItemEx<T> itemEx = contentItems.get(offset);
				ContentListItem<T> item = itemEx.data;
				T type = item.getListItemType();
				
				View[] arr = null;
				if (viewsByType == null) {
					viewsByType = new EnumMap<T, View[]>(itemTypeClass);
				}
				else {
					arr = viewsByType.get(type);
				}
				if (arr == null) {
					arr = new View[2];
					viewsByType.put(type, arr);
				}
				//Now loop through this array and verify one of the views are available.  Create a new one if not
				for (int i = 0; i < arr.length; i++) {
					view = arr[i];
					// A view found outside the frame is moved back into it, hidden, before the
					// availability check.
					if (view != null && view.getParent() != anchoredViewsFrame) {
						//Move the view to the anchored frame
						ViewGroup parent = (ViewGroup)view.getParent();
						parent.removeView(view);
						view.setVisibility(View.GONE);
						anchoredViewsFrame.addView(view);
					}
					if (view != null && view.getVisibility() == View.VISIBLE && view.getParent() == anchoredViewsFrame) {
						//Not available
						continue;
					}
				
					//Didn't have one so create
					@SuppressWarnings("unchecked")
					ContentListItemRenderer<T, ContentListItem<T>> renderer = (ContentListItemRenderer<T, ContentListItem<T>>)type.getRenderer();
					View convertView = view;
					view = renderer.getView(activity, this, item, offset, 0, 1, convertView, anchoredViewsFrame);
					//If the item is still waiting on its add animation, clear the animation and assume it was seen
					if (pendingNewItemAnimations.remove(offset) || itemEx.newItemAnimation != null || itemEx.itemVisibleTimestamp == 0 || itemEx.notifyWhenPercentVisible > 0) {
						// Showing the item as an anchored view counts as it coming into view. The
						// renderer is notified here, and the flag is cleared so it isn't notified
						// again.
						itemEx.notifyWhenPercentVisible = 0;
						if (itemEx.newItemAnimation != null) {
							itemEx.newItemAnimation.cancel();
							itemEx.newItemAnimation = null;
						}
						if (itemEx.itemVisibleTimestamp == 0) {
							itemEx.itemVisibleTimestamp = SystemClock.uptimeMillis();
						}
						renderer.onItemMovedIntoView(this, item, view);
					}
					if (view != convertView) {
						//Added to the frameLayout or was moved into it, just set the convert view from the renderer
						//onto the array
						if (convertView != null) {
							anchoredViewsFrame.removeView(convertView);
						}
						anchoredViewsFrame.addView(view);
						arr[i] = view;
					}
					view.setVisibility(View.VISIBLE);
					
					ViewGroup.LayoutParams params = view.getLayoutParams();
					int viewSize = renderer.getItemSizeMin(this, item, offset, 0, 1);
					// MATCH_PARENT across the list; the renderer's minimum size applies along it.
					int width = MATCH_PARENT;
					if (orientation != VERTICAL) {
						width = viewSize;
						viewSize = MATCH_PARENT;
					}
					if (params == null || !(params instanceof FrameLayout.LayoutParams)) {
						params = new FrameLayout.LayoutParams(width, viewSize);
					}
					else {
						params.width = width;
						params.height = viewSize;
					}
					((FrameLayout.LayoutParams)params).gravity = defaultGravity;
					view.setLayoutParams(params);
					return view;
				}
			}
			view = null;
		}
		return view;
	}
	
	/**
	 * A child of a row container is placed by its container's position, since the container is
	 * what the list moves.
	 */
	private int getItemViewOffset(View view) {
		ViewParent parent = view.getParent();
		if (parent != listView && parent != null) {
			view = (View)parent;
		}
		return orientation == VERTICAL ? (int)view.getY() : (int)view.getX();
	}

	/**
	 * Adapter state for one content item. itemVisibleTimestamp is 0 until the item is shown and
	 * lies in the future while its add animation runs. newItemAnimation is set only while
	 * animating.
	 */
	@SuppressWarnings("unused")
	protected static class ContentListItemEx<T extends Enum<T>	& ContentListItemType> {
		public final ContentListItem<T> data;
		public WeakReference<View> view;
		public OnItemScrollListener scrollListener;
		public InterruptibleAnimation newItemAnimation;
		/** The timestamp of when the animation started when an animation is being used for showing the item. If
		 * not being animated, it's set by the call to {@link ContentListAdapter#onNewItemAnimationDone(ContentListItemEx, View)}.
		 * It can also be the time that the item is supposed to become visible. */
		public long itemVisibleTimestamp;

		/**
		 * A positive value makes initializeAnchoredView notify the item and reset the value to 0.
		 */
		public float notifyWhenPercentVisible;

		public ContentListItemEx(ContentListItem<T> item) {
			data = item;
		}
	}

	/**
	 * Base interface for content list item type
	 *
	 * @param <T> the list item type Enum implementing {@link ContentListItemType}
	 */
	public static interface ContentListItem<T extends Enum<T> & ContentListItemType> {

		/**
		 *  @return the {@link T Enum} for this list item
		 */
		public T getListItemType();

		/**
		 * Called when the view of this item is clicked.  If it returns false, the list's
		 * {@link ContentListAdapter.OnItemClickListener} onItemClicked() method will be called.
		 *
		 * @param adapter
		 * @param view is the complete view that was clicked in the list
		 * @return true if the view clicked should not pass through to the adapter's click even listener
		 */
		public boolean onClick(ContentListAdapter<T> adapter, View view);
	}


	/**
	 * Interface for a content list item type.
	 *
	 * @param <T> the list item type this will be used with.
	 */
	public static interface ContentListItemType<T extends Enum<T> & ContentListItemType> {

		/**
		 * @return the renderer for this list item type
		 */
		public ContentListItemRenderer<T, ? extends ContentListItem<T>> getRenderer();

		/**
		 * @return true if the views of items of this type should not be recycled
		 */
		public boolean disableRecycle();
	}

	/**
	 * General listener to use when the holder of this adapter has a listener to invoke when the list items
	 * changes state or after forcing a list refresh.  As always, indicated by the @UiThread, callbacks are made on the UI thread.
	 */
	@UiThread public interface ListItemListener {
		/**
		 * Called after items are added to/or removed from the list and before the list views layout again
		 */
		public void onItemChanged();
	}

	public static interface OnItemClickListener<T extends Enum<T>	& ContentListItemType> {
		
		/**
		 * Callback that gets called when a item in this list receives a click event
		 * 
		 * @param adapter is the adapter that is attached to the item that received the click event
		 * @param item that was clicked
		 * @param view is the complete view that was clicked in the list
		 */
		public void onItemClicked(ContentListAdapter<T> adapter, ContentListItem<T> item, View view);
	}
	
	/**
	 * Listener for a content list item
	 * 
	 * @param <T> the list item type this will be used with.
	 */
	public static interface OnItemScrollListener<T extends Enum<T>	& ContentListItemType> {

		/**
		 * Called whenever the offset of your list item changes by scrolling or relayout.
		 * 
		 * @param item
		 * @param offset in pixels from the scroll of the list to the left/top edge of this list item
		 */
		public void onItemScrolled(ContentListItem<T> item, int offset);
	}

	/**
	 * Holder of an {@link ItemCreator}.
	 */
	public static interface ItemCreatorHolder {

		public void setContentListItemCreator(ItemCreator<?> creator);
	}

	public static interface ItemCreator<T extends Enum<T> & ContentListItemType> {

		public ContentListItem<T> newItem(Object object, ItemStyle itemStyle);

		public <I extends Content & ContentListItem<T>> I newContentItem(JSONObject jsonObject);

		public <I extends Content & ContentListItem<T>> I newContentViewingItem(JSONObject json);

		public List<ContentListItem<T>> newViewingItems(final PageModule pageModule);
	}

	@Override
	public void onConfigurationChanged(Activity activity, Fragment fragment, Configuration newConfig) {
		//Size has changed for this
		firstVisibleItemIndex = -1;
		updateSize();
	}

	@Override
	public void onCreate(Activity activity, Fragment fragment, Bundle bundle) {
	}

	@Override
	public void onRestart(Activity activity, Fragment fragment) {
	}

	@Override
	public void onStart(Activity activity, Fragment fragment) {
	}

	@Override
	public void onResume(Activity activity, Fragment fragment) {
	}

	@Override
	public void onPause(Activity activity, Fragment fragment) {
	}

	@Override
	public void onStop(Activity activity, Fragment fragment) {
	}

	@Override
	public void onDestroy(Activity activity, Fragment fragment) {
	}

	@Override
	public Object onRetainNonConfigurationInstance(Activity activity, Object retained) {
		return null;
	}

	@Override
	public void onSaveInstanceState(Activity activity, Fragment fragment, Bundle outState) {
	}

	@Override
	public void onRestoreInstanceState(Activity activity, Fragment fragment, Bundle savedInstanceState) {
	}

	@Override
	public void onScrolled(int positionMs, MotionEvent event) {
	}
}
