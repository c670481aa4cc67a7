/*
 * Finishes a "galleries" deep link once the catalog controller runs it. It selects the "galleries"
 * channel, opens the first segment as a gallery id, and uses an optional second segment as the
 * image to start at. Nothing happens once the overlay has been hidden.
 */
package com.sellalia.common.catalog.activity;

import com.sellalia.common.catalog.content.CatalogContent;
import com.sellalia.common.catalog.feed.ChannelPage;
import com.sellalia.common.network.content.Content;

import java.util.List;

final class GalleriesRunnable implements Runnable {
	final DeepLinkHandler handler;
	final List segments;
	final String altUrl;

	GalleriesRunnable(final DeepLinkHandler handler, final List segments, final String altUrl) {
		super();
		this.handler = handler;
		this.segments = segments;
		this.altUrl = altUrl;
	}

	@Override
	public final void run() {
		if (this.handler.activity.loadingOverlayShown) {
			final int size = segments.size();
			final ChannelPage channelPage = this.handler.activity.catalogController.selectChannelByName("galleries");
			if (size > 0) {
				String segment = (String) segments.get(0);
				final CatalogContent catalogContent = new CatalogContent();
				try {
					catalogContent.id = Integer.parseInt(segment);
					catalogContent.type = Content.ContentType2.GALLERY;
					// 0 is used when no image segment is given: ["7"] opens gallery 7 at image 0,
					// and ["7","3"] opens it at image 3.
					int imageId = 0;
					if (size > 1) {
						segment = (String) segments.get(1);
						imageId = Integer.parseInt(segment);
					}
					this.handler.activity.openGallery(catalogContent, channelPage, null, null, 1, null, imageId, false, false);
				} catch (NumberFormatException e) {
					// segment holds whichever id failed to parse, first or second, so the message
					// names the bad one.
					this.handler.openInBrowser(altUrl, "Unable to get content from ID: " + segment);
				}
			} else if (channelPage == null) {
				this.handler.openInBrowser(altUrl, "Unable to get channel from ID: Gallery");
			}
			this.handler.activity.showLoadingOverlay(false);
		}
	}
}
