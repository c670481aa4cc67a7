/*
 * Stand-in for Google Play services Ads' com.google.android.gms.ads.doubleclick.PublisherAdView
 * (DFP banner view). A real, empty FrameLayout; there is no ad service, so every loadAd() reports
 * onAdFailedToLoad(ERROR_CODE_NO_FILL), posted on the main looper as the real SDK does.
 */
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;

public class PublisherAdView extends FrameLayout
{
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private String adUnitId;
	private AdSize[] adSizes;
	private AdListener adListener;
	private AppEventListener appEventListener;
	private boolean destroyed;

	public PublisherAdView(Context context)
	{
		super(context);
	}

	public void setAdUnitId(String adUnitId)
	{
		this.adUnitId = adUnitId;
	}

	public void setAdSizes(AdSize... adSizes)
	{
		this.adSizes = adSizes;
	}

	public void setAdListener(AdListener listener)
	{
		this.adListener = listener;
	}

	public void setAppEventListener(AppEventListener listener)
	{
		this.appEventListener = listener;
	}

	public void loadAd(PublisherAdRequest request)
	{
		mainHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				AdListener listener = adListener;
				if(!destroyed && listener != null)
				{
					listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
				}
			}
		});
	}

	public void recordManualImpression()
	{
	}

	public void pause()
	{
	}

	public void destroy()
	{
		destroyed = true;
		adListener = null;
		appEventListener = null;
	}
}
