/*
 * A Dialog that offers every key event to an optional listener before its own dispatch. When the
 * context passed to a constructor implements GlobalKeyEventListener, that context becomes the
 * listener, and setGlobalKeyEventListener can replace or clear it.
 */
package com.sellalia.common.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;

public class GlobalKeyDispatchDialog extends Dialog {

    public interface GlobalKeyEventListener {
        boolean globalKeyEvent(KeyEvent ev);
    }

    private GlobalKeyEventListener listener;

    public GlobalKeyDispatchDialog(Context context, int theme) {
        super(context, theme);
        init(context);
    }

    public GlobalKeyDispatchDialog(Context context) {
        super(context);
        init(context);
    }

    protected GlobalKeyDispatchDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        init(context);
    }

    private void init(Context context) {
        if (context instanceof GlobalKeyEventListener) {
            setGlobalKeyEventListener(((GlobalKeyEventListener)context));
        }
    }

    public void setGlobalKeyEventListener(GlobalKeyEventListener l) {
        listener = l;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent ev) {
        // A true from the listener consumes the event, and short-circuit evaluation skips the
        // dialog's normal key handling; false, or no listener, falls through to it.
        return ((listener != null) && listener.globalKeyEvent(ev)) || super.dispatchKeyEvent(ev);
    }
}
