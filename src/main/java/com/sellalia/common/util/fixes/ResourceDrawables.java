/*
 * Static helper that resolves a drawable resource id through the given Context's Resources. For id
 * 0 it returns null without touching the Context.
 */
package com.sellalia.common.util.fixes;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * Loads drawables using Context.getResources().
 */
public final class ResourceDrawables {

    public static Drawable loadDrawable(Context context, int resId) {
        if (resId == 0) {
            return null;
        }

        return context.getResources().getDrawable(resId);
    }
}
