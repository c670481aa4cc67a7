/*
 * Stand-in for the IMA SDK's com.google.ads.interactivemedia.v3.api.AdDisplayContainer: holds the
 * player and the view an ad would render into. The stand-in renders nothing.
 */
package com.google.ads.interactivemedia.v3.api;

import android.view.ViewGroup;

import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;

public class AdDisplayContainer {
    VideoAdPlayer player;
    ViewGroup adContainer;

    AdDisplayContainer() {
    }

    public void setPlayer(VideoAdPlayer player) {
        this.player = player;
    }

    public void setAdContainer(ViewGroup adContainer) {
        this.adContainer = adContainer;
    }
}
