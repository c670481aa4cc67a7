/*
 * Shows a content page as a list. It takes the content or page module from the fragment arguments,
 * loads its page modules asynchronously, turns them into list items, and appends them to the
 * adapter on the UI thread. Items produced during a load are buffered in pendingItems and flushed
 * as one batch to both the adapter and the details presenter; at other times each item is posted
 * on its own. An optional FeedAutoPlayer supplies a "next" item that is appended after loading and
 * opened when clicked. Subclasses adjust the layout, list style, initial items, article test and
 * the batch add.
 */
package com.sellalia.common.catalog.contentdetails;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.sellalia.common.catalog.R;
import com.sellalia.common.catalog.activity.FeedAutoPlayer;
import com.sellalia.common.catalog.tracking.DailyTracker;
import com.sellalia.common.catalog.feed.ChannelPage;
import com.sellalia.common.catalog.feed.ContentDetailsPresenter;
import com.sellalia.common.catalog.feed.CurrentContentResponse;
import com.sellalia.common.catalog.feed.MemberContentRequest;
import com.sellalia.common.catalog.util.CatalogUtils;
import com.sellalia.common.catalog.view.contentlist.ContentListItemBase;
import com.sellalia.common.media.video.VideoView;
import com.sellalia.common.network.content.Content;
import com.sellalia.common.network.content.ContentBase;
import com.sellalia.common.network.content.ContentManager;
import com.sellalia.common.network.content.PageModule;
import com.sellalia.common.network.content.SlugContent;
import com.sellalia.common.util.DebugLog;
import com.sellalia.common.view.contentlist.ContentListAdapter;
import com.sellalia.common.view.contentlist.ContentListAdapter.ContentListItem;
import com.sellalia.common.view.contentlist.EndlessContentListAdapter;
import com.sellalia.common.view.image.AnimationImageView;
import com.slidingmenu.lib.SlidingMenu;

import java.util.ArrayList;
import java.util.List;

public class ContentListFragment<T extends Enum<T> & ContentListAdapter.ContentListItemType<T>> extends BaseCatalogFragment implements View.OnClickListener, AbsListView.RecyclerListener, FeedAutoPlayer.FeedNextListener, Content.DisplayLabels, ContentBase.ModuleListener, SlidingMenu.GlobalWindowInsetListener
{
	public ListView									listView;
	protected PageModule							module;
	public EndlessContentListAdapter				adapter;
	protected Content								content;
	protected Bundle								fragmentArgs;
	/**
	 * Item for the upcoming content from onNext, or null. It is appended after each load and is
	 * what onClick opens.
	 */
	private ContentListItemBase<T>					nextContent;
	/**
	 * Non-null only while a batch is being collected: addItem buffers into it, and
	 * flushPendingItems hands it over and resets it to null on the UI thread.
	 */
	private ArrayList<ContentListItem<T>>			pendingItems;
	/**
	 * Kept only when the restored arguments carry a channel, a feed or an item list.
	 */
	private FeedAutoPlayer							navigator;
	private String									shareUrl;
	private String									contentTitle;
	private AnimationImageView						loadingView;
	private ContentDetailsPresenter					detailsPresenter;

	public static Bundle createArguments(final Content content, final ChannelPage channel, final ContentManager.ContentList<? extends Content> feed, final ArrayList<? extends Content> items, final int current)
	{
		return FeedAutoPlayer.createArguments(channel, feed, items, current, false, content);
	}

	protected ContentListAdapter.Style getListStyle()
	{
		return null;
	}

	@Override
	protected final View createContentView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		View view;

		final int id = getLayoutId();
		// A layout id of 0 makes a bare ListView with id list the whole root, which setupViews
		// recognises by checking the root's id.
		if(id == 0)
		{
			view = new ListView(inflater.getContext());
			view.setId(R.id.list);
			view.setBackgroundResource(R.drawable.content_list_fragment_background);
		}
		else
		{
			view = super.createContentView(inflater, container, savedInstanceState);
		}

