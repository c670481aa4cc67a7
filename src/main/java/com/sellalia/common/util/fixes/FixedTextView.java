/*
 * TextView subclass that saves state from plain text. When the text is a SpannableString,
 * onSaveInstanceState turns selectability off, replaces the text with its plain string form, and
 * saves only if the text is no longer a SpannableString. It then turns selectability back on if it
 * was on. Other text is saved by TextView unchanged.
 */
package com.sellalia.common.util.fixes;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Parcelable;
import android.text.SpannableString;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView that, when its text is a SpannableString, replaces it with plain
 * text before saving its instance state, and saves no state if the text is
 * still spannable afterwards.
 */
public class FixedTextView extends TextView {

    public FixedTextView(Context context) {
        super(context);
    }

    public FixedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FixedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public FixedTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public Parcelable onSaveInstanceState() {

        Parcelable state = null;
        CharSequence text = getText();

        if (text instanceof SpannableString) {
            // The original flag is read before it is cleared so it can be restored once saving is
            // done.
            boolean selectable = isTextSelectable();
            setTextIsSelectable(false);
            // The spans are removed for good: the view keeps showing text.toString() after this
            // method returns.
            setText(text.toString(), BufferType.NORMAL);

            // If setText still produced a SpannableString, nothing is saved and null is returned.
            if (!(getText() instanceof SpannableString)) {
                state = super.onSaveInstanceState();
            }

            // Only an originally selectable view needs restoring, since the flag was already false
            // otherwise.
            if (selectable) {
                setTextIsSelectable(selectable);
            }
        }
        else {
            state = super.onSaveInstanceState();
        }

        return state;
    }
}
