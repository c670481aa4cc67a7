/*
 * Stand-in for the IMA SDK's com.google.ads.interactivemedia.v3.api.AdError: an ad load or play
 * failure with its message.
 */
package com.google.ads.interactivemedia.v3.api;

public class AdError extends Exception {
    public AdError(String message) {
        super(message);
    }
}
