/*
 * Plays a playlist as a sequence of videos inside the video detail screen. Binding the playlist
 * content fetches it, onLoaded stores it, and selectFirstItem fills the thumbnail strip and starts
 * item 0. Every later change goes through selectItem: a thumbnail click, a retry, the end of a
 * video or a replay. selectItem posts main-thread work that updates the texts, binds and plays the
 * item, and sends a stats pixel. selectedIndex is the shared state, and posted work is dropped if
 * the index changed before it ran. After the last item, playlistEnded hides the thumbnails and
 * stops the extra video height until replay.
 */
package com.sellalia.common.catalog.contentdetails;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.sellalia.common.analytics.StatsPixel;
import com.sellalia.common.catalog.R;
import com.sellalia.common.catalog.activity.adapters.ThumbnailGridAdapter;
import com.sellalia.common.catalog.content.CatalogContent;
import com.sellalia.common.catalog.tracking.DailyTracker;
import com.sellalia.common.catalog.util.CatalogUtils;
import com.sellalia.common.catalog.view.ScrollingTextView;
import com.sellalia.common.network.content.Content;
import com.sellalia.common.network.content.ContentBase;
import com.sellalia.common.network.content.PageModule;
import com.devsmart.android.ui.HorizontalListView;

import java.util.ArrayList;

public final class PlaylistFragment extends VideoDetailFragment {
  // layout elements
  private View thumbnailsFrame, thumbnailsOverlay;
  private HorizontalListView thumbnailsList;
  /**
   * Created in either layout setup. selectItem's posted work and selectFirstItem use it without a
   * null check.
   */
  private ThumbnailGridAdapter thumbnailAdapter;
  private ScrollView detailsScroll;

  // playback parameters
  private int selectedIndex = -1;
  /**
   * Set when the last item ends and cleared by replay. While it is false, computeVideoHeight adds
   * 60dp.
   */
  private boolean playlistEnded;
  /** The loaded playlist; currentVideo is, as in the detail code, the item playing. */
  private CatalogContent playlist;

  /** Returns the selected playlist item, or null if the index is out of range. */
  private @Nullable
  CatalogContent getSelectedItem() {
    // The upper bound is childrenCount, not playlistContents.size(). Without a playlist, or
    // for any index outside 0..childrenCount-1, this gives null.
    return (selectedIndex >= 0 && playlist != null && selectedIndex < playlist.childrenCount) ?
        playlist.playlistContents.get(selectedIndex) : null;
  }

  @Override
  protected void bindContent(final Content video) {
    super.bindContent(video);
    // Runs for the playlist and again for every selected item, because selectItem calls
    // bindContent. Only the playlist's own call asks for the playlist.
    if (video.type == Content.ContentType2.PLAYLIST) fetchContent(Content.ContentType2.PLAYLIST, true);
  }

  @Override
  protected void setupTabletLayout() {
    super.setupTabletLayout();

    // Both layouts look up the same thumbnail views and build the same adapter. The phone layout
    // also swaps in the scrolling playlist header.
    thumbnailsFrame = rootView.findViewById(R.id.playlist_thumbnails_frame);
    thumbnailsList = (HorizontalListView) thumbnailsFrame.findViewById(R.id.playlist_thumbnails_list);
    thumbnailsOverlay = rootView.findViewById(R.id.playlist_thumbnails_frame_overlay);

    thumbnailsFrame.setVisibility(View.VISIBLE);
    thumbnailAdapter = new ThumbnailGridAdapter(activity, R.layout.playlist_video_item,
        R.dimen.content_description_padding, R.dimen.playlist_thumbnail_spacing, true);
    thumbnailsList.setAdapter(thumbnailAdapter);
    thumbnailsList.setOnItemClickListener(this);

    // At setup, playlist may still be null. selectFirstItem then fills nothing, and onLoaded runs
    // it again once content arrives.
    selectFirstItem();

    videoView.setLoading(true);
  }

