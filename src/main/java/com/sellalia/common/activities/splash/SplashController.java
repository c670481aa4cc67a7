/*
 * Manages a splash screen that covers an activity while its real content is inflated and startup
 * ads load. onActivityCreate takes one of two paths. It either sets the content at once, or makes
 * the splash layout the activity content and defers inflation until the splash has drawn (onDrawn,
 * then run()); startSplash instead shows the splash in a SplashDialog over existing content. Both
 * paths end in a wait thread that polls until dismissal is allowed, the minimum display time has
 * passed and no ad load is pending, then calls endSplash on the UI thread. Ad results come back
 * through onAdLoadResult: a prestitial success shows a five-second countdown, and a failure may
 * start an HPTO load. Splash activity, timing and ad timestamps are static fields, so they are
 * shared by every controller and survive activity recreation.
 */
package com.sellalia.common.activities.splash;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.annotation.UiThread;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowInsets;
import android.widget.TextView;

import com.sellalia.common.R;
import com.sellalia.common.activities.actionbar.ActionBarActivity2;
import com.sellalia.common.activities.ad.AdHost;
import com.sellalia.common.activities.lifecycle.LifecycleDispatcher;
import com.sellalia.common.activities.lifecycle.LifecycleHost;
import com.sellalia.common.analytics.AnalyticsTracker;
import com.sellalia.common.network.ads.AdFrame;
import com.sellalia.common.network.ads.AdFrameCallback;
import com.sellalia.common.network.ads.AdViewFactory.AdType2;
import com.sellalia.common.analytics2.ContainerManager;
import com.sellalia.common.network.config.CountryCodeCache;
import com.sellalia.common.util.AppUtils;
import com.sellalia.common.util.AppUtils.DeviceType;
import com.sellalia.common.util.DebugLog;
import com.sellalia.common.util.OnDrawView;
import com.sellalia.common.util.Preferences;
import com.sellalia.common.util.fixes.FixedFrameLayout;
import com.quantcast.measurement.service.QuantcastClient;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.List;

/**
 * Handles splash screen management.
 */
public class SplashController<T extends Activity & SplashListener> implements DialogInterface.OnKeyListener, AdFrameCallback, OnDrawView.OnDrawListener, Runnable {
	public T activity;
	private final LifecycleDispatcher dispatcher;
	private int contentLayoutId;
	/**
	 * resourcesLoadStarted keeps SplashReadyTask to at most one start per instance; recreated
	 * marks the in-activity splash path; contentVisible mirrors the last setSplashVisible value;
	 * keepOpen is stored by shouldKeepOpen for endSplash.
	 */
	private boolean resourcesLoadStarted, created, recreated, contentVisible, keepOpen;
	/**
	 * Package-visible so SplashDialog and the task classes can set them; the wait thread cannot
	 * end the splash while canDismiss is false.
	 */
	boolean canDismiss, inflatingContent, windowFocused, visible = true;
	public Dialog splashDialog;
	
	/**
	 * Static, so this state outlives a destroyed activity and is shared by all controllers.
	 */
	private static boolean splashActive;
	private static boolean resourcesLoaded;
	private boolean splashStarted;
	/**
	 * Elapsed-realtime moment of the last pause, or 0 when not paused; the wait thread keeps
	 * waiting while it is non-zero.
	 */
	private static long pausedAt;
	private Bundle savedInstanceState;
	private Thread waitThread;
	public AdFrame hptoFrame;
	/**
	 * A non-null prestitialHandler or hptoHandler means that ad load is still pending; each is
	 * cleared by its load result or by its timeout task (5000 ms prestitial, 3000 ms HPTO).
	 */
	private Handler prestitialHandler;
	Handler hptoHandler;
	Runnable hptoTimeoutTask;
	private Runnable prestitialTimeoutTask;
	/**
	 * Stamps of the last prestitial shown and the last HPTO loaded; a new load of either is
	 * started only after 1800000 ms, which is 30 minutes.
	 */
	private static long lastPrestitialTime, lastHptoTime;
	/**
	 * Latest lifecycle callback received before the content was inflated, kept so run() can replay
	 * it.
	 */
	private LifecycleState lifecycleState;
	private TextView timerView;
	/**
	 * splashStartTime is 0 until counting begins; minDisplayTime is 1500 ms normally and 5000 ms
	 * once the prestitial countdown shows.
	 */
	private static long splashStartTime;
	private static long minDisplayTime = 1500;
	/**
	 * Wait-thread sleep per poll; 100 ms while a countdown is shown so it refreshes more often.
	 */
	private long timerInterval = 200;
	/**
	 * Posted by the wait thread; skipped while paused so the countdown stays frozen.
	 */
	private Runnable timerUpdateTask = new Runnable() {
		public void run() {
			final TextView timerView = SplashController.this.timerView;
			if (timerView != null && splashStartTime != 0 && pausedAt == 0) {
				timerView.setText(getTimerText());
				timerView.invalidate();
			}
		}
	};

	
	/**
	 * The parameter shadows the static field. Passing false marks the load as already started and
	 * allows dismissal at once; passing true leaves both false, so run() starts SplashReadyTask
	 * and the splash waits for it.
	 */
	SplashController(T activity, int contentLayoutId, boolean resourcesLoaded) {
		this.activity = activity;
		this.contentLayoutId = contentLayoutId;
		
		resourcesLoadStarted = !resourcesLoaded;
		this.canDismiss = resourcesLoadStarted;

		// The activity must also implement LifecycleHost, or this cast throws.
		this.dispatcher = ((LifecycleHost)activity).getDispatcher();
	}

