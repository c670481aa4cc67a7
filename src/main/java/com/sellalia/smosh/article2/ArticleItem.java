/*
 * Wraps an Article as an ARTICLE-type content item and keeps it in a typed field, so renderers
 * need not cast.
 */
package com.sellalia.smosh.article2;

import com.sellalia.smosh.article.Article;
import com.sellalia.smosh.content.ContentItem;
import com.sellalia.smosh.content.ContentListView;

public final class ArticleItem extends ContentItem {
	public final Article article;
	
	public ArticleItem(Article article) {
		super(ContentListView.ContentType2.ARTICLE, article);
		this.article = article;
	}
}
