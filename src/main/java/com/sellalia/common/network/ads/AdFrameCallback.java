package com.sellalia.common.network.ads;

/**
 * Result callback of AdFrame.load: told whether each requested ad loaded.
 */
public interface AdFrameCallback {
	/**
	 * Called on the ad listener's thread, once per load attempt that finishes.
	 *
	 * @param loaded true when an ad loaded, false when it failed
	 * @param tag the tag given to AdFrame.load
	 */
	void onAdLoadResult(boolean loaded, Object tag);
}
