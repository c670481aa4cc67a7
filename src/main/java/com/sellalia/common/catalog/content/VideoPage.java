package com.sellalia.common.catalog.content;

/**
 * Plain holder for one page of ArticleContent items with offset, total and pageSize.
 */
public final class VideoPage {
    public ArticleContent[] items;
    public int offset;
    public int total;
    public int pageSize;
}
