package com.sellalia.common.catalog.content;

/**
 * Plain holder for one page of GalleryContent items with totalPageCount, pageSize and pageNumber.
 */
public final class GalleryPage {
    public GalleryContent[] items;
    public int totalPageCount;
    public int pageSize;
    public int pageNumber;
}
