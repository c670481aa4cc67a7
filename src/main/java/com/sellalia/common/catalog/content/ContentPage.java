package com.sellalia.common.catalog.content;

/**
 * Plain holder for one page of ImageContent items with its pageCount and total; all fields public and
 * mutable.
 */
public final class ContentPage {
    public int pageCount;
    public int total;
    public ImageContent[] items;
}
