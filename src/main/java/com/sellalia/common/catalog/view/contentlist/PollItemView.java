/*
 * Shows a poll question with its options in a grid, lets the user vote, and shows animated result
 * percentages. bind copies the poll's vote state into the view, rebuilds the option views only
 * when the poll or its option IDs change, lays them out in rows of sColumns, and then calls
 * animateResults. A negative selectedOption hides the options, and -2 also shows the view-results
 * button. Most view changes are posted to the main thread, and fillAnimator is guarded by
 * animationLock because bind reads it while posted tasks replace or clear it. A click either
 * toggles the results, retries loading, or submits or schedules a vote, depending on login and
 * access.
 */
package com.sellalia.common.catalog.view.contentlist;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.sellalia.common.activities.lifecycle.LifecycleFragment;
import com.sellalia.common.catalog.R;
import com.sellalia.common.catalog.LoginDialog;
import com.sellalia.common.catalog.activity.MainActivity;
import com.sellalia.common.catalog.activity.PageListener;
import com.sellalia.common.catalog.billing.ListenerHost;
import com.sellalia.common.catalog.feed.AccountManager;
import com.sellalia.common.catalog.feed.MemberContentRequest;
import com.sellalia.common.catalog.tracking.DailyTracker;
import com.sellalia.common.network.ImageDownloader;
import com.sellalia.common.util.AppUtils;
import com.sellalia.common.view.TextImageView;
import com.sellalia.common.view.contentlist.ContentListAdapter;
import com.sellalia.common.view.image.AnimationImageView;
import com.sellalia.common.view.image.DownloadedImageView;

import java.util.ArrayList;

/**
 * List item for poll content.
 */
