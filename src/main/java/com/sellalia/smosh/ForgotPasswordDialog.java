/*
 * Builds a login dialog whose password reset runs as two chained asynchronous requests. A session
 * is first requested with the device ID, and only on success is a reset requested with that
 * session and the URL-encoded email. Every failure path, and the single success path, ends in
 * showResetResult with the same progress dialog. setTitle writes straight into the dialog's header
 * view.
 */
package com.sellalia.smosh;

import android.app.Activity;
import android.app.ProgressDialog;
import android.view.View;
import android.view.animation.Animation;
import android.widget.TextView;

import com.sellalia.common.catalog.LoginDialog;
import com.sellalia.common.util.AppUtils;
import com.sellalia.common.util.DebugLog;
import com.sellalia.smosh.e.AuthRequest;
import com.sellalia.smosh.e.PasswordResetRequest;
import com.smosh.android.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public final class ForgotPasswordDialog extends LoginDialog implements View.OnKeyListener,
        Animation.AnimationListener, TextView.OnEditorActionListener {

    public ForgotPasswordDialog(Activity context) {
        super(context);
    }

    @Override
    public final void requestPasswordReset(final String email,
            final ProgressDialog dialog) {

        AuthRequest.AuthListener authListener = new AuthRequest.AuthListener() {
            @Override
            public final void onFailure() {
                DebugLog.log(logTag, "Error retrieving session ID");
                showResetResult(false, dialog);
            }

            @Override
            public final void onSuccess(String session) {
                PasswordResetRequest.PasswordResetListener resetListener = new PasswordResetRequest.PasswordResetListener() {
                    @Override
                    public final void onFailure() {
                        DebugLog.log(logTag, "Error recovering password");
                        showResetResult(false, dialog);
                    }

                    @Override
                    public final void onSuccess() {
                        showResetResult(true, dialog);
                    }
                };

                try {
                    PasswordResetRequest.requestReset(session,
                            URLEncoder.encode(email, "utf-8"), resetListener);
                } catch (UnsupportedEncodingException e) {
                    // Java requires UTF-8 support, so this branch exists only for the checked
                    // exception; it still reports the reset as failed.
                    DebugLog.logException(logTag, "Unable to convert email to URL format", e);
                    showResetResult(false, dialog);
                }
            }
        };

        AuthRequest.requestAuth(AppUtils.getDeviceId(activity), authListener);
    }

    @Override
    public final void setTitle(String title) {
        // Does nothing before the dialog is built or when the layout has no header view. The title
        // is not passed on to the base class.
        if (dialog != null) {
            TextView titleView = (TextView) dialog.findViewById(R.id.dialog_header);
            if (titleView != null) {
                titleView.setText(title);
            }
        }
    }
}
