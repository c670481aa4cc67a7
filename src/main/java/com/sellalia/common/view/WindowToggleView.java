/*
 * Lifts this view's children out of the normal layout into a frame added to the activity's decor
 * view. The same content can then either float exactly over this view's on-screen area (windowed)
 * or grow to cover the whole display (fullscreen). createDialog moves the children into a RootView
 * inside a DialogFrame and leaves an invisible DialogPlaceholderView behind, which measures itself
 * from the root so the original layout keeps its space; destroyDialog moves them back. While the
 * root exists, child add and remove calls are redirected to it, except during a swap guarded by
 * swappingWindows. Fullscreen changes run through startDialogAnimation and finish in
 * onAnimationEnd, while activity lifecycle callbacks arrive through a LifecycleHost.
 */
package com.sellalia.common.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.FrameLayout;

import com.sellalia.common.activities.lifecycle.ComponentLifecycleListener;
import com.sellalia.common.activities.lifecycle.LifecycleHost;
import com.sellalia.common.util.AppUtils;
import com.sellalia.common.util.DebugLog;

/**
 * Acts as its own key, animation, lifecycle and matrix-update listener; the flags windowed,
 * fullscreen, animatingToFullscreen, hideDialog, anchorVisible and anchorRegionVisible together
 * decide what updateDialogVisible and onAnimationEnd do.
 */
public class WindowToggleView extends FrameLayout implements DialogInterface.OnKeyListener, View.OnKeyListener, Animation.AnimationListener, ComponentLifecycleListener, LinearDialogFrame.OnMatrixUpdateListener {

    /**
     * Milliseconds for the fullscreen animation on tablets, and on phones once
     * setPhoneFullscreenAnimated(true) is called.
     */
    private static final int FULLSCREEN_ANIMATION_DURATION = 800;
    /**
     * Static, so one windowed size is shared by every instance; onAnimationEnd writes it back into
     * the layout params after leaving fullscreen.
     */
    public static int windowedWidth;
    public static int windowedHeight;
    //animation start size/position
    private static int startX;
    private static int startY;
    private static int startWidth;
    private static int startHeight;
    /**
     * dialogFrame, dialogRootView and dialogRoot are set together in createDialog and cleared
     * together in destroyDialog; a non-null dialogRoot is what the add/remove overrides and most
     * methods test for.
     */
    private DialogFrame dialogFrame;
    private View dialogRootView;
    private RootView dialogRoot;
    private Activity activity;
    private boolean windowed;
    boolean fullscreen;
    private Animation dialogAnimation;
    /**
     * Set through setDialogHidden; when true it hides the dialog in updateDialogVisible regardless
     * of every other flag.
     */
    private boolean hideDialog;
    /**
     * anchorVisible tracks this view's and its window's visibility; anchorRegionVisible tracks
     * whether any part of this view is on screen, as last reported by getGlobalVisibleRect.
     */
    private boolean anchorVisible;
    private boolean anchorRegionVisible;
    /**
     * Direction of the running or last animation; compared with fullscreen to tell whether the
     * state flipped mid-animation.
     */
    private boolean animatingToFullscreen;
    private int gingerbreadTranslationX;
    private int gingerbreadTranslationY;
    private boolean landscapeOnlyFullscreen;
    public boolean autoFullscreenInLandscape;
    private boolean tabletLayout;
    /**
     * Guards against registering with the LifecycleHost twice; checked in setActivity and in the
     * attach and detach callbacks.
     */
    public boolean listeningToLifecycle;
    private boolean hideNavigation;
    /**
     * Used only by the orientation listener in animateToFullscreen: whether the first sensor
     * reading has been taken, and its quarter-turn parity.
     */
    private boolean initialRotationSet, initialRotationDefault;
    private OrientationEventListener orientationListener;
    /**
     * Set when the device is physically turned after entering fullscreen in portrait and the
     * activity's requested orientation was neither SENSOR nor UNSPECIFIED; cleared on the next
     * orientation change.
     */
    protected boolean resetOrientationOnConfigChange;
    /**
     * Posted from setDialogViewSize so the frame re-lays out on a later pass, after its new params
     * are in place; it checks for null because destroyDialog may run first.
     */
    private Runnable requestRootLayout = new Runnable() {
        @Override
        public void run() {
            if (dialogFrame != null) {
                dialogFrame.requestLayout();
            }
        }
    };

    public boolean isTabletLayout() {
        return tabletLayout;
    }

