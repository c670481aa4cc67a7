/*
 * Finishes a "gallery" deep link by opening the gallery whose id is the first segment, outside any
 * channel, with an optional second-segment image id. It acts only while the loading overlay is
 * shown.
 */
package com.sellalia.common.catalog.activity;

import com.sellalia.common.catalog.content.CatalogContent;
import com.sellalia.common.network.content.Content;

import java.util.List;

final class GalleryRunnable implements Runnable {
    final DeepLinkHandler handler;
    final List segments;

    GalleryRunnable(DeepLinkHandler handler, List segments) {
        this.handler = handler;
        this.segments = segments;
    }

    @Override
    public final void run() {
        if (this.handler.activity.loadingOverlayShown) {
            int size = this.segments.size();
            // Segment 0 is read unconditionally, so at least one path segment is required.
            String segment = (String) this.segments.get(0);
            CatalogContent catalogContent = new CatalogContent();
            try {
                catalogContent.id = Integer.parseInt(segment);
                catalogContent.type = Content.ContentType2.GALLERY;
                int imageId = 0;
                if (size > 1) {
                    imageId = Integer.parseInt((String) this.segments.get(1));
                }
                this.handler.activity.openGallery(catalogContent, null, null, null, 1, null, imageId, false, false);
            } catch (NumberFormatException e) {
                // With no altUrl, openInBrowser only logs and hides the overlay. The message names
                // the gallery id even when the image id was the one that failed.
                this.handler.openInBrowser(null, "Unable to get gallery from ID: " + segment);
            }
            this.handler.activity.showLoadingOverlay(false);
        }
    }
}
