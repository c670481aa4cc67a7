/*
 * Runs one HPTO ad at a time over a sliding menu's content through a single shared instance.
 * showAd wraps the ad frame in a container with a touch-catching layer and a hidden dismiss
 * button, adds it to the menu, and leaves AdLayoutListener to measure it. A zero height removes
 * the ad at once. Otherwise the content is pushed down and the orientation is locked to portrait;
 * one second later AdShownRunnable clears adShowing, may reveal the dismiss button and restores
 * the orientation. hideAd, reached from a content touch, the dismiss button or an "ad"/"close" app
 * event, slides the ad up and the content back, and the hide listener is told once.
 */
package com.sellalia.common.catalog.activity;

import android.os.SystemClock;
import android.view.View;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;

import com.sellalia.common.catalog.R;
import com.sellalia.common.network.ads.AdFrame;
import com.sellalia.common.util.DebugLog;
import com.google.android.gms.ads.doubleclick.AppEventListener;
import com.slidingmenu.lib.SlidingMenu;

/**
 * Hosts an HPTO ad overlay.
 */
public class AdOverlay implements View.OnClickListener, AppEventListener
{
    /**
     * Told once when the ad placed by showAd goes away, whether it is removed for a zero height or
     * slid out by hideAd.
     */
    public interface AdHideListener
    {
        void onAdHidden();
    }
    /**
     * Every static showAd call fills this one instance, so its fields describe the single ad
     * currently hosted.
     */
    private static final AdOverlay INSTANCE = new AdOverlay();
    /**
     * Passed to DebugLog when hideAd cannot run.
     */
    final Class<?> tag = getClass();

    SlidingMenu slidingMenu;
    MainActivity mainActivity;
    AdHideListener listener;
    /**
     * True from the ad's first non-zero layout until AdShownRunnable runs a second later; hideAd
     * refuses to run meanwhile, so early touches do not dismiss the ad.
     */
    boolean adShowing;
    /**
     * Non-null from showAd until the ad is removed; showAd rejects a new ad while it is set.
     */
    ViewGroup adContainer;
    int adHeight;
    /**
     * Orientation requested before the ad locked the activity to portrait; AdShownRunnable puts it
     * back.
     */
    int savedOrientation;
    /**
     * Uptime in milliseconds when the last slide-out started, or 0 when none is running.
     */
    private long lastSlideTime = 0;

    private AdOverlay()
    {
    }

    public static AdOverlay getInstance()
    {
        return INSTANCE;
    }

