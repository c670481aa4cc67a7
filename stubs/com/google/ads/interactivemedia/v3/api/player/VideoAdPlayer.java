/*
 * Stand-in for the IMA SDK's com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer: the
 * player an app lends the SDK to play ads, with the callbacks it reports playback through.
 */
package com.google.ads.interactivemedia.v3.api.player;

public interface VideoAdPlayer {
    VideoProgressUpdate getAdProgress();

    void loadAd(String url);

    void playAd();

    void stopAd();

    void pauseAd();

    void resumeAd();

    void addCallback(VideoAdPlayerCallback callback);

    void removeCallback(VideoAdPlayerCallback callback);

    interface VideoAdPlayerCallback {
        void onPlay();

        void onPause();

        void onResume();

        void onEnded();

        void onError();
    }
}
