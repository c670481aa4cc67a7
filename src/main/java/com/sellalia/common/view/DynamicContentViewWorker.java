/*
 * Hosts a stack of fragment panels that slide in from the right over the activity's content,
 * inside a FrameLayout placed in the content root or, when a SlidingMenu is there, just above its
 * CustomViewAbove child. pushContentView puts a fragment into a new or reused panel and animates
 * it open. popContentView, clearContentViews, back presses and drags on the holder animate panels
 * closed or back open. One ValueAnimator at a time moves the panels and, on tablets, fades a black
 * overlay. onAnimationEnd then changes the stack itself: it removes fragments and views and shifts
 * topContentViews (index 0 on top) in step with contentViewTags (last entry on top).
 */
package com.sellalia.common.view;

import android.animation.Animator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.VelocityTrackerCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

import com.sellalia.common.R;
import com.sellalia.common.activities.lifecycle.LifecycleFragment;
import com.sellalia.common.util.AppUtils;
import com.sellalia.common.view.autoclip.AutoClipLinearDialogFrame;
import com.sellalia.common.view.autoclip.AutoClipView;
import com.slidingmenu.lib.CustomViewAbove;
import com.slidingmenu.lib.SlidingMenu;

import java.util.ArrayList;

/**
 * Serves as the listener of its own animators: update callbacks move the panels, and end callbacks
 * carry out the stack change that the finished animation type stands for.
 */
public class DynamicContentViewWorker implements Animator.AnimatorListener, ValueAnimator.AnimatorUpdateListener {

    /**
     * The constructor casts the activity to this interface, so an activity that does not implement
     * it fails there with a ClassCastException; it is notified after a page or the whole group has
     * closed.
     */
    @SuppressWarnings("UnusedDeclaration")
    public interface ContentViewListener {
        void onContentViewDismissed();
    }

    /**
     * Passed to the top fragment's setTopPadding: DRAGGING when a touch gesture starts, SETTLING
     * when an animation starts, IDLE when an open animation ends.
     */
    public static final int MOVE_STATE_IDLE = 0;
    public static final int MOVE_STATE_DRAGGING = 1;
    public static final int MOVE_STATE_SETTLING = 2;

    /**
     * Chosen in animateOpen from its open and animateAll flags; onAnimationUpdate reads it to
     * decide whether all panels move, and onAnimationEnd reads it to decide what to tear down or
     * reset.
     */
    private static final int ANIM_TYPE_OPEN_PAGE = 0;
    private static final int ANIM_TYPE_CLOSE_PAGE = 1;
    private static final int ANIM_TYPE_OPEN_GROUP = 2;
    private static final int ANIM_TYPE_CLOSE_GROUP = 3;

    /**
     * Names of the animated values; onAnimationUpdate reads them back by name, and the background
     * value is absent (null) when only the top page is animated.
     */
    private static final String ANIM_PROP_CONTENT = "content";
    private static final String ANIM_PROP_BACKGROUND = "bg";

    private static final int ANIMATION_OPEN_DURATION_MILLIS = 500;
    /**
     * After a release, the close duration is scaled by the fraction of travel still left, so a
     * panel dragged 80% away closes in 250 × 0.2 = 50 ms.
     */
    private static final int ANIMATION_CLOSE_DURATION_MILLIS = 250;

    /**
     * Overlay alpha (out of 255, about 70%) when fully dimmed; setBackgroundAlpha shifts it into
     * the alpha byte of black.
     */
    private static final int BACKGROUND_ALPHA = 178;

    private final FragmentActivity activity;
    private final ContentViewListener contentViewListener;
    private final LayoutInflater layoutInflater;
    /**
     * Width of the left-edge strip in which a finger-down is taken from the children by
     * onInterceptTouchEvent.
     */
    private final int halfPageTouchWidth;
    /**
     * A gesture starting at or left of this x drags the whole group, otherwise only the top page.
     * On phones it equals the strip width, so every finger-down the holder intercepts at the edge
     * starts a group drag.
     */
    private final int dragBoundryGroup;
    /**
     * Number of panel slots: 4 on tablets, 2 on phones; the last slot holds the lowest panel,
     * which the next push reuses.
     */
    private final int topContentViewMax;
    private final int topContentViewMargin;
    /**
     * Horizontal step between stacked panels on tablets; 0 on phones, so phone panels stack at the
     * same x.
     */
    private final int topContentViewsSpacing;
    /**
     * Fragment tags in push order, last entry on top; topContentViews[i] shows the fragment tagged
     * at index size − 1 − i.
     */
    private final ArrayList<String> contentViewTags;
    private final AutoClipLinearDialogFrame[] topContentViews;
    /**
     * Public so callers can reach the holder view; setIgnoreActionBarInset casts it back to
     * ContentViewHolder.
     */
    public final ViewGroup contentViewHolder;
    private final boolean tabletLayout;

