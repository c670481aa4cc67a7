/*
 * ImageView subclass that sizes its wrap_content dimension from the drawable's aspect ratio. This
 * applies when adjustViewBounds is on, the scale type is FIT_CENTER, FIT_START or FIT_END, and
 * exactly one layout dimension is wrap_content. The three overridden setters record their inputs
 * and call updateState, which derives the state field. onMeasure reads state and either computes
 * the size itself or falls back to ImageView's measuring.
 */
package com.sellalia.common.util.fixes;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * ImageView that, when view bounds are adjusted and a FIT_* scale type is
 * set, measures its wrap_content dimension from the drawable's aspect ratio.
 */
public class FixedImageView extends ImageView {

    /**
     * Values of state: which dimension onMeasure derives from the other, or none.
     */
    private static final int FIT_NONE   = 0;
    private static final int FIT_WIDTH  = 1;
    private static final int FIT_HEIGHT = 2;

    private boolean adjustViewBounds;
    private boolean fitScaleType;
    /**
     * Recomputed by updateState and read only by onMeasure.
     */
    private int state;

    public FixedImageView(Context context) {
        super(context);
    }

    public FixedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FixedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public FixedImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void setAdjustViewBounds(boolean adjustViewBounds) {
        super.setAdjustViewBounds(adjustViewBounds);
        this.adjustViewBounds = adjustViewBounds;
        // Each setter stores its input before calling updateState, so state follows the latest
        // value set through any of the three setters.
        updateState();
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
        updateState();
    }

    @Override
    public void setScaleType(ScaleType scaleType) {
        super.setScaleType(scaleType);
        fitScaleType = (scaleType == ScaleType.FIT_CENTER) || (scaleType == ScaleType.FIT_END) || (scaleType == ScaleType.FIT_START);
        updateState();
    }

    private void updateState() {
        ViewGroup.LayoutParams params = getLayoutParams();

        if (adjustViewBounds && fitScaleType && (params != null)) {

            // Example: width match_parent or a fixed size with height wrap_content gives
            // FIT_WIDTH. Both wrap_content, or neither, gives FIT_NONE.
            if ((params.width != ViewGroup.LayoutParams.WRAP_CONTENT) && (params.height == ViewGroup.LayoutParams.WRAP_CONTENT)) {
                state = FIT_WIDTH;
            }
            else if ((params.width == ViewGroup.LayoutParams.WRAP_CONTENT) && (params.height != ViewGroup.LayoutParams.WRAP_CONTENT)) {
                state = FIT_HEIGHT;
            }
            else {
                state = FIT_NONE;
            }
        }
        else {
            state = FIT_NONE;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable drawable = getDrawable();

        if ((state == FIT_NONE) || (drawable == null)) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        int intrinsicWidth = drawable.getIntrinsicWidth();
        int intrinsicHeight = drawable.getIntrinsicHeight();

        // Drawables without an intrinsic size report -1, which would give a negative or
        // zero-division ratio, so ImageView measures instead.
        if ((intrinsicWidth <= 0) || (intrinsicHeight <= 0)) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        if (state == FIT_WIDTH) {
            int size = MeasureSpec.getSize(widthMeasureSpec);
            // Content width is scaled by height/width and the vertical padding is added. Example:
            // a 200x100 drawable, a 400 px spec and 20 px left and right padding give 100*360/200
            // = 180 px plus top and bottom padding. The spec size is used whatever its mode.
            setMeasuredDimension(size, (intrinsicHeight * (size - getPaddingLeft()-getPaddingRight())/intrinsicWidth) + getPaddingTop()+getPaddingBottom());
        }
        else if (state == FIT_HEIGHT) {
            int size = MeasureSpec.getSize(heightMeasureSpec);
            // Mirror of FIT_WIDTH. Example: a 100x200 drawable with a 300 px height spec and no
            // padding measures 100*300/200 = 150 px wide.
            setMeasuredDimension((intrinsicWidth * (size - getPaddingTop()-getPaddingBottom())/intrinsicHeight) + getPaddingLeft()+getPaddingRight(), size);
        }
        else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
