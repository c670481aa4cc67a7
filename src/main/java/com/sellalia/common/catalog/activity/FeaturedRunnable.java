/*
 * Finishes a "featured" deep link once the catalog controller runs it. It selects the channel
 * named "featured" and, given a numeric first segment, opens that id as a video within it; without
 * a segment it falls back to altUrl only when no such channel exists. It acts only while the
 * loading overlay is still shown, and then hides it.
 */
package com.sellalia.common.catalog.activity;

import com.sellalia.common.catalog.content.CatalogContent;
import com.sellalia.common.catalog.feed.ChannelPage;
import com.sellalia.common.network.content.Content;

import java.util.List;

final class FeaturedRunnable implements Runnable {
    final DeepLinkHandler handler;
    final List segments;
    final String altUrl;

    FeaturedRunnable(final DeepLinkHandler handler,
                     final List segments, final String altUrl) {
        super();
        this.handler = handler;
        this.segments = segments;
        this.altUrl = altUrl;
    }

    @Override
    public final void run() {
        if (handler.activity.loadingOverlayShown) {
            final int size = segments.size();
            final ChannelPage channelPage = handler.activity.catalogController.selectChannelByName("featured");
            if (size > 0) {
                String segment = (String) segments.get(0);
                final CatalogContent catalogContent = new CatalogContent();
                try {
                    catalogContent.id = Integer.parseInt(segment);
                    catalogContent.type = Content.ContentType2.VIDEO;
                    this.handler.activity.openContent(catalogContent, channelPage, null, null, 0);
                } catch (NumberFormatException e) {
                    // A segment such as "abc" opens altUrl instead of any content.
                    handler.openInBrowser(this.altUrl, "Unable to get content from ID: " + segment);
                }
            } else if (channelPage == null) {
                // Reached only with no segments and no "featured" channel to show.
                handler.openInBrowser(this.altUrl, "Unable to get channel from ID: Featured");
            }
            handler.activity.showLoadingOverlay(false);
        }
    }
}
