/*
 * Holds a poll list item, its question, options with vote counts and vote state, and drives voting
 * through PollVoteRequest. voteStatus encodes the state: negative means details are not loaded, 0
 * means no vote, and a positive value is the id of the option voted for, copied from
 * selectedOptionId in onVoted. selectedOptionId and context hold a chosen option between
 * scheduleVote or submitVote and the request callbacks, where onDetailsResult and onRefresh decide
 * whether to send it, keep it or drop it. Most state changes are posted to the main thread and end
 * with notifyItemChanged.
 */
package com.sellalia.common.catalog.view.contentlist;

import android.content.Context;
import android.view.View;

import com.sellalia.common.catalog.R;
import com.sellalia.common.catalog.feed.AccountManager;
import com.sellalia.common.catalog.feed.ContentDetailsPresenter;
import com.sellalia.common.catalog.feed.PollVoteRequest;
import com.sellalia.common.util.AppUtils;
import com.sellalia.common.util.DebugLog;
import com.sellalia.common.util.ThemedDialog;
import com.sellalia.common.view.contentlist.ContentListAdapter;

import java.util.ArrayList;
import java.util.Date;

public class Poll<T extends Enum<T> & ContentListAdapter.ContentListItemType<T>> extends ContentListItemBase<T> implements
        ContentDetailsPresenter.ContentItemCallback, PollVoteRequest.PollUpdateListener,
        PollVoteRequest.PollResultCallback {

    public String question;
    public ArrayList<PollOption> options;
    public boolean allowMultipleVotes;
    public int voteLimit;
    public int voteStatus;
    public boolean showResults;
    public boolean answered;
    public int eventTimeMs;

    private final Class<?> logTag = getClass();

    /**
     * Cleared by onLoggedOut only when a vote had been recorded.
     */
    protected boolean voteSent;
    /**
     * Set by scheduleVote when wasSent is true and cleared by onRefresh and onDetailsResult; while
     * set, onRefresh may retry the vote.
     */
    boolean votePending;
    /**
     * 0 or less means no choice; see hasSelectedOption.
     */
    private int selectedOptionId;
    private Context context;
    private Date expiryDate;

    protected Poll() {
        super(null);
    }

    /**
     * Consumes every tap without acting on it.
     */
    @Override
    public boolean onClick(ContentListAdapter adapter, View view) {
        return true;
    }

    public final void submitVote(final int optionId, final Context context) {
        // The check runs on the calling thread, while the selection is stored and the request sent
        // on the main thread; results come back through onVoted or onError.
        if (voteStatus <= 0) {
            AppUtils.postToMainThread(new Runnable() {

                @Override
                public void run() {
                    selectedOptionId = optionId;
                    new PollVoteRequest(Poll.this).votePoll(id, selectedOptionId, context);
                    notifyItemChanged();
                }
            });
        }
    }

    public final void scheduleVote(final int optionId, final Context context, boolean wasSent) {
        // wasSent only ever raises votePending; false leaves it unchanged.
        votePending = wasSent ? true : votePending;

        AppUtils.postToMainThread(new Runnable() {

            @Override
            public void run() {
                Poll.this.selectedOptionId = optionId;
                Poll.this.context = context;
                notifyItemChanged();
            }
        });
    }

    @Override
    public final int getContentId() {
        return this.id;
    }

    @Override
    public final void setVoteStatus(int status) {
        voteStatus = status;
    }

    @Override
    public final synchronized void onDetailsResult(int voteResult) {
        // Ignored once a vote is recorded; otherwise voteStatus takes the server result before the
        // branches run.
        if (voteStatus <= 0) {
            if (hasSelectedOption()) {
                voteStatus = voteResult;

                switch (voteResult) {
                    case 0:
                        // 0 means no vote on record, so the stored choice is sent now if voting is
                        // allowed, kept while a retry is pending, or else dropped.
                        if (AccountManager.canVote(this)) {
                            new PollVoteRequest(this).votePoll(id, selectedOptionId, context);
                        }
                        else if (votePending) {
                            // do nothing
                        }
                        else {
                            votePending = false;
                            selectedOptionId = 0;
                            context = null;
                        }
                        break;

                    default:
                        // A negative result shows the error only when a context is stored and no
                        // retry is pending; either way the choice is dropped.
                        if (voteResult < 0) {
                            if (context != null) {
                                // show message
                                if (!votePending) {
                                    showVoteError(context);
                                }
                                context = null;
                            }
                            votePending = false;
                            selectedOptionId = 0;
                        }
                        else {
                            votePending = false;
                            selectedOptionId = 0;
                            context = null;
                        }
                        break;
                }
            }
            else {
                // With no choice stored, only the status is recorded.
                voteStatus = voteResult;
            }
        }
    }

    @Override
    public final void onRefresh() {
        // Checked once without the lock and again inside it, so the retry logic runs only under
        // the lock.
        if (votePending) {
            synchronized (this) {
                if (votePending && voteStatus == 0) {
                    // A retry needs a stored choice and context, a session and permission to vote;
                    // otherwise scheduleVote(0, null, false) clears the choice on the main thread.
                    if (hasSelectedOption() && context != null && AccountManager.hasSession()
                            && AccountManager.canVote(this)) {
                        submitVote(selectedOptionId, context);
                    }
                    else {
                        scheduleVote(0, null, false);
                    }
                }
                votePending = false;
            }
        }
    }

    @Override
    public final boolean isDetailsLoaded() {
        // For example voteStatus -1 reports not loaded, while 0 or an option id reports loaded.
        return voteStatus >= 0;
    }

    @Override
    public final void onLoggedOut() {
        if (voteStatus > 0) {
            voteSent = false;
        }
        // After logout the poll counts as loaded with no vote.
        voteStatus = 0;
    }

    @Override
    public final void onVoted() {
        if (voteStatus > 0) {
            DebugLog.logInfo(logTag, "Poll vote overwritten, (" + voteStatus + ", " + selectedOptionId + ")");
        }
        AppUtils.postToMainThread(new Runnable() {

            @Override
            public void run() {
                // The chosen option becomes the recorded vote, and the first option with that id
                // gets one more vote locally.
                voteStatus = selectedOptionId;
                selectedOptionId = 0;

                if (options != null) {
                    int optionId = voteStatus;

                    for (PollOption option : options) {
                        if (option.optionId == optionId) {
                            option.totalVotes++;
                            break;
                        }
                    }
                }
                notifyItemChanged();
                PollVoteRequest.updateContent(Poll.this);
            }
        });
    }

    @Override
    public final void onContentUpdated(Poll newContent) {
        // Only an update for the same id is applied, and never to itself; the pending selection,
        // context and votePending stay as they were.
        if (newContent.id == id) {
            if (newContent == this) {
                // nothing to do
            }
            else {
                // update everything in this content object with the new content
                newContent.copyAllTo(this);

                id = newContent.id;
                this.question = newContent.question;
                // The expiry date and options are copied rather than shared, so later changes to
                // either object do not reach the other.
                this.expiryDate = newContent.expiryDate == null ? null : new Date(newContent.expiryDate.getTime());
                this.allowMultipleVotes = newContent.allowMultipleVotes;
                this.voteLimit = newContent.voteLimit;

                // A source with no options leaves an empty list, not null.
                int optionCount = newContent.options == null ? 0 : newContent.options.size();
                options = new ArrayList<PollOption>(optionCount);

                if (newContent.options != null) {
                    for (Object newOption : newContent.options) {
                        options.add(new PollOption((PollOption) newOption));
                    }
                }
                voteStatus = newContent.voteStatus;
                this.showResults = newContent.showResults;
                notifyItemChanged();
            }
        }
    }

    public final boolean hasSelectedOption() {
        return selectedOptionId > 0;
    }

    public final boolean isExpired() {
        // Expired only strictly after expiryDate; a poll without one never expires.
        return expiryDate != null && new Date().compareTo(expiryDate) > 0;
    }

    public final void setVoteSent(boolean voteSent) {
        this.voteSent = voteSent;
    }

    public final boolean isVoteSent() {
        return voteSent;
    }

    @Override
    public final void onError(String message, final Object tag) {
        // The error dialog needs a Context, so other tags only log.
        if (tag instanceof Context) {
            showVoteError((Context) tag);
        }
        DebugLog.log(logTag, "Poll vote error: " + message);
        AppUtils.postToMainThread(new Runnable() {

            @Override
            public void run() {
                // Dropping the choice returns the item to its unvoted display; voteStatus is left
                // as it was.
                selectedOptionId = 0;
                notifyItemChanged();
            }
        });
    }

    private void showVoteError(final Context context) {
        // A null context shows nothing; the dialog is built on the main thread.
        if (context != null) {
            AppUtils.postToMainThread(new Runnable() {

                @Override
                public void run() {
                    ThemedDialog.create(context, "Poll", "poll vote failed")
                            .setDescription(R.string.poll_vote_error)
                            .addPrimaryButton(android.R.string.ok, "ok")
                            .show();
                }
            });
        }
    }
}
