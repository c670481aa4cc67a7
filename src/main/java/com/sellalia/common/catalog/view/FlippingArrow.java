/*
 * Draws a two-segment chevron whose tip slides from the bottom edge to the top edge as progress
 * goes from 0 to 1, so it flips from pointing down to pointing up. Its color changes with the same
 * value. onMeasure fixes the size from the layout params at a 16:9 ratio. setProgress is the one
 * input that changes the drawing: it stores the clamped progress, sets the paint color and
 * schedules a redraw. LabeledExpandableLayout feeds it the header's expansion.
 */
package com.sellalia.common.catalog.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import com.sellalia.common.catalog.R;
import com.sellalia.common.util.AppUtils;

/**
 * Arrow used for indicating expansion state.
 */
public class FlippingArrow extends View {
    private int width;
    private int height;

    private float progress;
    private float strokeWidth;
    private Paint arrowPaint;
    private Path arrowPath = new Path();

    /**
     * Zero means unset; setProgress blends between these only when both are non-zero.
     */
    private int startColor;
    private int endColor;

    public FlippingArrow(Context context) {
        super(context);
        initialize(null);
    }

    public FlippingArrow(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(attrs);
    }

    public FlippingArrow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(attrs);
    }

    private void initialize(AttributeSet attrs) {
        Resources res = getResources();
        DisplayMetrics metrics = res.getDisplayMetrics();
        strokeWidth = 2.0f * metrics.density;

        arrowPaint = new Paint();
        arrowPaint.setStrokeWidth(strokeWidth);
        arrowPaint.setStrokeMiter(0);
        arrowPaint.setAntiAlias(true);
        arrowPaint.setStyle(Paint.Style.STROKE);

        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.labeledExpandableView);

            startColor = a.getColor(R.styleable.labeledExpandableView_text_color_start, 0);
            endColor = a.getColor(R.styleable.labeledExpandableView_text_color_end, 0);

            a.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        ViewGroup.LayoutParams lp = getLayoutParams();
        // Only explicit sizes count; WRAP_CONTENT and MATCH_PARENT are negative and fall into the
        // ratio cases below, and without layout params the previously stored size is kept.
        if (lp != null) {
            width = lp.width;
            height = lp.height;
        }

        // A missing side is derived at 16:9, e.g. width 32 gives height 32 * 9 / 16 = 18; with
        // neither side set the size defaults to 16 by 9 density-independent pixels.
        if (width > 0 && height <= 0) {
            height = width * 9 / 16;
        } else if (height > 0 && width <= 0) {
            width = height * 16 / 9;
        } else if (width <= 0 && height <= 0) {
            Resources res = getResources();
            DisplayMetrics metrics = res.getDisplayMetrics();
            width = (int) (metrics.density * 16);
            height = (int) (metrics.density * 9);
        }

        // Both dimensions are forced EXACTLY, so the parent's measure specs do not change the
        // size.
        super.onMeasure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
        );
    }

    public void setProgress(float progress) {
        float clampedProgress = Math.min(Math.max(progress, 0.0f), 1.0f);
        this.progress = clampedProgress;
        // Without both attribute colors, AppUtils.interpolateColor between 0x80 and 0x2F supplies
        // the color instead.
        int color = (startColor != 0 && endColor != 0) ?
                AppUtils.blendColors(progress, startColor, endColor) : AppUtils.interpolateColor(progress, 0x80, 0x2F);
        arrowPaint.setColor(color);
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Half the stroke width insets every point so the line is not clipped at the view's edges.
        float strokeOffset = strokeWidth / 2.0f;
        float innerHeight = height - strokeWidth;
        float centerX = width / 2, rightX = width - strokeOffset;
        // topY and the tip's centerY mirror each other around the middle: with height 18 and
        // stroke 4, progress 0 gives topY 2 and tip 16 (pointing down), 0.5 gives a flat line at
        // 9, and 1 gives topY 16 and tip 2 (pointing up).
        float topY = innerHeight * progress + strokeOffset, centerY = height - topY;

        // The path object is reused across frames and rebuilt on every draw.
        arrowPath.reset();
        arrowPath.moveTo(strokeOffset, topY);
        arrowPath.lineTo(centerX, centerY);
        arrowPath.lineTo(rightX, topY);

        canvas.drawPath(arrowPath, arrowPaint);
        super.onDraw(canvas);
    }
}
