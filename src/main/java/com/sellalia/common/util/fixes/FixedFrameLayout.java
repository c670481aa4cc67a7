/*
 * FrameLayout subclass whose setBackgroundResource loads the drawable through
 * ResourceDrawables.loadDrawable and hands it to setBackgroundDrawable. Its onApplyWindowInsets
 * stores each insets object it receives before delegating to the superclass.
 * getOriginalWindowInsets then returns that stored object.
 */
package com.sellalia.common.util.fixes;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.WindowInsets;
import android.widget.FrameLayout;

/**
 * FrameLayout that loads background resources through
 * {@link ResourceDrawables} and remembers the last window insets it received.
 */
public class FixedFrameLayout extends FrameLayout {

    /**
     * Written only by onApplyWindowInsets, so it is null until insets are first dispatched to this
     * view.
     */
    private WindowInsets lastWindowInsets;

    public FixedFrameLayout(Context context) {
        super(context);
    }

    public FixedFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FixedFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public FixedFrameLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Deprecated
    @Override
    public void setBackgroundDrawable(Drawable background) {
        super.setBackgroundDrawable(background);
    }

    @Override
    public void setBackgroundResource(int resid) {
        // A resid of 0 yields a null drawable, which clears the background.
        super.setBackgroundDrawable(ResourceDrawables.loadDrawable(getContext(), resid));
    }

    @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        lastWindowInsets = insets;
        return super.onApplyWindowInsets(insets);
    }

    /**
     * Returns the object passed to the latest onApplyWindowInsets call, not the value the
     * superclass returned from it.
     */
    public WindowInsets getOriginalWindowInsets() {
        return lastWindowInsets;
    }
}
