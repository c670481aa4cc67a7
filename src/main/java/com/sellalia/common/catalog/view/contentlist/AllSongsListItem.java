package com.sellalia.common.catalog.view.contentlist;

import android.support.annotation.NonNull;
import android.view.View;

import com.sellalia.common.catalog.content.ChannelItem;
import com.sellalia.common.view.contentlist.ContentListAdapter;
import com.sellalia.common.view.contentlist.ContentListAdapter.ContentListItemType;

import java.util.ArrayList;
import java.util.List;

/**
 * Content list item data holder for all songs music list.
 */
public final class AllSongsListItem<T extends Enum<T> & ContentListItemType<T>> extends ContentListItemBase<T> {

    /** Url of the "All Songs" entry, or null if there is none. */
    public final String allSongsUrl;
    /** Songs other than the "All Songs" entry. */
    public final List<ChannelItem> songs = new ArrayList<>();

    public AllSongsListItem(@NonNull T itemType, List<ChannelItem> songs) {
        super(itemType);

        String allSongsUrl = null;
        // An entry titled "All Songs", in any case, supplies allSongsUrl and is left out of songs.
        // If several entries match, the last one wins.
        for (ChannelItem channel : songs) {
            if ("All Songs".equalsIgnoreCase(channel.title)) {
                allSongsUrl = channel.url;
            } else {
                this.songs.add(channel);
            }
        }
        this.allSongsUrl = allSongsUrl;
    }

    @Override
    public final boolean onClick(ContentListAdapter<T> adapter, View view) {
        // Always reports the click as handled.
        return true;
    }
}