	/**
	 * Shows the splash over an activity that onActivityCreate has already set up, and does nothing
	 * while a splash is active. On the recreated path the splash layout is already the content, so
	 * only the wait thread starts. Otherwise a dialog is built if none exists, counting starts and
	 * dismissal is allowed immediately.
	 */
	public final void startSplash() {
		splashStartTime = 0;
		pausedAt = 0;

		if (!splashActive && created) {
			loadAds();
			 
			if (recreated) {
				splashActive = true;
				resourcesLoaded = true;
				splashStarted = true;
				startWaitThread();
			} else {
				resourcesLoaded = false;
				splashActive = true;
				resourcesLoaded = true;
				splashStarted = true;
				// The dialog is not cancelable, so the back key reaches onKey instead of closing
				// it.
				if (splashDialog == null) {
					splashDialog = new SplashDialog(this, activity);
					splashDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					splashDialog.setContentView(R.layout.splash);
					View splashView = splashDialog.findViewById(R.id.splash_screen);
					activity.onSplashContentViewSet(splashView);
					showPrestitial(splashView);
					splashDialog.setCancelable(false);
					splashDialog.setOnKeyListener(this);
					splashDialog.getWindow().setWindowAnimations(R.style.InstantAnimation);
					splashDialog.show();
				}
				setSplashVisible(true);
				// Stamps the start now unless something set it after the reset at the top.
				if (splashStartTime == 0) {
					splashStartTime  = SystemClock.elapsedRealtime();
				}
				canDismiss = true;
				startWaitThread();
			}
		}
	}
	
	/**
	 * Runs once the real content exists: attaches the ad (the activity must implement AdHost) and
	 * reports that the splash finished.
	 */
	private void onSplashResume() {
		((AdHost)activity).attachAd();
		activity.onSplashFinished();
		synchronized (dispatcher) {
			final List listeners = dispatcher.listeners;
			if (listeners != null) {
				dispatcher.lock();
				for (WeakReference listenerRef : (List<WeakReference>) listeners) {
					listenerRef.get();
				}
				dispatcher.unlock();
			}	
		}
	}
	
	/**
	 * Besides notifying the activity, commits the cached country code and refreshes the container
	 * holder when one is loaded.
	 */
	private void onSplashStarted() {
		activity.onSplashStart();
		synchronized (dispatcher) {
			final List listeners = dispatcher.listeners;
			if (listeners != null) {
				dispatcher.lock();
				for (WeakReference listenerRef : (List<WeakReference>) listeners) {
					listenerRef.get();
				}
				dispatcher.unlock();
			}
		}
		
		CountryCodeCache.commitCountryCode();
		final ContainerManager containerProvider = ContainerManager.getInstance();
		if (containerProvider.containerHolder != null) {
			containerProvider.containerHolder.refresh();
		}
	}
	
	private void onSplashStop() {
		synchronized (dispatcher) {
			final List listeners = dispatcher.listeners;
			if (listeners != null) {
				dispatcher.lock();
				for (WeakReference listenerRef : (List<WeakReference>) listeners) {
					listenerRef.get();
				}
				dispatcher.unlock();
			}
		}
		
		activity.onSplashStop();
	}
	