    /**
     * Scratch objects reused by updateDialogLayout instead of allocating on every layout pass.
     */
    private Rect rect = new Rect();
    private int[] location = new int[2];
    /**
     * While true, the add/remove overrides act on this view itself instead of the dialog root, so
     * children can be moved between the two.
     */
    private boolean swappingWindows;
    private boolean hideNavigationInFullscreen = true;
    private boolean consumeBackPressInFullscreen = true;
    /**
     * Captured from the activity's requested orientation by refreshDefaultConfigOrientation.
     */
    protected int defaultConfigOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    /**
     * Phone animation length; with 0 the phone switches at once, though the animation callbacks
     * still run.
     */
    private int dialogPhoneAnimationDuration = 0;
    private final Resources resources = getResources();
    private final DisplayMetrics metrics = resources.getDisplayMetrics();
    /**
     * Last known configuration orientation, so onConfigurationChanged reacts only to actual
     * rotations.
     */
    private int previousOrientation;

    public WindowToggleView(Context context) {
        super(context);
        init();
    }

    public WindowToggleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WindowToggleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Shared by all constructors. A view usually has no layout params yet while being constructed,
     * so the windowed size is mostly captured later in setLayoutParams. When the context is an
     * Activity that is also a LifecycleHost, the view registers for lifecycle callbacks right
     * away.
     */
    private void init() {
        ViewGroup.LayoutParams orig = getLayoutParams();
        if (orig != null) {
            windowedWidth = orig.width;
            windowedHeight = orig.height;
        }

        Context c = getContext();
        if (c instanceof Activity) {
            activity = (Activity) c;
            if (activity instanceof LifecycleHost) {
                ((LifecycleHost) activity).addListener(this);
                listeningToLifecycle = true;
            }
            refreshDefaultConfigOrientation();
        }
        // Only tablets get the full animation length by default; see startDialogAnimation.
        tabletLayout = AppUtils.getDeviceType(resources.getConfiguration()) == AppUtils.DeviceType.TABLET;
        previousOrientation = resources.getConfiguration().orientation;
    }

