package com.valsalor.dvsdk.entities;

import android.view.View;

import java.lang.ref.WeakReference;

/**
 * An ad view found in the layout, held weakly, with whether it is a native ad (found by content
 * description) rather than an ad class.
 */
public class ViewWrapper {

    private final WeakReference<View> view;
    private final boolean isNative;

    public ViewWrapper(WeakReference<View> view, boolean isNative) {
        this.view = view;
        this.isNative = isNative;
    }

    public WeakReference<View> getView() {
        return view;
    }

    public boolean isNative() {
        return isNative;
    }
}
