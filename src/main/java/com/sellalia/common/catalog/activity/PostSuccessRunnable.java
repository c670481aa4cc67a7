/*
 * Runs on the UI thread after a comment is posted. It clears the comment box, resets the posting
 * state, hides the keyboard, adds the new comment to the fragment, dismisses the progress dialog
 * and shows a success toast.
 */
package com.sellalia.common.catalog.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.widget.EditText;
import android.widget.Toast;

import com.sellalia.common.catalog.R;
import com.sellalia.common.catalog.content.Comment;
import com.sellalia.common.catalog.util.CatalogUtils;

final class PostSuccessRunnable implements Runnable {
    final CommentSupport commentSupport;
    final Comment comment;
    final ProgressDialog dialog;

    PostSuccessRunnable(final CommentSupport commentSupport, final Comment comment, final ProgressDialog dialog) {
        super();
        this.commentSupport = commentSupport;
        this.comment = comment;
        this.dialog = dialog;
    }

    @Override
    public final void run() {
        // The context is read first, so the fragment must still be attached to an activity.
        final Context applicationContext = commentSupport.fragment.getActivity().getApplicationContext();
        final EditText editText = commentSupport.fragment.commentBox;
        // Without a comment box, clearing, posting-state reset and keyboard hiding are skipped,
        // but the comment is still added.
        if (editText != null) {
            editText.setText("");
            this.commentSupport.fragment.setPostingState(false, true);
            CatalogUtils.hideKeyboard(applicationContext, editText);
        }
        this.commentSupport.fragment.addComment(comment);
        // An IllegalArgumentException from dismiss is ignored, so the success toast still appears.
        try {
            dialog.dismiss();
        } catch (IllegalArgumentException ex) {
        }
        Toast.makeText(applicationContext, R.string.content_details_post_comment_success_message, Toast.LENGTH_LONG).show();
    }
}