		return view;
	}

	protected int getLayoutId()
	{
		return R.layout.content_list_fragment;
	}

	@Override
	protected final void setupTabletLayout()
	{
		setupViews();
	}

	@Override
	protected final void setupPhoneLayout()
	{
		setupViews();
	}

	protected void setupViews()
	{
		listView = rootView.getId() == R.id.list ? (ListView) rootView : (ListView) rootView.findViewById(R.id.list);

		final List<ContentListItem<T>> items = getItems();
		// The subclass's initial items are passed to the adapter; this class supplies null.
		adapter = activity.createAdapter(listView, null, items, getListStyle());
		listView.setTag(this);

		activity.getSlidingMenu().addWindowInsetsListener(this);

		// The scrap-heap callback is registered only on API level N and above; onMovedToScrapHeap
		// uses it to notify recycled video views.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
		{
			listView.setRecyclerListener(this);
		}
		listView.setAdapter(adapter);
		loadingView = (AnimationImageView) rootView.findViewById(R.id.loading);

		// The presenter shares the list adapter, so the items it receives line up with what the
		// list shows.
		detailsPresenter = new ContentDetailsPresenter();
		detailsPresenter.adapter = adapter;
	}

	@Override
	public void onDetach()
	{
		activity.getSlidingMenu().removeWindowInsetsListener(this);
		// Pairs with the registration that detailsPresenter makes in addItems.
		MemberContentRequest.removeListener(detailsPresenter);

		super.onDetach();
	}

	protected List<ContentListItem<T>> getItems()
	{
		return null;
	}

	@Override
	public void setTopContent(final boolean enabled)
	{
		super.setTopContent(enabled);
		if(enabled)
		{
			// Only enabling refreshes the presenter.
			detailsPresenter.refresh();
		}
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState)
	{
		// Once content has loaded, the arguments are not parsed again and nothing is reloaded.
		if(contentLoaded)
		{
			super.onActivityCreated(savedInstanceState);
		}
		else
		{
			final Bundle args = getArguments();
			fragmentArgs = args;

			if(args != null)
			{
				boolean validArgs = false;

				// see if we need to set up the feed auto player
				final FeedAutoPlayer navigator = new FeedAutoPlayer(this, activity);
				navigator.restoreState(args);
				// The auto player is kept only when it has something to navigate; otherwise it
				// serves only to read back content.
				if(navigator.channel != null || navigator.feed != null || navigator.items != null)
				{
					this.navigator = navigator;
				}

				content = navigator.content;
				// Without navigator content, the "content" argument is used, and this branch
				// always allows a load even when that argument is missing.
				if(content == null)
				{
					// see if the parent class cares about a specific piece of content(s)
					content = args.getParcelable("content");
					if(DebugLog.debugEnabled)
					{
						if(content != null)
						{
							DebugLog.logTrace(fragmentClass, "Content Type: " + content.type + ", ID: " + content.id + ", URI: " + content.uri + ", Title: " + content.title);
						}
					}

					if(content != null)
					{
						shareUrl = CatalogUtils.resolveContentUrl(content.shareUrl, content.id);
						contentTitle = content.title;
					}
					validArgs = true;
				}
				else
				{
					shareUrl = CatalogUtils.resolveContentUrl(content.shareUrl, content.id);
					contentTitle = content.title;
				}

				// A module argument is read only if none is set yet, and reading it also allows a
				// load. So a load is skipped only when the navigator supplied content and a module
				// was already present.
				if(module == null)
				{
					module = args.getParcelable("module");
					if(DebugLog.debugEnabled)
					{
						if(module != null)
						{
							DebugLog.logTrace(fragmentClass, "Content Type: " + module.getClass().getSimpleName() + ", ID: " + module.id + ", URI" + module.uri + ", Title: " + module.name);
						}
					}
					validArgs = true;
				}

				super.onActivityCreated(savedInstanceState);

				if(validArgs)
				{
					loadContent();
				}
			}
			else
			{
				super.onActivityCreated(savedInstanceState);
			}
		}
	}

	@Override
	public void onPause()
	{
		if(navigator != null)
		{
			// Delayed auto-advance is cancelled while paused; onResume asks the navigator for more
			// if it has run out.
			navigator.cancelDelayed();
		}
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		if(navigator != null)
		{
			navigator.requestMoreIfExhausted();
		}
	}

	/**
	 * Content takes priority over a module: a SlugContent built from its type, id and title loads
	 * the modules. Results come back through onLoaded or onError. With neither set, nothing
	 * happens and the loading indicator is not shown.
	 */
	protected final void loadContent()
	{
		if(content != null)
		{
			// we need to do a full load for this content
			showLoading(true);
			final SlugContent details = new SlugContent(content.type, content.id, content.title);
			details.loadModules(this, null);
		}
		else if(module != null)
		{
			showLoading(true);
			module.loadModules(this, null);
		}
	}

	@Override
	public final void onError(ContentBase source, String error, Object userValue)
	{
		showLoading(false);
		DebugLog.logInfo(fragmentClass, "Error onLoadContentDetailError: " + error);
	}

	@Override
	public final void onLoaded(ContentBase source, ArrayList<PageModule> modules, Object userValue)
	{
		// The clear and the later flush both go through runOnUiThread, so the old items are
		// removed before the new batch lands. Creating the buffer here means onModulesLoaded does
		// not flush on its own, so the module items and the next item arrive together in the
		// single final flush.
		clearAdapter();
		initPendingItems();
		onModulesLoaded(modules);
		showLoading(false);
		if(nextContent != null)
		{
			addItem(nextContent);
		}
		else if(navigator != null)
		{
			navigator.requestNextFeed();
		}
		flushPendingItems();
	}

	protected void onModulesLoaded(ArrayList<PageModule> modules)
	{
		if(modules != null && modules.size() > 0)
		{
			// True only when this call created the buffer, in which case this method also flushes
			// it.
			boolean pending = initPendingItems();

			boolean article = false;
			// A first pass only checks whether the current content is an article, stopping at the
			// first one it finds.
			for(final PageModule module : modules)
			{
				if(module instanceof CurrentContentResponse)
				{
					final CurrentContentResponse playerModule = (CurrentContentResponse) module;
					if(playerModule.currentContent.type == Content.ContentType2.ARTICLE)
					{
						article = true;
						break;
					}
				}
			}

			for(final PageModule module : modules)
			{
				List<ContentListItem<T>> items = activity.createItemCreator().newViewingItems(module);
				if(items != null)
				{
					for(final ContentListItem<T> item : items)
					{
						// For an article page, each content item is marked selected before it is
						// added; other items are added unchanged.
						if(!article || !(item instanceof ContentListItemBase))
						{
							addItem(item);
						}
						else
						{
							ContentListItemBase<T> contentItem = (ContentListItemBase<T>) item;
							contentItem.selected = true;
							addItem(contentItem);
						}
					}
				}
			}

			if(pending)
			{
				flushPendingItems();
			}
		}

		// Reached even when no modules arrived, so the adapter is told that adding has finished in
		// every case.
		adapter.setDoneAddingItems();
	}

	private void showLoading(final boolean show)
	{
		// Skipped when there is no loading view or the activity is gone.
		if(loadingView != null && isActivityAlive())
		{
			activity.runOnUiThread(new Runnable()
			{

				@Override
				public void run()
				{
					loadingView.showAnimation(show);
				}
			});
		}
	}

	@Override
	public final void onNext(Content content, boolean immediate)
	{
		// A null content clears the next item. With immediate set, the item is only stored and the
		// next onLoaded appends it; otherwise it is appended at once and the list is refreshed.
		if(content == null)
		{
			nextContent = null;
		}
		else
		{
			@SuppressWarnings("unchecked")
			ContentListItem<T> item = activity.createItemCreator().newItem(content, ContentListAdapter.ItemStyle.NEXT);
			nextContent = (ContentListItemBase<T>) item;
			// Clicks on the next item come back to onClick.
			nextContent.clickListener = this;

			if(!immediate && CatalogUtils.isActivityAlive(activity))
			{
				activity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						addItem(nextContent);
						adapter.notifyDataSetChanged();
					}
				});
			}
		}
	}

	@Override
	public void onClick(final View view)
	{
		if(navigator != null)
		{
			// With a navigator, the feed, item list and position carry over; without one, the
			// selected channel is passed with index 0.
			activity.openContent(nextContent, null, navigator.feed, navigator.items, navigator.index);
		}
		else
		{
			activity.openContent(nextContent, activity.catalogController.getSelectedChannel(), null, null, 0);
		}

		DailyTracker.trackEventWithValue("NextContent", "next_content", nextContent.type.name);
	}

	private boolean initPendingItems()
	{
		boolean pending = false;

		// Returns true only when it created the buffer, which tells nested callers whether they
		// own the flush.
		if(pendingItems == null)
		{
			pendingItems = new ArrayList<>();
			pending = true;
		}

		return pending;
	}

	protected final void clearAdapter()
	{
		if(isActivityAlive())
		{
			activity.runOnUiThread(new Runnable()
			{
				public void run()
				{
					adapter.getWrappedAdapter().clearItems();
				}
			});
		}
	}

	private void flushPendingItems()
	{
		if(pendingItems != null && isActivityAlive())
		{
			activity.runOnUiThread(new Runnable()
			{
				public void run()
				{
					// The overridable addItems goes to the list, and the presenter receives the
					// same batch.
					addItems(pendingItems);
					detailsPresenter.addItems(pendingItems);
					pendingItems = null;
				}
			});
		}
	}

	protected void addItems(final ArrayList<ContentListItem<T>> items)
	{
		adapter.getWrappedAdapter().addItems(items);
	}

	protected final void addItem(final ContentListItem<T> item)
	{
		if(pendingItems != null)
		{
			pendingItems.add(item);
		}
		else
		{
			// Outside a batch, each item is posted as its own one-element list, and it is dropped
			// if the activity is not alive.
			final ArrayList<ContentListItem<T>> batch = new ArrayList<>(1);
			batch.add(item);
			if(isActivityAlive())
			{
				activity.runOnUiThread(new Runnable()
				{
					public void run()
					{
						adapter.getWrappedAdapter().addItems(batch);
						detailsPresenter.addItems(batch);
					}
				});
			}
		}
	}

	@Override
	public final String getSubheading()
	{
		return isArticle() ? contentTitle : null;
	}

	@Override
	public final String getHeading()
	{
		// Both headings are null for anything that is not an article.
		return isArticle() ? shareUrl : null;
	}

	protected boolean isArticle()
	{
		return false;
	}

	@Override
	public void onMovedToScrapHeap(View view)
	{
		// Recycled rows without a video view are ignored.
		VideoView video = (VideoView) view.findViewById(R.id.video);
		if(video != null)
		{
			video.onMultiWindowChanged();
		}
	}

	@Override
	public void onGlobalWindowInsetsUpdated()
	{
		// The adapter is null until setupViews has run, so earlier inset updates are skipped.
		if(adapter != null)
		{
			adapter.getWrappedAdapter().updateSize();
		}
	}
}