	/**
	 * contentVisible lets onDrawn avoid reporting the splash as visible twice.
	 */
	private void setSplashVisible(boolean visible) {
		activity.onSplashVisibilityChanged(visible);
		contentVisible = visible;
		
		synchronized (dispatcher) {
			final List listeners = dispatcher.listeners;
			if (listeners != null) {
				dispatcher.lock();
				for (WeakReference listenerRef : (List<WeakReference>) listeners) {
					listenerRef.get();
				}
				dispatcher.unlock();
			}
		}
	}
	
	private void dispatchLifecycleEvent() {
		synchronized (dispatcher) {
			final List listeners = dispatcher.listeners;
			if (listeners != null) {
				dispatcher.lock();
				for (WeakReference listenerRef : (List<WeakReference>) listeners) {
					listenerRef.get();
				}
				dispatcher.unlock();
			}
		}
	}

	/**
	 * If resources are loaded and no splash is active, the real content is set directly. Otherwise
	 * the splash layout becomes the content, the splash is marked active and recreated, and the
	 * real content is inflated by run() after the OnDrawView's first draw.
	 */
	final void onActivityCreate(Bundle savedInstanceState) {
		created = true;
		if (resourcesLoaded && !splashActive) {
			activity.setContentView(contentLayoutId);
			
			configureVideoSurface();
			
			onSplashResume();
		} else {
			ActionBarActivity2 ba = activity;
			ba.restoreActionBar(ba.getActionBarState());
			
			splashActive = true;
			resourcesLoaded = false;
			splashStarted = true;
			recreated = true;
			
			activity.setContentView(R.layout.splash);
			View splashView = activity.findViewById(R.id.splash_screen);
			activity.onSplashContentViewSet(splashView);
			loadAds();
			
			// The splash layout must contain on_draw_view, or this call fails on a null view.
			final OnDrawView onDrawView = (OnDrawView)splashView.findViewById(R.id.on_draw_view);
			onDrawView.setOnDrawListener(this);
			
			this.savedInstanceState = savedInstanceState;
			
			// Replay starts from CREATED; later callbacks move it forward until run() consumes it.
			lifecycleState = LifecycleState.CREATED;
		}
	}

	/**
	 * Acts only when the inflated content has a video_surface with a holder.
	 */
	private void configureVideoSurface() {
		final SurfaceView videoSurface = (SurfaceView)activity.findViewById(R.id.video_surface);
		if (videoSurface != null) {
			final SurfaceHolder sh = videoSurface.getHolder();
			if (sh != null) {
				sh.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			}
		}
	}
	
	private static void loadAds() {
		ContainerManager.prepare();
		ContainerManager.load();
		ContainerManager.prefetch();
	}
	
	/**
	 * Does nothing without a prestitial_frame or a configured prestitial ad unit. The frame stays
	 * hidden until a successful load makes PrestitialViewTask show it. A load starts only if no
	 * prestitial was shown in the last 30 minutes, guarded by a 5000 ms timeout that clears
	 * prestitialHandler so the wait thread can stop waiting.
	 */
	private void showPrestitial(final View splashView) {
		final ViewGroup prestitialFrame = (ViewGroup)splashView.findViewById(R.id.prestitial_frame);
		if (prestitialFrame != null) {
			if (!TextUtils.isEmpty(AdType2.PRESTITIAL.getAdUnitId(activity))) {
				
				final AdFrame prestitialImage = (AdFrame)prestitialFrame.findViewById(R.id.prestitial_image);
				prestitialFrame.setVisibility(View.GONE);
				timerView = null;
				minDisplayTime = 1500;
				splashView.getResources().getConfiguration();
				
				dispatchLifecycleEvent();
					
				// Example: a prestitial shown 1200000 ms ago is not past 1800000, so no load or
				// handler is created and the splash waits only minDisplayTime.
				if (lastPrestitialTime == 0 || SystemClock.elapsedRealtime() - lastPrestitialTime > 1800000) {
					prestitialTimeoutTask = new Runnable() {
						public void run() {
							prestitialHandler = null;
							prestitialTimeoutTask = null;
						}
					};
					prestitialHandler = new Handler(Looper.getMainLooper());
					prestitialHandler.postDelayed(prestitialTimeoutTask, 5000);
					
					// The result returns to onAdLoadResult with the PRESTITIAL name as tag.
					activity.runOnUiThread(new Runnable() {
						public void run() {
							prestitialImage.load(activity, (LifecycleHost)activity, AdType2.PRESTITIAL, true, SplashController.this, AdType2.PRESTITIAL.name());
						}
					});
					
					new Thread(new Runnable() {
						public void run() {
							Looper.prepare();
							Looper.myLooper().quit();
							boolean safe = false;
							// Restart the looper after an exception until it quits normally
							do {
								try {
									Looper.loop();
									safe = true;
								} catch (Exception e) {
									DebugLog.logWarn(SplashController.class, "Error in looper");
								}
							} while (!safe);
						}
					}, "SetPrestitial").start();
				}
				
				// Stays 200 ms unless showPrestitialTimer has set a timer view since the reset
				// above.
				timerInterval = (timerView == null) ? 200 : 100;
			}
		}
	}

