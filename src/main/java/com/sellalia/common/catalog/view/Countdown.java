/*
 * Draws a circular countdown: a faint full ring plus an arc whose length is the fraction
 * remainingTime / totalTime of a full turn, starting at twelve o'clock. onMeasure sets the
 * geometry, and an optional circle_color attribute read at construction sets the colors. Callers
 * drive the display through setTotalTime and setRemainingTime; each clears the cached sweep and
 * schedules a redraw. In the layout editor fixed sample values are used so the arc is visible.
 */
package com.sellalia.common.catalog.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.sellalia.common.catalog.R;

/**
 * Countdown view.
 */
public class Countdown extends ImageView {
    /* Colors */
    private static int ringColor = 0x3F9F9F9F;
    /**
     * Both colors are static, so a circle_color read by one instance replaces them for every
     * Countdown initialized afterwards.
     */
    private static int progressColor = 0xFF9F9F9F;

    private Paint ringPaint;
    private Paint progressPaint;
    private RectF arcBounds;

    private float strokeWidth;
    private float radius;
    private float centerX;
    private float centerY;

    /**
     * NaN marks the sweep as stale; onDraw recomputes it once and reuses the cached value until
     * setTotalTime or setRemainingTime resets it.
     */
    private float sweepAngle = Float.NaN;
    private float totalTime;
    private int remainingTime;

    public Countdown(Context context) {
        super(context);
        initialize(context, null);
    }

    public Countdown(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context, attrs);
    }

    public Countdown(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context, attrs);
    }

    private void setColor(AttributeSet attrs) {
        if (null != attrs) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.countDownView);
            int circleColor = a.getColor(R.styleable.countDownView_circle_color, 0);
            if (circleColor != 0) {
                // Alpha arithmetic on the packed ARGB int: an opaque 0xFF336699 gives a ring of
                // 0x3E336699 after int wraparound (a faint ring) and a progress color of
                // 0xFE336699.
                Countdown.ringColor = circleColor + 0x3F000000;
                Countdown.progressColor = circleColor - 0x01000000;
            }
            a.recycle();
        }
    }

    private void initialize(Context context, AttributeSet attrs) {
        setColor(attrs);
        Resources res = context.getResources();
        DisplayMetrics metrics = res.getDisplayMetrics();
        strokeWidth = 2.0f * metrics.density;

        arcBounds = new RectF();

        ringPaint = new Paint();
        ringPaint.setStrokeWidth(strokeWidth);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setAntiAlias(true);
        ringPaint.setColor(ringColor);

        progressPaint = new Paint(ringPaint);
        progressPaint.setColor(progressColor);

        // Layout previews show 6.5 of 10 seconds left, since no caller sets the times there.
        if (isInEditMode()) {
            totalTime = 10.0f * 1000.0f;
            remainingTime = (int) (6.5f * 1000.0f);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int w = getMeasuredWidth(), h = getMeasuredHeight();

        centerX = w * 0.5f;
        centerY = h * 0.5f;
        // Shrinks the radius so the stroke stays inside the view with a one-pixel margin; a 100x80
        // view at density 2 (stroke 4) gets radius (80 - 4) / 2 - 1 = 37.
        radius = (Math.min(w, h) - strokeWidth) * 0.5f - 1.0f;
        arcBounds.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
    }

    public void setTotalTime(int totalTime) {
        // Stored as float so the sweep division in onDraw is done in floating point.
        this.totalTime = totalTime;

        sweepAngle = Float.NaN;
        postInvalidate();
    }

    public void setRemainingTime(int remainingTime) {
        this.remainingTime = remainingTime;

        sweepAngle = Float.NaN;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawCircle(centerX, centerY, radius, ringPaint);

        float angle = sweepAngle;
        if (Float.isNaN(angle)) {
            // The negative sweep draws counterclockwise from the top; the edit-mode values give
            // -360 * 6500 / 10000 = -234 degrees, and dividing the int product by the float total
            // keeps the fraction.
            angle = sweepAngle = -360 * remainingTime / totalTime;
        }

        // Canvas angle -90 is twelve o'clock; super.onDraw is not called, so only the ring and arc
        // are drawn.
        canvas.drawArc(arcBounds, -90.0f, angle, false, progressPaint);
    }
}
