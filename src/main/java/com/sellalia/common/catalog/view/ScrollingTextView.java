/*
 * Shows one line of text inside a horizontal scroller and, once startScroll is called, animates it
 * as a wrap-around marquee drawn by the inner text view's onDraw. The public fields are the
 * controls: repeatDelay, checkFit and scrollPixelsPerSecond are read on each draw of the inner
 * view to decide whether to restart scrolling. A restart happens either at once or later through
 * handler, which then calls run. A touch stops the animation so manual scrolling takes over.
 */
package com.sellalia.common.catalog.view;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import com.sellalia.common.util.fixes.FixedTextView;

/**
 * TextView which scrolls if text is too long to fit the view.
 */
public class ScrollingTextView extends HorizontalScrollView implements Runnable {
    private TextView textView;
    public long scrollStartTime;
    private float scrollSpeed;
    /**
     * Not created here; callers must assign it before setting a positive repeatDelay, because
     * onDraw posts this Runnable through it.
     */
    public Handler handler;
    public int scrollPixelsPerSecond;
    public boolean checkFit;
    /**
     * -1 means no repeat pending, 0 restarts scrolling on the next draw, and a positive value is a
     * delay in milliseconds.
     */
    public long repeatDelay = -1;

    public ScrollingTextView(Context context) {
        super(context);

        initialize(context, null, 0);
    }

    public ScrollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initialize(context, attrs, 0);
    }

    public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initialize(context, attrs, defStyle);
    }

    private void initialize(Context context, AttributeSet attrs, int defStyle) {
        textView = new FixedTextView(context, attrs, defStyle) {
            @Override
            protected final void onDraw(Canvas c) {
                if (scrollStartTime != 0) {
                    // scrollSpeed is in pixels per millisecond: at 50 px/s (0.05 px/ms) a
                    // 300-pixel-wide text is 100 px along after 2 seconds and stops after 6
                    // seconds.
                    float scroll = (SystemClock.elapsedRealtime() - scrollStartTime) * scrollSpeed;
                    int width = getMeasuredWidth();

                    if (scroll >= width) {
                        scrollStartTime = 0;
                        super.onDraw(c);
                    } else {
                        // Draw the text twice, side by side, so it wraps around while scrolling
                        c.translate(-scroll, 0);
                        super.onDraw(c);
                        c.translate(width, 0);
                        super.onDraw(c);
                        // Undoes both translations (-scroll + width + scroll - width = 0) so the
                        // canvas is back in its original state.
                        c.translate(scroll - width, 0);

                        // Requests the next animation frame; the loop ends once the scroll reaches
                        // the text width.
                        postInvalidate();
                    }
                } else {
                    super.onDraw(c);
                }


                if (checkFit) {
                    // Text narrower than the scroller cancels the pending repeat, so short text is
                    // checked once and not restarted.
                    if (getPaint().measureText(getText().toString()) + getPaddingLeft()
                            < ScrollingTextView.this.getMeasuredWidth()) {
                        repeatDelay = -1;
                    }

                    checkFit = false;
                }

                if (repeatDelay == 0) {
                    repeatDelay = -1;
                    startScroll(scrollPixelsPerSecond);
                } else if (repeatDelay > 0) {
                    // The delay is consumed once posted, so each value set schedules a single
                    // restart.
                    handler.postDelayed(ScrollingTextView.this, repeatDelay);
                    repeatDelay = -1;
                }
            }
        };

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );

        textView.setLayoutParams(lp);
        textView.setId(0);

        setPadding(0, 0, 0, 0);
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);

        addView(textView);
    }

    /**
     * Returns the inner TextView.
     *
     * @return inner {@link TextView}.
     */
    public TextView getTextView() {
        return textView;
    }

    /**
     * Starts scrolling of the text.
     *
     * @param speed scroll speed in pixels per second.
     */
    public final void startScroll(int speed) {
        // Cancels any repeat request so the draw loop does not restart the scroll just begun.
        repeatDelay = -1;
        scrollStartTime = SystemClock.elapsedRealtime();
        scrollSpeed = speed / 1000.0f;
        textView.postInvalidate();
    }

    @Override
    public void run() {
        startScroll(scrollPixelsPerSecond);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Clearing the start time makes the next inner draw render the text statically.
        scrollStartTime = 0;
        return super.onTouchEvent(ev);
    }

    public void setText(CharSequence text) {
        getTextView().setText(text);
    }
}
