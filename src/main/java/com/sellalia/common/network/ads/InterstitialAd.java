/*
 * Shows a full-screen ad inside a non-cancelable dialog and lets the user dismiss it with a close
 * button, the back key or a horizontal swipe. The static factory creates an instance only if no
 * other was created within the time window. That instance registers with the host's lifecycle and
 * asks AdViewFactory for an ad view. Ad SDK callbacks then drive it: onAdLoaded builds, measures
 * and slides in the dialog, and onAdFailedToLoad retries other sizes or tears down. One
 * ValueAnimator together with the state int forms a state machine that onAnimationEnd advances
 * step by step. The static lastShownElapsed works as an app-wide lock that releaseLock frees only
 * for the instance that set it.
 */
package com.sellalia.common.network.ads;

import android.animation.Animator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.VelocityTrackerCompat;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import com.sellalia.common.R;
import com.sellalia.common.activities.lifecycle.ComponentLifecycleListener;
import com.sellalia.common.activities.lifecycle.LifecycleHost;
import com.sellalia.common.analytics.AnalyticsTracker;
import com.sellalia.common.network.ads.AdViewFactory.AdType2;
import com.sellalia.common.util.AppUtils;
import com.sellalia.common.util.DebugLog;
import com.sellalia.common.view.LinearDialogFrame;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

import java.lang.ref.WeakReference;

/**
 * Presents an interstitial ad inside a dialog.
 *
 * The dialog is not cancelable; it is closed by the close button, the back key or a swipe.
 *
 * Handles the animations and manages the internal state.
 */