	@Override
	public final void onAdLoadResult(boolean success, Object tag) {
		if (tag == AdType2.PRESTITIAL.name()) {
			// A null handler means the timeout already fired or the result was handled, so the ad
			// is not shown late.
			Handler handler = prestitialHandler;
			if (success) {
				if (splashActive) {
					if (handler != null) {
						handler.removeCallbacks(prestitialTimeoutTask);
						DebugLog.logTrace(getClass(), "Prestitial download success");
						// Restarts counting from now, so the 5000 ms prestitial minimum is
						// measured from when the ad appears.
						if (splashStartTime != 0) {
							splashStartTime = SystemClock.elapsedRealtime();
						}
						activity.runOnUiThread(new PrestitialViewTask(this));
						prestitialHandler = null;
						prestitialTimeoutTask = null;
					}
				}
			} else {
				// Prestitial not available: try the HPTO instead, waiting up to 3 seconds for it
				if (activity != null) {
					// The HPTO is considered only on non-tablet devices in portrait with an HPTO
					// ad unit; with debug logging enabled the daily rule below is skipped.
					DeviceType deviceType = AppUtils.getDeviceType(activity.getResources().getConfiguration());
					if (deviceType != DeviceType.TABLET && !AppUtils.isLandscape(activity)) {
						boolean showHpto = !TextUtils.isEmpty(AdType2.HPTO.getAdUnitId(activity));
						if (showHpto && !DebugLog.debugEnabled) {
							Calendar cal = Calendar.getInstance();
							final long now = cal.getTimeInMillis();
							long last = Preferences.getLastHptoTime(activity);
							// A zero stored time means a first-day user. The first time, a random
							// half is put in the hide group and stamped with now, so the daily
							// rule applies from the next day; the rest go to the show group. The
							// group is reported once, and an existing group leaves showHpto true.
							if (last == 0) {
								String test = Preferences.getHptoTest(activity);
								if (test == null) {
									if (AppUtils.getRandom().nextBoolean()) {
										showHpto = false;
										Preferences.setLastHptoTime(activity, now);
										Preferences.setHptoTest(activity, "hpto_firstday2_hide");
									} else {
										Preferences.setHptoTest(activity, "hpto_firstday2_show");
									}
									AnalyticsTracker.trackAbTest(activity);
								}
							} else {
								// Example: last on Dec 31 and now Jan 1 differ in year, so it
								// shows; two launches on the same day and year match, so it does
								// not.
								Calendar lastHpto = Calendar.getInstance();
								lastHpto.setTimeInMillis(last);
								// Show HPTO on first launch of a new day
								int nowDay = cal.get(Calendar.DAY_OF_YEAR);
								int nowYear = cal.get(Calendar.YEAR);
								int lastDay = lastHpto.get(Calendar.DAY_OF_YEAR);
								int lastYear = lastHpto.get(Calendar.YEAR);
								showHpto = nowDay != lastDay || nowYear != lastYear;
							}
						}
						if (showHpto) {
							hptoFrame = new AdFrame(activity);
							minDisplayTime = 1500;
							
							// Uses the same 30-minute guard as the prestitial, keyed on the last
							// successful HPTO; HptoTimeoutTask releases the wait thread if no
							// result comes within 3000 ms.
							if (lastHptoTime == 0 || SystemClock.elapsedRealtime() - lastHptoTime > 1800000) {
								hptoTimeoutTask = new HptoTimeoutTask(this);
								hptoHandler = new Handler(Looper.getMainLooper());
								hptoHandler.postDelayed(hptoTimeoutTask, 3000);
								
								activity.runOnUiThread(new HptoShowTask(this));
							}
						}
					}
				}
				
				// The prestitial wait is cleared whether or not an HPTO started; a started HPTO
				// then holds the splash through hptoHandler.
				if (splashActive) {
					if (handler != null) {
						handler.removeCallbacks(prestitialTimeoutTask);
						DebugLog.logTrace(getClass(), "Prestitial download fail");
						prestitialHandler = null;
						prestitialTimeoutTask = null;
					}
				}
			}
		} else if (tag == "HPTO") {
			final Handler handler = hptoHandler;
			// The timeout is cancelled only while the splash is active; success is recorded either
			// way.
			if (splashActive) {
				if (handler != null) {
					handler.removeCallbacks(hptoTimeoutTask);
					hptoHandler = null;
					hptoTimeoutTask = null;
				}
			}
			if (success) {
				lastHptoTime = SystemClock.elapsedRealtime();
				DebugLog.logTrace(getClass(), "HPTO download success");
			} else {
				// A first-day user in the show group whose load fails is moved to a separate group
				// and reported.
				if (Preferences.getLastHptoTime(activity) == 0) {
					String test = Preferences.getHptoTest(activity);
					if ("hpto_firstday2_show".equals(test)) {
						Preferences.setHptoTest(activity, "hpto_firstday2_show_failed");
						AnalyticsTracker.trackAbTest(activity);
					}
				}
				DebugLog.logTrace(getClass(), "HPTO download fail");
			}
		}
	}
	
