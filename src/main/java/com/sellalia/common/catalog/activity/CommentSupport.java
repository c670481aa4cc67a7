/*
 * Base for a content-details helper bound to a ContentDetailsFragment: subclasses supply the
 * views, panels and the display of data of type T, while the shared code posts comments and adds
 * the current content to favorites. When no account is logged in, both actions start a login
 * through the fragment. Adding a favorite then also remembers the content id and registers this
 * object as the activity's page listener, so onRefresh can send the request afterwards. Posting
 * runs on a named background thread and hands its outcome to the UI thread through
 * PostSuccessRunnable or PostFailedRunnable. setFragment must be called before the favorite and
 * comment methods, which all read the fragment.
 */
package com.sellalia.common.catalog.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.sellalia.common.catalog.R;
import com.sellalia.common.catalog.content.CatalogContent;
import com.sellalia.common.catalog.content.Comment;
import com.sellalia.common.catalog.contentdetails.ContentDetailsFragment;
import com.sellalia.common.catalog.feed.AccountManager;
import com.sellalia.common.catalog.feed.CommentPager;
import com.sellalia.common.catalog.feed.FavoriteAddRequest;
import com.sellalia.common.catalog.tracking.DailyTracker;
import com.sellalia.common.catalog.util.CatalogPrefs;
import com.sellalia.common.catalog.util.CatalogUtils;
import com.sellalia.common.network.MemberInfo;
import com.sellalia.common.network.content.Content;
import com.sellalia.common.util.DebugLog;

import java.util.Date;

public abstract class CommentSupport<T> implements PageListener, FavoriteAddRequest.FavoriteAddListener {

    protected ContentDetailsFragment fragment;
    /**
     * Only updateBusy sets this, by OR-ing in the favorite flag, so once true it stays true until
     * onFavoriteFailed resets it.
     */
    protected boolean busy;

    /**
     * Content id whose favorite request waits for a login; 0 means nothing is pending.
     */
    private int pendingFavoriteId;

    public CommentSupport() {
        super();
    }

    public final void setFragment(final ContentDetailsFragment fragment) {
        this.fragment = fragment;
    }

    public abstract T fromEnum(final Enum aEnum);

    public abstract void onConfigChanged(final Configuration config, final String text);

    public void onEnumChanged(final Enum tab, final boolean enabled, final int count) {
    }

    public abstract TextView getTextView();

    public abstract ViewGroup getContainer();

    /**
     * Content that is not a CatalogContent leaves the flag unchanged.
     */
    public final void updateBusy(final Content content) {
        if (content instanceof CatalogContent) {
            final CatalogContent catalogContent = (CatalogContent) content;
            this.busy |= catalogContent.inFavorites;
        }
    }

    public void onButtonToggled(final CompoundButton toggle, final boolean checked, final Runnable onComplete) {
    }

    public boolean handleEnum(final Enum anEnum) {
        return false;
    }

    public boolean isChecked(final TabToggleController.ToggleEntry toggleEntry) {
        return false;
    }

    public boolean closeOpenPanels() {
        return false;
    }

    public final void addToFavorites() {
        // The id is read up front because the logged-out branch stores it for onRefresh to send
        // later.
        final int pageId = this.fragment.getContentId();
        final MainActivity mainActivity = (MainActivity) this.fragment.getActivity();
        if (AccountManager.isLoggedIn()) {
            new FavoriteAddRequest(this).addFavorite(pageId);
        } else {
            // If the activity later calls onRefresh on this listener, the stored id is sent; a
            // call to onVisibilityChanged drops it instead.
            this.fragment.beginLogin();
            this.pendingFavoriteId = pageId;
            mainActivity.setPageListener(this);
        }
    }

    @Override
    public final void onRefresh() {
        final MainActivity mainActivity = (MainActivity) this.fragment.getActivity();
        // Nothing runs while the fragment is detached, so a pending id is kept until a call
        // arrives with an activity present.
        if (mainActivity != null) {
            mainActivity.onRefresh();
            // The id is zeroed right after sending, so a second refresh does not add the same
            // favorite again.
            if (this.pendingFavoriteId > 0) {
                new FavoriteAddRequest(this).addFavorite(this.pendingFavoriteId);
                this.pendingFavoriteId = 0;
            }
        }
    }

    @Override
    public final void onVisibilityChanged(final boolean visible) {
        final MainActivity mainActivity = (MainActivity) this.fragment.getActivity();
        if (mainActivity != null) {
            mainActivity.onVisibilityChanged(visible);
            // Any visibility change while attached discards the pending favorite, so only a
            // refresh sends it.
            this.pendingFavoriteId = 0;
        }
    }

    public final boolean isFavorite() {
        // Casts without a null check, so the fragment must be attached to a MainActivity.
        return ((MainActivity) this.fragment.getActivity()).isFavorite(this.fragment.getContentId());
    }

