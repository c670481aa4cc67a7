/*
 * Shows a content page with a video frame above the list of items, building on the generic content
 * list fragment. While it is active, the fragment is registered as a video listener (held by weak
 * reference) and as an account listener. When the membership level changes, it reloads the whole
 * page on the main thread. setTopContent adds or removes the video frame and shows a
 * click-blocking view while the frame is out. The first feed found among the loaded modules
 * supplies further pages to the endless catalog adapter through getItems. List scrolling also
 * moves a background image.
 */
package com.sellalia.common.catalog.contentdetails;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.sellalia.common.catalog.R;
import com.sellalia.common.catalog.billing.ListenerHost;
import com.sellalia.common.catalog.feed.AccountManager;
import com.sellalia.common.catalog.feed.ContentListResponse;
import com.sellalia.common.catalog.util.CatalogUtils;
import com.sellalia.common.catalog.view.contentlist.EndlessCatalogAdapter;
import com.sellalia.common.media.video.VideoView;
import com.sellalia.common.network.ImageDownloader;
import com.sellalia.common.network.MembershipManager.MembershipLevel;
import com.sellalia.common.network.content.Content;
import com.sellalia.common.network.content.ContentListModule;
import com.sellalia.common.network.content.ContentManager;
import com.sellalia.common.network.content.PageModule;
import com.sellalia.common.util.DebugLog;
import com.sellalia.common.view.contentlist.ContentListAdapter;
import com.sellalia.common.view.image.DownloadedImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Content page with a video frame at the top and a list of items below
 */