	/**
	 * Runs on the UI thread via PrestitialViewTask. It shows the frame, title and countdown and
	 * raises the minimum display to 5000 ms to match the countdown from 5. It also speeds polling
	 * to 100 ms.
	 */
	final void showPrestitialTimer(final View splashView) {
		final ViewGroup prestitialFrame = (ViewGroup)splashView.findViewById(R.id.prestitial_frame);
		if (prestitialFrame != null) {
			splashView.getResources().getConfiguration();
			
			TextView titleView = (TextView)splashView.findViewById(R.id.prestitial_title);
			if (titleView != null) {
				titleView.setVisibility(View.VISIBLE);
			}
			timerView = (TextView)splashView.findViewById(R.id.prestitial_timer);
			if (timerView != null) {
				timerView.setText(getTimerText());
			}
			
			prestitialFrame.setVisibility(View.VISIBLE);
			// endSplash checks for 5000 to know a prestitial was shown.
			minDisplayTime = 5000;
			
			dispatchLifecycleEvent();

			timerInterval = 100;
		}
	}

	/**
	 * Counts down from 5 in whole seconds since splashStartTime, clamped to 0..5. Example: 2300 ms
	 * elapsed gives sec 2 and text "3"; 7000 ms gives "0"; before counting starts it shows "5".
	 */
	private static String getTimerText() {
		int sec = 0;
		if (splashStartTime != 0) {
			sec = ((int)(SystemClock.elapsedRealtime() - splashStartTime)) / 1000;
		}
		if (sec < 0) {
			sec = 0;
		} else if (sec > 5) {
			sec = 5;
		}
		return Integer.toString(5 - sec);
	}
	
	/**
	 * Always stores the request for endSplash, but returns false while a recreated in-activity
	 * splash is active.
	 */
	final boolean shouldKeepOpen(boolean keepOpen) {
		this.keepOpen = keepOpen;
		return (splashActive && recreated) ? false : keepOpen;
	}

	public static boolean isSplashActive() {
		return splashActive;
	}

	/**
	 * While content is pending, only the state is recorded for run() to replay. Otherwise an
	 * active splash gets a wait thread if it has none, and a started but inactive one is closed
	 * without the visibility callback. Quantcast tracking starts whenever a key is configured.
	 */
	final void onActivityStart() {
		if (!resourcesLoaded && splashActive) {
			lifecycleState = LifecycleState.STARTED;
		} else {
			if (splashActive) {
				if (waitThread == null) {
			 		startWaitThread();
				}
			} else if (splashStarted) {
			 	endSplash(false);
			}
			onSplashStarted();
		}
		
		final String quantcastKey = activity.getString(R.string.quantcast_api_key);
		if (!TextUtils.isEmpty(quantcastKey)) {
			QuantcastClient.activityStart(activity, quantcastKey, null, null);
		}
	}