    /**
     * Shows the splash's HPTO ad over the top of the content, which AdLayoutListener pushes down
     * once the ad is measured. False when there is no ad (or one is already up); otherwise the
     * listener hears onAdHidden when the ad goes away.
     */
    public static boolean showAd(AdFrame hptoFrame, MainActivity activity, SlidingMenu slidingMenu, AdHideListener listener)
    {
        // A second ad is refused while a container is still attached, even one that is sliding
        // out.
        if (hptoFrame == null || INSTANCE.adContainer != null) return false;
        INSTANCE.mainActivity = activity;
        INSTANCE.slidingMenu = slidingMenu;
        INSTANCE.listener = listener;

        // The overlay under the ad catches touches on the content; the dismiss button shows later.
        HptoFrameLayout container = new HptoFrameLayout(activity);
        View contentOverlay = new View(activity);
        contentOverlay.setId(R.id.content_overlay);
        container.addView(contentOverlay, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // A view can have only one parent, so the frame is taken out of any earlier container
        // before it is added here.
        if (hptoFrame.getParent() != null) ((ViewGroup) hptoFrame.getParent()).removeView(hptoFrame);
        container.addView(hptoFrame, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        // Added last so it draws above the ad; it stays GONE until AdShownRunnable finds the ad
        // tall enough.
        Button dismiss = new Button(activity);
        dismiss.setId(R.id.dismiss_ad);
        dismiss.setBackgroundResource(android.R.drawable.ic_menu_close_clear_cancel);
        dismiss.setVisibility(View.GONE);
        container.addView(dismiss, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));

        INSTANCE.adContainer = container;
        slidingMenu.addView(container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The container is added before its size is known; AdLayoutListener decides on the next
        // layout pass whether the ad stays.
        hptoFrame.getViewTreeObserver().addOnGlobalLayoutListener(new AdLayoutListener(INSTANCE, hptoFrame));
        return true;
    }

    public final boolean hasAd()
    {
        return adContainer != null;
    }

    private boolean isRecentlyAnimated()
    {
        // 1600 ms is twice the 800 ms slide, so a hide or dismiss click arriving within that
        // window of a slide starting is ignored.
        return lastSlideTime != 0 && SystemClock.uptimeMillis() - lastSlideTime < 1600;
    }

    public final void hideAd()
    {
        // Runs only with an ad attached, no slide in its window, and the first second after
        // display over.
        if (adContainer != null && !isRecentlyAnimated() && !adShowing)
        {
            // Kept in a local because the slide-out's end handler nulls slidingMenu, while the
            // content animation's handlers still need the menu.
            final SlidingMenu menu = slidingMenu;
            // The container slides up by its full measured height; fill-after holds it off-screen
            // until it is removed.
            Animation slideOut = new TranslateAnimation(0, 0, 0, -adHeight);
            slideOut.setDuration(800L);
            slideOut.setFillAfter(true);
            slideOut.setFillEnabled(true);
            slideOut.setInterpolator(new DecelerateInterpolator(2.5f));
            slideOut.setAnimationListener(new Animation.AnimationListener()
            {
                @Override
                public void onAnimationStart(Animation animation)
                {
                    lastSlideTime = SystemClock.uptimeMillis();
                }

                @Override
                public void onAnimationRepeat(Animation animation)
                {

                }

                @Override
                public void onAnimationEnd(Animation animation)
                {
                    // Only the first end handler to find the container removes it and drops the
                    // references; later ends just reset the slide time.
                    if (adContainer != null)
                    {
                        adContainer.clearAnimation();
                        slidingMenu.removeView(adContainer);
                        adContainer = null;
                        slidingMenu = null;
                        mainActivity = null;
                    }
                    lastSlideTime = 0;
                }
            });
            adContainer.startAnimation(slideOut);

            // The content starts drawn adHeight pixels lower and ends at rest; with the padding
            // reset as it starts, it glides up from where the ad pushed it instead of jumping.
            Animation contentSlide = new TranslateAnimation(0, 0, adHeight, 0);
            contentSlide.setDuration(800L);
            contentSlide.setFillAfter(true);
            contentSlide.setFillEnabled(true);
            contentSlide.setInterpolator(new DecelerateInterpolator(2.5f));
            contentSlide.setAnimationListener(new Animation.AnimationListener()
            {
                @Override
                public void onAnimationStart(Animation animation)
                {
                    menu.getContent().setPadding(0, 0, 0, 0);
                }

                @Override
                public void onAnimationRepeat(Animation animation)
                {

                }

                @Override
                public void onAnimationEnd(Animation animation)
                {
                    menu.getContent().clearAnimation();
                }
            });
            slidingMenu.getContent().startAnimation(contentSlide);
            // The hide listener is told as the slide starts, not when it ends.
            dispatchClosed();
        }
        else
        {
            if (DebugLog.debugEnabled)
                DebugLog.logInfo(tag, "Unable to hide HPTO: " + adHeight + ", " + (adContainer == null) + ", "
                        + lastSlideTime + ", " + SystemClock.uptimeMillis() + ", " + adShowing);
        }
    }

    final void dispatchClosed()
    {
        // The listener is cleared after being told, so each listener set by showAd hears
        // onAdHidden once; the second check runs under the class lock.
        if (listener != null) synchronized (AdOverlay.class)
        {
            if (listener != null)
            {
                listener.onAdHidden();
                listener = null;
            }
        }
    }

    @Override
    public void onAppEvent(String name, String info)
    {
        // Both the event name and its value are compared ignoring case.
        if (name.equalsIgnoreCase("ad") && info.equalsIgnoreCase("close")) hideAd();
    }

    @Override
    public void onClick(View view)
    {
        // The overlay is the dismiss button's click listener; clicks within the slide window are
        // dropped.
        if (view.getId() == R.id.dismiss_ad && !isRecentlyAnimated()) hideAd();
    }
}
