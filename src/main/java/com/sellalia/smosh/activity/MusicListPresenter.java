/*
 * Pager for the music section whose song list items use the MUSIC_LIST content type. Unlike
 * ChannelHeaderHelper, which spans 1 item on tablets and 3 on phones, it spans 2 items regardless
 * of isTablet.
 */
package com.sellalia.smosh.activity;

import com.sellalia.common.catalog.activity.ChannelPager;
import com.sellalia.common.catalog.content.ChannelItem;
import com.sellalia.common.catalog.view.contentlist.AllSongsListItem;
import com.sellalia.smosh.content.ContentListView;

import java.util.List;

public final class MusicListPresenter extends ChannelPager {

    public MusicListPresenter(com.sellalia.common.catalog.activity.MainActivity activity) {
        super(activity);
    }

    @Override
    protected final AllSongsListItem createSongListItem(List<ChannelItem> channels) {
        return new AllSongsListItem<>(ContentListView.ContentType2.MUSIC_LIST, channels);
    }

    @Override
    protected final boolean isMusicSection() {
        return true;
    }

    @Override
    protected final int getItemSpan(boolean isTablet) {
        return 2;
    }
}
