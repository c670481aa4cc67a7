/*
 * Adapter for the song rows of the music list: each row shows a title and a downloaded thumbnail,
 * with a loading animation that runs until the download finishes. The image view's tag holds its
 * loading indicator, so the download callback can stop the right animation. The songs field is the
 * same list the ArrayAdapter reads, so a caller can clear and refill it and then call
 * notifyDataSetChanged.
 */
package com.sellalia.common.catalog.view.contentlist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellalia.common.BaseApplication;
import com.sellalia.common.catalog.R;
import com.sellalia.common.catalog.content.ChannelItem;
import com.sellalia.common.network.ImageDownloader;
import com.sellalia.common.view.image.AnimationImageView;
import com.sellalia.common.view.image.DownloadedImageView;

import java.util.ArrayList;
import java.util.List;

public final class SongListAdapter extends ArrayAdapter<ChannelItem> implements ImageDownloader.ImageDownloadListener {

    List<ChannelItem> songs;
    private final int thumbnailBackground;

    public SongListAdapter(Context context, List<ChannelItem> items) {
        // Copies the incoming list, so later changes to the caller's list do not reach this
        // adapter; the copy is the list stored in songs.
        super(context, 0, items = new ArrayList<>(items));
        songs = items;
        thumbnailBackground = BaseApplication.getAppResources().getColor(R.color.music_list_item_thumbnail_background);
    }

    @Override
    public final View getView(int position, View recycledView, ViewGroup parent) {
        // View holder pattern
        final SongRowHolder rowHolder;
        if (recycledView == null) {
            recycledView = LayoutInflater.from(getContext()).inflate(R.layout.music_list_item, parent, false);
            rowHolder = new SongRowHolder();
            rowHolder.title = (TextView) recycledView.findViewById(R.id.title);
            rowHolder.loadingIndicator = (AnimationImageView) recycledView.findViewById(R.id.loading);
            rowHolder.image = (DownloadedImageView) recycledView.findViewById(R.id.image);
            // Links the image to its indicator, which onImageDownloadComplete reads back.
            rowHolder.image.setTag(recycledView.findViewById(R.id.loading));
            recycledView.setTag(rowHolder);
        } else {
            rowHolder = (SongRowHolder) recycledView.getTag();
        }

        ChannelItem item = getItem(position);
        rowHolder.title.setText(item.title);
        // The animation restarts on every bind, because a recycled row may already have finished
        // an earlier download.
        rowHolder.loadingIndicator.showAnimation(true);
        rowHolder.image.download(item.thumbnailUrl, thumbnailBackground, this);
        return recycledView;
    }

    @Override
    public final void onImageDownloadComplete(ImageView imageView, boolean success) {
        AnimationImageView loadingIndicator = (AnimationImageView) imageView.getTag();
        // Image views without an indicator in their tag are ignored.
        if (loadingIndicator != null) {
            loadingIndicator.showAnimation(false);
        }
    }

    private final class SongRowHolder {

        /** Song title. */
        public TextView title;
        /** Loading indicator shown while thumbnail is downloading. */
        public AnimationImageView loadingIndicator;
        /** Song thumbnail. */
        public DownloadedImageView image;
    }
}
