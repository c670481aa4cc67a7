/*
 * Gallery pager that shares touches between a zoomable image and page swiping, and counts page
 * views to show gallery ads. Zoom and edge callbacks from the current page's ScalingImageView
 * switch between dragging the image and paging. Counted visits to non-ad content pages advance the
 * AdFrequencyManager gallery count; when an ad is due, the pager either loads an inline ad view,
 * which onAdLoaded inserts into the ImagePagerAdapter some pages ahead, or opens a full-screen
 * gallery interstitial. requestingEmbeddedInterstitial blocks further inline requests until a load
 * fails, no adapter is present or the user reaches an ad page.
 */
package com.sellalia.common.view.image;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.util.AttributeSet;

import com.sellalia.common.R;
import com.sellalia.common.activities.lifecycle.LifecycleHost;
import com.sellalia.common.network.ads.AdFrequencyManager;
import com.sellalia.common.network.ads.AdViewFactory;
import com.sellalia.common.network.ads.InterstitialAd;
import com.sellalia.common.util.DebugLog;
import com.sellalia.common.view.TouchEventViewPager;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

public class ImageViewPager extends TouchEventViewPager implements ScalingImageView.ScalingImageListener {
	
	private final Class<?> TAG = this.getClass();
	
	private boolean requestingEmbeddedInterstitial;
	private PublisherAdView adView;
	/**
	 * Furthest position counted; starting at -1 lets position 0 count.
	 */
	private int lastPositionReached = -1;
	/**
	 * Whether the loaded ad's impression has been recorded; each newly loaded ad clears it.
	 */
	private boolean adTracked;
	/**
	 * Chooses inline ad pages over a full-screen interstitial.
	 */
	private boolean embedInterstitial;
	
	public ImageViewPager(Context ctx) {
		super(ctx);
	}
	
	public ImageViewPager(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
	}
	
	/**
	 * No listener is given to the base pager; embedded selects inline ad pages.
	 */
	public <T extends Activity & LifecycleHost> void enableInterstitial(T activity, boolean embedded) {
		super.enableInterstitial(activity, null);
		embedInterstitial = embedded;
	}
	
	@Override
	public <T extends Activity & LifecycleHost> void enableInterstitial(T activity, InterstitialAd.InterstitialListener listener) {
		super.enableInterstitial(activity, listener);
		embedInterstitial = false;
	}
	
	@Override
	public void setAdapter(PagerAdapter adapter) {
		if (DebugLog.debugEnabled && adapter != null && !(adapter instanceof ImagePagerAdapter)) {
			DebugLog.log(getClass(), "Incorrect pager adapter set for ImageViewPager: " + adapter.getClass().getSimpleName()
					+ " (must extend " + ImagePagerAdapter.class.getCanonicalName() + ")");
		}
		super.setAdapter(adapter);
	}
	
	@Override
	public void onImageZoomChanged(ScalingImageView imageView, float newScale) {
		boolean canScroll = imagePagerAdapter == null
				|| imagePagerAdapter.getPosition(imageView) == getCurrentItem();
		if (canScroll) {
			if (Float.compare(newScale, imageView.getMinScale()) > 0) {
				setChildDragEnabled(true);
			} else {
				setChildDragEnabled(false);
			}
		}
	}
	
	@Override
	public void onImageEdgesShownChanged(ScalingImageView imageView, boolean atTop, boolean atRight, boolean atBottom,
			boolean atLeft) {
		boolean canScrollLeft = true, canScrollRight = true;
		if (imagePagerAdapter != null) {
			int position = imagePagerAdapter.getPosition(imageView);
			if (position != getCurrentItem()) {
				return;
			}
			
			canScrollLeft = position > 0;
			canScrollRight = position < imagePagerAdapter.getCount() - 1;
			atLeft = atLeft && canScrollLeft;
			atRight = atRight && canScrollRight;
		}
		setPagingEnabled(atLeft, atRight);
	}
	