@SuppressWarnings("ALL")
public final class CdpContentFragment<T extends Enum<T> & ContentListAdapter.ContentListItemType<T>>
		extends ContentListFragment<T>
		implements AccountManager.AccountListener, ListenerHost.VideoListener, EndlessCatalogAdapter.ItemSource<T>, ImageDownloader.ImageDownloadListener, ContentListAdapter.OnItemScrollListener<T>
{
	/**
	 * True while the video frame is attached to the root view. It starts true because the layout
	 * already contains the frame; setTopContent keeps it in sync with each add and remove.
	 */
	private boolean					videoFrameAttached;
	/**
	 * Visible only while the video frame is detached from the root; setTopContent hides it again
	 * when the frame returns.
	 */
	private View					clickConsumer;
	private VideoView				video;
	private View					videoFrame;
	/**
	 * Membership level that the current list was loaded under. It stays null until the first
	 * registration, which only records it; later registrations compare against it.
	 */
	private MembershipLevel			feedState;
	/**
	 * Set from the first ContentListResponse module in onModulesLoaded; addItems and getItems page
	 * through it.
	 */
	private ContentListResponse		feed; // list that was loaded with this content
	private DownloadedImageView		backgroundImage;

	@Override
	public final void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Registration starts here and ends in onDetach, so the listener lists hold this fragment
		// only while it is attached.
		registerForUpdates(true);
		videoFrameAttached = true;
	}

	@Override
	public final void onDetach()
	{
		super.onDetach();
		registerForUpdates(false);
	}

	@Override
	public final void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	protected final ContentListAdapter.Style getListStyle()
	{
		return ContentListAdapter.Style.CDP;
	}

	@Override
	protected final int getLayoutId()
	{
		return R.layout.cdp_list_fragment;
	}

	@Override
	public final int getMenuMode(boolean sideMenuShowing)
	{
		return 4;
	}

	@Override
	public final void setupViews()
	{
		super.setupViews();
		// Removes the gap between rows so the items sit flush against each other.
		adapter.getWrappedAdapter().setItemSpacing(0);

		videoFrame = rootView.findViewById(R.id.video_frame);
		video = (VideoView) videoFrame.findViewById(R.id.video);

		// Only the endless catalog adapter can pull extra pages from this fragment and drive the
		// video view; any other adapter skips both steps.
		if(adapter instanceof EndlessCatalogAdapter)
		{
			final EndlessCatalogAdapter cadapter = (EndlessCatalogAdapter) adapter;
			cadapter.setItemSource(this);
			cadapter.getInnerAdapter().setVideoView(video);
		}

		clickConsumer = rootView.findViewById(R.id.clickConsumer);

		backgroundImage = (DownloadedImageView) rootView.findViewById(R.id.series_background);
		// Shifts the image's content down by one full screen height so it starts out of sight.
		// onItemScrolled later sets the offset from the scroll position.
		backgroundImage.setScrollY(-getResources().getDisplayMetrics().heightPixels);

	}

	@Override
	public final void setTopPadding(int padding)
	{
		// The activity hears about the new padding before the superclass applies it.
		activity.onTopMenuStateChanged(padding);

		super.setTopPadding(padding);

	}

	@Override
	public final void setTopContent(final boolean enabled)
	{
		// Acts only on a real change, so the frame is never added twice or removed when it is
		// absent.
		if(videoFrameAttached != enabled)
		{
			if(enabled)
			{
				clickConsumer.setVisibility(View.GONE);
				// The frame goes back at index 0, which makes it the root's first child, drawn
				// beneath the other children.
				adapter.notifyDataSetChanged();
				((ViewGroup) rootView).addView(videoFrame, 0);
			}
			else
			{
				clickConsumer.setVisibility(View.VISIBLE);
				((ViewGroup) rootView).removeView(videoFrame);
			}

			videoFrameAttached = enabled;
		}

		// When enabling finds a membership change, a full reload is already posted, so the
		// superclass refresh is skipped. Disabling always returns false, so the superclass step
		// always runs then.
		if(!registerForUpdates(enabled))
		{
			super.setTopContent(enabled);
		}
	}

	/**
	 * Puts this fragment into the shared weak-reference listener list at most once and drops
	 * cleared references along the way; the list is created on first use. Returns true only when
	 * enabling detects a membership change.
	 */
	private boolean registerForUpdates(boolean enabled)
	{
		boolean changed = false;

		if(enabled)
		{
			boolean found = false;
			if(ListenerHost.listeners == null)
			{
				ListenerHost.listeners = new ArrayList<>();
			}

			synchronized (ListenerHost.listeners)
			{
				Iterator<WeakReference<ListenerHost.VideoListener>> iter = ListenerHost.listeners.iterator();
				while(iter.hasNext())
				{
					ListenerHost.VideoListener listener = iter.next().get();
					if(listener == null)
					{
						iter.remove();
					}
					else
					{
						// The loop keeps going after a match so that every cleared reference is
						// still pruned.
						found = found || equals(listener);
					}
				}

				if(!found)
				{
					ListenerHost.listeners.add(new WeakReference<ListenerHost.VideoListener>(this));
				}
			}

			AccountManager.addListener(this);

			if(feedState != null)
			{
				changed = refreshIfMembershipChanged();
			}
			else
			{
				feedState = AccountManager.getMembershipLevel();
			}
		}
		else
		{
			ListenerHost.removeListener(this);
			AccountManager.removeListener(this);
		}

		return changed;
	}

	/**
	 * Compares the current membership level with the one the list was loaded under. On a
	 * difference, it stores the new level and posts a full reload; for example, a login that
	 * raises the level clears the list, reattaches the adapter and reloads the content. Returns
	 * whether a reload was posted.
	 */
	private boolean refreshIfMembershipChanged()
	{
		boolean changed = false;
		MembershipLevel mem = AccountManager.getMembershipLevel();
		if(mem != feedState)
		{
			feedState = mem;
			notifyTopContent(false);
			changed = true;

			CatalogUtils.postToMainThread(new Runnable()
			{
				@Override
				public void run()
				{
					// Reattaching the adapter after clearing resets the list view before
					// loadContent refills it.
					clearAdapter();
					listView.setAdapter(adapter);
					loadContent();
				}
			});
		}

		return changed;
	}

	@Override
	public final void onLoginStateChanged(final boolean loggedIn)
	{
		// The flag is ignored: only a change in membership level triggers a reload, so a login
		// that keeps the level does nothing.
		refreshIfMembershipChanged();
	}

	@Override
	protected final void addItems(final ArrayList<ContentListAdapter.ContentListItem<T>> items)
	{
		// Null or empty batches are dropped entirely, including the superclass add.
		if(items != null && items.size() > 0)
		{
			// check if there are any more related items
			if(!CatalogUtils.isTabletDevice() && feed != null)
			{
				List<?> related = feed.getItems();
				final boolean done = (related == null || related.isEmpty());
				final boolean catalog = adapter instanceof EndlessCatalogAdapter;
				if(!done && catalog)
				{
					// there are related items; display them
					((EndlessCatalogAdapter) adapter).setRequest(feed);
					adapter.restartAppending();
				}
			}

			super.addItems(items);
		}
	}

	@Override
	public final List<ContentListAdapter.ContentListItem<T>> getItems(ContentManager.ContentList<?> contentList)
	{
		List<ContentListAdapter.ContentListItem<T>> ret = new ArrayList<>();
		try
		{
			// Locking the list keeps two page fetches on the same feed from interleaving their
			// appends.
			synchronized(contentList)
			{
				final ContentListResponse feed = (ContentListResponse)contentList;

				final ContentListModule.ContentPager pager = feed.createPager();
				final int old = feed.getItems().size();
				final List<Content> items = pager.fetch();

				feed.addItems(items);
				// The pager's remaining count replaces the feed's, so the feed knows how much is
				// left after this page.
				feed.remainingCount = pager.remainingAmount;

				final int count = items.size();
				Content content;
				for(int i = 0; i < count; i++)
				{
					content = items.get(i);
					ret.add(activity.createItemCreator().newItem(content, ContentListAdapter.ItemStyle.DETAILS));
				}
			}
		}
		catch(final Exception e)
		{
			DebugLog.logWarn(ContentManager.class, "Error loading next page of feed items: " + e);
		}

		return ret;
	}

	@Override
	public final void onItemScrolled(ContentListAdapter.ContentListItem<T> item, int y)
	{
		if(backgroundImage != null)
		{
			// Offsets never go above zero: y = -120 gives -120, while y = 50 is clamped to 0.
			backgroundImage.setScrollY(Math.min(0, y));
		}
	}

	@Override
	protected final void onModulesLoaded(ArrayList<PageModule> modules)
	{
		// The feed is stored before the superclass call because that call's flush can reach
		// addItems, which reads it.
		for(final PageModule module : modules)
		{
			if(module instanceof ContentListResponse)
			{
				feed = (ContentListResponse) module;
				break;
			}
		}

		super.onModulesLoaded(modules);

		if(isActivityAlive())
		{
			activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					if(backgroundImage != null)
					{
						// The background is revealed only after modules arrive.
						backgroundImage.setVisibility(View.VISIBLE);
					}
				}
			});
		}
	}

	@Override
	protected final boolean isArticle()
	{
		return content != null && content.type == Content.ContentType2.ARTICLE;
	}

	@Override
	public final void onImageDownloadComplete(final ImageView view, final boolean success)
	{
		DebugLog.logDebug(getClass(), "Series background image download complete!");
	}

}
