package com.sellalia.common.catalog.content;

/**
 * One song of the music channel's list, as MusicListRequest reads it from the music API: a
 * title, the stream (or store) url it opens, and its thumbnail image.
 */
public final class ChannelItem {
    public final String title;
    public final String url;
    public final String thumbnailUrl;

    public ChannelItem(String title, String stream, String imageUrl) {
        this.title = title;
        this.url = stream;
        this.thumbnailUrl = imageUrl;
    }
}
