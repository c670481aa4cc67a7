/*
 * A FrameLayout that hosts PublisherAdView ads: a new ad loads into a pending view and is swapped
 * in as the shown view once it loads. load ties the frame to an activity and a LifecycleHost.
 * Resume and pause events then switch a main-looper timer that calls loadAd every refreshInterval
 * milliseconds, and the timer keeps the unused time across pauses. The nested AdFrameListener
 * handles load results. On a no-fill it retries the pending view at another size. On other
 * failures it drops the pending view and posts a growing backoff retry. On success it notifies the
 * AdFrameCallback, swaps the views on the UI thread and restarts the timer. The three view fields
 * are guarded by synchronizing on the frame.
 */
package com.sellalia.common.network.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.sellalia.common.R;
import com.sellalia.common.activities.lifecycle.ActivityLifecycleListener;
import com.sellalia.common.activities.lifecycle.LifecycleHost;
import com.sellalia.common.util.AppUtils;
import com.sellalia.common.util.DebugLog;
import com.sellalia.common.util.DelayedTask;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.AppEventListener;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

import java.lang.ref.WeakReference;

public class AdFrame extends FrameLayout implements ActivityLifecycleListener
{
	private static final boolean debug = DebugLog.debugEnabled;
	/**
	 * 1.5 seconds while debug logging is on, 30 seconds otherwise.
	 */
	private static final int refreshInterval = debug ? 1500 : 30000;

	private AdFrameListener adListener;
	private WeakReference<LifecycleHost> lifecycleRef;
	private WeakReference<Activity> activityRef;
	private Runnable swapViewsTask;
	private Runnable refreshTask;
	/**
	 * pendingAd is loading, topAd is on screen, and oldAd is the last replaced or failed view,
	 * which the next load offers to AdViewFactory for reuse.
	 */
	private PublisherAdView pendingAd;
	private PublisherAdView topAd;
	private PublisherAdView oldAd;
	private AdFrameCallback adCallback;
	private Object callbackTag;
	private boolean paused;
	private View adHolder;

	/**
	 * Time left until the next refresh when the timer was interrupted; it can go negative when the
	 * interval has already passed.
	 */
	private int remainingRefreshMillis;
	/**
	 * Back-dated by startRefreshTimer so that it marks when the current interval started, not when
	 * the timer was last posted.
	 */
	private long lastRefreshTime;
	/**
	 * Created together with refreshTask the first time refresh is switched on.
	 */
	private Handler handler;