public final class InterstitialAd extends AdListener
        implements ComponentLifecycleListener,
                   Animator.AnimatorListener, ValueAnimator.AnimatorUpdateListener,
                   DialogInterface.OnDismissListener, DialogInterface.OnKeyListener,
                   View.OnClickListener,
                   View.OnTouchListener, LinearDialogFrame.OnTouchInterceptListener {

    private final Class<?> logTag = getClass();

    // internal state values
    private static final int STATE_NONE = 0;
    /**
     * SHOWING and CLOSED run the slide of the frame with the overlay fade, LABEL_IN fades the
     * label in, CLOSING fades it out, and LABEL_OUT and SWIPING mark the snap-back and fly-out
     * animations started by handleSwipe.
     */
    private static final int STATE_SHOWING = 1;
    private static final int STATE_LABEL_IN = 2;
    private static final int STATE_CLOSING = 3;
    private static final int STATE_CLOSED = 4;
    private static final int STATE_LABEL_OUT = 5;
    private static final int STATE_SWIPING = 6;

    // duration of the slide in / slide out animations
    static final int SLIDE_ANIM_DURATION = 600;

    // minimum time between two interstitial requests
    static final long INTERSTITIAL_TIME_WINDOW = 8700;

    // animated properties
    static final String ANIM_PROP_BACKGROUND_COLOR = "bg";
    /**
     * Keys of the PropertyValuesHolders, read back in onAnimationUpdate: the background value is
     * an overlay alpha from 0 to 0x7f, the ad box value is a translationX in pixels, and the label
     * value is a float alpha.
     */
    static final String ANIM_PROP_AD_BOX_OFFSET = "adBox";
    static final String ANIM_PROP_LABEL_ALPHA = "label";

    // creation time of the last requested interstitial
    // application-wide
    private static long lastShownElapsed;
    /**
     * Elapsed time at construction; it doubles as this instance's ownership token for the static
     * lock, so releaseLock clears lastShownElapsed only while it still holds this value.
     */
    private long shownAt;

    // host activity, used to unregister this listener on dismiss
    private WeakReference<LifecycleHost> activityRef;
    /**
     * Strong reference used for resources, measuring and frequency resets; onDismiss sets it to
     * null.
     */
    Activity activity;

    // swipe navigation
    private int activePointerId;
    /**
     * Upper bound in pixels per second passed to computeCurrentVelocity, so a very fast flick
     * counts no faster than the platform maximum.
     */
    private final int maxFlingVelocity;
    /**
     * Minimum drag distance in pixels that, together with flingVelocityMin, lets a swipe under 60%
     * of adBoxOffset still fly the ad out.
     */
    private final int flingDistance;
    private final int flingVelocityMin;
    /**
     * Horizontal touch-down position in the frame's parent coordinates, which is the event x plus
     * the frame's current translation.
     */
    private float touchStartX;
    /**
     * True from the down event that starts a swipe until its up, pointer-up or cancel event; while
     * true, handleSwipe consumes the events.
     */
    private boolean swiping;
    private VelocityTracker velocityTracker;

    // ad listener interface
    WeakReference<InterstitialListener> listenerRef;

    // event listener
    public static interface InterstitialListener {
        /**
         * Called from the dialog's OnShowListener, after the slide-in has been posted.
         */
        void onInterstitialShown(InterstitialAd ad);
        /**
         * Called from dismissDialog and when the CLOSED or SWIPING animation ends, but not from
         * onDismiss or onDestroy.
         */
        void onInterstitialDismissed(InterstitialAd ad);
    }

    // ad type (gallery / pager)
    AdType2 adType;
    // ad view
    PublisherAdView adView;

    // [ dialog and views ]
    // ad dialog
    private Dialog dialog;
    // dialog background that will be animated by opacity
    private View overlay;
    /**
     * The frame that is translated horizontally by the slide and swipe animations; its touch
     * interception routes edge drags to handleSwipe.
     */
    private LinearDialogFrame adFrame;
    // ad view container
    private ViewGroup adBox;

    // ad label (inside or outside of the ad box, depending on the size)
    private View adLabelContainer;

    /**
     * Looked up from whichever label container onAdLoaded picks, so they belong to the label that
     * is actually shown.
     */
    private TextView adLabelText;
    private TextView countdownText;
    private View countdownUnits;

    // ad dismiss button
    private View closeButton;

    // current animation
    private ValueAnimator animator;
    // horizontal offset of the ad frame when it is off screen
    private int adBoxOffset;

    // state machine
    private int state;

    // load attempts
    private int loadAttempts;

    /**
     * Width in pixels of the zone at each side of the ad box where a touch-down may start a swipe.
     */
    private final int edgeSwipeWidth;

    /**
     * Only reads resources and stamps shownAt; the dialog and views are built later, in
     * onAdLoaded.
     */
    private InterstitialAd(final Activity a) {

        activity = a;

        shownAt = SystemClock.elapsedRealtime();

        final Resources res = activity.getResources();

        flingDistance = res.getDimensionPixelSize(
                R.dimen.interstitial_fling_distance);

        flingVelocityMin = res.getDimensionPixelSize(
                R.dimen.interstitial_fling_velocity_min);

        // Platform maximum fling velocity scaled to this display, in pixels per second.
        maxFlingVelocity = ViewConfiguration.get(activity)
                .getScaledMaximumFlingVelocity();

        edgeSwipeWidth = res.getDimensionPixelSize(R.dimen.interstitial_edge_swipe_width);

    }

    /**
     * Returns null when another interstitial was created within INTERSTITIAL_TIME_WINDOW.
     */
    public static <T extends Activity & LifecycleHost>
    InterstitialAd createGallery(final T activity, final InterstitialListener listener) {
        return create(activity, listener, AdType2.GALLERY_INTERSTITIAL);
    }

    /**
     * Returns null when another interstitial was created within INTERSTITIAL_TIME_WINDOW.
     */
    public static <T extends Activity & LifecycleHost>
    InterstitialAd createPager(final T activity, final InterstitialListener listener) {
        return create(activity, listener, AdType2.PAGER_INTERSTITIAL);
    }

    /**
     * Rate limits creation by elapsed time. Example: if the last creation was at 10000 ms, a call
     * at 18000 ms gets null (8000 is not above 8700), while a call at 18701 ms creates a new ad. A
     * value of zero means the lock is free.
     */
    private static <T extends Activity & LifecycleHost>
    InterstitialAd create(final T activity,
                          final InterstitialListener listener, final AdType2 adType) {

        InterstitialAd ad = null;

        // only one request per time window
        if (lastShownElapsed == 0L
                || SystemClock.elapsedRealtime() - lastShownElapsed > INTERSTITIAL_TIME_WINDOW) {

            // new ad load
            ad = new InterstitialAd(activity);

            // The lock is taken at creation, before any load result, and it stays taken until
            // releaseLock runs or the window elapses.
            lastShownElapsed = ad.shownAt;

            // Registering lets onConfigurationChanged and onDestroy reach this ad while the dialog
            // is up.
            activity.addListener(ad);
            ad.activityRef = new WeakReference<LifecycleHost>(activity);
            // the ad unregisters itself once it is dismissed or finally fails to load

            ad.listenerRef = new WeakReference<InterstitialListener>(listener);

            // Attempt counter handed to AdViewFactory.refreshAdViewSize on each no-fill failure,
            // then incremented, so the first retry passes 1 and the next passes 2.
            ad.loadAttempts = 1;
            ad.adType = adType;
            ad.adView = AdViewFactory.createAdView(ad.activity, adType, ad);

            // With a null ad view, onAdFailedToLoad cannot take the retry branch whatever the
            // code, so it releases the lock and unregisters right away.
            if (ad.adView == null) {

                // no ad view created, report as failed directly
                ad.onAdFailedToLoad(0);

            } else {

                ad.adView.setId(R.id.ad_view);

            }

        }

        return ad;

    }

    /**
     * Builds the dialog only once an ad has arrived, so a failed load never shows an empty dialog.
     */
    @Override
    public final void onAdLoaded() {

        DebugLog.logTrace(logTag, "Interstitial ad received");

        // call activity frequency ad manager to trigger frequency
        // timer reset
        updateActivityAdState();

        AdFrequencyManager.requestPrerolls(2);

        // load animated ad dialog
        final Activity a = activity;

        dialog = new Dialog(a, R.style.Theme_Notification);
        dialog.setContentView(R.layout.interstitial_dialog);
        // Window animations are turned off so that the custom slide is the only movement on
        // screen.
        dialog.getWindow().setWindowAnimations(0);
        dialog.setOnDismissListener(this);
        dialog.setOnKeyListener(this);
        // Because the dialog is not cancelable, the back key reaches onKey and closes through the
        // animated path instead of an instant cancel.
        dialog.setCancelable(false);

        overlay = dialog.findViewById(R.id.dialog_background_overlay);

        adFrame = (LinearDialogFrame)dialog.findViewById(R.id.interstitial_ad_frame);

        dialog.getWindow().getDecorView().getRootView();

        adBox = (ViewGroup)adFrame.findViewById(R.id.interstitial_ad_box);

        closeButton = adBox.findViewById(R.id.close_button);

        // assign content views
        adLabelContainer = adFrame.findViewById(R.id.interstitial_label_below_ad);

        // Touches on the dimmed overlay always go to handleSwipe; touches on the frame reach it
        // only through onInterceptTouchEvent.
        overlay.setOnTouchListener(this);
        adFrame.setTouchInterceptListener(this);

        // measure ad size and adjust dialog
        // considering also label size
        final int[] screenSize = AppUtils.getScreenSizePx(activity);

        final int sw = screenSize[0], sh = screenSize[1];

        // AT_MOST specs let the ad and the label measure at their natural size, with the screen as
        // the upper bound.
        final int msWidth = View.MeasureSpec.makeMeasureSpec(sw, View.MeasureSpec.AT_MOST);
        final int msHeight = View.MeasureSpec.makeMeasureSpec(sh, View.MeasureSpec.AT_MOST);

        // Inserted at index 0 so the box's other children, such as the close button, come after
        // the ad view in child order.
        adBox.addView(adView, 0);

        adView.measure(msWidth, msHeight);
        adLabelContainer.measure(msWidth, msHeight);

        final int labelMarginPx = (int)AppUtils.dpToPx(a, 4);

        // Picks where the label goes. Example: with a 1920 px screen and a 1600 px ad, there are
        // 160 px above and below; a 12 px margin plus a 60 px label fits, so the label stays
        // below. With a 1800 px ad, only 60 px remain, so the overlay label inside the box is
        // used.
        if ((sh - adView.getMeasuredHeight()) / 2 < labelMarginPx + adLabelContainer.getMeasuredHeight()) {
            // use the one inside the ad box
            adLabelContainer = adFrame.findViewById(R.id.interstitial_label_overlay_ad);
        }

        // These lookups must follow the container choice above, or they would bind to the hidden
        // label.
        adLabelText = (TextView)adLabelContainer.findViewById(R.id.ad_label_text);

        countdownText = (TextView)adLabelContainer.findViewById(R.id.ad_countdown_text);
        countdownUnits = adLabelContainer.findViewById(R.id.ad_countdown_units);

        // Distance the frame moves to be off screen. Example: with a 1080 px screen, a 960 px ad
        // and a 40 px margin offset, it is (1080+960)/2-40 = 980. The frame starts at +980 and
        // closing moves it to -980.
        adBoxOffset = (sw + adView.getMeasuredWidth()) / 2
                - a.getResources()
                        .getDimensionPixelOffset(R.dimen.interstitial_background_margin_offset);

        // The overlay starts fully transparent; the SHOWING animation raises its alpha to 0x7f.
        overlay.setBackgroundColor(Color.TRANSPARENT);

        // initial offset
        adFrame.setTranslationX(adBoxOffset);

        closeButton.setOnClickListener(this);

        if (dialog != null) {

            try {

                // The slide-in is posted through a Handler on the current thread's looper, so it
                // starts after onShow returns rather than from inside it.
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {

                    @Override
                    public void onShow(DialogInterface dialog) {

                        // start the slide in animation once the dialog is shown
                        final Handler uiHandler = new Handler();

                        uiHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                InterstitialAd.this.animateToState(STATE_SHOWING);
                            }

                        });

                        // show event
                        if (listenerRef != null) {

                            final InterstitialListener listener = listenerRef.get();

                            if (listener != null) {
                                listener.onInterstitialShown(InterstitialAd.this);
                            }

                        }

                    }

                });

                // Any exception from show, such as the activity window being gone, is swallowed.
                // The lock then stays set until it expires after INTERSTITIAL_TIME_WINDOW.
                dialog.show();

            } catch (final Exception e) { /* ignore */ }

        }

    }

    /**
     * Clears the lock only if this instance still owns it. Example: if instance A set it to 1000
     * and instance B later set it to 12000, A's release sees 12000, not 1000, and leaves it alone.
     */
    private void releaseLock() {

        // release lock so possible subsequent click
        // can trigger ad fetch
        if (lastShownElapsed == shownAt) {
            lastShownElapsed = 0L;
        }

    }

    /**
     * Nulls the reference, so a second call does nothing.
     */
    private void removeFromHost() {

        if (activityRef != null) {

            final LifecycleHost lh = activityRef.get();

            if (lh != null) {
                lh.removeListener(this);
            }

            activityRef = null;

        }

    }

    /**
     * Calls destroy on each invocation and keeps the field, so callers may run it more than once.
     */
    private void destroyAdView() {

        if (adView != null) {
            adView.destroy();
        }

    }

    /**
     * On no-fill, AdViewFactory gets the next size for this attempt, and the lock is kept while
     * retries remain. Any other error code, or a missing ad view, ends the ad at once.
     */
    @Override
    public final void onAdFailedToLoad(int errorCode) {

        if (errorCode == AdRequest.ERROR_CODE_NO_FILL && adView != null) {

            // retry with the next ad size
            final Resources res = activity.getResources();
            final DisplayMetrics dm = res.getDisplayMetrics();

            if (!AdViewFactory.refreshAdViewSize(adView,
                    adType, AppUtils.isLandscape(activity), dm, loadAttempts++)) {

                // no more sizes to try
                // update frequencies and release lock

                updateActivityAdState();

                releaseLock();
                removeFromHost();
                destroyAdView();

                DebugLog.logInfo(logTag, "Failed to download interstitial ad: " + errorCode);

            }

        } else {

            // release lock so possible subsequent click
            // can trigger ad fetch
            releaseLock();
            removeFromHost();
            destroyAdView();

            DebugLog.logInfo(logTag, "Failed to download interstitial ad: " + errorCode);

        }

    }

    /**
     * Any type other than GALLERY_INTERSTITIAL resets the page counter.
     */
    private void updateActivityAdState() {

        if (adType == AdType2.GALLERY_INTERSTITIAL) {
            AdFrequencyManager.resetGalleryCount(activity);
        } else {
            AdFrequencyManager.resetPageCount(activity);
        }

    }

    /**
     * The user opened the ad, so the dialog closes at once, without the slide-out.
     */
    @Override
    public final void onAdOpened() {

        // close dialog
        dismissDialog();

    }

    /**
     * dismissDialog nulls the dialog, so if this follows onAdOpened the second call finds no
     * dialog and does nothing.
     */
    @Override
    public final void onAdLeftApplication() {

        dismissDialog();

    }

    /**
     * Closes immediately and tracks the close as click_ad, including when it is called from
     * onConfigurationChanged. The dialog's dismiss fires onDismiss, which destroys the ad view and
     * unregisters from the host.
     */
    private void dismissDialog() {

        // final click through allows release of ad click lock
        releaseLock();

        if (dialog != null) {

            try {

                // If dismiss throws IllegalArgumentException, the dialog field is kept and neither
                // the listener call nor the tracking runs.
                dialog.dismiss();
                dialog = null;

                // dismissed event
                if (listenerRef != null) {

                    final InterstitialListener listener = listenerRef.get();

                    if (listener != null) {
                        listener.onInterstitialDismissed(this);
                    }

                }

                // track event
                AnalyticsTracker.trackEvent(
                        "Ad",
                        "interstitial_close",
                        "click_ad");

            } catch (final IllegalArgumentException e) { /* intentionally ignored */ }

        }

    }

    /**
     * Dismissal is handled by the dialog and animation paths, not by this callback.
     */
    @Override
    public final void onAdClosed() {

        // no action needed

    }

    // private animation state management

    private void animateToState(int state) {

        // cancel previous animation if any
        if (animator != null) {

            // Cancelling fires onAnimationCancel, which nulls animator, and then onAnimationEnd,
            // which then fails its identity check, so a cancelled step never advances the state
            // machine.
            animator.cancel();
            animator = null;

        }

        // Stored before the animation starts, so onAnimationEnd knows which step just finished.
        this.state = state;

        // NONE leaves animator null, which is what re-enables the close button, the back key and
        // swipes.
        if (state == STATE_NONE) return;

        // Label fades use 250 ms, and the slides use SLIDE_ANIM_DURATION instead.
        int duration = 250;

        PropertyValuesHolder[] props = null;

        // for initial and final animation we'll do bg and ad box offset
        if (state == STATE_SHOWING || state == STATE_CLOSED) {

            duration = SLIDE_ANIM_DURATION;

            // SHOWING slides the frame from +adBoxOffset to 0 while the overlay alpha goes from 0
            // to 0x7f; CLOSED slides it from 0 to -adBoxOffset and fades back to 0, so the ad
            // leaves on the side opposite to where it came in.
            props = (state == STATE_SHOWING)
                    ? new PropertyValuesHolder[] {
                            PropertyValuesHolder.ofInt(
                                    ANIM_PROP_BACKGROUND_COLOR, 0x00, 0x7f),
                            PropertyValuesHolder.ofInt(
                                    ANIM_PROP_AD_BOX_OFFSET, adBoxOffset, 0x00)
                      }
                    : new PropertyValuesHolder[] {
                            PropertyValuesHolder.ofInt(
                                    ANIM_PROP_BACKGROUND_COLOR, 0x7f, 0x00),
                            PropertyValuesHolder.ofInt(
                                    ANIM_PROP_AD_BOX_OFFSET, 0x00, -adBoxOffset)
                      };

        } else {

            // Only LABEL_IN fades the label in; CLOSING and any other state fade it from 1 to 0.
            props = (state == STATE_LABEL_IN)
                    ? new PropertyValuesHolder[] {
                            PropertyValuesHolder.ofFloat(ANIM_PROP_LABEL_ALPHA, 0f, 1f)
                    }
                    : new PropertyValuesHolder[] {
                            PropertyValuesHolder.ofFloat(ANIM_PROP_LABEL_ALPHA, 1f, 0f)
                    };

        }

        animator = ValueAnimator.ofPropertyValuesHolder(props);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.setDuration(duration);
        animator.addListener(this);
        animator.addUpdateListener(this);

        // go!
        animator.start();

    }

    @SuppressLint("NewApi")
    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {

        // Updates from an animator that has already been replaced are ignored.
        if (animation == animator) {

            // update bg & ad view

            Integer val = (Integer)animation
                    .getAnimatedValue(ANIM_PROP_BACKGROUND_COLOR);

            if (val != null) {

                // Moves the 0..0x7f value into the alpha byte of black, so 0x7f becomes
                // 0x7F000000, about half-opaque black.
                val <<= 24;

                overlay.setBackgroundColor(val);
                overlay.postInvalidate();

            }

            // getAnimatedValue returns null for names the animator lacks, so this one handler
            // serves slide, fade and swipe animations alike.
            val = (Integer)animation.getAnimatedValue(ANIM_PROP_AD_BOX_OFFSET);

            if (val != null) {

                final float offset = val.intValue();

                adFrame.setTranslationX(offset);
                adFrame.postInvalidate();

            }

            Float floatVal = (Float)animation.getAnimatedValue(ANIM_PROP_LABEL_ALPHA);

            if (floatVal != null) {

                setLabelAlpha(floatVal.floatValue());

            }

        }

    }

    /**
     * Chains the steps: SHOWING then LABEL_IN then NONE, CLOSING then CLOSED then dismiss, and a
     * swipe ends in NONE or a dismiss.
     */
    @Override
    public final void onAnimationEnd(Animator animation) {

        if (animation == animator) {

            switch (state) {
            // The label is shown only after the slide-in, starting transparent so it does not
            // flash before its fade.
            case STATE_SHOWING:
                // bring label in
                adLabelContainer.setVisibility(View.VISIBLE);
                // start from transparent
                setLabelAlpha(0f);
                // animate label to be visible
                animateToState(STATE_LABEL_IN);
                break;
            case STATE_LABEL_IN:
                // back to normal
                animateToState(STATE_NONE);
                break;
            // The label has faded out; it is removed before the box slides away.
            case STATE_CLOSING:
                // hide label before closing
                adLabelContainer.setVisibility(View.GONE);
                animateToState(STATE_CLOSED);
                break;
            // Releases the lock, clears the state so input is accepted again, then dismisses,
            // which triggers onDismiss cleanup, and notifies the listener.
            case STATE_CLOSED:
            {
                // release lock so next click can trigger another ad
                releaseLock();

                // reset state
                animateToState(STATE_NONE);

                // dismiss call will trigger onDismiss method of listener
                // callback
                if (dialog != null) {

                    try {

                        dialog.dismiss();

                        // event
                        if (listenerRef != null) {

                            final InterstitialListener listener = listenerRef.get();

                            if (listener != null) {
                                listener.onInterstitialDismissed(this);
                            }

                        }

                    } catch (final IllegalArgumentException e) { /* intentionally ignored */ }

                }

                break;
            }
            // A snap-back finished; only the background and offset moved, so the label keeps its
            // alpha.
            case STATE_LABEL_OUT:
                // back to none
                animateToState(STATE_NONE);
                break;

            // A fly-out swipe finished: this is the same teardown as CLOSED, without the slide.
            case STATE_SWIPING:
                // close dialog
                releaseLock();
                animateToState(STATE_NONE);
                if (dialog != null) {
                    try {
                        dialog.dismiss();
                        // event
                        if (listenerRef != null) {
                            final InterstitialListener listener = listenerRef.get();
                            if (listener != null) {
                                listener.onInterstitialDismissed(this);
                            }
                        }
                    } catch (IllegalArgumentException e) { /* ignore */ }
                }
                break;
            default:
            }

        }

    }

    /**
     * Nulls animator only if it is the current one, so cancelling an old animator cannot clear a
     * newer one.
     */
    @Override
    public final void onAnimationCancel(Animator animation) {

        if (animation == animator) {

            animator = null;

        }

    }

    @Override
    public final void onAnimationStart(Animator animation) { /* no op */ }

    @Override
    public final void onAnimationRepeat(Animator animation) { /* no op */ }

    // animation update

    private void setLabelAlpha(final float alpha) {

        adLabelContainer.setAlpha(alpha);
        adLabelContainer.postInvalidate();

    }

    // gesture management
    private void requestClose() {

        // Starts the chain by fading the label out; the slide and dismiss follow from
        // onAnimationEnd.
        if (dialog != null) {
            animateToState(STATE_CLOSING);
        }

    }

    /**
     * A non-null animator means a slide, fade or swipe settle is running, so close taps during it
     * are dropped.
     */
    @Override
    public final void onClick(final View view) {

        // ignore clicks if another animation is already running
        if (animator == null && view.getId() == R.id.close_button) {

            AnalyticsTracker.trackEvent(
                    "Ad",
                    "interstitial_close",
                    "close_button");

            requestClose();

        }

    }


    // ignore [ back ] key events if another animation is already running
    @Override
    public final boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {

        // While animating, back events return false and are not consumed; since the dialog is not
        // cancelable, they close nothing.
        if (animator == null) {

            boolean ret = false;
            // Acting only on ACTION_UP makes one press close once; the matching down event returns
            // false.
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {

                // track event
                AnalyticsTracker.trackEvent(
                    "Ad",
                    "interstitial_close",
                    "back_key");

                requestClose();
                ret = true;

            }
            return ret;

        }

        return false;

    }

    // activity management hooks
    @Override
    public final void onConfigurationChanged(Activity activity, Fragment fragment, Configuration newConfig) {
        // The offset and label placement were measured for the old screen size, so the dialog is
        // closed at once instead of being re-laid out.
        dismissDialog();
    }

    /**
     * Nothing is retained across configuration changes.
     */
    @Override
    public final Object onRetainNonConfigurationInstance(Activity activity, Object retained) { return null; }

    /**
     * Runs for every dialog dismissal, whatever path caused it, and frees the ad view and the
     * references to the activity and host.
     */
    @Override
    public final void onDismiss(DialogInterface dialog) {

        destroyAdView();

        activity = null;

        if (activityRef != null) {

            final LifecycleHost lh = activityRef.get();

            if (lh != null) {
                lh.removeListener(this);
            }

            activityRef = null;

        }

    }

    @Override
    public final void onDestroy(Activity activity, Fragment fragment) {

        // Uses the instant dismiss; it does not call the listener, and it tracks the close as
        // exit_app.
        if (dialog != null) {

            // release lock just in case the dismiss would not be called
            releaseLock();

            try {

                // dismiss the dialog together with the activity
                dialog.dismiss();
                dialog = null;

                // track exit
                AnalyticsTracker.trackEvent(
                    "Ad",
                    "interstitial_close",
                    "exit_app");

            } catch (final Exception e) { /* ignore */ }

        }

        // The ad view is destroyed even when no dialog was ever created.
        destroyAdView();

    }

    @Override
    public final void onStart(Activity activity, Fragment fragment) { /* no op */ }

    @Override
    public final void onRestart(Activity activity, Fragment fragment) { /* no op */ }

    @Override
    public final void onPause(Activity activity, Fragment fragment) { /* no op */ }

    @Override
    public final void onResume(Activity activity, Fragment fragment) { /* no op */ }

    @Override
    public final void onStop(Activity activity, Fragment fragment) { /* no op */ }

    @Override
    public final void onCreate(Activity activity, Fragment fragment, Bundle savedInstanceState) { /* no op */ }

    @Override
    public final void onSaveInstanceState(Activity activity, Fragment fragment, Bundle outState) { /* no op */ }

    @Override
    public final void onRestoreInstanceState(Activity activity, Fragment fragment, Bundle savedInstanceState) { /* no op */ }

    /**
     * The overlay is never translated, so its coordinates need no offset; a down event here starts
     * a swipe anywhere on the overlay.
     */
    @Override
    public final boolean onTouch(final View v, final MotionEvent event) {

        // just intercept all touches on view overlay
        return handleSwipe(event, 0f);

    }

    @Override
    public final boolean onInterceptTouchEvent(final LinearDialogFrame v, final MotionEvent event) {

        // Once a swipe is running, every intercepted event goes straight to handleSwipe without
        // the zone checks.
        if (!swiping) {

            // a swipe can only start at the left edge of the ad box
            // or at the right edge below the close button

            boolean intercept = false;

            // Masking removes the pointer index bits, so pointer-down events of any finger compare
            // equal to ACTION_POINTER_DOWN.
            final int action = (event.getAction() & MotionEvent.ACTION_MASK);

            // only down actions can start a swipe
            if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_POINTER_DOWN) {

                return intercept;

            }

            final float x = event.getX();

            // Bottom of the close button within the ad box; the right-edge zone starts below it,
            // so taps on the button are not taken as swipes.
            final int closeBreak = closeButton.getBottom();

            // determine that the down event happens outside ad edge zones
            // or below the close button
            final ViewGroup.LayoutParams params = v.getLayoutParams();

            final int leftMargin;
            final int rightMargin;

            if (params instanceof ViewGroup.MarginLayoutParams) {
                leftMargin = ((ViewGroup.MarginLayoutParams)params).leftMargin;
                rightMargin = ((ViewGroup.MarginLayoutParams)params).rightMargin;
            } else {
                leftMargin = 0;
                rightMargin = 0;
            }

            // Example with zero margins, a box at left 0 and a 48 px edge width: a down at x=30 is
            // intercepted, and a down at x=100 in the middle of the box goes to the ad. On the
            // right edge, the touch must also lie below the top of the box plus closeBreak.
            if (!((leftMargin + x < adBox.getLeft() + edgeSwipeWidth)
                    || (x - rightMargin > adBox.getRight() - edgeSwipeWidth
                        && event.getY() > adBox.getTop() + closeBreak))) {

                return intercept;

            }

        }

        // The frame's translation is passed so that positions are measured in its parent's space,
        // which stays fixed while the frame moves under the finger.
        return handleSwipe(event, v.getTranslationX());

    }

    private boolean handleSwipe(final MotionEvent event, final float xOffset) {

        // disable touch handling when view animation is running
        if (animator != null) {

            return false;

        }

        final int action = (event.getAction() & MotionEvent.ACTION_MASK);

        if (swiping) {

            final boolean cancel = (action == MotionEvent.ACTION_CANCEL);

            // Only events of the pointer that started the swipe, or a cancel, move the frame. For
            // move events the action index is 0, so moves count only when that first index belongs
            // to the active pointer.
            if (event.getPointerId(MotionEventCompat.getActionIndex(event)) == activePointerId
                || cancel) {

                // Example: with a start at 500 and a current parent-space x of 800, deltaX is 300.
                // With adBoxOffset 980, absDelta is about 0.306 and the overlay alpha is
                // (1-0.306)*127, which is 88.
                final float deltaX = event.getX() + xOffset - touchStartX;

                // swipe progress, clamped to 1
                float absDelta = Math.min(Math.abs(deltaX) / (float)adBoxOffset, 1f);

                // couple it with bg opacity, range is 0-0x7f
                int alpha = (int)((1f - absDelta) * 0x7f);

                overlay.setBackgroundColor(alpha << 24);

                overlay.postInvalidate();

                // set offset
                adFrame.setTranslationX(deltaX);

                adFrame.postInvalidate();

                // initialize velocity tracker
                if (velocityTracker == null) {

                    velocityTracker = VelocityTracker.obtain();

                }

                // The velocity tracker gets the event shifted into parent coordinates, and the
                // event is restored afterward because the view system keeps using it.
                event.offsetLocation(xOffset, 0f);
                velocityTracker.addMovement(event);
                event.offsetLocation(-xOffset, 0f);

                if (action == MotionEvent.ACTION_UP
                    || action == MotionEvent.ACTION_POINTER_UP
                    || cancel) {

                    // Units of 1000 give pixels per second, capped at maxFlingVelocity.
                    velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);

                    final int vx =
                            (int)VelocityTrackerCompat.getXVelocity(velocityTracker, activePointerId);

                    int toBg;
                    int toOffset;

                    int duration;

                    // insufficient tracking, animate box and bg back to the start
                    if (absDelta < .6f && (Math.abs(deltaX) < flingDistance
                            || Math.abs(vx) < flingVelocityMin)) {

                        // animate to starting point
                        toBg = 0x7f;
                        toOffset = 0;
                        // The state is set directly instead of through animateToState, because
                        // this animation starts from the current drag values; onAnimationEnd then
                        // dispatches on it.
                        this.state = STATE_LABEL_OUT;
                        duration = (int)(SLIDE_ANIM_DURATION * absDelta);

                    } else {

                        // tracked, animate box and bg out
                        toOffset = (deltaX > 0) ? adBoxOffset : -adBoxOffset;
                        toBg = 0x00;
                        this.state = STATE_SWIPING;
                        duration = (int)((1f - absDelta) * SLIDE_ANIM_DURATION);

                    }

                    // issue animation

                    animator = ValueAnimator.ofPropertyValuesHolder(
                            PropertyValuesHolder.ofInt(ANIM_PROP_BACKGROUND_COLOR, alpha, toBg),
                            PropertyValuesHolder.ofInt(ANIM_PROP_AD_BOX_OFFSET, (int)deltaX, toOffset)
                    );

                    animator.setInterpolator(new DecelerateInterpolator());
                    animator.setDuration(duration);
                    animator.addListener(this);
                    animator.addUpdateListener(this);

                    // go!
                    animator.start();

                    // The tracker is recycled once per gesture, and a new one is obtained on the
                    // next swipe.
                    if (velocityTracker != null) {

                        velocityTracker.recycle();
                        velocityTracker = null;

                    }

                    // Clearing the flag ends the gesture, so this up or cancel event returns false
                    // and the next down event can start a new swipe.
                    swiping = false;

                }

            }

        } else {

            // new swipe
            if (action == MotionEvent.ACTION_DOWN
                || action == MotionEvent.ACTION_POINTER_DOWN) {

                // Recorded in parent coordinates so deltaX stays correct while the frame follows
                // the finger.
                touchStartX = event.getX() + xOffset;
                // The id of the finger that went down, so that moves of other fingers are ignored
                // until this one lifts.
                activePointerId = event.getPointerId(MotionEventCompat.getActionIndex(event));
                swiping = true;

            }

        }

        // consume events while a swipe is in progress
        return swiping;

    }


}
