package com.sellalia.common.util.fixes;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.widget.FrameLayout;

/**
 * FrameLayout holding a WebView as its first child. Animations started on
 * this view are ignored.
 */
public class FixedWebViewHolder extends FrameLayout {

    public FixedWebViewHolder(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FixedWebViewHolder(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void startAnimation(Animation animation) {
        // Animations are intentionally ignored
    }

    public WebView getWebView() {
    	// Child 0 must be a WebView. Any other type throws ClassCastException, and with no
    	// children this returns null.
    	return (WebView) getChildAt(0);
    }
}
