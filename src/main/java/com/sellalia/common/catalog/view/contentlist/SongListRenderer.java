/*
 * Sizes and renders the all-songs music card inside a content list. On tablets the card spans two
 * columns and its height is one column's width at 16:9; elsewhere it takes the full list width and
 * its height grows with the number of songs. getView builds a nested ListView backed by
 * SongListAdapter and, when a view is recycled, refills that adapter's shared list. Clicks on
 * googlePlayText or googlePlayImage open the url in the view's tag or a default url, and a click
 * on a song opens that song's own url.
 */
package com.sellalia.common.catalog.view.contentlist;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.sellalia.common.BaseApplication;
import com.sellalia.common.catalog.R;
import com.sellalia.common.catalog.content.ChannelItem;
import com.sellalia.common.catalog.util.CatalogUtils;
import com.sellalia.common.util.AppUtils;
import com.sellalia.common.view.contentlist.BaseContentListItemRenderer;
import com.sellalia.common.view.contentlist.ContentListAdapter;
import com.sellalia.common.view.contentlist.ContentListAdapter.ContentListItem;
import com.sellalia.common.view.contentlist.ContentListAdapter.ContentListItemType;

import java.util.List;

/**
 * Renderer for all songs music list.
 */
public final class SongListRenderer<T extends Enum<T> & ContentListItemType<T>, I extends AllSongsListItem<T>> extends BaseContentListItemRenderer
        implements View.OnClickListener, AdapterView.OnItemClickListener {

    private final int headerHeight;
    private final int itemHeight;
    private final int itemSpacing;
    /**
     * Default url, loaded on first need, used when a clicked view's tag has no valid url.
     */
    private String allMusicUrl;

    public SongListRenderer() {
        Resources res = BaseApplication.getAppResources();
        headerHeight = res.getDimensionPixelSize(R.dimen.music_list_header_height);
        itemHeight = res.getDimensionPixelSize(R.dimen.music_item_height);
        // The resource holds half the spacing, so it is doubled to get the full gap.
        itemSpacing = 2 * res.getDimensionPixelSize(R.dimen.contentItem_item_half_spacing);
    }

    /**
     * Width of one column, using 3 columns in landscape and 5 otherwise. For example, 5 columns in
     * a 1000px list with 10px spacing give (1000 - 4*10)/5 = 192.
     */
    private static int computeItemSpan(ContentListAdapter<?> adapter) {
        final int columnCount = AppUtils.isLandscape(adapter.activity) ? 3 : 5;
        return (adapter.getListSpan() - (columnCount - 1) * adapter.getItemSpacing()) / columnCount;
    }

    @Override
    public final int getItemSize(ContentListAdapter adapter, ContentListItem item, int itemIndex, int rowIndex,
            int columnIndex) {
        AllSongsListItem<?> allSongsListItem = (AllSongsListItem<?>) item;
        int songCount = allSongsListItem.songs.size();
        // With no songs the card takes no space.
        if (songCount == 0) {
            return 0;
        } else if (AppUtils.isTabletDevice()) {
            // The aspect ratio, 16:9 on tablets.
            return (int) (computeItemSpan(adapter) * 1.7777778f);
        } else {
            // For example, a 40px header, 3 songs of 60px and 8px spacing give 40 + 180 + 8 = 228.
            return headerHeight + songCount * itemHeight + itemSpacing;
        }
    }

    @Override
    public final int getItemSpanMax(ContentListAdapter adapter, ContentListItem item, int itemIndex,
            int rowIndex, int columnIndex) {
        return AppUtils.isTabletDevice() ? 2 * computeItemSpan(adapter) : adapter.getListSpan();
    }

    @Override
    public final int getItemSpanMin(ContentListAdapter adapter, ContentListItem item, int itemIndex,
            int rowIndex, int columnIndex) {
        // Min and max are equal, so the card width is fixed: two column widths on tablets and the
        // whole list span elsewhere.
        return AppUtils.isTabletDevice() ? 2 * computeItemSpan(adapter) : adapter.getListSpan();
    }

    @Override
    public final View getView(Activity activity, ContentListAdapter adapter, ContentListItem item, int itemIndex,
            int rowIndex, int columnIndex, View recycledView, ViewGroup parent) {

        AllSongsListItem<?> allSongsListItem = (AllSongsListItem<?>) item;
        final RendererHolder rendererHolder;
        // If no recycled view, inflate a new view as a row.
        if (recycledView == null) {
            final LayoutInflater inflater = LayoutInflater.from(activity);

            recycledView = inflater.inflate(R.layout.music_list, parent, false);

            // Use the view holder pattern to save the grid components to the tag object.
            rendererHolder = new RendererHolder();

            rendererHolder.root = recycledView.findViewById(R.id.root);
            rendererHolder.googlePlayText = recycledView.findViewById(R.id.music_list_google_play_text);
            // Both views use this renderer as click listener, and onClick reads the url from
            // whichever view was clicked.
            rendererHolder.googlePlayText.setOnClickListener(this);
            rendererHolder.googlePlayImage = recycledView.findViewById(R.id.music_list_google_play_image);
            rendererHolder.googlePlayImage.setOnClickListener(this);

            Resources res = BaseApplication.getAppResources();
            TextView songHeader = (TextView) recycledView.findViewById(R.id.music_list_header);
            songHeader.setText(
                    res.getString(
                            R.string.music_list_header,
                            res.getString(R.string.page_builder_site_name)));

            // The song adapter is created only with a new view; a recycled view keeps its adapter
            // and gets new contents in the branch below.
            rendererHolder.songAdapter = new SongListAdapter(activity, allSongsListItem.songs);
            rendererHolder.songList = (ListView) recycledView.findViewById(R.id.music_list);
            rendererHolder.songList.setAdapter(rendererHolder.songAdapter);
            rendererHolder.songList.setOnItemClickListener(this);
            // The tag provides us a quick way to get at the grid contents.
            recycledView.setTag(rendererHolder);
        } else {
            rendererHolder = (RendererHolder) recycledView.getTag();
            SongListAdapter songAdapter = rendererHolder.songAdapter;
            List<ChannelItem> songs = allSongsListItem.songs;
            // Clearing and refilling the adapter's backing list keeps the same ListView adapter;
            // an empty song list leaves the rows empty.
            songAdapter.songs.clear();
            if (!CatalogUtils.isEmptyList(songs)) {
                songAdapter.songs.addAll(songs);
            }
            songAdapter.notifyDataSetChanged();
        }

        return recycledView;
    }

    @Override
    public final void onClick(View view) {
        String url = (String) view.getTag();
        // A missing or malformed url in the tag falls back to the default url.
        if (TextUtils.isEmpty(url) || !URLUtil.isValidUrl(url)) {
            if (allMusicUrl == null) {
                allMusicUrl = BaseApplication.getAppResources().getString(R.string.music_default_all_music);
            }
            url = allMusicUrl;
        }
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        view.getContext().startActivity(intent);
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ChannelItem song = (ChannelItem) parent.getItemAtPosition(position);
        // Songs without a valid url do nothing when clicked.
        if (URLUtil.isValidUrl(song.url)) {
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(song.url));
            view.getContext().startActivity(intent);
        }
    }

    private final class RendererHolder {

        /** Root of the layout. */
        public View root;
        /** Google Play text and image. */
        public View googlePlayText, googlePlayImage;
        /** List of all songs. */
        public ListView songList;
        /** Adapter for listing the songs. */
        public SongListAdapter songAdapter;
    }
}