  @Override
  protected void setupPhoneLayout() {
    super.setupPhoneLayout();

    detailsScroll = (ScrollView) rootView.findViewById(R.id.details_frame);

    View standardHeader = rootView.findViewById(R.id.header_standard_frame);
    View playlistHeader = rootView.findViewById(R.id.header_playlist_frame);
    ScrollingTextView playlistHeaderText = (ScrollingTextView) playlistHeader.findViewById(R.id.playlist_header_text);

    thumbnailsFrame = rootView.findViewById(R.id.playlist_thumbnails_frame);
    thumbnailsList = (HorizontalListView) thumbnailsFrame.findViewById(R.id.playlist_thumbnails_list);
    thumbnailsOverlay = rootView.findViewById(R.id.playlist_thumbnails_frame_overlay);

    standardHeader.setVisibility(View.GONE);
    playlistHeader.setVisibility(View.VISIBLE);

    // The header text scrolls from time 0 at a speed read from a dimension, then waits 1000 ms
    // before repeating. A handler on the main looper is created only if the view has none.
    final int pixelsPerSecond = getResources().getDimensionPixelSize(R.dimen.playlist_header_scroll_pixels_per_second);
    playlistHeaderText.scrollStartTime = 0;
    playlistHeaderText.repeatDelay = 1000L;
    playlistHeaderText.scrollPixelsPerSecond = pixelsPerSecond;
    playlistHeaderText.checkFit = true;
    if (playlistHeaderText.handler == null) {
      playlistHeaderText.handler = new Handler(Looper.getMainLooper());
    }
    playlistHeaderText.setText(heading);

    thumbnailsFrame.setVisibility(View.VISIBLE);
    thumbnailAdapter = new ThumbnailGridAdapter(activity, R.layout.playlist_video_item,
        R.dimen.content_description_padding, R.dimen.playlist_thumbnail_spacing, true);
    thumbnailsList.setAdapter(thumbnailAdapter);
    thumbnailsList.setOnItemClickListener(this);

    selectFirstItem();

    videoView.setLoading(true);
  }

  /** Resets the selection to the first playlist item and fills the thumbnail list. */
  private void selectFirstItem() {
    // The index is set before the lookup, because getSelectedItem reads selectedIndex.
    selectedIndex = 0;
    final Content video = getSelectedItem();
    if (video != null) {
      // Every playlist item goes into the adapter, and item 0's thumbnails are shown before it is
      // selected with force.
      thumbnailAdapter.addAll(playlist.playlistContents);
      currentThumbnailUrl = video.getThumbnailUrl(activity, false);
      showReplayThumbnail(video.getThumbnailUrl(activity, true));
      selectItem(selectedIndex, true);
    }
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();

    thumbnailsFrame = null;
    thumbnailsList = null;
    thumbnailAdapter = null;
    thumbnailsOverlay = null;
    detailsScroll = null;
  }

  /** Adds 60dp to the video height until the playlist has ended. */
  @Override
  protected final int computeVideoHeight(final boolean isLandscape, final int w, final int h, final DisplayMetrics displayMetrics) {
    int videoHeight = super.computeVideoHeight(isLandscape, w, h, displayMetrics);
    if (!playlistEnded) {
      final float scale = displayMetrics.density;
      // For example, with density 2.0 and a base height of 400 px this gives 520 px. The int cast
      // drops any fraction.
      videoHeight = (int) (videoHeight + 60 * scale);
    }
    return videoHeight;
  }

