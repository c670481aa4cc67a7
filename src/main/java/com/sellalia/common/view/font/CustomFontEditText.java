/*
 * EditText whose typeface can be set from the CustomFont XML attribute. The attribute-taking
 * constructors resolve it through TypefaceHelper, and setInputType is overridden so that changing
 * the input type keeps that typeface.
 */
package com.sellalia.common.view.font;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * CustomFontEditText for overriding default font on edittexts.
 */
public class CustomFontEditText extends EditText {
    public CustomFontEditText(Context context) {
        super(context);
    }

    public CustomFontEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public CustomFontEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        // Skipped in the layout editor preview, so the font lookup runs only in the app itself.
        if (isInEditMode()) return;
        if (attrs != null) {
            Typeface customFont = com.sellalia.common.view.font.TypefaceHelper.parseFromAttributes(attrs);
            if (customFont != null) {
                setTypeface(customFont);
            }
        }
    }

    /** Ensure correct font is used **/
    @Override
    public void setInputType (int type) {
        // setInputType may replace the typeface, for example for password types, so the current
        // one is saved first and set back afterwards.
        final Typeface tf = this.getTypeface();
        super.setInputType(type);
        this.setTypeface(tf);
    }
}
