/*
 * Shows one child at a time, advancing to the next child every cycleDelay milliseconds and
 * wrapping back to the first. The timing lives in dispatchDraw, which picks the child from the
 * elapsed time and then posts itself on the main-thread handler to redraw at the next switch. run
 * only triggers that redraw. In the layout editor all children are drawn normally.
 */
package com.sellalia.common.catalog.view;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Cycles between the view's children.
 */
public class ViewCycler extends FrameLayout implements Runnable {
    private long lastSwitchTime;
    /**
     * Milliseconds each child stays visible; a new value takes effect at the next draw.
     */
    private long cycleDelay = 4000;
    private int currentIndex;
    private Handler handler;

    public ViewCycler(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public ViewCycler(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    /**
     * Initializes the view.
     */
    private void initialize() {
        if (!isInEditMode()) {
            handler = new Handler(Looper.getMainLooper());
        }
    }

    public void setCycleDelay(int cycleDelay) {
        this.cycleDelay = cycleDelay;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (isInEditMode()) {
            super.dispatchDraw(canvas);
        } else {
            long now = SystemClock.elapsedRealtime();

            // The first draw only starts the clock, so child 0 gets a full delay.
            if (lastSwitchTime == 0) {
                lastSwitchTime = now;
            } else if (now - lastSwitchTime >= cycleDelay) {
                lastSwitchTime = now;
                ++currentIndex;
            }

            // Wrapping past the last child also restarts the timer.
            if (currentIndex >= getChildCount()) {
                lastSwitchTime = now;
                currentIndex = 0;
            }

            if (getChildCount() > 0) {
                View child = getChildAt(currentIndex);
                if (child == null) {
                    lastSwitchTime = now;
                    currentIndex = 0;

                    if (getChildCount() > 0) {
                        child = getChildAt(currentIndex);
                    }
                }

                if (child != null) {
                    drawChild(canvas, child, now);
                }
            }

            handler.removeCallbacks(this);
            // Removing first leaves one pending callback; with the last switch at 10000 ms and a
            // 4000 ms delay, a draw at 11500 schedules the redraw 2500 ms later.
            handler.postDelayed(this, lastSwitchTime + cycleDelay - now);
        }
    }

    @Override
    public void run() {
        postInvalidate();
    }
}
