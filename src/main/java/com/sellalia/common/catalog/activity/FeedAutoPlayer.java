/*
 * Tracks what should auto-play next from a channel, a feed or a plain item list. createArguments
 * packs the source, its index and the current content into a Bundle, and restoreState unpacks it
 * once into channel, feed, items and index, where index points at the item after the current one.
 * notifyCurrent reports the item at index, wrapping to the first, to the listener whenever it
 * differs from the last one reported. When the items run out, requestMoreIfExhausted loads more
 * from the feed; onLoaded reports the new next item or keeps loading while the feed has more, and
 * onLoadFailed retries through a RetryBackoff.
 */
package com.sellalia.common.catalog.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Parcelable;

import com.sellalia.common.catalog.feed.ChannelPage;
import com.sellalia.common.catalog.feed.ContentListResponse;
import com.sellalia.common.catalog.util.CatalogUtils;
import com.sellalia.common.network.content.Content;
import com.sellalia.common.network.content.ContentManager;
import com.sellalia.common.util.DebugLog;
import com.sellalia.common.util.RetryBackoff;
import com.sellalia.common.view.thumbnail.ThumbnailContent;

import java.util.ArrayList;

/**
 * Controls the auto-playing of a series of content items taken from a feed or a
 * {@link ChannelPage}.
 */
public class FeedAutoPlayer implements ContentManager.LoadCallback<Content>
{
    public interface FeedNextListener
    {
        void onNext(Content next, boolean autoPlay);
    }

    private final FeedNextListener listener;
    private final Activity activity;
    /**
     * Non-null only while a retry after a failed load is pending; cancelDelayed clears it.
     */
    private RetryBackoff delayedRunner;

    public ChannelPage channel;
    public ContentManager.ContentList<Content> feed;
    public ArrayList<? extends Content> items;
    /**
     * Position in items of the next item to play, one past the current content.
     */
    public int index;
    /**
     * Last item passed to the listener, used to suppress repeat notifications.
     */
    public Content nextContent;
    public Content content;

    /**
     * Set when the items restored from the bundle are few and already used up, so more need to be loaded.
     */
    public boolean loadingMore;

    /**
     * Set by restoreState when neither a feed nor items came with the content; the fragment then
     * plays its related items next.
     */
    public boolean useRelatedItems;

    public FeedAutoPlayer(FeedNextListener listener, Activity activity)
    {
        // The listener is required because notifyCurrent calls it without checking.
        if (listener == null) throw new NullPointerException("FeedNextListener cannot be null");
        this.listener = listener;
        this.activity = activity;
    }

    public static Bundle createArguments(ChannelPage channel, ContentManager.ContentList<? extends Content> feed,
            ArrayList<? extends Content> items, int index, boolean fromExternal, Content content)
    {
        Bundle args = new Bundle();

        // With nothing to play an empty Bundle is returned.
        if (content != null || channel != null || feed != null || items != null)
        {
            // Only one source is stored, with a channel taking precedence over a feed and a feed
            // over items.
            if (channel != null)
            {
                args.putInt("playChannel", channel.channelId);

                // store the module when the channel is not known to the controller
                if (ChannelListController.getChannelById(channel.channelId) == null)
                {
                    ContentListResponse discoverModule = channel.contentList;
                    if (discoverModule != null) args.putParcelable("contentModule",
                            discoverModule);
                }
            }
            else if (feed != null)
            {
                // A parcelable feed is stored whole; any other feed contributes only its current
                // items, which are stored even when empty, after the error is logged.
                if (feed instanceof Parcelable)
                {
                    args.putParcelable("playFeed", (Parcelable) feed);
                }
                else
                {
                    if ((feed.getItems() == null || feed.getItems().size() == 0))
                    {
                        DebugLog.logException(FeedAutoPlayer.class, "No items in feed",
                                new RuntimeException());
                    }
                    args.putParcelableArrayList("playItems", feed.getItems());
                }
            }
            else if (!CatalogUtils.isEmptyList(items))
            {
                args.putParcelableArrayList("playItems", items);
            }
            else
            {
                if (fromExternal) DebugLog.logTrace(FeedAutoPlayer.class, "content comes from external");
            }

            // Stored whichever source was chosen; restoreState reads it back as the current
            // position.
            args.putInt("playIndex", index);
            if (content != null) args.putParcelable("content", content);
        }
        return args;
    }

