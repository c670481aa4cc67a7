/*
 * Runs on the UI thread after a comment post fails: dismisses the progress dialog and shows a long
 * failure toast.
 */
package com.sellalia.common.catalog.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.widget.Toast;

import com.sellalia.common.catalog.R;

final class PostFailedRunnable implements Runnable {
    final CommentSupport commentSupport;
    final ProgressDialog dialog;

    PostFailedRunnable(final CommentSupport commentSupport, final ProgressDialog dialog) {
        super();
        this.commentSupport = commentSupport;
        this.dialog = dialog;
    }

    @Override
    public final void run() {
        // The context is read first, so the fragment must still be attached to an activity.
        final Context applicationContext = commentSupport.fragment.getActivity().getApplicationContext();
        try {
            // An IllegalArgumentException from dismiss is ignored, so the toast still shows.
            dialog.dismiss();
        } catch (IllegalArgumentException ex) {
        }
        Toast.makeText(applicationContext, R.string.content_details_post_comment_failed_message, Toast.LENGTH_LONG).show();
    }
}
