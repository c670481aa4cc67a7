package com.sellalia.common.catalog.content;

/**
 * Plain holder for one page of ArticleContent items with totalPageCount, pageSize and pageNumber.
 */
public final class VideoPage {
    public ArticleContent[] items;
    public int totalPageCount;
    public int pageSize;
    public int pageNumber;
}
