package com.sellalia.common.view.thumbnail;

import android.content.Context;

/**
 * Common interface for content that has thumbnails
 */
public interface ThumbnailContent {

    /**
     * flag to get description line in a list item
     */
    public static final int ITEM_TYPE_DESCRIPTION = 0;

    /**
     * flag to get small thumbnail in a list item
     */
    public static final int ITEM_TYPE_SMALL_THUMBNAIL = 1;

    /**
     * flag to get large thumbnail in a list item
     */
    public static final int ITEM_TYPE_LARGE_THUMBNAIL = 2;

    /**
     * A thumbnail can be requested in two ways: by a given width and height, or by the small/large
     * choice that matches the list item types above.
     */
    public String getThumbnailUrl(Context context, int imageWidth, int imageHeight);

    public String getThumbnailUrl(Context context, boolean large);

    public String getTitle();

    public String getDescription();

    public int getVideoCount();

    public int getCommentCount();

    public String getContentPartnerName();

    public int getPrerollAllowed();

    /**
     * get flags for one of the defined views
     */
    public int getFlagResId(int type);

}
