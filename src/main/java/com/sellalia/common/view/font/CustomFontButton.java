/*
 * Button whose typeface can be set from the CustomFont XML attribute. Only the constructors that
 * take attributes pass them to TypefaceHelper; the code-only constructor keeps the default font.
 */
package com.sellalia.common.view.font;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * CustomFontButton for overriding default font on buttons.
 */
public class CustomFontButton extends Button {
    public CustomFontButton(Context context) {
        super(context);
    }

    public CustomFontButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public CustomFontButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        // Skipped in the layout editor preview, so the font lookup runs only in the app itself.
        if (isInEditMode())
            return;
        if (attrs != null) {
            Typeface typeface = com.sellalia.common.view.font.TypefaceHelper.parseFromAttributes(attrs);
            // A null result means the attribute was absent, so the inherited typeface stays.
            if (typeface != null) {
                setTypeface(typeface);
            }
        }
    }
}