	public AdFrame(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public AdFrame(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public AdFrame(Context context)
	{
		super(context);
	}

	/**
	 * The ad-holder search walks getParent, so calling this before the frame is in its view
	 * hierarchy makes adHolder the frame itself; refresh only takes effect for BANNER ads.
	 */
	public final void load(Activity activity, LifecycleHost lifecycle, AdViewFactory.AdType2 type, boolean enableRefresh, AdFrameCallback callback, Object tag)
	{
		if(lifecycle != null)
		{
			// Removing before adding keeps a repeated load from registering this frame twice.
			lifecycle.removeListener(this);
		}
		this.activityRef = new WeakReference<Activity>(activity);
		this.lifecycleRef = new WeakReference<LifecycleHost>(lifecycle);
		this.adListener = new AdFrameListener(activity, this, type);
		this.adCallback = callback;
		this.callbackTag = tag;
		lifecycle.addListener(this);

		// find the enclosing ad holder view, falling back to this frame
		this.adHolder = null;
		ViewParent parent = getParent();
		while(parent != null)
		{
			if(parent instanceof View)
			{
				if(((View) parent).getId() == R.id.ad_holder)
				{
					adHolder = (View) parent;
					break;
				}
			}
			parent = parent.getParent();
		}
		if(adHolder == null)
		{
			adHolder = this;
		}

		// loadAd resets remainingRefreshMillis, so when refresh is switched on below, the first
		// timer runs a full interval.
		loadAd();

		if(enableRefresh)
		{
			this.setRefreshTimerActive(true);
		}
	}

	@Override
	protected void onAttachedToWindow()
	{
		if(lifecycleRef != null)
		{
			LifecycleHost lifecycle = lifecycleRef.get();
			if(lifecycle != null)
			{
				lifecycle.addListener(this);
			}
		}
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		if(lifecycleRef != null)
		{
			LifecycleHost lifecycle = lifecycleRef.get();
			if(lifecycle != null)
			{
				lifecycle.removeListener(this);
			}
		}
	}

	/** stops ad refresh scheduling until resumed */
	public final void pauseRefresh()
	{
		if(!paused)
		{
			paused = true;
			if(this.adListener != null)
			{
				if(adListener.refreshActive)
				{
					// paused is already true, so scheduleRefresh takes its cancel branch, which
					// drops the queued refresh and saves the time left.
					scheduleRefresh();
				}
			}
		}
	}

	/** resumes refresh and re-checks refresh timer */
	public final void resumeRefresh()
	{
		if(paused)
		{
			paused = false;

			if(this.adListener != null)
			{
				if(adListener.refreshActive)
				{
					scheduleRefresh();
				}
			}
		}
	}

	public final void loadAd()
	{
		// This reset happens even when the method returns early below, so the next timer start
		// waits a full interval.
		remainingRefreshMillis = refreshInterval;
		if(pendingAd != null)
		{
			// don't allow a new ad to be loaded while one is being loaded
			return;
		}

		// Built once and reused for every load; onAdLoaded posts it to the UI thread.
		if(swapViewsTask == null)
		{
			swapViewsTask = new Runnable()
			{
				@Override
				public final void run()
				{
					synchronized (AdFrame.this)
					{
						// remove existing ad view
						if(topAd != null)
						{
							AdFrame.this.removeView(topAd);
						}

						if(pendingAd != null)
						{
							// swap in pending ad view
							AdFrame.this.addView(pendingAd, 0);
							// The replaced view becomes oldAd so the next loadAd can hand it to
							// AdViewFactory for reuse.
							oldAd = topAd;
							topAd = pendingAd;
							pendingAd = null;
						}
					}
				}
			};
		}

		getResources().getDisplayMetrics();

		Activity activity = null;
		if(activityRef != null)
		{
			activity = activityRef.get();
		}

		PublisherAdView pending = null;
		if(activity != null)
		{
			// A null result is handled below as a no-fill.
			pending = AdViewFactory.createOrReuseAdView(activity, oldAd, this.adListener.adType, AppUtils.isLandscape(activity), adListener);
		}

		// accessing pendingAd needs to be synchronized
		synchronized (this)
		{
			if(this.adListener != null)
			{
				// reset the size retry counter
				this.adListener.loadAttempts = 1;
			}

			this.pendingAd = pending;
		}

		// With no view to load, the failure path runs at once. It reports the failure to the
		// callback and, if refresh is on, schedules a backoff retry; no size retry happens,
		// because pendingAd is null.
		if((pending == null) && (this.adListener != null))
		{
			this.adListener.onAdFailedToLoad(PublisherAdRequest.ERROR_CODE_NO_FILL);
		}
	}

	/**
	 * Only BANNER ads refresh, and a call with the state already in place does nothing; while
	 * paused, the new state is stored but the timer waits for resumeRefresh.
	 */
	private void setRefreshTimerActive(boolean active)
	{
		if(this.adListener != null)
		{
			if(this.adListener.adType == AdViewFactory.AdType2.BANNER)
			{
				if(this.adListener.refreshActive != active)
				{
					this.adListener.refreshActive = active;

					if(active)
					{
						if(refreshTask == null)
						{
							handler = new Handler(Looper.getMainLooper());
							refreshTask = new Runnable()
							{
								@Override
								public void run()
								{
									loadAd();
								}
							};
						}
					}

					if(!paused)
					{
						scheduleRefresh();
					}
				}
			}
		}
	}

	/**
	 * Starts the timer when refresh is on and not paused; otherwise it cancels the queued refresh
	 * and stores the time left, e.g. a 30000 ms interval with the last refresh 12000 ms ago leaves
	 * 18000.
	 */
	private void scheduleRefresh()
	{
		if((this.adListener != null) && this.adListener.refreshActive && !paused)
		{
			startRefreshTimer();
		}
		else if(handler != null)
		{
			handler.removeCallbacks(refreshTask);
			remainingRefreshMillis = refreshInterval - (int) (SystemClock.elapsedRealtime() - lastRefreshTime);
		}
	}

	private void startRefreshTimer()
	{
		if((this.adListener != null) && this.adListener.refreshActive)
		{
			if(handler != null)
			{
				handler.removeCallbacks(refreshTask);
				lastRefreshTime = SystemClock.elapsedRealtime();
				if(remainingRefreshMillis <= 0)
				{
					// next refresh already due
					handler.post(refreshTask);
				}
				else
				{
					// continue timer from remaining time before active state was interrupted
					lastRefreshTime -= (refreshInterval - remainingRefreshMillis);
					handler.postDelayed(refreshTask, remainingRefreshMillis);
				}
			}
		}
	}

	@Override
	public void onCreate(Activity activity, Fragment frag, Bundle bundle)
	{
	}

	@Override
	public void onRestart(Activity activity, Fragment frag)
	{
	}

	@Override
	public void onStart(Activity activity, Fragment frag)
	{
	}

	@Override
	public void onResume(Activity activity, Fragment frag)
	{
		// Resume and pause of the host map straight onto refresh on and off.
		setRefreshTimerActive(true);
	}

	@Override
	public void onPause(Activity activity, Fragment frag)
	{
		setRefreshTimerActive(false);
	}

	@Override
	public void onStop(Activity activity, Fragment frag)
	{
	}

	@Override
	public void onDestroy(Activity activity, Fragment frag)
	{
		// Cleared first, so no onAdLoadResult reaches the callback after destruction.
		this.adCallback = null;
		// accessing ad views needs to be synchronized
		synchronized (this)
		{
			destroyAd(pendingAd);
			destroyAd(topAd);
			// Skips oldAd when reuse has made it the same view as pendingAd, so that one view is
			// not destroyed twice.
			if(oldAd != pendingAd)
			{
				destroyAd(oldAd);
			}

			pendingAd = null;
			topAd = null;
			oldAd = null;
		}
	}

	private void destroyAd(PublisherAdView ad)
	{
		if(ad != null)
		{
			removeView(ad);
			ad.destroy();
		}
	}

	/**
	 * Holds only weak references to the activity and the frame; once the frame is collected, each
	 * callback does nothing.
	 */
	private static final class AdFrameListener extends AdListener
	{
		private WeakReference<Activity> activityRef;
		private WeakReference<AdFrame> frameRef;

		public final AdViewFactory.AdType2 adType;

		public int loadAttempts;
		boolean refreshActive;
		/**
		 * Created on the first failure while refresh is on; its delay goes back to the initial
		 * value after each successful load.
		 */
		private DelayedTask backoff;

		public AdFrameListener(Activity activity, AdFrame frame, AdViewFactory.AdType2 type)
		{
			this.activityRef = new WeakReference<Activity>(activity);
			this.frameRef = new WeakReference<AdFrame>(frame);
			adType = type;
		}

		@Override
		public final void onAdClosed()
		{
		}

		@Override
		public final void onAdFailedToLoad(int errorCode)
		{
			AdFrame frame = this.frameRef.get();
			if(frame != null)
			{
				boolean retryLoad = false;

				// on no fill, retry the pending ad with an adjusted size
				if((frame.pendingAd != null) && (errorCode == PublisherAdRequest.ERROR_CODE_NO_FILL))
				{
					Activity activity = null;
					if(activityRef != null)
					{
						activity = activityRef.get();
					}
					if(activity != null)
					{
						DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
						// True means the resized view is loading again, so the failure is not
						// reported yet.
						retryLoad = AdViewFactory.refreshAdViewSize(frame.pendingAd, adType, AppUtils.isLandscape(activity), metrics, loadAttempts++);
					}
				}

				if(!retryLoad)
				{
					// accesses pendingAd
					synchronized (frame)
					{
						// mark new ad as old
						frame.oldAd = frame.pendingAd;
						frame.pendingAd = null;
					}

					if(refreshActive)
					{
						// retry after a delay that grows with each failure
						if(backoff == null)
						{
							// Wraps the frame's refreshTask, so the retry simply runs loadAd.
							backoff = new DelayedTask(frame.refreshTask);
						}
						DelayedTask retry = backoff;
						retry.handler.postDelayed(retry.task, retry.delay);
						// The current delay is posted before it grows; with delay 5000, increment
						// 5000 and max 20000, retries wait 5000, 10000, 15000, then 20000 from
						// then on.
						if(retry.delay < retry.maxDelay)
						{
							if(retry.delayIncrement >= 0)
							{
								retry.delay += retry.delayIncrement;
							}
							else if(retry.delayIncrement == -1)
							{
								// an increment of -1 doubles the delay
								retry.delay += retry.delay;
							}
							if(retry.delay > retry.maxDelay)
							{
								retry.delay = retry.maxDelay;
							}
						}
					}

					AdFrameCallback callback = frame.adCallback;
					if(callback != null)
					{
						callback.onAdLoadResult(false, frame.callbackTag);
					}
				}
			}
		}

		@Override
		public final void onAdLeftApplication()
		{
		}

		@Override
		public final void onAdOpened()
		{
		}

		@Override
		public final void onAdLoaded()
		{
			AdFrame frame = this.frameRef.get();
			if(frame != null)
			{
				// Without a live activity, a loaded ad is ignored: no callback, no swap and no
				// timer restart.
				final Activity act = this.activityRef != null ? this.activityRef.get() : null;
				if(act != null)
				{
					AdFrameCallback callback = frame.adCallback;
					if(callback != null)
					{
						callback.onAdLoadResult(true, frame.callbackTag);
					}

					// swap ad in on main thread
					act.runOnUiThread(frame.swapViewsTask);

					// reset the failure retry delay to its initial value
					if(backoff != null)
					{
						backoff.delay = backoff.initialDelay;
					}

					// schedule next refresh
					frame.startRefreshTimer();
				}
			}
		}
	}

	/**
	 * Null until load has run.
	 */
	public View getAdHolder()
	{
		return adHolder;
	}

	/**
	 * Applies only to the view shown now; an ad swapped in later does not get this listener from
	 * here.
	 */
	public void setAppEventListener(AppEventListener listener)
	{
		if(topAd != null)
		{
			topAd.setAppEventListener(listener);
		}
	}
}
