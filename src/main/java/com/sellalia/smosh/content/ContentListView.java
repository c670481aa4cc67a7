/*
 * Endless-scrolling adapter that shows ContentType2 items and loads them page by page from a
 * content list. ContentType2 binds each item type to its renderer. A source set through setSource
 * or setRequest gets the shared ContentItemFactory when it accepts an item creator.
 * cacheInBackground then loads each page, keeps only ContentType2 items, and marks the list done
 * once the source reports no more pages.
 */
package com.sellalia.smosh.content;

import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.sellalia.common.catalog.view.contentlist.ContentListItemBase;
import com.sellalia.common.catalog.view.contentlist.EndlessCatalogAdapter;
import com.sellalia.common.catalog.view.contentlist.MyStuffListItemRenderer;
import com.sellalia.common.catalog.view.contentlist.SongListRenderer;
import com.sellalia.common.network.content.ContentManager;
import com.sellalia.common.util.DebugLog;
import com.sellalia.common.view.contentlist.ContentListAdapter;
import com.sellalia.common.view.contentlist.ContentListItemRenderer;
import com.sellalia.common.view.contentlist.EndlessContentListAdapter;
import com.sellalia.smosh.activity.MainActivity;
import com.sellalia.smosh.article2.ArticleClickRenderer;
import com.sellalia.smosh.article2.ArticleRenderer;
import com.smosh.android.R;

import java.util.ArrayList;
import java.util.List;

public final class ContentListView extends EndlessCatalogAdapter<ContentListView.ContentType2> implements ContentListAdapter.OnItemClickListener<ContentListView.ContentType2> {

	/**
	 * VIDEO and PLACEHOLDER share this single renderer instance.
	 */
	static ArticleRenderer renderer = new ArticleRenderer();


	/**
	 * Maps each list item type to the renderer that draws it.
	 */
	public enum ContentType2 implements ContentListAdapter.ContentListItemType<ContentType2> {
		VIDEO(ContentListView.renderer),
		ARTICLE(new ArticleClickRenderer()),
		MY_STUFF(new MyStuffListItemRenderer()),
		MUSIC_LIST(new SongListRenderer()),
		PLACEHOLDER(ContentListView.renderer);

		public final ContentListItemRenderer<ContentType2, ? extends ContentListAdapter.ContentListItem<ContentType2>> renderer;
		/**
		 * Every constant uses the one-argument constructor, so this is false for all types.
		 */
		private final boolean                                                                                             recycleDisabled;

		ContentType2(ContentListItemRenderer<ContentType2, ? extends ContentListAdapter.ContentListItem<ContentType2>> renderer) {
			this(renderer, false);
		}

		ContentType2(ContentListItemRenderer<ContentType2, ? extends ContentListAdapter.ContentListItem<ContentType2>> renderer, boolean disableRecycling) {
			this.renderer = renderer;
			this.recycleDisabled = disableRecycling;
		}

		@Override
		public ContentListItemRenderer<ContentType2, ? extends ContentListAdapter.ContentListItem<ContentType2>> getRenderer() {
			return this.renderer;
		}

		@Override
		public boolean disableRecycle() {
			return recycleDisabled;
		}
	}

	public ContentListView(MainActivity context, AdapterView<?> listView, ContentListAdapter.Style style) {
		super(createHolder(context, listView, style));
		setSmoothScroll(true);
		setItemSpacing(context.getResources().getDimensionPixelSize(R.dimen.list_item_spacing), false);
		// Vertical lists center items horizontally; any other orientation aligns them to the top
		// left.
		if ( getInnerAdapter().getOrientation() == LinearLayout.VERTICAL ) {
			getInnerAdapter().setItemGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		} else {
			getInnerAdapter().setItemGravity(Gravity.TOP | Gravity.LEFT);
		}

		// Registers this adapter as its own click listener, so onItemClicked below receives the
		// taps.
		this.setOnItemClickListener(this);
	}

	private static EndlessContentListAdapter.Holder createHolder(MainActivity activity, AdapterView<?> listView, ContentListAdapter.Style style) {
		EndlessContentListAdapter.Holder holder = new EndlessContentListAdapter.Holder<>();
		holder.activity = activity;
		holder.itemTypeClass = ContentType2.class;
		holder.listView = listView;
		holder.listStyle = style;
		// The placeholder item's onClick does nothing and returns true.
		holder.placeholderItem = new ContentItem(ContentType2.PLACEHOLDER) {

			@Override
			public boolean onClick(final ContentListAdapter<ContentListView.ContentType2> adapter, final View view) {
				return true;
			}
		};
		// The placeholder page size comes from the content_list_page_size integer resource.
		holder.placeholderPageSize = activity.getResources().getInteger(R.integer.content_list_page_size);
		return holder;
	}

	@Override
	public <T extends ContentManager.ContentList<?> & ContentListAdapter.ItemCreatorHolder> void setRequest(T holder) {
		if ( holder != null ) {
			// The factory is set before super.setRequest so that the list builds its items with it
			// from the first page on.
			holder.setContentListItemCreator(ContentItemFactory.getInstance());
		}
		super.setRequest(holder);
	}

	/**
	 * Loads the list's pages into this view. A list that takes an item creator goes through
	 * setRequest so it builds its items with the app's factory.
	 */
	@SuppressWarnings("unchecked")
	public void setSource(ContentManager.ContentList<?> list) {
		if ( list instanceof ContentListAdapter.ItemCreatorHolder ) {
			setRequest((ContentManager.ContentList<?> & ContentListAdapter.ItemCreatorHolder) list);
		} else {
			// A list that takes no item creator is used as it is, and loading resumes directly.
			request = list;
			resumeAddingItems();
		}
	}

	@Override
	public boolean cacheInBackground() throws Exception {
		boolean hasMorePages = false;
		// A null request returns false without loading anything.
		if ( request != null ) {
			List<?> items = null;
			// When itemSource is set, it replaces ContentManager.loadItems as the way items are
			// read from the request.
			if ( itemSource == null ) {
				items = ContentManager.loadItems(request, getContext());
			} else {
				items = itemSource.getItems(request);
			}
			ArrayList<ContentListItemBase> adapterItems = new ArrayList<>(items.size());
			for ( Object item : items ) {
				// Items of any other type are logged and dropped; null entries are dropped without
				// logging.
				if ( item instanceof ContentListItemBase && ((ContentListItemBase) item).getListItemType() instanceof ContentType2 ) {
					adapterItems.add((ContentListItemBase) item);
				} else if ( item != null ) {
					DebugLog.log(logTag,
							"Incorrect item type added to content list: " + String.valueOf(item.getClass()));
				}
			}
			// tempNewItems is left untouched when nothing usable came back.
			if ( !adapterItems.isEmpty() ) {
				tempNewItems = (ArrayList) adapterItems;
			}

			// For an ArticleList, a page of 0 articles makes hasMore false and ends loading here.
			hasMorePages = request.hasMore();
			if ( !hasMorePages ) {
				setDoneAddingItems();
			}
		}

		return hasMorePages;
	}

	@Override
	public void onItemClicked(final ContentListAdapter<ContentType2> adapter, final ContentListAdapter.ContentListItem<ContentType2> item, final View view) {
		switch ( item.getListItemType() ) {
			// Only MY_STUFF items are forwarded to the activity; other item types are not handled
			// here.
			case MY_STUFF:
				((MainActivity) activity).onContentItemClicked(adapter, (ContentListItemBase) item);
				break;
		}
	}
}