    @SuppressWarnings("unchecked")
    public final void restoreState(Bundle restore)
    {
        // Runs only while no content is set, so a repeat call does nothing.
        if (content == null)
        {
            content = (Content) restore.getParcelable("content");

            int saveIndex = restore.getInt("playIndex");
            // Index points past the saved item, so a saved index of 2 continues from item 3.
            this.index = saveIndex + 1;

            // Zero means no channel was stored.
            int channelId = restore.getInt("playChannel", 0);
            if (channelId != 0)
            {
                channel = ChannelListController.getChannelById(channelId);
                if (channel != null)
                {
                    this.feed = channel.contentList;
                }
                else
                {
                    // fall back to the module stored in the bundle
                    this.feed = (ContentManager.ContentList<Content>) restore.getParcelable("contentModule");
                }
            }
            else
            {
                channel = null;
                this.feed = null;
            }
            // A parcelled feed is used when no channel supplied one.
            if (feed == null) feed = (ContentManager.ContentList<Content>) restore.getParcelable("playFeed");

            if (feed != null)
            {
                items = feed.getItems();
                // isExhausted compares saveIndex + 1 with the size and is true for null items, so
                // get(saveIndex) stays in range.
                if (saveIndex >= 0 && !isExhausted())
                {
                    ThumbnailContent fromIndex = items.get(saveIndex);
                    // The item at the saved index becomes the content when none was stored or when
                    // it has the same id.
                    if (content == null || ((Content) fromIndex).id == content.id) content = (Content) fromIndex;
                }
                // continue after the restored content's position in the items
                if (items != null && content != null)
                {
                    // Matching by id moves index past the content wherever it now sits; with no
                    // match the saved index + 1 stays.
                    for (int i = 0, count = items.size(); i < count; i++)
                    {
                        if (content.id == items.get(i).id)
                        {
                            this.index = i + 1;
                            break;
                        }
                    }
                }
            }
            loadingMore = false;
            // Plain items are read only when no feed supplied any.
            if (items == null)
            {
                items = restore.getParcelableArrayList("playItems");
                // Fewer than 5 items, all used up, marks loadingMore: with 3 items and index 3 it
                // is set, with 5 items it is not.
                if (items != null && this.index >= items.size() && items.size() < 5) loadingMore = true;
            }

            // Neither a feed nor any items leaves the related items to play.
            useRelatedItems = feed == null && CatalogUtils.isEmptyList(items);
            // Restoring reports the next item with autoPlay true.
            notifyCurrent(true);
        }
    }

    @SuppressWarnings("unchecked")
    public final void notifyCurrent(boolean autoPlay)
    {
        // determine the current content to be auto-played
        Content next;
        // No items gives null, which is still reported if something else was reported before.
        if (CatalogUtils.isEmptyList(items)) next = null;
        else
        {
            // Past the end it wraps: with 4 items and index 4, item 0 is next.
            if (index < items.size()) next = items.get(index);
            else
                // last item, back to the beginning
                next = items.get(0);
        }
        // Compared by reference, so the listener hears only a change.
        if (next != this.nextContent)
        {
            this.nextContent = next;
            listener.onNext(this.nextContent, autoPlay);
        }
    }

    public final void requestMoreIfExhausted()
    {
        boolean exhausted = isExhausted();
        if (exhausted)
        {
            requestNextFeed();
        }
    }

    public final void cancelDelayed()
    {
        if (delayedRunner != null)
        {
            RetryBackoff runner = delayedRunner;
            // Pending retries are dropped and the attempt count is reset, so the next failure
            // starts a fresh backoff.
            runner.handler.removeCallbacksAndMessages(null);
            runner.attempt = 0;
            delayedRunner = null;
        }
    }

    public final boolean isExhausted()
    {
        return items == null || index >= items.size();
    }

    public final void requestNextFeed()
    {
        // Without a feed nothing more can be loaded; this object receives the result, with no
        // context.
        if (feed != null)
        {
            ContentManager.loadItemsWithCallback(feed, activity, true, this, null);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public final void onLoaded(ContentManager.ContentList<Content> list, ArrayList<Content> items, Object context)
    {
        // re-assign our list of items if they've changed
        this.items = items;
        // check again if we've run out of items
        if (!isExhausted())
        {
            // A usable item ends any retrying and is reported without autoPlay.
            cancelDelayed();
            notifyCurrent(false);
        }
        else if (list.hasMore())
        {
            // more items are available, so request them
            cancelDelayed();
            // Still exhausted but the feed has more, so another page is loaded; otherwise loading
            // stops.
            requestNextFeed();
        }
    }

    @Override
    public final void onLoadFailed(ContentManager.ContentList<Content> list, Object context)
    {
        // One RetryBackoff is kept across failures so its schedule can advance; each failure asks
        // it to schedule requestNextFeed again.
        if (delayedRunner == null)
        {
            delayedRunner = new RetryBackoff(new Runnable()
            {
                @Override
                public void run()
                {
                    requestNextFeed();
                }
            });
        }
        delayedRunner.scheduleNext();
    }
}