	/**
	 * Folds the paused period into the start time when the splash counts as visible or focused;
	 * SplashDialog does the same on regaining focus.
	 */
	final void onActivityResume() {
		if (!resourcesLoaded && splashActive) {
			// dispatched from run() once the content is inflated
			lifecycleState = LifecycleState.RUNNING;
		} else {
			onSplashStop();
		}
		
		if (visible || windowFocused) {
			accumulatePauseTime();
		}
	}
	
	/**
	 * Example: started at 10000, paused at 11000 and resumed at 14000 moves the start to 13000, so
	 * only 1000 ms count as shown.
	 */
	static void accumulatePauseTime() {
		// Exclude the paused time from the splash wait time
		if (splashStartTime != 0 && pausedAt != 0) {
			splashStartTime += SystemClock.elapsedRealtime() - pausedAt;
		}
		pausedAt = 0;
	}
	
	/**
	 * Setting pausedAt freezes the countdown and holds the wait thread until the pause is folded
	 * in.
	 */
	final void onActivityPause() {
		if (!resourcesLoaded) {
			lifecycleState = LifecycleState.STARTED;
		}
		
		if (splashActive) {
			pausedAt  = SystemClock.elapsedRealtime();
		}
	}

	/**
	 * Clearing waitThread before interrupting makes the thread's identity check fail, so it exits
	 * without calling endSplash; onActivityStart later starts a new one.
	 */
	final void onActivityStop() {
		if (resourcesLoaded) {
			if (waitThread != null) {
				final Thread thread = waitThread;
				waitThread = null;
				thread.interrupt();
			}
		} else {
			lifecycleState = LifecycleState.CREATED;
		}
		
		final String quantcastKey = activity.getString(R.string.quantcast_api_key);
		if (!TextUtils.isEmpty(quantcastKey)) {
			QuantcastClient.activityStop();
		}
	}

	/**
	 * Acts only while a countdown is shown and the prestitial frame still exists.
	 */
	final void refreshPrestitial() {
		if (resourcesLoaded) {
			if (timerView != null) {
				View splashView;
				if (splashDialog != null) {
					splashView = splashDialog.findViewById(R.id.splash_screen);
				} else {
					splashView = activity.findViewById(R.id.splash_screen);
				}
				
				if (splashView != null) {
					ViewGroup prestitialFrame = (ViewGroup)splashView.findViewById(R.id.prestitial_frame);
					if (prestitialFrame != null) {
						dispatchLifecycleEvent();
					}
				}
			}
		}
	}

	private enum LifecycleState {
		CREATED, STARTED, RUNNING;
	}

	/**
	 * Posting instead of calling run() directly lets the drawn splash frame reach the screen
	 * before the slower inflation; resourcesLoaded keeps this to one run.
	 */
	@SuppressLint("DrawAllocation")
	@UiThread
	@Override
	public final void onDrawn() {
		// Inflate content right after frame was drawn
		if (!resourcesLoaded) {
			if (!contentVisible) {
				setSplashVisible(true);
			}
			AppUtils.postToMainThread(this);
		}
	}

