package com.sellalia.common.catalog.content;

/**
 * Plain holder for one page of GalleryContent items with offset, total and pageSize.
 */
public final class GalleryPage {
    public GalleryContent[] items;
    public int offset;
    public int total;
    public int pageSize;
}
