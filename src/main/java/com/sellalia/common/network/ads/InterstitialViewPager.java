/*
 * A ViewPager that counts page changes toward the frequency of interstitial ads, and asks
 * InterstitialAd for a pager interstitial when AdFrequencyManager reports that one is due. It
 * installs its own page-change listener on the superclass and forwards every event to the listener
 * given through setOnPageChangeListener. It counts only real changes of the selected page, plus
 * the first draw. Counting stays off until enableInterstitial supplies an activity. Each counted
 * change updates the counter on a new thread, and the interstitial is created back on the UI
 * thread. Shown and dismissed events are relayed to an optional listener.
 */
package com.sellalia.common.network.ads;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.sellalia.common.activities.lifecycle.LifecycleHost;

public class InterstitialViewPager extends ViewPager implements InterstitialAd.InterstitialListener
{
	public static final int MIN_PREROLL_COUNT_REMAINING_AFTER_INTERSTITIAL = 2;

	protected InterstitialAd.InterstitialListener interstitialListener;
	public OnPageChangeListener pageChangeListener;
	public Activity activity;
	private boolean firstDrawCounted;
	protected boolean ignoreNextPageChange;

	private void init()
	{
		// Calls the superclass setter directly, because the override below only stores the
		// caller's listener.
		super.setOnPageChangeListener(getPageChangeInterceptListener());
	}

	public InterstitialViewPager(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public InterstitialViewPager(Context context)
	{
		super(context);
		init();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		// first draw is counted as a page change
		if(!firstDrawCounted)
		{
			firstDrawCounted = true;
			// Counts the first page as position 0, since no onPageSelected fires for the page
			// shown at start.
			onPageChanged(0);
		}

		super.onDraw(canvas);
	}

	protected OnPageChangeListener getPageChangeInterceptListener()
	{
		return new OnPageChangeListener()
		{
			// Starts at 0, so a later selection of page 0 is not counted again after the
			// first-draw count.
			private int currentPage;

			@Override
			public final void onPageScrollStateChanged(int state)
			{
				if(pageChangeListener != null)
				{
					pageChangeListener.onPageScrollStateChanged(state);
				}
			}

			@Override
			public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
			{
				if(pageChangeListener != null)
				{
					pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
				}
			}

			@Override
			public final void onPageSelected(int position)
			{
				if(pageChangeListener != null)
				{
					pageChangeListener.onPageSelected(position);
				}

				// Repeated selections of the same page are not counted: 0 to 1 counts, while 1 to
				// 1 does not.
				if(currentPage != position)
				{
					currentPage = position;

					onPageChanged(position);
				}
			}
		};
	}

	public <T extends Activity & LifecycleHost> void enableInterstitial(T activity)
	{
		enableInterstitial(activity, null);
	}

	public <T extends Activity & LifecycleHost> void enableInterstitial(T activity, InterstitialAd.InterstitialListener listener)
	{
		this.activity = activity;
		this.interstitialListener = listener;
	}

	@Override
	public void setOnPageChangeListener(OnPageChangeListener listener)
	{
		pageChangeListener = listener;
	}

	protected boolean isInterstitialEnabled()
	{
		return this.activity != null;
	}

	public void onPageChanged(int position)
	{
		// The skip is consumed by the next change even when interstitials are disabled.
		if(ignoreNextPageChange)
		{
			ignoreNextPageChange = false;
		}
		else if(isInterstitialEnabled())
		{
			incrementInterstitialPageChangeCounterInternal(position);
		}
	}

	protected void incrementInterstitialPageChangeCounterInternal(final int position)
	{
		// A new thread is started for each counted change; only the ad creation goes back to the
		// UI thread.
		new Thread(null, new Runnable()
		{
			@Override
			public void run()
			{
				int count = AdFrequencyManager.incrementPageCount(getContext());
				if(AdFrequencyManager.isPageAdDue(count, getContext()))
				{
					// activity is read when the background thread runs, not when the change
					// happened.
					activity.runOnUiThread(new Runnable()
					{
						public void run()
						{
							InterstitialAd.createPager(getInterstitialActivity(), InterstitialViewPager.this);
						}
					});
				}
			}
		}, "incrementInterstitialPageChangeCounterThread").start();
	}

	public void ignoreNextInterstitialPageChange()
	{
		ignoreNextPageChange = true;
	}

	/**
	 * The cast holds because activity is only set through enableInterstitial, whose bound requires
	 * both Activity and LifecycleHost.
	 */
	@SuppressWarnings("unchecked")
	public <T extends Activity & LifecycleHost> T getInterstitialActivity()
	{
		return (T) activity;
	}

	@Override
	public void onInterstitialShown(InterstitialAd ad)
	{
		if(interstitialListener != null)
		{
			interstitialListener.onInterstitialShown(ad);
		}

		// cancel swipe gesture in progress
		long currentTime = SystemClock.uptimeMillis();
		// A cancel at (1,1) makes the pager drop any drag that was in progress when the
		// interstitial covered it.
		MotionEvent cancel = MotionEvent.obtain(currentTime, currentTime, MotionEvent.ACTION_CANCEL, 1, 1, 0);
		dispatchTouchEvent(cancel);
		cancel.recycle();
	}

	@Override
	public void onInterstitialDismissed(InterstitialAd ad)
	{
		if(interstitialListener != null)
		{
			interstitialListener.onInterstitialDismissed(ad);
		}
	}
}
