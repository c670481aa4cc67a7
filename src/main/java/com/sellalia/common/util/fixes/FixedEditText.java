/*
 * EditText subclass that keeps no saved instance state of its own. Every constructor just
 * delegates to EditText, and onSaveInstanceState runs the superclass save but returns null.
 */
package com.sellalia.common.util.fixes;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * EditText that does not save its instance state.
 */
public class FixedEditText extends EditText {

    public FixedEditText(Context context) {
        super(context);
    }

    public FixedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FixedEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public FixedEditText(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        // The superclass call is kept because View's state dispatch checks that it was made. Its
        // returned state is dropped, so text and selection are not restored by this view.
        super.onSaveInstanceState();
        return null;
    }
}