	@Override
	protected void incrementInterstitialPageChangeCounterInternal(int position) {
		// In embedded mode, going back or staying on a page does not count; only a new furthest
		// position does.
		if (embedInterstitial && position <= lastPositionReached) {
			return;
		}
		
		lastPositionReached = position;
		
		// Ad pages and the next-series pages past the content are not counted.
		if (imagePagerAdapter != null
				&& position < imagePagerAdapter.getImageCount() + imagePagerAdapter.getAdCount()
				&& !imagePagerAdapter.isAdAt(position)) {
			int galleryCount = AdFrequencyManager.incrementGalleryCount(getContext());
			if (embedInterstitial) {
				// One inline request at a time; the flag is cleared on failure, by onAdLoaded
				// without an adapter, or on reaching an ad page.
				if (!requestingEmbeddedInterstitial) {
					boolean due = AdFrequencyManager.isInterstitialDue(galleryCount, getContext(), true);
					if (due) {
						requestingEmbeddedInterstitial = true;
						
						// The ad view is created once with a listener that forwards to this pager,
						// then reused with a fresh load.
						if (adView == null) {
							AdListener listener = new AdListener() {
								@Override
								public void onAdFailedToLoad(int errorCode) {
									ImageViewPager.this.onAdFailedToLoad(errorCode);
								}
								
								@Override
								public void onAdLoaded() {
									ImageViewPager.this.onAdLoaded();
								}
							};
							adView = AdViewFactory.createAdViewForOrientation(activity,
									AdViewFactory.AdType2.GALLERY_EMBEDDED_INTERSTITIAL, listener);
							if (adView == null) {
								// A failed creation goes through the failure path with code 0 so
								// the request flag is cleared.
								onAdFailedToLoad(0);
							} else {
								adView.setId(R.id.ad_view);
							}
						} else {
							AdViewFactory.loadAd(adView, true);
						}
					}
				}
			} else {
				boolean due = AdFrequencyManager.isGalleryAdDue(galleryCount, getContext());
				if (due) {
					InterstitialAd.createGallery(getInterstitialActivity(), this);
				}
			}
		}
	}
	
	@Override
	public void onPageChanged(int position) {
		super.onPageChanged(position);
		
		if (imagePagerAdapter != null && imagePagerAdapter.isAdAt(position)) {
			if (!adTracked || requestingEmbeddedInterstitial) {
				if (!adTracked) {
					if (adView != null) {
						adTracked = true;
						adView.recordManualImpression();
						AdFrequencyManager.resetGalleryCount(getContext());
						AdFrequencyManager.requestPrerolls(2);
					}
				}
				requestingEmbeddedInterstitial = false;
			}
		}
	}
	
	/**
	 * Places the ad pagesUntilAd pages after the current one, e.g. current page 4 with 3 pages
	 * until the ad asks for position 7; insertAdView may push it further or drop it.
	 */
	public void onAdLoaded() {
		DebugLog.logTrace(TAG, "Interstitial ad received");
		adTracked = false;
		if (imagePagerAdapter != null) {
			int pagesUntilAd = AdFrequencyManager.getGalleryPagesUntilAd(getContext());
			imagePagerAdapter.insertAdView(adView, getCurrentItem() + pagesUntilAd);
		} else {
			requestingEmbeddedInterstitial = false;
		}
	}
	
	/**
	 * A no-fill result on an existing ad view resets the gallery count; any failure clears the
	 * request flag, so a later counted page can request again.
	 */
	public void onAdFailedToLoad(int errorCode) {
		if (errorCode == AdRequest.ERROR_CODE_NO_FILL && adView != null) {
			AdFrequencyManager.resetGalleryCount(activity);
		}
		requestingEmbeddedInterstitial = false;
		DebugLog.logInfo(TAG, "Failed to download interstitial ad: " + errorCode);
	}
	
	protected void resetPageChangeCounter() {
		AdFrequencyManager.incrementGalleryCount(getContext());
	}
	
}