    /**
     * Holder child count when exactly one panel is shown; on tablets the overlay counts as a
     * child, hence 2.
     */
    private int singleViewChildCount;
    /**
     * Set by allowThisTouch and cleared by onTouchEvent when it starts a gesture from the event.
     */
    private boolean thisTouchAllowed;


    /**
     * set to true by the receivers of MotionEvents that determine they are allowed to handle them because of their position,
     * so that the event looks like it has been consumed. reset back to false after use again.
     */
    public void allowThisTouch() {
        // onInterceptTouchEvent grabs the next event while this is set, and onTouchEvent treats it
        // as the start of a gesture even when it is not ACTION_DOWN.
        this.thisTouchAllowed = true;
    }
    /**
     * The only animator whose callbacks are acted on; null when idle, and cleared in
     * onAnimationEnd and onAnimationCancel.
     */
    private ValueAnimator activeAnimator;
    private int animationType;
    private AutoClipView backgroundOverlay;
    /**
     * Last alpha given to the overlay, used as the start value of the next full animation; it
     * stays 0 on phones because setBackgroundAlpha ignores them.
     */
    private int backgroundAlpha;
    /**
     * Reads sizes from resources, picks tablet or phone values, and inserts the holder into the
     * view tree, so it must run after the activity's content view has been set.
     */
    public DynamicContentViewWorker(FragmentActivity activity) {
        contentViewTags = new ArrayList<String>();
        this.activity = activity;
        contentViewListener = (ContentViewListener) activity;
        final Resources resources = activity.getResources();
        layoutInflater = LayoutInflater.from(activity);
        halfPageTouchWidth = resources.getDimensionPixelSize(R.dimen.content_view_half_page_touch_width);
        // The tablet/phone choice made here fixes the slot count, margins, spacing and drag
        // boundary for the life of this object.
        tabletLayout = AppUtils.getDeviceType(activity.getResources().getConfiguration()) == AppUtils.DeviceType.TABLET;
        final int shadowWidth = resources.getDimensionPixelOffset(R.dimen.content_view_edge_shadow_width);
        if (tabletLayout) {
            topContentViewMax = 4;
            // The tablet margin is cut by the edge shadow width so the shadow sits inside the
            // margin; on phones the margin is minus the shadow width, which pushes the shadow
            // off-screen to the left.
            topContentViewMargin = resources.getDimensionPixelOffset(R.dimen.content_view_margin) - shadowWidth;
            topContentViewsSpacing = resources.getDimensionPixelSize(R.dimen.content_views_spacing);
            // On tablets a group drag starts only in the part of the left margin that lies left of
            // the edge strip's width.
            dragBoundryGroup = topContentViewMargin - halfPageTouchWidth;
            singleViewChildCount = 2;
        } else {
            topContentViewMax = 2;
            topContentViewMargin = -shadowWidth;
            topContentViewsSpacing = 0;
            dragBoundryGroup = halfPageTouchWidth;
            singleViewChildCount = 1;
        }
        topContentViews = new AutoClipLinearDialogFrame[topContentViewMax];
        ViewGroup rootView = (ViewGroup) activity.findViewById(android.R.id.content);
        // Without a SlidingMenu the holder is appended at the end of the content root and so is
        // drawn above the existing content.
        int targetIndex = rootView.getChildCount();
        boolean menufound = false;
        for (int i=0; i < targetIndex; i++) {
            final View child = rootView.getChildAt(i);
            if (child instanceof SlidingMenu) {
                rootView = (SlidingMenu) child;
                menufound = true;
                break;
            }
        }
        // Inside a SlidingMenu the holder goes right after CustomViewAbove, or at index 0 if that
        // child is missing.
        if (menufound) {
            targetIndex = 0;
            final int childCount = rootView.getChildCount();
            for (int i = 0; i < childCount; i++) {
                final View childView = rootView.getChildAt(i);
                if (childView instanceof CustomViewAbove) {
                    targetIndex = i + 1;
                    break;
                }
            }
        }
        contentViewHolder = new ContentViewHolder(activity);
        rootView.addView(contentViewHolder, targetIndex);
        // Layout params exist only after addView, so the size is set after insertion.
        AppUtils.setLayoutSize(contentViewHolder, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * FrameLayout that owns the panels and overlay, turns edge touches into drags, and applies
     * system window insets as its own margins.
     */
    private class ContentViewHolder extends FrameLayout {

        /**
         * Click tolerance of 8 dp in pixels; on tablets, a group touch that stays within it and
         * lasts under CLICK_MAX_MILLIS counts as a tap that closes all panels.
         */
        private final float CLICK_MAX_DELTA;
        private static final int CLICK_MAX_MILLIS = 500;

        private static final int TYPE_NONE = 0;
        private static final int TYPE_GROUP = 1;
        private static final int TYPE_PAGE = 2;

        /**
         * Pixel distance and px/s velocity that a release must both reach to close a panel dragged
         * less than 60% of the way; velocity is capped at the system's maximum fling speed.
         */
        private final int FLING_DISTANCE_MIN;
        private final int FLING_VELOCITY_MIN;
        private final int FLING_VELOCITY_MAX;

        private int touchPointerId;
        private float touchStartX;
        private float touchStartY;

        private int dragType;
        private boolean touchClickPossible;
        private VelocityTracker velocityTracker;
        /**
         * Turns a pixel drag offset into a fraction of the panel's travel width.
         */
        private float offsetPercentMultiplier;
        /**
         * Track whether the action bar height is currently added to the top margin, so toggling
         * never adds or removes it twice.
         */
        private boolean actionBarInsetApplied;
        private int actionBarInset;
        private boolean actionBarInsetIgnore;

        public ContentViewHolder(Context context) {
            super(context);
            CLICK_MAX_DELTA = 8f * context.getResources().getDisplayMetrics().density;
            final Resources res = activity.getResources();
            FLING_DISTANCE_MIN = res.getDimensionPixelSize(R.dimen.interstitial_fling_distance);
            FLING_VELOCITY_MIN = res.getDimensionPixelSize(R.dimen.interstitial_fling_velocity_min);
            FLING_VELOCITY_MAX = ViewConfiguration.get(activity).getScaledMaximumFlingVelocity();
            // The action bar height is read once here on API 20+ and stays 0 when no action bar
            // view is found.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                final View actionBar = AppUtils.getActionBarView(activity);
                if (actionBar != null) {
                    this.actionBarInset = actionBar.getHeight();
                }
            }
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            // Travel width is the holder width minus the panel margin; with w = 1000 and a margin
            // of 40, the multiplier is 1/960, so a 480 px drag is 0.5.
            offsetPercentMultiplier = 1 / (float) (w - topContentViewMargin);
            super.onSizeChanged(w, h, oldw, oldh);
        }

        /**
         * Takes the gesture away from the children when a finger goes down within
         * halfPageTouchWidth of the left edge, or when allowThisTouch has marked the current
         * event; everything else passes down.
         */
        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            // for a single touch, determine if it is near the left edge of the view.
            return (ev.getX() < halfPageTouchWidth
                    && MotionEventCompat.getActionMasked(ev) == MotionEvent.ACTION_DOWN)
                    || (thisTouchAllowed)
                    ? true // grab the touch
                    : super.onInterceptTouchEvent(ev); // pass down to children
        }

        /**
         * Starts a drag on ACTION_DOWN or on an allowed event with a single pointer, then follows
         * later events from the same pointer, moving panels and, on release or cancel, animating
         * them open or closed. A touch always cancels a running animation first.
         */
        @SuppressWarnings("deprecation")
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            boolean handled = false;
            if (activeAnimator != null) {
                // cancel reports onAnimationCancel before onAnimationEnd; the cancel handler
                // clears activeAnimator, so the end handler's identity check fails and no stack
                // change runs for the interrupted animation.
                activeAnimator.cancel();
            }
            if (getChildCount() > 0) {
                final int action = MotionEventCompat.getActionMasked(event);
                final int pointerIndex = MotionEventCompat.getActionIndex(event);
                if ((thisTouchAllowed || action == MotionEvent.ACTION_DOWN) // when onTouchEvent is called on the first touch..
                        && event.getPointerCount() == 1) { // no multitouch
                    thisTouchAllowed = false; // reset allowing the next touch
                    // A new start during an unfinished drag first sends a synthetic ACTION_CANCEL
                    // through this method, which animates the panels back open and resets dragType
                    // and the velocity tracker.
                    if (dragType != TYPE_NONE) {
                        // restart
                        final MotionEvent restartEvent = MotionEvent.obtain(event);
                        restartEvent.setAction(MotionEvent.ACTION_CANCEL);
                        onTouchEvent(restartEvent);
                        restartEvent.recycle();
                    }
                    touchPointerId = event.getPointerId(pointerIndex);
                    touchStartX = event.getX(pointerIndex);
                    touchClickPossible = false;
                    // Example on a phone: any finger-down intercepted in the edge strip has x
                    // below halfPageTouchWidth, so it becomes a group drag.
                    if (touchStartX <= dragBoundryGroup) {
                        dragType = TYPE_GROUP;
                        prepareContentForDragging(true);
                        // Only tablet group touches can become taps; touchStartY is recorded only
                        // for them.
                        if (tabletLayout) {
                            // used to check if touched is clicked
                            touchClickPossible = true;
                            touchStartY = event.getY(pointerIndex);
                        }
                    } else {
                        dragType = TYPE_PAGE;
                        prepareContentForDragging(false);
                    }
                    notifyContentViewMoveStateChanged(MOVE_STATE_DRAGGING);
                    if (velocityTracker == null) {
                        velocityTracker = VelocityTracker.obtain();
                    }
                    velocityTracker.addMovement(event);
                    handled = true;
                } else if (dragType != TYPE_NONE && event.getPointerId(pointerIndex) == touchPointerId) {
                    // Leftward movement is clamped to 0, and the fraction to at most 1, so panels
                    // never move left of their open position.
                    final int offset = Math.max((int) (event.getX(pointerIndex) - touchStartX), 0);
                    final float offsetPercent = Math.min(offset * offsetPercentMultiplier, 1);
                    if (dragType == TYPE_GROUP) {
                        updateContentViewOffset(offset, offsetPercent, true);
                    } else {
                        updateContentViewOffset(offset, offsetPercent, false);
                    }
                    if (touchClickPossible) {
                        // The tap stays possible only while both coordinates stay within
                        // CLICK_MAX_DELTA and no more than 500 ms have passed since the finger
                        // went down.
                        touchClickPossible = Math.abs(event.getX(pointerIndex) - touchStartX) <= CLICK_MAX_DELTA
                                && Math.abs(event.getY(pointerIndex) - touchStartY) <= CLICK_MAX_DELTA
                                && (SystemClock.uptimeMillis() - event.getDownTime()) <= CLICK_MAX_MILLIS;
                    }
                    velocityTracker.addMovement(event);
                    if (action == MotionEvent.ACTION_UP) {
                        if (touchClickPossible) {
                            // A tap closes at once; on tablets only group touches can be taps, so
                            // this closes the whole group.
                            animateOpen(false, dragType == TYPE_GROUP);
                        } else {
                            // Velocity in px/s, capped at FLING_VELOCITY_MAX.
                            velocityTracker.computeCurrentVelocity(1000, FLING_VELOCITY_MAX);
                            final int velocityX = (int) VelocityTrackerCompat.getXVelocity(velocityTracker, touchPointerId);
                            // Closes if dragged at least 60%, or if the drag is both long and fast
                            // enough. Example: at 30%, beyond FLING_DISTANCE_MIN and faster than
                            // FLING_VELOCITY_MIN, stayOpen is false and the close takes 250 × 0.7
                            // = 175 ms; the same drag released slowly snaps back open.
                            final boolean stayOpen = offsetPercent < 0.6f && (offset < FLING_DISTANCE_MIN || velocityX < FLING_VELOCITY_MIN);
                            animateOpen(stayOpen, dragType == TYPE_GROUP, 1 - offsetPercent);
                        }
                        dragType = TYPE_NONE;
                    } else if (action == MotionEvent.ACTION_CANCEL) {
                        // A cancelled gesture returns the panels to the open position.
                        animateOpen(true, dragType == TYPE_GROUP);
                        dragType = TYPE_NONE;
                    }
                    // The tracker is recycled once the drag ends, whether by release or cancel.
                    if (dragType == TYPE_NONE && velocityTracker != null) {
                        velocityTracker.recycle();
                        velocityTracker = null;
                    }
                    handled = true;
                }
            }
            if (handled) {
                // Stops ancestors such as the sliding menu from intercepting the rest of this
                // gesture.
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            return handled ? true : super.onTouchEvent(event);
        }

        /**
         * Called by the framework on API 20+. It replaces the holder's margins with the system
         * window insets each time, so repeated calls do not add up, and it consumes the insets so
         * children do not pad for them again.
         */
        @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
        @Override
        public WindowInsets onApplyWindowInsets(WindowInsets insets) {
            final ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) getLayoutParams();
            lp.leftMargin = insets.getSystemWindowInsetLeft();
            lp.topMargin = insets.getSystemWindowInsetTop();
            lp.rightMargin = insets.getSystemWindowInsetRight();
            lp.bottomMargin = insets.getSystemWindowInsetBottom();
            // On non-tablet devices the action bar height is added to the top margin unless
            // setIgnoreActionBarInset(true) is in effect.
            if (!AppUtils.isTabletDevice() && !actionBarInsetIgnore) {
                lp.topMargin += actionBarInset;
                actionBarInsetApplied = true;
            }
            setLayoutParams(lp);
            return insets.consumeSystemWindowInsets();
        }