    public void onAnimationStarted(final Animation animation, final View view) {
    }

    public void onAnimationRun(final Animation animation, final View view, final Runnable runnable) {
    }

    public abstract void refresh();

    public abstract void display(final T data);

    public abstract boolean hasCommentsPanel();

    public abstract boolean hasRelatedPanel();

    public abstract void showMessage(final String title, final String tabLabel, final boolean posting);

    public final void postComment(final int contentId, final int siteId) {
        final Editable text = this.fragment.commentBox.getText();
        // Null or empty text does nothing: no dialog, no login prompt.
        if (!TextUtils.isEmpty(text)) {
            final MainActivity mainActivity = (MainActivity) this.fragment.getActivity();
            if (AccountManager.isLoggedIn()) {
                final Context context = mainActivity.getApplicationContext();
                // The dialog is dismissed later by one of the two result runnables on the UI
                // thread.
                final ProgressDialog progressDialog = ProgressDialog.show(mainActivity, "Uploading", context.getString(R.string.upload_comment));
                new Thread(null, new Runnable() {
                    @Override
                    public final void run() {
                        final FragmentActivity activity = fragment.getActivity();
                        try {
                            // Skips the upload if the fragment's activity is no longer alive when
                            // the thread starts.
                            if (fragment.isActivityAlive()) {
                                final String commentText = text.toString();
                                // The local Comment is built from the text, the content id, the
                                // current time and the stored user's avatar and name, so
                                // PostSuccessRunnable can add it to the fragment.
                                final Comment comment = new Comment();
                                comment.text = commentText;
                                comment.contentId = contentId;
                                comment.createdAt = new Date();
                                final MemberInfo member = CatalogPrefs.getUser(context);
                                if (member != null) {
                                    comment.avatarUrl = member.avatarUrl;
                                    comment.authorName = member.username;
                                }
                                // postComment reports success as a boolean. Exceptions from
                                // runOnUi are swallowed here, so a failed hand-off does not fall
                                // into the outer handler and report a second, failed outcome.
                                if (CommentPager.postComment(contentId, siteId, commentText)) {
                                    try {
                                        fragment.runOnUi(new PostSuccessRunnable(CommentSupport.this, comment, progressDialog));
                                    } catch (Exception ex) {
                                    }
                                } else {
                                    try {
                                        fragment.runOnUi(new PostFailedRunnable(CommentSupport.this, progressDialog));
                                    } catch (Exception ex) {
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // Any exception from building or sending the comment is logged and
                            // tracked with its class name and message. It is reported on screen
                            // only if the activity captured at thread start is still alive.
                            DebugLog.logWarn(fragment.fragmentClass, "Unable to post comment");
                            DailyTracker.trackEventWithValue("Comments", "post_error", e.getClass().getSimpleName() + ": " + e.getMessage());
                            if (CatalogUtils.isActivityAlive(activity)) {
                                try {
                                    fragment.runOnUi(new PostFailedRunnable(CommentSupport.this, progressDialog));
                                } catch (Exception ex) {
                                }
                            }
                        }
                    }
                }, "CommentSubmitThread").start();
            } else {
                // The activity itself becomes the page listener instead of this object, so no
                // pending favorite is sent after this login.
                this.fragment.beginLogin();
                mainActivity.setPageListener(mainActivity);
            }
        }
    }

    @Override
    public final void onFavoriteAdded(final FavoriteAddRequest.FavoriteAddTag favoriteAddTag) {
        final MainActivity mainActivity = (MainActivity) this.fragment.getActivity();
        // The event is tracked even when detached; the toast and the favorite flag need an
        // activity.
        DailyTracker.trackEvent("MyStuff", "add_to_favorites");
        if (mainActivity != null) {
            CatalogUtils.showToast(mainActivity, mainActivity.getString(R.string.my_stuff_favorites_add_success), Toast.LENGTH_SHORT);
            mainActivity.setFavorite(favoriteAddTag.contentId, true);
        }
    }

    @Override
    public final void onFavoriteFailed(final FavoriteAddRequest.FavoriteAddTag favoriteAddTag, final int statusCode) {
        final MainActivity activity = (MainActivity) CommentSupport.this.fragment.getActivity();
        // Clearing busy undoes what updateBusy may have set.
        this.busy = false;
        if (activity != null) {
            CatalogUtils.showToast(activity, activity.getString(R.string.my_stuff_favorites_add_fail), Toast.LENGTH_LONG);
            try {
                // The detail refresh is posted through runOnUi, and any exception from posting it
                // is ignored.
                fragment.runOnUi(new Runnable() {
                    @Override
                    public final void run() {
                        activity.refreshDetailFragment();
                    }
                });
            } catch (Exception ex) {
            }
        }
    }
}
