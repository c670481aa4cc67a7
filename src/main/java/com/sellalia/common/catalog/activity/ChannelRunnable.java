/*
 * Finishes a "channel" deep link once the catalog controller runs it. It selects the channel whose
 * numeric id is the first path segment, then opens an optional second-segment id as a video inside
 * that channel. Non-numeric ids fall back to the alternate URL in the browser.
 */
package com.sellalia.common.catalog.activity;

import com.sellalia.common.catalog.content.CatalogContent;
import com.sellalia.common.catalog.feed.ChannelPage;
import com.sellalia.common.network.content.Content;

import java.util.List;

final class ChannelRunnable implements Runnable {
    final DeepLinkHandler handler;
    final List segments;
    final String altUrl;

    ChannelRunnable(final DeepLinkHandler handler, final List segments, final String altUrl) {
        super();
        this.handler = handler;
        this.segments = segments;
        this.altUrl = altUrl;
    }

    @Override
    public final void run() {
        // Does nothing once the loading overlay has been hidden, because that means the link was
        // cancelled or already handled.
        if (handler.activity.loadingOverlayShown) {
            final int size = segments.size();
            final int channelId;
            try {
                // A non-numeric first segment such as "abc" goes to the browser fallback and
                // returns before any channel is selected.
                channelId = Integer.parseInt((String) segments.get(0));
            } catch (NumberFormatException e) {
                handler.openInBrowser(this.altUrl, "Unable to get channel from ID: " + segments.get(0));
                this.handler.activity.showLoadingOverlay(false);
                return;
            }
            final ChannelPage channelPage = ChannelListController.getChannelById(channelId);
            if (channelPage != null) {
                // The selected index is the channel's position in the controller's channel list;
                // an unknown id leaves the selection unchanged.
                handler.activity.catalogController.setSelectedIndex(ChannelListController.channels.indexOf(channelPage));
            }
            // A second segment is opened as a video even when no channel matched, in which case
            // channelPage is passed as null.
            if (size > 1) {
                String s = (String) segments.get(1);
                final CatalogContent catalogContent = new CatalogContent();
                try {
                    catalogContent.id = Integer.parseInt(s);
                    catalogContent.type = Content.ContentType2.VIDEO;
                    this.handler.activity.openContent(catalogContent, channelPage, null, null, 0);
                } catch (NumberFormatException e) {
                    handler.openInBrowser(this.altUrl, "Unable to get content from ID: " + s);
                }
            } else if (channelPage == null) {
                handler.openInBrowser(this.altUrl, "Unable to get channel from ID: " + channelId);
            }
            this.handler.activity.showLoadingOverlay(false);
        }
    }
}
