/*
 * Binds an article cell through the base renderer, then replaces its click handler so a tap opens
 * the article viewer. The viewer gets every article item of the selected channel page, opened at
 * the tapped one. Non-article entries before the tapped position are subtracted so the adapter
 * position becomes an index into the filtered list.
 */
package com.sellalia.smosh.article2;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.sellalia.common.catalog.activity.MainActivity;
import com.sellalia.common.catalog.feed.ChannelPage;
import com.sellalia.common.catalog.util.CatalogUtils;
import com.sellalia.common.network.content.Content;
import com.sellalia.smosh.article.Article;
import com.sellalia.smosh.content.ContentItem;

import java.util.ArrayList;

public final class ArticleClickRenderer extends ArticleRenderer {
	@Override
	protected final View bindView(final Activity activity, final ContentItem item, View view, ViewGroup parent,
			int resourceId, final int position, ThumbnailType thumbnailType) {
		view = super.bindView(activity, item, view, parent, resourceId, position, thumbnailType);
		// A view holds only one click listener, so this replaces the video-opening listener that
		// super.bindView just set.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View view) {
				if (CatalogUtils.isActivityAlive(activity)) {
					final MainActivity mainActivity = (MainActivity)activity;
					final ChannelPage channelPage = mainActivity.catalogController.getSelectedChannel();
					ArrayList<Content> content = channelPage.getItems();
					ArrayList<Article> articles = new ArrayList<Article>();
					// Example: a page of [video, article, video, article] tapped at position 3
					// drops the videos at indexes 0 and 2 and gives 3 - 2 = 1. Entry 1 of
					// [article1, article3] is the tapped article.
					int articlePosition = position;
					int index = 0;
					// only the article items of the page are passed on
					for (Content aContent : content) {
						if (aContent instanceof ArticleItem) {
							articles.add(((ArticleItem)aContent).article);
						} else if (index < position) {
							articlePosition--;
						}
						index++;
					}
					// The article list keeps the order of the page, and the adapter position is
					// mapped to the matching index in that list.
					mainActivity.showArticles(articles, articlePosition, channelPage.name);
				}
			}
		});
		return view;
	}
}