    /**
     * Ignored while fullscreen; otherwise applies the params and remembers the windowed size
     */
    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        if (!fullscreen) {
            super.setLayoutParams(params);
            // Params applied during the fullscreen animation are not recorded, so windowedWidth
            // and windowedHeight keep the size from before the animation.
            if (!animatingToFullscreen && params != null) {
                windowedWidth = params.width;
                windowedHeight = params.height;
            }
        }
    }

    public <T extends Activity & LifecycleHost> void setActivity(T activity) {
        // Unregisters from the previous activity first so callbacks never arrive from two hosts;
        // the type bound makes the new activity a LifecycleHost.
        if (this.activity != null && this.activity instanceof LifecycleHost) {
            ((LifecycleHost) this.activity).removeListener(this);
            listeningToLifecycle = false;
        }
        this.activity = activity;
        refreshDefaultConfigOrientation();
        if (!listeningToLifecycle) {
            listeningToLifecycle = true;
            activity.addListener(this);
        }
    }

    @Override
    public void onMatrixUpdated(View dialogFrame) {
        // Repositions without forcing, so params are only rewritten when they differ.
        updateDialogLayout(false);
    }

    public boolean isFullscreen() {
        return fullscreen;
    }

    public void onFullscreenUpdated(boolean visible) {
    }

    /**
     * Set this content to be either windowed in the dialog window or back in this view
     */
    public void setContentWindowed(boolean enabled) {
        // While fullscreen the dialog must stay, so only the flag changes; onAnimationEnd reads it
        // after leaving fullscreen to keep the dialog or call destroyDialog.
        if (enabled != windowed) {
            windowed = enabled;
            if (!fullscreen) {
                if (windowed) {
                    createDialog();
                } else {
                    destroyDialog();
                }
            }
        }
    }

    public void setLandscapeOnlyFullscreen(boolean onlyLandscapeFullscreen) {
        landscapeOnlyFullscreen = onlyLandscapeFullscreen;
    }

    public void setAutoFullscreenInLandscape(boolean auto) {
        this.autoFullscreenInLandscape = auto;
        // Enters fullscreen immediately if already in landscape; onConfigurationChanged handles
        // later rotations.
        if (autoFullscreenInLandscape) {
            if (resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                setFullscreen(true);
            }
        }
    }

    public void setConsumeBackPressInFullscreen(boolean consume) {
        consumeBackPressInFullscreen = consume;
    }

    /**
     * Set this content to be fullscreen or not; leaving fullscreen animates back to the last start bounds
     */
    public void setFullscreen(boolean enabled) {
        // Leaving uses the bounds recorded by the last startDialogAnimation call, which are this
        // view's screen position and size when the fullscreen animation began. Entering ignores
        // the coordinates because the target is the display size.
        if (!enabled) {
            setFullscreen(enabled, startX, startY, startWidth, startHeight);
        } else {
            setFullscreen(enabled, 0, 0, 0, 0);
        }
    }

    /**
     * Set this content to be either fullscreen or windowed
     */
    private void setFullscreen(boolean enabled, int x, int y, int width, int height) {
        // Repeated calls with the same value do nothing. hideNavigation is latched here, so
        // changing hideNavigationInFullscreen later does not affect a fullscreen already in
        // progress.
        if (enabled != fullscreen) {
            hideNavigation = enabled && hideNavigationInFullscreen;
            fullscreen = enabled;
            if (fullscreen) {
                // Entering fullscreen with no dialog creates one; createDialog sees fullscreen
                // already true and starts the animation itself.
                if (dialogRoot == null) {
                    createDialog();
                } else {
                    updateDialogVisible();
                    animateToFullscreen();
                }
            } else {
                animateFromFullscreen(x, y, width, height);
            }
        }
    }

    /**
     * Should the view hide the navigation bar in fullscreen mode?
     */
    public void setHideNavigationInFullscreen(boolean doit) {
        hideNavigationInFullscreen = doit;
    }

    public void refreshDefaultConfigOrientation() {
        // Requires activity to be set; called from init and setActivity.
        defaultConfigOrientation = activity.getRequestedOrientation();
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // Once the content lives in the dialog, callers of this view actually edit the root's
        // children, so the placeholder stays this view's only child. ViewGroup's shorter addView
        // variants all end in this method.
        if (dialogRoot != null && !swappingWindows) {
            dialogRoot.addView(child, index, params);
        } else {
            super.addView(child, index, params);
        }
    }

    @Override
    public void removeView(View view) {
        if (dialogRoot != null && !swappingWindows) {
            dialogRoot.removeView(view);
        } else {
            super.removeView(view);
        }
    }

    @Override
    public void removeViewInLayout(View view) {
        if (dialogRoot != null && !swappingWindows) {
            dialogRoot.removeViewInLayout(view);
        } else {
            super.removeViewInLayout(view);
        }
    }

    @Override
    public void removeViewAt(int index) {
        if (dialogRoot != null && !swappingWindows) {
            try {
                dialogRoot.removeViewAt(index);
            } catch (NullPointerException e) {
                //ignored
            }
        } else {
            super.removeViewAt(index);
        }
    }

    @Override
    public void removeViews(int start, int count) {
        if (dialogRoot != null && !swappingWindows) {
            try {
                dialogRoot.removeViews(start, count);
            } catch (NullPointerException e) {
                //ignored
            }
        } else {
            super.removeViews(start, count);
        }
    }

    @Override
    public void removeViewsInLayout(int start, int count) {
        if (dialogRoot != null && !swappingWindows) {
            try {
                dialogRoot.removeViewsInLayout(start, count);
            } catch (NullPointerException e) {
                //ignored
            }
        } else {
            super.removeViewsInLayout(start, count);
        }
    }

    @Override
    public void removeAllViewsInLayout() {
        // ViewGroup.removeAllViews calls this method, so destroyDialog and getChildren rely on
        // swappingWindows to make removeAllViews clear this view rather than the root.
        if (dialogRoot != null && !swappingWindows) {
            dialogRoot.removeAllViewsInLayout();
        } else {
            super.removeAllViewsInLayout();
        }
    }

    /**
     * Hooks called around each move of the children; onSwappingWindows runs before swappingWindows
     * is set and onWindowsSwapped after it is cleared.
     */
    public void onSwappingWindows(boolean windowed) {
    }

    protected void onWindowsSwapped(boolean windowed) {
    }

    private Runnable postRequestLayoutTask = new Runnable() {
        @Override
        public void run() {
            requestLayout();
        }
    };

    /**
     * Queues a layout request to run on the UI thread after the current pass.
     */
    protected void postRequestLayout() {
        post(postRequestLayoutTask);
    }

    private void createDialog() {
        // Hidden while the content is moved; the setVisibility(VISIBLE) at the end goes through
        // the override and so also recomputes the dialog's visibility once dialogRoot exists.
        setVisibility(View.INVISIBLE);
        if (DebugLog.debugEnabled && Thread.currentThread() != Looper.getMainLooper().getThread()) {
            DebugLog.log(getClass(), "destroyDialog called from thread other than main: " + Thread.currentThread().getName());
        }
        Context context = getContext();
        // Prepare dialog elements
        ViewGroup parent = (ViewGroup) activity.getWindow().getDecorView();

        // Create container
        dialogFrame = new DialogFrame(context);

        // Create root view to use for the dialog
        dialogRoot = new RootView(context);
        // The frame holds the root, and the frame itself is added to the decor view so it can be
        // drawn anywhere over the activity window.
        dialogFrame.addView(dialogRoot);
        dialogRootView = dialogFrame;
        // Add container
        parent.addView(dialogRootView);

        // The cast expects the decor view to hand out FrameLayout params. The frame starts at this
        // view's measured size; a 0, as before the first measure, becomes MATCH_PARENT.
        LayoutParams params = (LayoutParams) dialogRootView.getLayoutParams();
        params.width = getMeasuredWidth();
        params.height = getMeasuredHeight();
        if (params.width == 0) {
            params.width = LayoutParams.MATCH_PARENT;
        }
        if (params.height == 0) {
            params.height = LayoutParams.MATCH_PARENT;
        }
        dialogRootView.setLayoutParams(params);
        moveContentToDialog();

        // Fullscreen starts the grow animation; windowed forces the first placement over this
        // view.
        if (fullscreen) {
            updateDialogVisible();
            animateToFullscreen();
        } else {
            updateDialogLayout(true);
        }
        setVisibility(View.VISIBLE);
        // The frame takes focus so the back key reaches onKey(View, ...) and can leave fullscreen.
        dialogFrame.setOnKeyListener(this);
        dialogFrame.setFocusable(true);
        dialogFrame.setFocusableInTouchMode(true);
        dialogFrame.requestFocus();
    }

    public boolean isWindowed() {
        return windowed;
    }

    /**
     * Order matters: swappingWindows must be true while getChildren clears this view and while the
     * placeholder is added, otherwise both calls would be redirected to dialogRoot.
     */
    void moveContentToDialog() {
        onSwappingWindows(true);
        swappingWindows = true;

        // Move current content to the root view
        View[] children = getChildren(this);
        if (children.length > 0) {
            // Children keep their order and their existing layout params when added to the root.
            for (View child : children) {
                dialogRoot.addView(child);
            }
        }

        // The placeholder keeps this view's place in the original layout and takes its measured
        // size from the root; INVISIBLE keeps it in layout without drawing.
        DialogPlaceholderView placeholder = new DialogPlaceholderView(getContext());
        addView(placeholder);
        placeholder.setVisibility(View.INVISIBLE);
        swappingWindows = false;
        onWindowsSwapped(true);
    }

    /**
     * Reverses createDialog. removeAllViews here drops the placeholder because swappingWindows is
     * already true; the children return through super.addView with their own params, and the frame
     * leaves the decor view only after onWindowsSwapped.
     */
    private void destroyDialog() {
        if (DebugLog.debugEnabled && Thread.currentThread() != Looper.getMainLooper().getThread()) {
            DebugLog.log(getClass(), "destroyDialog called from thread other than main: " + Thread.currentThread().getName());
        }
        onSwappingWindows(false);
        swappingWindows = true;
        // Remove controls and view
        removeAllViews();

        // Move the current container's children back to us
        if (dialogRoot != null) {
            for (View child : getChildren(dialogRoot)) {
                super.addView(child, -1, child.getLayoutParams());
            }
        }
        swappingWindows = false;
        onWindowsSwapped(false);
        // Remove the dialog container from the decor view
        ViewGroup parent = (ViewGroup) activity.getWindow().getDecorView();
        parent.removeView(dialogRootView);
        dialogRoot = null;
        dialogRootView = null;
        dialogFrame = null;
    }

    /**
     * Snapshots the children before clearing the parent, so indices do not shift during the copy.
     * Returns an empty array when the parent has none.
     */
    private View[] getChildren(ViewGroup parent) {
        int childCount = parent.getChildCount();
        View[] children = new View[childCount];
        for (int i = 0; i < childCount; i++) {
            children[i] = parent.getChildAt(i);
        }
        parent.removeAllViews();
        return children;
    }

    void animateToFullscreen() {
        // Only when fullscreen is limited to landscape and the device is in portrait: a sensor
        // listener then watches for the user physically turning the device.
        if (landscapeOnlyFullscreen &&
                resources.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            initialRotationSet = false;
            resetOrientationOnConfigChange = false;
            if (orientationListener == null) {
                orientationListener = new OrientationEventListener(activity, SensorManager.SENSOR_DELAY_NORMAL) {
                    @Override
                    public void onOrientationChanged(int orientation) {
                        if (orientation != OrientationEventListener.ORIENTATION_UNKNOWN) {
                            // round is the nearest quarter turn: 30 degrees gives 75/90 = 0, 100
                            // gives 145/90 = 1, 350 gives 395/90 = 4; even values are near 0 or
                            // 180 degrees, odd values near 90 or 270.
                            int round = (orientation + 45) / 90;
                            boolean currentRotationDefault = (round & 1) == 0;
                            // The first valid reading only records the starting parity.
                            if (!initialRotationSet) {
                                initialRotationDefault = currentRotationDefault;
                                initialRotationSet = true;
                            } else {
                                // A change counts only once the reading reaches the quarter mark:
                                // (orientation + 45) * 2 / 45 is a 22.5-degree step, and bit 1 is
                                // set for readings 0 to 44 degrees past a multiple of 90. From a
                                // start at 0, a reading of 60 gives step 4 and is ignored, while
                                // 95 gives 280/45 = 6 and triggers.
                                if (currentRotationDefault != initialRotationDefault && (((orientation + 45) * 2 / 45) & 0x02) != 0) {
                                    resetOrientationOnConfigChange = defaultConfigOrientation != ActivityInfo.SCREEN_ORIENTATION_SENSOR && defaultConfigOrientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
                                    // The listener disables itself after the first detected turn;
                                    // onStart will not re-enable it since the field is now null.
                                    orientationListener = null;
                                    disable();
                                }
                            }
                        }
                    }
                };
            }
            // Without an orientation sensor the listener is dropped, and the animation still
            // starts.
            if (orientationListener.canDetectOrientation()) {
                orientationListener.enable();
            } else {
                orientationListener = null;
            }
        }
        // The coordinates are ignored when animating to fullscreen.
        startDialogAnimation(0, 0, 0, 0);
    }

    private void animateFromFullscreen(int x, int y, int width, int height) {
        //restore the original properties of the dialog window when turning off fullscreen
        Window window = activity.getWindow();
        // The window leaves fullscreen and the system bars return before the shrink starts.
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        startDialogAnimation(x, y, width, height);
    }

    void startDialogAnimation(final int x, final int y, final int width, final int height) {
        // Does nothing without a dialog. A running animation toward the same state is left alone;
        // one toward the opposite state is cancelled, and applyTransformation ignores it once
        // dialogAnimation points at the new one.
        if (dialogRoot != null) {
            if (dialogAnimation != null) {
                if (animatingToFullscreen == fullscreen) {
                    return; //no need to do anything, just leave the old one going
                } else {
                    dialogAnimation.cancel();
                }
            }
            animatingToFullscreen = fullscreen;
            final int[] locationOnScreen = new int[2];

            //get the 0,0 position of the content rather than the container frame
            //the frame itself will be animated
            this.getLocationOnScreen(locationOnScreen);
            startX = locationOnScreen[0];
            startY = locationOnScreen[1];

            // These static start bounds also serve as the return target for the next
            // setFullscreen(false).
            startWidth = this.getMeasuredWidth();
            startHeight = this.getMeasuredHeight();

            final int deltaX;
            final int deltaY;
            final int deltaWidth;
            final int deltaHeight;

            // Example: this view at (100, 200) sized 400 by 300 on a 1080 by 1920 display gives
            // deltas -100, -200, 680 and 1620; at an interpolated time of 0.5 the frame is at (50,
            // 100) sized 740 by 1110.
            if (animatingToFullscreen) {
                //in the case of fullscreen, we only animate to fill the screen
                deltaX = -startX;
                deltaY = -startY;
                deltaWidth = metrics.widthPixels - startWidth;
                deltaHeight = metrics.heightPixels - startHeight;
            } else {
                deltaX = x - startX;
                deltaY = y - startY;
                deltaWidth = width - startWidth;
                deltaHeight = height - startHeight;
            }
            Animation anim = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    // Replaced animations stop moving the frame once a newer one takes over.
                    if (dialogAnimation == this) {
                        int left = startX + (int) (deltaX * interpolatedTime);
                        int top = startY + (int) (deltaY * interpolatedTime);
                        int w = startWidth + (int) (deltaWidth * interpolatedTime);
                        int h = startHeight + (int) (deltaHeight * interpolatedTime);

                        // No translation during the animation: the frame's margins and size carry
                        // the position, and the root matches the frame.
                        setDialogViewSize(left, top, w, h, 0, 0, w, h, true);
                        // The params object is changed in place without setLayoutParams, so no
                        // layout request is issued and windowedWidth is left alone.
                        ViewGroup.LayoutParams anchorParams = getLayoutParams();
                        //keep this frame-view aware of its new size
                        anchorParams.width = w;
                        anchorParams.height = h;
                    }
                }

                @Override
                public boolean willChangeBounds() {
                    return true;
                }
            };
            // A duration of 0 still delivers onAnimationEnd, so the fullscreen flags and final
            // sizing are applied the same way.
            anim.setDuration(tabletLayout ? FULLSCREEN_ANIMATION_DURATION : dialogPhoneAnimationDuration);
            anim.setInterpolator(new DecelerateInterpolator(1f));
            anim.setAnimationListener(this);
            dialogAnimation = anim;
            dialogRoot.startAnimation(anim);
        }
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Callbacks from replaced animations are ignored.
        if (dialogAnimation == animation) {
            dialogAnimation = null;

            // Animate back
            if (animatingToFullscreen != fullscreen) {
                // fullscreen changed while this animation ran, so another animation starts toward
                // the current state.
                startDialogAnimation(0, 0, 0, 0);
            } else if (animatingToFullscreen) {
                if (animation != null) {
                    Window window = activity.getWindow();
                    // Only at the end of the grow is the window put in fullscreen; devices with a
                    // hardware menu key, or with hideNavigation off, get immersive sticky mode on
                    // KitKat and later instead of a hidden navigation bar.
                    window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    if (!ViewConfiguration.get(getContext()).hasPermanentMenuKey() && hideNavigation) {
                        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                    }
                    if (dialogFrame != null) {
                        // After the grow, the frame and root switch from pixel sizes to
                        // MATCH_PARENT so they follow the window, over a black background.
                        setDialogViewSize(0, 0, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 0, 0, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, false);
                        dialogFrame.setBackgroundColor(resources.getColor(android.R.color.black));
                    }
                }
            } else {

                // Ended shrinking: a windowed view keeps the dialog anchored over it with a
                // transparent background, otherwise the content moves back into this view.
                if (windowed) {
                    //if we were animating to an anchor, then we can show the anchor region
                    if (animation != null) {
                        anchorRegionVisible = true;
                    }
                    if (dialogFrame != null) {
                        dialogFrame.setBackgroundColor(resources.getColor(android.R.color.transparent));
                    }
                } else {
                    destroyDialog();
                }
            }
            if (!fullscreen) {
                // Restores the windowed size captured before fullscreen onto the same params
                // object the animation resized, calling super.setLayoutParams directly.
                ViewGroup.LayoutParams params = getLayoutParams();
                if (params != null) {
                    params.width = windowedWidth;
                    params.height = windowedHeight;
                    super.setLayoutParams(params);
                }
                // Re-anchors the frame over this view; after destroyDialog it does nothing since
                // dialogRoot is null.
                updateDialogLayout(true);
            }
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Back is consumed on both down and up, and the activity's back handling runs once, on the
        // up event.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                activity.onBackPressed();
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        // Only the up event leaves fullscreen; whether the back press then continues on depends on
        // consumeBackPressInFullscreen. Outside fullscreen the key is not handled.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            if (isFullscreen()) {
                setFullscreen(false);
                return consumeBackPressInFullscreen;
            }
        }
        return false;
    }

    /**
     * Registers for lifecycle callbacks if needed and updates the dialog visibility
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!listeningToLifecycle && activity instanceof LifecycleHost) {
            ((LifecycleHost) activity).addListener(this);
            listeningToLifecycle = true;
        }
        // The anchor counts as visible only when both this view and its window are visible.
        anchorVisible = getVisibility() == View.VISIBLE && getWindowVisibility() == View.VISIBLE;
        updateDialogVisible();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Detaching hides the dialog unless it is fullscreen, since anchorVisible becomes false.
        if (listeningToLifecycle && activity instanceof LifecycleHost) {
            ((LifecycleHost) activity).removeListener(this);
            listeningToLifecycle = false;
        }
        anchorVisible = false;
        updateDialogVisible();
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        //update the dialog visibility to match the anchor
        anchorVisible = (visibility == VISIBLE && getWindowVisibility() == VISIBLE);
        updateDialogVisible();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        //update the dialog visibility to match the anchor
        anchorVisible = (visibility == VISIBLE && getVisibility() == VISIBLE);
        updateDialogVisible();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Only real bound changes reposition the dialog, without forcing.
        if (changed) {
            updateDialogLayout(false);
        }
    }

    private void updateDialogVisible() {
        if (dialogRoot != null) {
            //show the dialog if we have an anchor region and if the anchor isn't hidden (via layout)
            //and if the anchor window isn't hidden
            //show when its fullscreen because it doesn't need an anchor
            final boolean show = !hideDialog && (fullscreen || (anchorVisible && anchorRegionVisible));
            dialogRoot.setVisibility(show ? View.VISIBLE : View.GONE);

            // Measuring with an exact size of 0 makes RootView.onMeasure keep its current measured
            // size rather than shrink; the layout request and invalidate then refresh it.
            int spec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY);
            dialogRoot.measure(spec, spec);
            dialogRoot.requestLayout();
            dialogRoot.postInvalidate();
        }
    }

    /**
     * No-op when the value is unchanged.
     */
    public void setDialogHidden(boolean hidden) {
        if (hidden != hideDialog) {
            hideDialog = hidden;
            updateDialogVisible();
        }
    }

    /**
     * Tells the dialog frame to reposition itself over the visible area of this view
     *
     * @param force force this update
     */
    public void updateDialogLayout(boolean force) {
        // Windowed placement only: fullscreen sizing and running animations are handled by
        // startDialogAnimation and onAnimationEnd.
        if (dialogRoot != null && !fullscreen && dialogAnimation == null) {
            //use this view's visible-area rectangle
            boolean visibleRect = this.getGlobalVisibleRect(rect);
            if (visibleRect) {
                this.getLocationInWindow(location);

                //first get the area on the screen where the anchor exists
                final int desiredX = rect.left;
                final int desiredY = rect.top;
                //get width/height of desired visible area
                final int desiredWidth = rect.right - rect.left;
                final int desiredHeight = rect.bottom - rect.top;

                //then get the decor views rect on the screen to serve as the bounds of the screen
                activity.getWindow().getDecorView().getGlobalVisibleRect(rect);
                //use these measures to get the window-relative x/y
                final int windowX = desiredX - rect.left;
                final int windowY = desiredY - rect.top;

                // Example: a visible top of 300 with the decor top at 0 gives windowY 300; if the
                // view's window location is 250 because its top 50 pixels are clipped, the frame
                // is translated by 250 - 300 = -50.
                setDialogViewSize(windowX, windowY, desiredWidth, desiredHeight, location[0] - windowX, location[1] - windowY, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, force);
            }
            // The flag updates even when no rect was found, which hides the windowed dialog
            // through updateDialogVisible.
            if (visibleRect != anchorRegionVisible) {
                //the visibility of the anchor region changed
                anchorRegionVisible = visibleRect;
                updateDialogVisible();
            }
        }
    }

    /**
     * Override to position your own dialog content relative to the anchor
     */
    @SuppressLint("NewApi")
    protected void setDialogViewSize(int left, int top, int width, int height, int translationX, int translationY, int rootWidth, int rootHeight, boolean force) {
        // Translation is applied on every call; params are rewritten only when forced or changed,
        // which avoids a layout request on every unchanged pass.
        if (dialogFrame != null) {
            dialogFrame.setTranslationX(translationX);
            dialogFrame.setTranslationY(translationY);

            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) dialogRoot.getLayoutParams();
            //resize the root
            if (force || lp.width != rootWidth || lp.height != rootHeight) {
                lp.width = rootWidth;
                lp.height = rootHeight;
                dialogRoot.setLayoutParams(lp);
            }

            //the frame always uses margins for sizing
            ViewGroup.MarginLayoutParams frameLp = (ViewGroup.MarginLayoutParams) dialogFrame.getLayoutParams();
            if (force || frameLp.leftMargin != left || frameLp.topMargin != top || frameLp.width != width || frameLp.height != height) {
                frameLp.leftMargin = left;
                frameLp.topMargin = top;
                frameLp.width = width;
                frameLp.height = height;
                dialogFrame.setLayoutParams(frameLp);
            }

            // The request runs after the current pass, once both the root's and the frame's params
            // are in place.
            post(requestRootLayout); //cause the layout to propagate to the child
        }
    }

    //Lifecycle methods
    @Override
    public void onCreate(Activity activity, Fragment host, Bundle savedInstanceState) {

    }

    @Override
    public void onConfigurationChanged(Activity activity, Fragment host, Configuration newConfig) {
        // Only a change of orientation toggles auto fullscreen: landscape enters it, portrait
        // leaves it.
        int currentOrientation = newConfig.orientation;
        if (currentOrientation != previousOrientation) {
            if (resetOrientationOnConfigChange) {
                resetOrientationOnConfigChange = false;
            }
            if (autoFullscreenInLandscape) {
                setFullscreen(currentOrientation == Configuration.ORIENTATION_LANDSCAPE);
            }
            previousOrientation = currentOrientation;
        }
        // Any running animation is cancelled on every configuration change, since its deltas were
        // computed from the old sizes.
        if (dialogAnimation != null) {
            dialogAnimation.cancel();
        }
    }

    public void setPhoneFullscreenAnimated(boolean animate) {
        // Tablets always use FULLSCREEN_ANIMATION_DURATION; this setting only affects phones.
        dialogPhoneAnimationDuration = animate ? FULLSCREEN_ANIMATION_DURATION : 0;
    }

    @Override
    public void onRestart(Activity activity, Fragment host) {

    }

    @Override
    public void onStart(Activity activity, Fragment host) {
        // The orientation listener follows the activity's start and stop, so the sensor is not
        // read while the activity is stopped.
        if (orientationListener != null) {
            orientationListener.enable();
        }
    }

    @Override
    public void onResume(Activity activity, Fragment host) {
    }

    @Override
    public void onPause(Activity activity, Fragment host) {
    }

    @Override
    public void onStop(Activity activity, Fragment host) {
        if (orientationListener != null) {
            orientationListener.disable();
        }
    }

    @Override
    public void onDestroy(Activity activity, Fragment host) {
        // Destroy drops the listener for good and moves the content back out of the decor view.
        if (orientationListener != null) {
            orientationListener.disable();
            orientationListener = null;
        }
        destroyDialog();
    }

    @Override
    public Object onRetainNonConfigurationInstance(Activity activity, Object retained) {
        return null;
    }

    @Override
    public void onSaveInstanceState(Activity activity, Fragment host, Bundle outState) {
    }

    @Override
    public void onRestoreInstanceState(Activity activity, Fragment host, Bundle savedInstanceState) {
    }

    /**
     * The root view inside the {@link DialogFrame}; it holds the content moved out of this view.
     */
    private class RootView extends FrameLayout {

        public RootView(Context context) {
            super(context);
            // Clickable, so touches inside the dialog area are consumed by the root rather than
            // reaching views behind it in the decor view.
            setClickable(true);
        }

        /**
         * Runs FrameLayout's normal measure, bypassing the override below; DialogPlaceholderView
         * calls it so the windowed content is measured with the placeholder's constraints.
         */
        @SuppressLint("WrongCall")
        void onWindowedMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            //the root view is always an exact size
            if (isWindowed() && !isFullscreen()) {
                // Windowed: the measured size was already set by onWindowedMeasure from the
                // placeholder, so the frame's own pass keeps it.
                setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight());
            } else {
                // A zero size, as sent by updateDialogVisible, falls back to the current measured
                // size; otherwise the frame's constraints apply, as in fullscreen.
                if (MeasureSpec.getSize(widthMeasureSpec) > 0 && MeasureSpec.getSize(heightMeasureSpec) > 0) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                } else {
                    //make sure either the width/height always stays exact
                    super.onMeasure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
                }
            }
        }

        @Override
        public void requestLayout() {
            // A layout change in the moved content also asks the placeholder, child 0 of the outer
            // view, to re-layout, so the original layout can pick up the content's new size.
            if (isWindowed() || isFullscreen()) {
                View content = WindowToggleView.this.getChildAt(0);
                if (content != null && content instanceof DialogPlaceholderView) {
                    content.requestLayout();
                }
            }
            super.requestLayout();
        }
    }

    /**
     * This View is placed in the content's area after the root view is moved
     */
    protected class DialogPlaceholderView extends FrameLayout {


        public DialogPlaceholderView(Context context) {
            super(context);
        }

        /**
         * Lookups by id through the outer hierarchy reach the moved content, which is no longer a
         * descendant of this view.
         */
        @Override
        public View findViewTraversal(int id) {
            //pass onto the dialogs children
            return dialogRoot.findViewById(id);
        }

        @SuppressLint("WrongCall")
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Windowed: the placeholder takes the root's measured size, so the space reserved in
            // the original layout matches the content. In fullscreen it measures as an empty
            // FrameLayout.
            if (!isFullscreen()) {
                dialogRoot.onWindowedMeasure(widthMeasureSpec, heightMeasureSpec);
                //use the actual size the root takes up instead
                setMeasuredDimension(dialogRoot.getMeasuredWidth(), dialogRoot.getMeasuredHeight());
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
    }

}
