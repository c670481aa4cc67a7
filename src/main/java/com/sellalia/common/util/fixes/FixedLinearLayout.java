/*
 * LinearLayout subclass that routes setBackgroundResource through ResourceDrawables.loadDrawable
 * and then setBackgroundDrawable, as FixedFrameLayout does. The deprecated setBackgroundDrawable
 * override only delegates to the superclass, and the constructors add nothing.
 */
package com.sellalia.common.util.fixes;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * {@link LinearLayout} that loads background resources through
 * {@link ResourceDrawables}.
 */
public class FixedLinearLayout extends LinearLayout {

    public FixedLinearLayout(Context context) {
        super(context);
    }

    public FixedLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FixedLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public FixedLinearLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Deprecated
    @Override
    public void setBackgroundDrawable(Drawable background) {
        super.setBackgroundDrawable(background);
    }

    @Override
    public void setBackgroundResource(int resid) {
        // The resource is resolved with the view's own Context. A resid of 0 becomes a null
        // drawable and removes the background.
        super.setBackgroundDrawable(ResourceDrawables.loadDrawable(getContext(), resid));
    }
}
