/*
 * Declares one accessor for the URL that content is downloaded from.
 */
package com.sellalia.common.view.image;

public interface DownloadableContent {
    public String getSourceUrl();
}
