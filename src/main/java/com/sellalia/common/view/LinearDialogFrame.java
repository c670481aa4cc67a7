/*
 * A LinearLayout whose translation works on every SDK level. From Honeycomb on it uses View's own
 * translation. Below that it keeps integer offsets and applies them itself: it shifts the canvas
 * while drawing, shifts the dirty rectangle on invalidation, and shifts touch coordinates the
 * opposite way on dispatch. On that older path onMeasure also adds an upward shift of half the
 * overflow. Every translation change notifies the matrix listener, and each touch event is offered
 * first to the intercept listener, whose true result keeps the event from the children.
 */
package com.sellalia.common.view;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.LinearLayout;

@SuppressLint("NewApi") // native translation APIs are only used when the SDK version allows
public class LinearDialogFrame extends LinearLayout {

    public static interface OnTouchInterceptListener {
        public boolean onInterceptTouchEvent(LinearDialogFrame frame, MotionEvent ev);
    }

    // offsets applied manually when native translation is unavailable
    private int offsetX, offsetY, translateX, translateY;
    private OnTouchInterceptListener touchListener;
    private OnMatrixUpdateListener matrixListener;

    /**
     * Fixed when the class loads; it selects the native or emulated path in every override below.
     */
    private static final boolean USE_NATIVE_TRANSLATION = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;

    public interface OnMatrixUpdateListener {
        public void onMatrixUpdated(View view);
    }

    public LinearDialogFrame(Context context) {
        super(context);
    }

    public LinearDialogFrame(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public LinearDialogFrame(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setTouchInterceptListener(OnTouchInterceptListener l) {
        touchListener = l;
    }

    public void setMatrixUpdateListener(OnMatrixUpdateListener l) {
        matrixListener = l;
    }

    @Override
    public float getTranslationX() {
        // The emulated value is an int, so a fractional translation reads back truncated.
        return USE_NATIVE_TRANSLATION ? super.getTranslationX() : translateX;
    }

    @Override
    public void setTranslationX(float translationX) {
        if (USE_NATIVE_TRANSLATION) {
            super.setTranslationX(translationX);
        } else {
            // Truncated toward zero: 12.7 is stored as 12.
            translateX = ((int) translationX);
        }
        if (matrixListener != null) {
            // Called on both paths after the value changes.
            matrixListener.onMatrixUpdated(this);
        }
    }

    @Override
    public float getTranslationY() {
        return USE_NATIVE_TRANSLATION ? super.getTranslationY() : translateY;
    }

    @Override
    public void setTranslationY(float translationY) {
        if (USE_NATIVE_TRANSLATION) {
            super.setTranslationY(translationY);
        } else {
            translateY = ((int) translationY);
        }
        if (matrixListener != null) {
            matrixListener.onMatrixUpdated(this);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (USE_NATIVE_TRANSLATION) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            // measure with the padding added on top of the available size
            int w = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec) + getPaddingLeft() + getPaddingRight(), MeasureSpec.getMode(widthMeasureSpec));
            int height = MeasureSpec.getSize(heightMeasureSpec) + getPaddingTop() + getPaddingBottom();
            int h = MeasureSpec.makeMeasureSpec(height, MeasureSpec.getMode(heightMeasureSpec));

            super.onMeasure(w, h);

            // The emulated path never shifts horizontally.
            offsetX = 0;

            // shift content up by half the overflow when it is taller than the
            // available height; never shift it down
            int measuredHeight = getMeasuredHeight();
            int absoluteHeight = MeasureSpec.getSize(heightMeasureSpec);
            // Available 800 and measured 1000 give (800 - 1000) / 2 = -100, moving the content up
            // 100; any measured height up to 800 gives 0.
            offsetY = Math.min((absoluteHeight -measuredHeight) /2, 0);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (USE_NATIVE_TRANSLATION) {
            super.dispatchDraw(canvas);
        } else {
            // The combined shift is the centering offset from onMeasure plus the emulated
            // translation.
            int translateX = offsetX + this.translateX;
            int translateY = offsetY + this.translateY;

            boolean offset = (translateX != 0) || (translateY != 0);

            if (offset) {
                canvas.translate(translateX, translateY);
            }
    
            super.dispatchDraw(canvas);
    
            if (offset) {
                // Undone after the children draw, so later drawing on this canvas is not shifted.
                canvas.translate(-translateX, -translateY);
            }
        }
    }

    @Override
    public ViewParent invalidateChildInParent(int[] location, Rect dirty) {
        if (USE_NATIVE_TRANSLATION) {
            return super.invalidateChildInParent(location, dirty);
        } else {
            int translateX = offsetX + this.translateX;
            int translateY = offsetY + this.translateY;

            if ((translateX != 0) || (translateY != 0)) {
                // Moves the dirty region by the same shift the children are drawn with, so the
                // repainted area matches where they appear.
                dirty.offset(translateX, translateY);
            }

            return super.invalidateChildInParent(location, dirty);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (USE_NATIVE_TRANSLATION) {
            // A true from the intercept listener consumes the event before any child sees it.
            return ((touchListener != null) && touchListener.onInterceptTouchEvent(this, ev)) || super.dispatchTouchEvent(ev);
        } else {
            int translateX = offsetX +this.translateX;
            int translateY = offsetY +this.translateY;

            boolean offset = (translateX != 0) || (translateY != 0);

            if (offset) {
                // offset incoming event to compensate for the outgoing translation
                ev.offsetLocation(-translateX, -translateY);
            }

            boolean performed = (touchListener != null) && touchListener.onInterceptTouchEvent(this, ev);

            if (!performed) {
                performed = super.dispatchTouchEvent(ev);
            }

            if (offset) {
                // Restores the original coordinates, since the caller still holds this same event
                // object.
                ev.offsetLocation(translateX, translateY);
            }

            return performed;
        }
    }
}
