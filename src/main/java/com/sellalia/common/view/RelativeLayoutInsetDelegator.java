/*
 * A RelativeLayout that hands the window insets it receives to each child in turn, before its own
 * default RelativeLayout handling runs. Every child gets the same insets object, regardless of
 * what a sibling does with it.
 */
package com.sellalia.common.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.WindowInsets;
import android.widget.RelativeLayout;

public class RelativeLayoutInsetDelegator extends RelativeLayout {

    public RelativeLayoutInsetDelegator(Context context) {
        super(context);
    }

    public RelativeLayoutInsetDelegator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RelativeLayoutInsetDelegator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public RelativeLayoutInsetDelegator(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Window insets exist from API 20. The value returned is that of the default handling, not of
     * any child.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).dispatchApplyWindowInsets(insets);
        }
        return super.onApplyWindowInsets(insets);
    }


}