  @Override
  public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
    if (parent == thumbnailsList) {
      // Clicking the item already selected is not tracked. selectItem without force then does
      // nothing either.
      if (position != selectedIndex) {
        DailyTracker.trackEventWithValue("Playlist", "thumb_click", Integer.toString(position));
      }
      selectItem(position, false);
    } else {
      super.onItemClick(parent, view, position, id);
    }
  }

  @Override
  public void onRetryRequested() {
    // With no playlist loaded yet, the retry fetches it again. Otherwise it forces the current
    // item to reload.
    if (playlist == null) {
      videoView.setLoading(true);
      fetchContent(Content.ContentType2.PLAYLIST, true);
    } else {
      selectItem(selectedIndex, true);
    }
  }

  /** The playlist's item count, reported with each item's pixel. */
  private Integer getCaptionCount() {
    // Unboxes playlist.childrenCount, so it needs a loaded playlist.
    return playlist.childrenCount;
  }

  /** Runs the display work on the main thread after the current event, once views have settled. */
  private void runWhenReady(Runnable work) {
    CatalogUtils.postToMainThread(work);
  }

  private void selectItem(final int index, final boolean force) {
    // The item is reselected only if the index differs or force is set. The flag suppressAutoNext
    // is reset for each new selection.
    if (index != selectedIndex || force) {
      selectedIndex = index;
      suppressAutoNext = false;
      runWhenReady(new Runnable() {
        @Override
        public final void run() {
          final CatalogContent video = getSelectedItem();
          // Work is skipped if the view is gone or the index is out of range. It is also skipped
          // if a later call changed selectedIndex, so after clicks on 2 then 3, the run for 2 does
          // nothing.
          if (rootView != null && index == selectedIndex && video != null) {
            if (inBreak) {
              showSponsorToast();
            }

            thumbnailAdapter.selectedPosition = index;
            thumbnailAdapter.notifyDataSetChanged();

            final TextView titleText = (TextView) rootView.findViewById(R.id.title);
            final TextView descriptionText = (TextView) rootView.findViewById(R.id.description);

            contentId = video.id;
            heading = video.title;
            subheading = video.description;
            // For example, an item titled "Intro" gives "Playlist: Intro".
            currentTitle = "Playlist: " + heading;
            shareUrl = CatalogUtils.resolveContentUrl(video.shareUrl, contentId);

            // The content id, headings and share URL are set first, so the activity's detail
            // refresh sees the new item's values.
            activity.refreshDetailFragment();

            if (detailsScroll != null) {
              detailsScroll.scrollTo(0, 0);
            }
            titleText.setText(heading);
            // The description is trimmed, then stripped of HTML, then XML-unescaped, in that
            // order.
            descriptionText.setText(CatalogUtils.unescapeXml(CatalogUtils.stripHtml(subheading.trim())));

            seriesName = video.seriesName2;
            commentCount = video.commentCount;
            // This re-enters this class's bindContent, which binds the item's labels; only the
            // playlist's own bind asks for the playlist.
            bindContent(video);

            final String thumbnailUrl = video.getThumbnailUrl(activity, true);
            // currentVideo and currentContent both point at the item before playback starts.
            currentVideo = currentContent = video;
            playVideo(currentContent, currentTitle, thumbnailUrl);

            // Each selection sends one pixel. It carries the playlist's title as request id, the
            // playlist's id, its item count and the selected position.
            new StatsPixel.StatsPixelBuilder().setSiteId(1).
                setRequestId(playlist.title).includeDeviceInfo().setType(StatsPixel.StatsType.PLAYLIST).
                setValid(true).setContentId(playlist.id).requireContent().setCaptionCount(getCaptionCount()).
                setPosition(index).setRequestType(Content.ContentType2.PLAYLIST).
                send();

            // lazily create the list's helper and pass it the selected index
            final HorizontalListView list = thumbnailsList;
            if (list.e == null) {
              list.e = list.new b_2();
            }
            list.e.a(index);
          }
        }
      });
    }
  }

  @Override
  public void onPlayerReset() {
    // The overlay over the thumbnails shows only while autoPlay is on.
    thumbnailsOverlay.setVisibility(autoPlay ? View.VISIBLE : View.GONE);
  }

  @Override
  public void onVideoEnded(Object playbackItem) {
    // Moves on to the next item until the last one. Then it marks the end, hides the thumbnails
    // and lets the superclass handle the finished video.
    if (selectedIndex + 1 < playlist.playlistContents.size()) {
      selectItem(selectedIndex + 1, false);
    } else {
      playlistEnded = true;
      thumbnailsFrame.setVisibility(View.GONE);
      super.onVideoEnded(playbackItem);
    }
  }

  @Override
  public void replay() {
    // Resets the end flag and shows the thumbnails again, then forces item 0 before the superclass
    // replay runs.
    playlistEnded = false;
    thumbnailsFrame.setVisibility(View.VISIBLE);
    selectItem(0, true);
    super.replay();
  }

  @Override
  public void onLoaded(ContentBase contentBase, ArrayList<PageModule> secondaryModules, Object responseContent) {
    super.onLoaded(contentBase, secondaryModules, responseContent);
    // The playlist is whatever super.onLoaded left in currentContent.
    playlist = currentContent;
    // selectFirstItem touches the adapter and views, so it is run on the main thread.
    CatalogUtils.runOnMainThreadNow(new Runnable() {
      @Override
      public final void run() {
        selectFirstItem();
      }
    });
  }
}