public class PollItemView<T extends Enum<T> & ContentListAdapter.ContentListItemType<T>> extends FrameLayout
        implements Animator.AnimatorListener, ValueAnimator.AnimatorUpdateListener, View.OnClickListener,
        LifecycleFragment.FragmentCallback, PageListener {

    /** Question. */
    protected TextImageView questionText;

    /** Poll options are placed within this container. */
    protected ViewGroup optionsContainer;

    /** Options. */
    protected PollOptionView[] optionViews;

    /**
     * Index-aligned with optionViews. It is null until the first bind, and hasChanged treats that
     * as a change.
     */
    private PollOption[] options;

    protected Poll<T> pollItem;

    protected Button resultsButton;

    /** Set when animating poll in {@link #animateResults(float)}. */
    private ValueAnimator fillAnimator;

    /** Set to true if animation is cancelled. */
    private boolean animationCancelled;

    /** Lock used to synchronize access to other {@link #fillAnimator} related items. */
    private final Object animationLock = new Object();

    /** ID of option selected by user; 0 before the user has voted. */
    private int selectedOption;
    /**
     * Copied from the poll's allowMultipleVotes on each bind. When it is false, results stay
     * hidden after voting until the poll expires.
     */
    private boolean resultsVisible;

    /** Shown for premium polls. */
    private View infoView;
    protected MainActivity activity;

    /**
     * Width passed to bind, from which the option width is derived.
     */
    private int containerWidth;
    protected int itemWidth;
    protected int itemHeight;

    private ImageView thumbnailView;
    protected ImageView thanksImage;
    private AnimationImageView animationView;
    private View viewResultsButton;
    private View progressView;
    /**
     * Static, so it is shared by every poll view and overwritten by each bind from the current
     * orientation.
     */
    protected static int sColumns;

    protected View badgeView;

    public PollItemView(Context context) {
        super(context);
    }

    public PollItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PollItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @SuppressWarnings("unchecked")
    public void bind(Poll<T> item, int width) {
        // Measured before any field is updated, because hasChanged compares against the previously
        // bound poll and options.
        boolean changed = hasChanged(item);
        containerWidth = width;
        float percentageAnimationProgress = 0f;
        // A running fill animation is kept only when the same poll is rebound after a vote. Its
        // current fraction is passed to animateResults, so the percentages continue instead of
        // restarting from zero.
        if (!item.isVoteSent() || changed) {
            cancelAnimation();
        } else if (fillAnimator != null) {
            synchronized (animationLock) {
                // Checked again inside the lock, because a posted cancel or onAnimationEnd may
                // have cleared the animator.
                percentageAnimationProgress = fillAnimator != null ? fillAnimator.getAnimatedFraction() : 0;
            }
        }
        if (item instanceof CatalogContentItem) {
            CatalogContentItem catalogItem = (CatalogContentItem) item;
            // The registered flag keeps a rebind from adding the same item to the activity's
            // listeners again.
            if (!catalogItem.registered) {
                catalogItem.registered = true;
                activity.addListener(catalogItem);
            }
        }
        pollItem = item;
        selectedOption = item.voteStatus;
        resultsVisible = item.allowMultipleVotes;
        if (infoView != null) {
            infoView.setVisibility(item.isPremium() ? VISIBLE : GONE);
        }
        if (!item.isVoteSent()) {
            // A poll counts as voted once the user has a positive selection or the poll has
            // expired. A negative vote status alone does not mark it as sent.
            item.setVoteSent(selectedOption > 0 || item.isExpired());
        }
        updateResultsButton();
        updateThanksVisibility();
        Configuration config = activity.getResources().getConfiguration();
        // Must be set before getOptionWidth, which divides by it.
        sColumns = getColumns(config);
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (thanksImage != null) {
                thanksImage.setImageResource(R.drawable.poll_vote_thanks_wide);
            }
        } else {
            if (thanksImage != null) {
                thanksImage.setImageResource(R.drawable.poll_vote_thanks_narrow);
            }
        }
        questionText.setText(item.question);
        // The width comes from containerWidth and sColumns, which are both updated above. For
        // example, a width of 620 with 20 of total margin and padding and 2 columns gives (620 -
        // 20) / 2 = 300 per option.
        itemWidth = getOptionWidth();
        itemHeight = getOptionHeight();
        if (animationView != null) {
            // When the poll reports a selected option, the progress view and the animation are
            // shown. Otherwise the animation shows only for negative vote states.
            if (item.hasSelectedOption()) {
                if (progressView != null) {
                    progressView.setVisibility(VISIBLE);
                }
                animationView.showAnimation(true);
            } else {
                if (progressView != null) {
                    progressView.setVisibility(GONE);
                }
                if (selectedOption < 0) {
                    animationView.showAnimation(true);
                } else {
                    animationView.showAnimation(false);
                }
            }
        }
        if (changed) {
            ArrayList<PollOption> optionItems = item.options;
            int count = optionItems == null ? 0 : optionItems.size();
            // Rebuilt from the poll so options and optionViews stay index-aligned. A null or empty
            // option list gives zero views.
            options = count == 0 ? new PollOption[0] : optionItems.toArray(new PollOption[count]);

	        /* Create option views. */
            optionViews = new PollOptionView[count];
            int i = 0;
            while (i < count) {
                optionViews[i] = createOptionView(options[i]);
                i += 1;
            }
            // layoutOptions sets the final clickable state again at its end.
            if (!item.isVoteSent()) {
                setOptionsClickable(true);
            }
            layoutOptions();
            if (thumbnailView != null) {
                String url = item.getThumbnailUrl(activity, 0, 1);
                // An empty or missing URL clears the thumbnail, so an image from an earlier bind
                // does not remain.
                if (TextUtils.isEmpty(url)) {
                    thumbnailView.setImageDrawable(null);
                } else {
                    if (thumbnailView instanceof DownloadedImageView) {
                        ((DownloadedImageView) thumbnailView).download(url, 0, null);
                    } else {
                        ImageDownloader.loadImage(url, thumbnailView, "totallyAKey");
                    }
                }
            }
        } else {
            if (options == null) {
                options = new PollOption[0];
            }
            layoutOptions();
        }

        // Passing 0 starts a new fill animation. A nonzero fraction draws at that fraction and
        // lets the running animator finish.
        animateResults(percentageAnimationProgress);
    }

    protected PollOptionView createOptionView(PollOption option) {
        PollOptionView optionView = new PollOptionView(activity, false);

        optionView.setText(option.optionText);
        // onClick reads this tag back as an Integer to get the chosen option ID.
        optionView.setTag(Integer.valueOf(option.optionId));

        return optionView;
    }

    private void layoutOptions() {
        int i;
        int optionCount;

        // Rows are emptied before they are removed, so the option views have no parent when they
        // are added to new rows.
        for (i = 0; i < optionsContainer.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) optionsContainer.getChildAt(i);
            row.removeAllViews();
        }
        optionsContainer.removeAllViews();

	/* Hide options for negative vote states. */
        optionsContainer.setVisibility(selectedOption >= 0 ? VISIBLE : INVISIBLE);

        ViewGroup row;
        if (viewResultsButton != null) {
            // In vote state -2 a view-results button is offered in place of the options, and the
            // animation is turned off.
            if (selectedOption == -2) {
                viewResultsButton.setOnClickListener(this);
                viewResultsButton.setVisibility(View.VISIBLE);
                if (animationView != null) {
                    animationView.showAnimation(false);
                }
            } else {
                viewResultsButton.setVisibility(GONE);
            }
        }

        // Until a positive width is known, no rows are built and the container stays empty.
        if (itemWidth > 0) {
	        /* Layout options. */
            LinearLayout.LayoutParams optionParams = new LinearLayout.LayoutParams(itemWidth, itemHeight);
            row = null;
            i = 0;
            optionCount = options.length;
            while (i < optionCount) {
                // A new row starts at every multiple of sColumns. For example, 5 options in 2
                // columns give rows of 2, 2 and 1, and the last row is added after the loop.
                if (i % sColumns == 0) {
                    if (row != null) {
                        optionsContainer.addView(row);
                    }
                    row = new LinearLayout(activity);

                    row.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, 	LayoutParams.WRAP_CONTENT));
                }
                optionViews[i].setLayoutParams(optionParams);
                row.addView(optionViews[i], optionParams);
                i += 1;
            }
            if (row != null) {
                optionsContainer.addView(row);
            }
        }

        // Options accept clicks only while no vote has been sent and selectedOption is exactly 0.
        boolean clickable = !pollItem.isVoteSent() && selectedOption == 0;
        setOptionsClickable(clickable);
    }

    protected int getOptionWidth() {
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) optionsContainer.getLayoutParams();

        // Divides the container's inner width by the column count, and integer division drops the
        // remainder. The cast requires the container to have margin layout params.
        return (containerWidth - mlp.leftMargin - mlp.rightMargin - optionsContainer.getPaddingLeft() - optionsContainer
                .getPaddingRight()) / sColumns;
    }

    protected int getOptionHeight() {
        // Options are square: the height equals the width computed in bind.
        return itemWidth;
    }

    protected final boolean hasChanged(Poll<T> item) {
        // A first bind, a different poll ID, a missing question on the old poll or a different
        // question text each count as a change.
        boolean changed = pollItem == null || pollItem.id != item.id || options == null || pollItem.question == null
                || !pollItem.question.equals(item.question);
        // This only checks that each new option ID exists among the old ones. Removed options,
        // changed texts or changed vote counts alone do not count as a change.
        if (!changed && item.options != null) {
	        /* Also compare the option IDs. */
            for (PollOption option : item.options) {
                boolean optionFound = false;
                for (PollOption oldOption : options) {
                    if (option.optionId == oldOption.optionId) {
                        optionFound = true;
                        break;
                    }
                }

                if (!optionFound) {
                    changed = true;
                    break;
                }
            }
        }

        return changed;
    }

    public Poll getItem() {
        return pollItem;
    }

    private void animateResults(final float animationStart) {
	/*
	 * If poll locked and user can not view results, do not show any results. The selection is also not highlighted.
	 */
        if (!pollItem.isVoteSent() || (!resultsVisible && !pollItem.isExpired())) {
            if (getOptionCount() > 0) {
                cancelAnimation();

		/* Hide percentage and tick. */
                for (final PollOptionView view : optionViews) {
                    // Posted to the main thread, like the other view updates in this method.
                    AppUtils.postToMainThread(new Runnable() {
                        @Override
                        public final void run() {
                            view.fillView.setVisibility(GONE);
                            view.percentView.setVisibility(GONE);
                            view.setVoteSelected(false);
                        }
                    });
                }
            }
        } else if (getOptionCount() > 0) {
	        /* Collect total votes. */
            int totalVotes = 0;
            for (PollOption option : options) {
                totalVotes += option.totalVotes;
            }

	        /* Display percentages and selection. */
            for (int i = 0; i < options.length; ++i) {
                final PollOptionView view = optionViews[i];
                // Each option's share of all votes, and every ratio is 0 when there are no votes.
                // For example, votes of 30, 10 and 0 give 0.75, 0.25 and 0.
                final float ratio = totalVotes <= 0 ? 0 : ((float) options[i].totalVotes) / totalVotes;
                final boolean selected = options[i].optionId == selectedOption;

                AppUtils.postToMainThread(new Runnable() {
                    @Override
                    public final void run() {
                        view.percent = ratio;
                        // Drawable levels run from 0 to 10000. A ratio of 0.75 at a start fraction
                        // of 0.5 sets level 3750 and shows 38%.
                        view.fillDrawable.setLevel(Math.round(view.percent * 10000f * animationStart));
                        view.fillView.setVisibility(VISIBLE);
                        view.percentView.setText(" " + Math.round(animationStart * view.percent * 100) + "%");
                        view.percentView.setVisibility(VISIBLE);
                        view.setVoteSelected(selected);
                    }
                });
            }
            // A start of 0 means a fresh run. Inside the posted task, any running animator is
            // cancelled and replaced while the lock is held.
            if (animationStart == 0) {
                final ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
                animator.setDuration(900);
                animator.addUpdateListener(PollItemView.this);
                animator.addListener(PollItemView.this);
                AppUtils.postToMainThread(new Runnable() {
                    @Override
                    public final void run() {
                        synchronized (animationLock) {
                            if (fillAnimator != null) {
                                fillAnimator.cancel();
                            }
                            fillAnimator = animator;
                            fillAnimator.start();
                        }
                    }
                });
            } else if (fillAnimator == null) {
                for (PollOptionView view : optionViews) {
                    view.updatePercent();
                }
            }
        }
        AppUtils.postToMainThread(new Runnable() {
            @Override
            public final void run() {
                // The badge follows the vote-sent state on every call, including when results are
                // hidden.
                badgeView.setBackgroundResource(pollItem
                        .isVoteSent() ? R.drawable.poll_badge_results : R.drawable.poll_badge_vote);
            }
        });
    }

    /**
     * Shows vote thanks image if it exists and results are hidden from the user.
     */
    private void updateThanksVisibility() {
        if (thanksImage != null) {
            final int visibility = isResultsHidden() ? VISIBLE : GONE;
            AppUtils.postToMainThread(new Runnable() {
                @Override
                public final void run() {
                    thanksImage.setVisibility(visibility);
                }
            });
        }
    }

    /**
     * Update show/hide results button.
     */
    private void updateResultsButton() {
        if (resultsButton != null) {
            int buttonText = 0;
            boolean enableButton = false;
            // Before a vote is sent, the show-results label is used when results are allowed, and
            // the button appears only while selectedOption is 0. After sending, the hide label
            // appears only when no positive option is chosen and the poll has not expired. Every
            // other case hides the button.
            if (!pollItem.isVoteSent() && resultsVisible) {
                buttonText = R.string.poll_results_show;
                enableButton = selectedOption == 0;
            } else {
                if (pollItem.isVoteSent() && selectedOption <= 0 && !pollItem.isExpired()) {
                    buttonText = R.string.poll_results_hide;
                    enableButton = true;
                }
            }

            final boolean show = enableButton;
            final int resName = buttonText;
            AppUtils.postToMainThread(new Runnable() {
                @Override
                public final void run() {
                    if (!show) {
                        resultsButton.setVisibility(GONE);
                    } else {
                        resultsButton.setText(resName);
                        resultsButton.setVisibility(VISIBLE);
                    }
                }
            });
        }
    }

    protected void setOptionsClickable(boolean clickable) {
        if (optionViews != null) {
            // Removing the listener stops option clicks from reaching onClick. Null entries in the
            // array are skipped.
            OnClickListener listener = clickable ? this : null;
            for (PollOptionView view : optionViews) {
                if (view != null) {
                    view.setOnClickListener(listener);
                }
            }
        }
    }

    private void cancelAnimation() {
        // This unlocked check only avoids posting when nothing is running. The real check and
        // clear happen under the lock on the main thread, where the animator may already be gone.
        if (fillAnimator != null) {
            AppUtils.postToMainThread(new Runnable() {
                @Override
                public final void run() {
                    synchronized (animationLock) {
                        if (fillAnimator != null) {
                            fillAnimator.cancel();
                            fillAnimator = null;
                        }
                    }
                }
            });
        }
    }

    public void setPollItem(Poll<T> mPoll) {
        this.pollItem = mPoll;
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        // The view-results button switches between showing results, which marks the vote as sent
        // without a selection, and hiding them, which reopens voting.
        if (viewId == R.id.poll_view_results) {
            if (!pollItem.isVoteSent()) {
                DailyTracker.trackEvent("Poll", "view_results");
                pollItem.setVoteSent(true);
                setOptionsClickable(false);
                if (options != null) {
                    updateResultsButton();
                    updateThanksVisibility();
                    animateResults(0f);
                }
            } else {
                DailyTracker.trackEvent("Poll", "hide_results");
                pollItem.setVoteSent(false);
                setOptionsClickable(true);
                updateResultsButton();
                animateResults(0f);
            }
        } else if (viewId == R.id.error_loading) {
            MemberContentRequest.notifyListeners();
        } else {
            selectedOption = (Integer) v.getTag();
            // Options are locked at once, so a second tap cannot vote again while this vote is
            // handled.
            setOptionsClickable(false);
            // A logged-in user with access votes immediately. Otherwise the vote is scheduled,
            // with true passed only for logged-in users, and either the poll section or the login
            // dialog is opened.
            if (AccountManager.isLoggedIn()) {
                if (AccountManager.canAccess(pollItem)) {
                    pollItem.submitVote(selectedOption, activity);
                } else {
                    pollItem.scheduleVote(selectedOption, activity, true);
                    activity.showSection(ListenerHost.Section.POLL);
                }
            } else {
                pollItem.scheduleVote(selectedOption, activity, false);
                LoginDialog.PageType pageType = LoginDialog.PageType.POLL;
                LoginDialog.show(activity).setSource(pageType);
            }
        }
    }

    @Override
    public final void onRefresh() {
        activity.onRefresh();
        // After a refresh, a logged-in user who still lacks access has the vote kept pending and
        // is shown the poll section again.
        if (AccountManager.isLoggedIn() && !AccountManager.canAccess(pollItem)) {
            pollItem.votePending = true;
            activity.showSection(ListenerHost.Section.POLL);
        }
    }

    @Override
    public final void onVisibilityChanged(boolean isVisible) {
        // Any visibility change clears the chosen option and the scheduled vote, and reopens the
        // options for voting.
        selectedOption = 0;
        pollItem.scheduleVote(0, null, false);
        activity.onVisibilityChanged(isVisible);
        setOptionsClickable(true);
    }

    /*
     * AnimatorUpdateListener
     */

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // Uses the same level and percent formula as animateResults, driven by the animator
        // fraction from 0 to 1 over 900 ms.
        for (PollOptionView view : optionViews) {
            float progress = animation.getAnimatedFraction();
            view.fillDrawable.setLevel(Math.round(view.percent * 10000f * progress));
            view.percentView.setText(" " + Math.round(view.percent * progress * 100) + "%");
        }
    }

    /*
     * AnimatorListener
     */

    @Override
    public void onAnimationCancel(Animator animation) {
        // A cancelled ValueAnimator still calls onAnimationEnd, and this flag makes that call skip
        // the final percent update.
        animationCancelled = true;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        synchronized (animationLock) {
            // Cleared under the lock so that bind and cancelAnimation see no running animator.
            fillAnimator = null;
        }
        if (!animationCancelled) {
            for (PollOptionView view : optionViews) {
                view.updatePercent();
            }
        }
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }

    @Override
    public void onAnimationStart(Animator animation) {
        // Reset on each start, so an earlier cancel does not suppress this run's final update.
        animationCancelled = false;
    }

    @Override
    public void setTopContent(boolean isTopContent) {
        // Forwards lifecycle callbacks to the poll only when the poll handles them itself.
        if (pollItem instanceof LifecycleFragment.FragmentCallback) {
            ((LifecycleFragment.FragmentCallback) pollItem).setTopContent(isTopContent);
        }
    }

    @Override
    public void onDetach() {
        if (pollItem instanceof LifecycleFragment.FragmentCallback) {
            ((LifecycleFragment.FragmentCallback) pollItem).onDetach();
        }
    }

    protected int getColumns(Configuration config) {
        // Three option columns in landscape and two otherwise; subclasses may override this count.
        return config.orientation == Configuration.ORIENTATION_LANDSCAPE ? 3 : 2;
    }

    protected final boolean isResultsHidden() {
        // True after a vote when results are not allowed and the poll is still open, which is when
        // the thanks image shows.
        return pollItem != null && pollItem.isVoteSent() && !resultsVisible && !pollItem.isExpired();
    }

    protected int getOptionCount() {
        // Returns 0 before the first bind fills the options.
        return options != null ? options.length : 0;
    }
}
