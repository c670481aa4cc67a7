/*
 * Shrinks the typed text so it fits the view's inner width, lowering the paint size whenever the
 * text, the size limits or the laid-out width change. The value that setTextSize takes and
 * getTextSize returns is only the upper bound. updateTextSize picks the size that is actually
 * drawn and applies it through setTextSizeInternal, which also scales any shadow radius. onLayout
 * runs the fit again when the inner width differs from the width last used. Drawing adds an
 * outline pass in the shadow color, and invalidate is muted during that pass so the temporary
 * color changes do not ask for another draw.
 */
package com.sellalia.common.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.EditText;

/**
 * An EditText that shrinks its text size so that the text fits its width.
 */
public class ShrinkingEditText extends EditText {

    /**
     * Lower bound for the fitted size in pixels; it stays 0 until setMinTextSize is called.
     */
    private float minTextSize;
    private float maxTextSize;
    /**
     * Inner width the last applied size was fitted to; onLayout compares against it.
     */
    private int calculatedWidth;
    /**
     * Radius given to setShadowLayer, which applies at maxTextSize; smaller sizes get a
     * proportionally smaller radius.
     */
    private float maxShadowRadius;
    private float shadowDx;
    private float shadowDy;
    private int shadowColor;
    /**
     * True only during the outline pass in onDraw.
     */
    private boolean suppressInvalidate;
    /**
     * onTextChanged can run from the superclass constructor before init; this flag skips fitting
     * until maxTextSize has been set.
     */
    private boolean initialized;

    public ShrinkingEditText(Context context) {
        super(context);
        init(context, null, 0);
    }

	public ShrinkingEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
        init(context, attrs, 0);
	}

    public ShrinkingEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        // Calls the superclass getter because the overridden getTextSize returns maxTextSize,
        // which is still 0 here.
        maxTextSize = super.getTextSize();
        initialized = true;
    }
    
    protected void onTextChanged(CharSequence text, int start, int before, int after) {
    	super.onTextChanged(text, start, before, after);
        if (initialized) {
            updateTextSize(text);
        }
    }

    private void updateTextSize(CharSequence text) {
        Paint textPaint = getPaint();
        if (textPaint != null) {
            final float originalTextSize = textPaint.getTextSize();

            // Without text or width, fall back to the maximum text size
            if (text.length() <= 0 || getWidth() <= 0) {
                if(originalTextSize != maxTextSize) {
                    setTextSizeInternal(maxTextSize);
                    postInvalidate();
                }
                return;
            }

            final int targetWidth = getWidth() - getPaddingLeft() - getPaddingRight();
            // Every pass starts from maxTextSize, so the text can grow back after it is shortened.
            textPaint.setTextSize(maxTextSize);
            float currentTextSize = maxTextSize;
            float textWidth = textPaint.measureText(text, 0, text.length());
            while (textWidth > targetWidth) {
                // Scales by the ratio of available width to measured width: size 40, width 200 and
                // measured 400 give 20; if 20 then measures 210, the next try is about 19.05.
                currentTextSize = Math.max(minTextSize, currentTextSize * (targetWidth / textWidth));
                // Stops at the floor without measuring again; setTextSizeInternal still applies
                // minTextSize, even if the text is wider than the view.
                if (currentTextSize == minTextSize) {
                    break;
                }
                textPaint.setTextSize(currentTextSize);
                textWidth = textPaint.measureText(text, 0, text.length());
            }
            // The loop has changed the paint size, so the original size is restored before
            // returning.
            if (currentTextSize == originalTextSize) {
            	// no changes
                textPaint.setTextSize(originalTextSize);
                return;
            }

            calculatedWidth = targetWidth;

            // Moves the paint away from currentTextSize so that the following setTextSize sees a
            // different value and lays out again.
            textPaint.setTextSize(1);
            setTextSizeInternal(currentTextSize);
        }
    }

    private void setTextSizeInternal(float textSize) {
        if(maxShadowRadius > 0) {
            // Calls the superclass directly so the stored maximum radius is kept; radius 4 at
            // maximum size 40 becomes 2 at size 20.
            super.setShadowLayer(maxShadowRadius * textSize/this.maxTextSize, shadowDx, shadowDy, shadowColor);
        }
        // The overload that takes a unit is not overridden here, so it changes the drawn size and
        // leaves maxTextSize alone.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }

    @Override
    public void setShadowLayer(float radius, float dx, float dy, int color) {
        maxShadowRadius = radius;
        shadowDx = dx;
        shadowDy = dy;
        shadowColor = color;

        super.setShadowLayer(radius, dx, dy, color);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        int targetWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        if (targetWidth != calculatedWidth) {
            updateTextSize(getText());
        }
    }

	public void setMinTextSize(float minTextSize) {
		this.minTextSize = minTextSize;
        updateTextSize(getText());
	}

    public float getMinTextSize() {
        return minTextSize;
    }

    @Override
    public void setTextSize(float size) {
        // The given size becomes the new maximum, then the text is fitted again.
        maxTextSize = size;
        updateTextSize(getText());
    }

    @Override
    public float getTextSize() {
        return maxTextSize;
    }

    public boolean needsLayout() {
        return getLayout() == null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Draw the text once in the shadow color with fake bold to outline it,
        // then draw it normally on top.
        if ((shadowColor & 0xff000000) != 0) {
            TextPaint paint = getPaint();
            boolean hintMode = getText().length() == 0;
            int origColor = (hintMode ? getHintTextColors() : getTextColors()).getDefaultColor();
            if ((origColor & 0xff000000) != 0) {
                // Changing the text color normally requests a redraw; the overridden invalidate
                // drops that request while this flag is set.
                suppressInvalidate = true;
                if (hintMode) {
                    setHintTextColor(shadowColor);
                } else {
                    setTextColor(shadowColor);
                }
                paint.setFakeBoldText(true);
                super.onDraw(canvas);
                if (hintMode) {
                    setHintTextColor(origColor);
                } else {
                    setTextColor(origColor);
                }
                paint.setFakeBoldText(false);
                suppressInvalidate = false;
            }
        }
        
        super.onDraw(canvas);
    }
    
    @Override
    public void invalidate() {
        if (!suppressInvalidate) {
            super.invalidate();
        }
    }
    
}