        /**
         * Acts only when the request matches the applied state and differs from the current ignore
         * flag. Example: after the inset is applied, true subtracts actionBarInset once; a second
         * true does nothing; false adds it back.
         */
        void setIgnoreActionBarInset(boolean ignore) {
            if (ignore == actionBarInsetApplied && ignore != actionBarInsetIgnore) {
                actionBarInsetIgnore = ignore;
                actionBarInsetApplied = !ignore;

                final ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) getLayoutParams();
                lp.topMargin += ignore ? -actionBarInset : actionBarInset;
                setLayoutParams(lp);
            }
        }
    }

    /**
     * Does nothing when no fragment is on the stack.
     */
    void notifyContentViewMoveStateChanged(int state) {
        final LifecycleFragment topFragment = getTopFragment();
        if (topFragment != null) {
            topFragment.setTopPadding(state);
        }
    }

    /**
     * Show a page in a new panel
     * @param page the fragment this new panel will host
     */
    @SuppressLint("NewApi")
    public void pushContentView(LifecycleFragment page) {

        // Ending first lets a close in progress finish its removal and array shift before this
        // push picks the panel to reuse and shifts topContentViews again.
        if (activeAnimator != null) {
            // end any running animation before starting a new one
            activeAnimator.end();
        }

        final FragmentManager manager = activity.getSupportFragmentManager();
        // The last slot is non-null only once all slots hold panels; that lowest panel is then
        // moved to the top for the new page.
        final AutoClipLinearDialogFrame contentViewFirst = topContentViews[topContentViewMax - 1];
        final int newContentViewFrameId = AppUtils.nextId();
        final int transactionContentViewFrameId;

        // get or create the view that will hold the page.
        AutoClipLinearDialogFrame newContentView;
        if (contentViewFirst != null) {
            // reuse the lowest existing panel
            newContentView = contentViewFirst;
            // The tag holds the id of the panel's content_frame, so the new fragment goes into the
            // same container as the one being hidden.
            transactionContentViewFrameId = (Integer) contentViewFirst.getTag();
            // Example with two slots and tags [f1, f2]: the index is 0, so f1, whose panel is
            // being reused, is hidden rather than removed and can be shown again when the page
            // above it closes.
            final int newContentViewIndex = contentViewTags.size() - topContentViewMax;
            if (newContentViewIndex >= 0) {
                final String hiddenTag = contentViewTags.get(newContentViewIndex);
                final Fragment hiddenFragment = manager.findFragmentByTag(hiddenTag);
                manager.beginTransaction()
                        .hide(hiddenFragment)
                        .commitAllowingStateLoss();
                // The reused panel may have been set GONE when an earlier open finished, so it is
                // made visible again.
                newContentView.setVisibility(View.VISIBLE);
            }
            // Removing it here and adding it again below puts it last among the holder's children,
            // so it is drawn on top.
            contentViewHolder.removeView(contentViewFirst);
        } else {
            // create a new panel to be used for the new page
            newContentView = (AutoClipLinearDialogFrame) layoutInflater.inflate(R.layout.dynamic_content_view, null);
            final View frame = newContentView.findViewById(R.id.content_frame);
            newContentView.setTag(newContentViewFrameId);
            frame.setId(newContentViewFrameId);
            transactionContentViewFrameId = newContentViewFrameId;
        }

        // Starting just past the right edge, width minus margin, matches the closed position used
        // by animateOpen.
        int startOffset = activity.getResources().getDisplayMetrics().widthPixels
                - topContentViewMargin;

        // The overlay is added before the first panel so it stays child 0, beneath every panel;
        // only tablets get it.
        if (tabletLayout && contentViewHolder.getChildCount() == 0) {
            // initialize the overlay
            backgroundOverlay = new AutoClipView(activity);
            backgroundOverlay.setAutoClipMaskEnabled(false);
            backgroundOverlay.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            contentViewHolder.addView(backgroundOverlay);
        }
        //noinspection UnnecessaryLocalVariable
        final AutoClipLinearDialogFrame frame = newContentView;
        // inset the spacer to allow our background to only fill parent to the right of top content view's spacer.
        frame.setAutoClipInsetPadding(frame.findViewById(R.id.image_edge_shadow)
                .getLayoutParams().width + topContentViewMargin);
        contentViewHolder.addView(frame);
        final ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) frame.getLayoutParams();

        frame.setPadding(topContentViewMargin - 1, 0, 0, 0);

        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        frame.setLayoutParams(lp);
        // The panel starts off-screen; animateOpen moves it from this translation to 0.
        frame.setTranslationX(startOffset);
        frame.setVisibility(View.VISIBLE);

        // notify previous fragment of content removal
        final LifecycleFragment previousFragment = getTopFragment();
        if (previousFragment != null) {
            previousFragment.notifyTopContent(false);
        }

        // Even a reused panel gets a new tag, so every pushed fragment has a unique tag.
        final String newContentViewTag = Integer.toString(newContentViewFrameId);
        page.setDialogFrame(frame);
        manager.beginTransaction()
                .add(transactionContentViewFrameId, page, newContentViewTag)
                .commitAllowingStateLoss();
        // Runs the add now so the fragment is attached before the panel array shifts and the open
        // animation starts.
        manager.executePendingTransactions();
        // Moves every slot down one; the entry that falls off the end is the reused panel, which
        // now sits in slot 0.
        System.arraycopy(topContentViews, 0, topContentViews, 1, topContentViewMax - 1);
        topContentViews[0] = newContentView;
        contentViewTags.add(newContentViewTag);

        animateOpen(true, false);
    }

    /**
     * @return the current top fragment hosting the topmost panel.
     */
    public LifecycleFragment getTopFragment() {
        // Returns null when the stack is empty.
        final int index = contentViewTags.size() - 1;
        if (index >= 0) {
            final String targetTag = contentViewTags.get(index);
            return (LifecycleFragment) activity.getSupportFragmentManager().findFragmentByTag(targetTag);
        }
        return null;
    }

    /**
     * @return true if there are no content views displayed
     */
    public boolean isEmpty() {
        // On tablets the overlay counts as a child; it is removed together with the panels by
        // removeAllViews.
        return contentViewHolder.getChildCount() <= 0;
    }

    /**
     * Close the topmost panel.
     * @return true if there was a panel to be closed.
     */
    public boolean popContentView() {
        boolean result = false;
        if (activeAnimator != null) {
            // end any running animation before starting a new one
            activeAnimator.end();
        }
        // Only starts the close; the fragment and panel are removed in onAnimationEnd after about
        // 250 ms.
        if (contentViewHolder.getChildCount() > 0) {
            result = true;
            animateOpen(false, false);
        }
        return result;
    }
    /**
     * If the top fragment handles the back press, nothing else happens.
     * Otherwise the top panel is closed.
     * @return true if anything was closed.
     */
    public boolean onBackPressed() {
        boolean handled = false;
        final LifecycleFragment topFragment = getTopFragment();
        if (topFragment != null) {
            // When the top fragment reports hasTopContent, the press counts as handled and no
            // panel closes.
            handled = topFragment.hasTopContent();
        }
        if (!handled) {
            handled = popContentView();
        }
        return handled;
    }

    /** animates to open or close */
    private void animateOpen(boolean open, boolean animateAll) {
        // Unscaled variant: closes take the full 250 ms.
        animateOpen(open, animateAll, 1);
    }

    // animate
    private void animateOpen(boolean open, boolean animateAll, float scaleDuration) {
        // Does nothing while no panel is on the stack.
        if (topContentViews[0] != null) {
            if (activeAnimator != null) {
                // Ending the previous animation runs its end handler first, so stack changes
                // finish before the offsets below are read.
                activeAnimator.end();
            }
            notifyContentViewMoveStateChanged(MOVE_STATE_SETTLING);
            final int toSpace = activity.getResources().getDisplayMetrics().widthPixels - topContentViewMargin;
            // Starts from the top panel's current translation, so an animation after a drag
            // continues from where the finger left it.
            final int currentOffset = (int) topContentViews[0].getTranslationX();
            final int contentViewOffset = open ? 0 : toSpace;
            // Example on a tablet with the overlay and two panels: 3 > 2, so only the top page
            // moves and the dim stays; with a single panel the overlay fades too, because closing
            // it reveals the content underneath.
            final boolean singlePageOverPanel = !animateAll && contentViewHolder.getChildCount() > singleViewChildCount;

            if (singlePageOverPanel) {
                topContentViews[0].setAutoClipMaskEnabled(false);
                activeAnimator = ValueAnimator.ofPropertyValuesHolder(
                        PropertyValuesHolder.ofInt(ANIM_PROP_CONTENT, currentOffset, contentViewOffset));
            } else {
                prepareContentForDragging(animateAll);
                final int bgAlphaStart = backgroundAlpha;
                final int bgAlphaEnd = open ? BACKGROUND_ALPHA : 0;
                activeAnimator = ValueAnimator.ofPropertyValuesHolder(
                        PropertyValuesHolder.ofInt(ANIM_PROP_BACKGROUND, bgAlphaStart, bgAlphaEnd),
                        PropertyValuesHolder.ofInt(ANIM_PROP_CONTENT, currentOffset, contentViewOffset));
            }
            if (!animateAll && topContentViews[topContentViewMax - 1] != null) {
                // Shows the lowest panel, set GONE after earlier opens, so it is visible under the
                // moving page.
                topContentViews[topContentViewMax - 1].setVisibility(View.VISIBLE);
            }
            if (open) {
                animationType = animateAll ? ANIM_TYPE_OPEN_GROUP : ANIM_TYPE_OPEN_PAGE;
                activeAnimator.setInterpolator(new DecelerateInterpolator());
                activeAnimator.setDuration(ANIMATION_OPEN_DURATION_MILLIS);
            } else {
                animationType = animateAll ? ANIM_TYPE_CLOSE_GROUP : ANIM_TYPE_CLOSE_PAGE;
                activeAnimator.setInterpolator(new LinearInterpolator());
                // Example: scaleDuration 0.4 gives a 100 ms linear close; open animations ignore
                // the scale.
                activeAnimator.setDuration((long) (ANIMATION_CLOSE_DURATION_MILLIS * scaleDuration));
            }
            activeAnimator.addListener(this);
            activeAnimator.addUpdateListener(this);
            activeAnimator.start();
        }
    }

    /**
     * Turns off clip masks on the panels that are about to move: all panels except the last slot
     * for a group, only the top one for a page. It stops at the first empty slot because slots
     * fill from 0.
     */
    void prepareContentForDragging(boolean animateAll) {
        int targetCount = animateAll ? topContentViewMax - 1 : 1;
        for (int i = 0; i < targetCount; i++) {
            final AutoClipLinearDialogFrame target = topContentViews[i];
            if (target != null) {
                target.setAutoClipMaskEnabled(false);
            } else {
                break;
            }
        }
        // For a page move, makes the lowest panel visible again so it can show beneath.
        if (!animateAll && topContentViews[topContentViewMax - 1] != null) {
            topContentViews[topContentViewMax - 1].setVisibility(View.VISIBLE);
        }
    }

    /**
     * called pretty much only on dragging the view, where we interpolate the background color.
     */
    public void updateContentViewOffset(int offset, float offsetPercent, boolean animateGroup) {
        final int childCount = contentViewHolder.getChildCount();
        // The dim follows the drag only for group moves or a lone panel; example: halfway gives
        // 178 × 0.5 = 89.
        if (animateGroup || childCount <= singleViewChildCount) {
            setBackgroundAlpha((int) (BACKGROUND_ALPHA * (1 - offsetPercent)));
        }
        updateContentViewOffset(offset, animateGroup);
    }

    private void updateContentViewOffset(int offset, boolean animateGroup) {
        // Group: panel i moves to offset − i × spacing; with spacing 20 and offset 100 the panels
        // sit at 100, 80, 60. The last slot is left in place.
        if (animateGroup) {
            for (int i = 0; i < topContentViewMax - 1; i++) {
                final LinearDialogFrame contentView = topContentViews[i];
                if (contentView == null) {
                    break;
                }
                contentView.setTranslationX(offset);
                contentView.postInvalidate();
                offset -= topContentViewsSpacing;
            }
        } else {
            final LinearDialogFrame contentViewLatest = topContentViews[0];
            if (contentViewLatest != null) {
                contentViewLatest.setTranslationX(offset);
                contentViewLatest.postInvalidate();
                final LinearDialogFrame contentViewPrevious = topContentViews[1];
                // Page: panels below follow only while the top is within one spacing of open, or
                // when the panel below sits left of the margin. The offset is clamped to spacing,
                // so example with spacing 20: top at 5 puts panel 1 at −15 and panel 2 at −35; top
                // at 50 puts them at 0 and −20.
                if (contentViewPrevious != null
                        && (offset < topContentViewsSpacing
                        || contentViewPrevious.getTranslationX() < topContentViewMargin)) {
                    if (offset > topContentViewsSpacing) {
                        offset = topContentViewsSpacing;
                    }
                    for (int i = 1; i < topContentViewMax - 1; i++) {
                        final LinearDialogFrame contentView = topContentViews[i];
                        if (contentView == null) {
                            break;
                        }
                        offset -= topContentViewsSpacing;
                        contentView.setTranslationX(offset);
                        contentView.postInvalidate();
                    }
                }
            }
        }
    }

    /**
     * Animates every panel off to the right; all fragments are removed when the animation ends.
     */
    public void clearContentViews() {
        animateOpen(false, true);
    }

    @Override
    public void onAnimationStart(Animator animation) {
        /* do nothing */
    }

    @SuppressLint("NewApi")
    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // Callbacks from an animator that has since been replaced are ignored.
        if (animation == activeAnimator) {
            // getAnimatedValue returns null for a name the animator lacks, which is the case for
            // page-only animations.
            final Object objBg = animation.getAnimatedValue(ANIM_PROP_BACKGROUND);
            if (objBg != null) {
                final int offsetBg = (Integer) objBg;
                setBackgroundAlpha(offsetBg);
            }
            final Object objContent = animation.getAnimatedValue(ANIM_PROP_CONTENT);
            if (objContent != null) {
                final int offsetContent = (Integer) objContent;
                updateContentViewOffset(offsetContent, animationType == ANIM_TYPE_OPEN_GROUP
                        || animationType == ANIM_TYPE_CLOSE_GROUP);
            }
        }
    }

    private void setBackgroundAlpha(int alpha) {
        if (tabletLayout) {
            backgroundAlpha = alpha;
            // The alpha goes into the top byte of black, so 178 gives 0xB2000000.
            backgroundOverlay.setBackgroundColor(alpha << 24);
            backgroundOverlay.postInvalidate();
        }
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // Runs only when the animation finished on its own; a cancel has already cleared
        // activeAnimator.
        if (animation == activeAnimator) {
            activeAnimator = null;
            switch (animationType) {
                case ANIM_TYPE_CLOSE_GROUP:
                    // The overlay goes too; the next push onto an empty holder creates it again.
                    contentViewHolder.removeAllViews();
                    FragmentManager fragmentManager = activity.getSupportFragmentManager();
                    // Removes every stacked fragment, top first, including hidden ones.
                    for (int i = contentViewTags.size() - 1; i >= 0; i--) {
                        final String targetTag = contentViewTags.get(i);
                        final Fragment target = fragmentManager.findFragmentByTag(targetTag);
                        fragmentManager.beginTransaction()
                                .remove(target)
                                .commitAllowingStateLoss();
                    }
                    contentViewTags.clear();
                    for (int i = 0; i < topContentViewMax; i++) {
                        topContentViews[i] = null;
                    }
                    backgroundAlpha = 0;
                    contentViewListener.onContentViewDismissed();
                    break;
                case ANIM_TYPE_OPEN_GROUP:
                    // Turns the clip masks that prepareContentForDragging switched off back on,
                    // for tablets only.
                    for (int i = 0; i < topContentViewMax - 1; i++) {
                        final AutoClipLinearDialogFrame contentView = topContentViews[i];
                        if (contentView != null) {
                            if (tabletLayout) {
                                contentView.setAutoClipMaskEnabled(true);
                            }
                        } else {
                            break;
                        }
                    }
                    activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
                    notifyContentViewMoveStateChanged(MOVE_STATE_IDLE);
                    break;
                case ANIM_TYPE_OPEN_PAGE:
                    final AutoClipLinearDialogFrame contentView = topContentViews[0];
                    if (tabletLayout) {
                        if (contentView != null) {
                            contentView.setAutoClipMaskEnabled(true);
                        }
                    }

                    // Once the new page is fully open, the panel in the last slot is covered, so
                    // it is set GONE.
                    final AutoClipLinearDialogFrame oldView = topContentViews[topContentViewMax - 1];
                    if (oldView != null) {
                        oldView.setVisibility(View.GONE);
                    }

                    activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
                    notifyContentViewMoveStateChanged(MOVE_STATE_IDLE);

                    // Only tablets stack with spacing; example: panel 1's inset is the shadow
                    // width plus the margin plus one spacing.
                    if (topContentViewsSpacing > 0) {
                        // update content view insets
                        for (int i = 1; i < topContentViewMax - 1; i++) {
                            final AutoClipLinearDialogFrame cv = topContentViews[i];
                            if (cv != null) {
                                final int contentViewInsetPadding = cv.findViewById(R.id.image_edge_shadow)
                                        .getLayoutParams().width + topContentViewMargin + topContentViewsSpacing * i;
                                cv.setAutoClipInsetPadding(contentViewInsetPadding);
                            } else {
                                break;
                            }
                        }
                    }
                    break;
                case ANIM_TYPE_CLOSE_PAGE:
                    final int fragmentCount = contentViewTags.size();
                    AutoClipLinearDialogFrame oldContentView = null;
                    // With one fragment or none, every view, including the overlay, is removed and
                    // all slots are cleared.
                    if (fragmentCount <= 1) {
                        contentViewHolder.removeAllViews();
                        for (int i = 0; i < topContentViewMax; i++) {
                            topContentViews[i] = null;
                        }
                        backgroundAlpha = 0;
                    } else {
                        // The closed panel is taken off the screen and the slots move up one.
                        oldContentView = topContentViews[0];
                        contentViewHolder.removeView(oldContentView);
                        for (int i = 1; i < topContentViewMax; i++) {
                            topContentViews[i - 1] = topContentViews[i];
                        }
                        // Example with two slots and three fragments: [A, B] becomes [B, B], then
                        // A fills the last slot because its container still holds the hidden
                        // fragment below it. With two fragments the now-unused slot 1 is cleared.
                        if (fragmentCount <= topContentViewMax) {
                            topContentViews[fragmentCount - 1] = null;
                        } else {
                            topContentViews[topContentViewMax - 1] = oldContentView;
                        }
                    }
                    if (fragmentCount > 0) {
                        // notify the dismissal
                        final String prevFragmentTag = contentViewTags.remove(fragmentCount - 1);
                        final FragmentManager manager = activity.getSupportFragmentManager();
                        final FragmentTransaction trans = manager.beginTransaction();
                        final Fragment prevFragment = manager.findFragmentByTag(prevFragmentTag);
                        trans.remove(prevFragment);

                        // If more fragments remain than there are slots, the one hidden in the
                        // reused panel is shown, and that panel is placed hidden and unshifted at
                        // the bottom, just above the overlay on tablets.
                        final int nextIndex = contentViewTags.size();
                        if (nextIndex >= topContentViewMax) {
                            // show the next fragment down the pile.
                            final String nextFragmentTag = contentViewTags.get(nextIndex - topContentViewMax);
                            final LifecycleFragment nextFragment = (LifecycleFragment) manager.findFragmentByTag(nextFragmentTag);
                            trans.show(nextFragment);
                            nextFragment.notifyTopContent(false);
                            oldContentView.setVisibility(View.GONE);
                            oldContentView.setTranslationX(0);
                            contentViewHolder.addView(oldContentView, singleViewChildCount - 1);
                        }
                        trans.commitAllowingStateLoss();
                        // The fragment now on top learns it is the top page again.
                        final LifecycleFragment topFragment = getTopFragment();
                        if (topFragment != null) {
                            topFragment.notifyTopContent(true);
                        }
                        contentViewListener.onContentViewDismissed();
                    }
                    break;
            }
        }
    }

    /**
     * Clearing the field here makes onAnimationEnd, which follows a cancel, skip its stack change.
     */
    @Override
    public void onAnimationCancel(Animator animation) {
        if (animation == activeAnimator) {
            activeAnimator = null;
        }
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
        /* do nothing */
    }

    /**
     * Forwards to the holder; see ContentViewHolder.setIgnoreActionBarInset for when it takes
     * effect.
     */
    public void setIgnoreActionBarInset(boolean ignore) {
        ((ContentViewHolder) contentViewHolder).setIgnoreActionBarInset(ignore);
    }

}
