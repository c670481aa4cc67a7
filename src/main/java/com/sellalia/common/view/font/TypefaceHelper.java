/*
 * Turns font string resources into Typeface objects and caches them by resource id.
 * parseFromAttributes reads the CustomFont_font attribute and passes its id to get. get loads the
 * named file from the fonts asset folder, falling back to Typeface.DEFAULT.
 */
package com.sellalia.common.view.font;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.SparseArray;

import com.sellalia.common.BaseApplication;
import com.sellalia.common.R;
import com.sellalia.common.util.AppUtils;

public class TypefaceHelper {
    /**
     * Set lazily to the application context on first use by either method.
     */
    private static Context ctx;
    private static SparseArray<Typeface> fontCache;

    public static synchronized Typeface get(int fontResId) {
        if (ctx == null) {
            ctx = BaseApplication.getAppContext();
        }
        if (fontCache == null) {
            fontCache = new SparseArray<Typeface>();
        }

        Typeface typeface = fontCache.get(fontResId);
        if (typeface == null) {
            // Assets are read only when BaseApplication.isCastEnabled() is true; otherwise every
            // id resolves to Typeface.DEFAULT.
            if (BaseApplication.isCastEnabled()) {
                // The string resource holds a file name relative to the fonts asset folder.
                final String fontAssetPath = ctx.getString(fontResId);
                if (fontAssetPath != null && AppUtils.assetExists("fonts", fontAssetPath)) {
                    typeface = Typeface.createFromAsset(ctx.getAssets(),
                            "fonts/" + fontAssetPath);
                }
            }
            if (typeface == null) {
                typeface = Typeface.DEFAULT;
            }
            // Fallbacks are cached too, so a missing asset is looked up only once per resource id.
            fontCache.put(fontResId, typeface);
        }
        return typeface;
    }

    public static Typeface parseFromAttributes(AttributeSet attrs) {
        if (ctx == null) {
            // ctx is set under the class lock, the same lock the static synchronized get holds.
            synchronized(TypefaceHelper.class) {
                if (ctx == null) {
                    ctx = BaseApplication.getAppContext();
                }
            }
        }
        final TypedArray values = ctx.obtainStyledAttributes(attrs, R.styleable.CustomFont);
        // R.string.empty is the default and means no font attribute. null is returned so the
        // caller keeps its current font.
        int fontResId = values.getResourceId(R.styleable.CustomFont_font, R.string.empty);
        // The TypedArray is recycled once the id has been read, before get is called.
        values.recycle();
        return fontResId != R.string.empty ? com.sellalia.common.view.font.TypefaceHelper.get(fontResId) : null;
    }
}