	/**
	 * Inflates the real content into the content_screen stub beneath the splash and starts the
	 * prestitial. On API 20 and later it forwards the splash root's original window insets to the
	 * new content. It then replays deferred lifecycle events, starts SplashReadyTask once, and
	 * either waits or ends the splash.
	 */
	@Override
	public synchronized void run() {
		if (!resourcesLoaded) {
			if (splashStartTime == 0) {
				splashStartTime = SystemClock.elapsedRealtime();
			}
			resourcesLoaded = true;
			
			final Resources resources = activity.getResources();
			final Configuration configuration = resources.getConfiguration();
			AppUtils.notifyConfigurationChanged(resources, configuration);
			
			View splashView = activity.findViewById(R.id.splash_screen);
			showPrestitial(splashView);
			
			inflatingContent = true;
			final ViewStub contentStub = (ViewStub)activity.findViewById(R.id.content_screen);
			contentStub.setLayoutResource(contentLayoutId);
			View contentView = contentStub.inflate();
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
				final View splashRootView = activity.findViewById(R.id.splash_root);
				if (splashRootView instanceof FixedFrameLayout) {
					final FixedFrameLayout fixedFrameLayout = (FixedFrameLayout)splashRootView;
					final WindowInsets windowInsets = fixedFrameLayout.getOriginalWindowInsets();
					if (windowInsets != null) {
						contentView.dispatchApplyWindowInsets(windowInsets);
					}
				}
			}
			
			configureVideoSurface();
			
			onSplashResume();
			
			inflatingContent = false;
			savedInstanceState = null;
			
			// Replays lifecycle events received before the content existed: STARTED replays
			// onSplashStarted, and RUNNING replays onSplashStop as well.
			if (lifecycleState != LifecycleState.CREATED) {
				onSplashStarted();
				if (lifecycleState == LifecycleState.RUNNING) {
					onSplashStop();
				}
			}
			
			// The background task only sets canDismiss, which releases that condition in the wait
			// thread.
			if (!resourcesLoadStarted) {
				resourcesLoadStarted = true;
				
				new Thread(new SplashReadyTask(this), "LoadResourcesInThread").start();
			}
			
			// The start was stamped above, so elapsed time is usually positive and the wait thread
			// is the usual path. endSplash runs directly only when no time has passed and
			// dismissal is already allowed.
			if ((SystemClock.elapsedRealtime() - splashStartTime) > 0 || !canDismiss) {
				startWaitThread();
			} else {
				endSplash(true);
			}
		}
	}
	
	/**
	 * Polls every timerInterval ms until dismissal is allowed, counting has begun, minDisplayTime
	 * has passed, the splash is not paused and neither ad is pending. It then ends the splash on
	 * the UI thread. When waitThread is replaced or cleared, an older thread leaves the loop
	 * without ending the splash, so only the current thread can close it.
	 */
	private void startWaitThread() {
		waitThread = new Thread(new Runnable() {
			public void run() {
				while (waitThread == Thread.currentThread() && (!canDismiss || splashStartTime == 0 || (SystemClock.elapsedRealtime() - splashStartTime) <  minDisplayTime || pausedAt != 0 || prestitialHandler != null || hptoHandler != null)) {
					// Begins counting on the first pass if nothing has stamped the start yet.
					if (splashStartTime == 0) {
						if (waitThread == Thread.currentThread()) {
							splashStartTime = SystemClock.elapsedRealtime();
						}
					}
					try {
						Thread.sleep(timerInterval);
						if (timerView != null) {
							activity.runOnUiThread(timerUpdateTask);
						}
					} catch (InterruptedException ignored) { }
				}
				if (waitThread == Thread.currentThread()) {
					waitThread = null;
					activity.runOnUiThread(new Runnable() {
						public void run() {
							endSplash(true);
						}
					});
				}
			}
		}, "SplashWaitTimer");
		
		waitThread.start();
	}
	
	/**
	 * Resets the shared state so a later startSplash or onActivityCreate starts fresh. It then
	 * dismisses the dialog, or removes the in-activity splash view from its parent. Errors while
	 * tearing down are logged and swallowed.
	 */
	final void endSplash(boolean dismiss) {
		splashActive = false;
		splashStarted = false;
		recreated = false;
		splashStartTime = 0;
		pausedAt = 0;
		try {
			if (splashDialog != null) {
				splashDialog.dismiss();
				splashDialog = null;
			} else {
				final View splashView = activity.findViewById(R.id.splash_screen);
				
				activity.restoreActionBar(keepOpen);
				
				((ViewGroup)splashView.getParent()).removeView(splashView);
			}
			timerView = null;
			// onActivityStart passes false, so it skips the visibility callback.
			if (dismiss) {
				try {
					setSplashVisible(false);
				} catch (Exception e) {
					DebugLog.logException(activity.getClass(), "Exception when splash visibility changed", e);
				}
			}
			// A prestitial shown during this splash starts its 30-minute guard.
			if (minDisplayTime == 5000) {
				lastPrestitialTime = SystemClock.elapsedRealtime();
			}
		} catch (Exception ignored) {
			DebugLog.logWarn(activity.getClass(), "Exception thrown when ending splash screen");
		}
	}

	/**
	 * Back on the splash sends the user to the home screen instead of closing the splash, and the
	 * key-up is consumed.
	 */
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
			goHome();
			return true;
		}
		return false;
	}

	final void goHome() {
		// Clears the app's navigation stack before leaving, so returning does not restore earlier
		// screens.
		activity.getNavigationStack().clearStack();
		activity.startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
	}
}
