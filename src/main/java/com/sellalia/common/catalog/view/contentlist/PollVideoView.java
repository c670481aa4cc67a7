/*
 * Places the poll over a video player. In fullscreen, answered polls show a badge that hides
 * itself after five seconds, and tapping the badge opens the poll body, which suspends the player
 * until the body is tapped or fullscreen ends. It reuses PollItemView's binding and voting, but
 * always uses three columns and limits option size by both the container width and the video frame
 * height. On each layout change it rescales text and padding from the stored original sizes and
 * rebinds the poll to the video frame width.
 */
package com.sellalia.common.catalog.view.contentlist;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;

import com.sellalia.common.media.video.VideoControls;
import com.sellalia.common.media.video.VideoView;
import com.sellalia.common.util.AppUtils;
import com.sellalia.common.view.contentlist.ContentListAdapter;

/**
 * Video poll view.
 * 
 * <p>
 * Displays a poll badge over the video player. User click on the badge reveals the poll question and a list of poll options
 * in an overlay. Click on the overlay closes it.
 */

public class PollVideoView<T extends Enum<T> & ContentListAdapter.ContentListItemType<T>> extends PollItemView<T> 
implements Animation.AnimationListener, VideoControls.ControlsListener {

	private VideoView videoView;		/**< Suspended while the poll body is displayed. */
	private View videoFrame;			/**< Video player container. */
	private View bodyView;
	private Handler badgeHandler = new Handler(), bodyHandler = new Handler();		/**< Hold pending badge and body callbacks. */
	private Runnable hideBadgeRunnable = new Runnable() {
		@Override
		public final void run() {
			setBadgeVisibility(false);
		}
	};
	private Animation badgeAnimation;
	private float originalQuestionTextSize, originalResultsTextSize, originalQuestionPadding, originalResultsPadding, originalResultsPaddingV;
	private int designWidth;
	private boolean fullscreen;		/**< Set when fullscreen mode changes. */
	private boolean badgeHiding;
	private boolean wasExpired;
	private int optionPadding, optionBottomPadding;
	
	public PollVideoView(Context context) {
		super(context);
	}

	public PollVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public PollVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	private void setBadgeVisibility(boolean visible) {
		// Drops any pending auto-hide before showing or hiding, so each show restarts the
		// five-second timer.
		badgeHandler.removeCallbacksAndMessages(null);
		badgeHiding = false;
		badgeView.clearAnimation();
		if (visible) {
			badgeView.setVisibility(VISIBLE);
			badgeHandler.postDelayed(hideBadgeRunnable, 5000);		// Hide poll badge if unresponded.
		} else {
			badgeView.setVisibility(GONE);
		}
	}
	
	private void setBodyVisibility(final boolean visible) {
		bodyHandler.removeCallbacksAndMessages(null);
		bodyView.clearAnimation();
		// The whole view is clickable only while the body is shown, so a tap on it reaches onClick
		// and closes the body.
		setClickable(visible);
		AppUtils.postToMainThread(new Runnable() {
			@Override
			public final void run() {
				if(videoView != null) {
					videoView.setPlayerSuspended(visible);
				}
				bodyView.setVisibility(visible ? VISIBLE : GONE);
			}
		});
	}

	private boolean isBodyVisible() {
		return bodyView.getVisibility() == VISIBLE;
	}
	
	@Override
	public final void onControlsVisibilityChanged(boolean show) {
		// The badge comes back when the player controls appear, but only in fullscreen, with the
		// body closed and the poll answered.
		if(show && fullscreen && !isBodyVisible() && pollItem != null && pollItem.answered) {
			setBadgeVisibility(true);
		}
	}
	
	@Override
	public final void onFullscreenChanged(boolean isFullscreen) {
		if(isFullscreen != fullscreen) {
			fullscreen = isFullscreen;
			if(isFullscreen) {
				/* Show poll badge. */
				if (pollItem != null && pollItem.answered && !isBodyVisible()) {
					setBadgeVisibility(true);
				}
			} else {
				setBadgeVisibility(false);
				setBodyVisibility(false);
			}
		}
	}
	
	/*
	 * AnimationListener
	 */
	
	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// Any animation other than the badge's is treated as the body animation and closes the
		// body. The badge animation hides the badge only while a hide is in progress.
		if(animation != badgeAnimation) {
			bodyView.setVisibility(GONE);
			setBodyVisibility(false);
		} else if(badgeHiding) {
			badgeView.setVisibility(GONE);
			badgeHiding = false;
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}
	
	/*
	 * Content list item.
	 */
	
	@Override
	public final void bind(Poll<T> item, int width) {
		// Computed before super.bind, because super.bind overwrites the stored poll that
		// hasChanged compares against. The badge is forced back when a new poll or a change in
		// expiry arrives during fullscreen.
		boolean forceResearch = item.answered && fullscreen && !isBodyVisible() && (hasChanged(item) || wasExpired != item.isExpired());
		super.bind(item, width);
		
		if(forceResearch) {
			setBadgeVisibility(true);
		}
		// Kept for the next bind's expiry comparison.
		wasExpired = item.isExpired();
		if (item.isPremium()) {
			questionText.setHtmlText(item.question + " <img src=\"ic_premium\"/>");
		}
	}
	
	@Override
	protected final PollOptionView createOptionView(PollOption option) {
		PollOptionView optionView = new PollOptionView(activity, true);
		
		optionView.setText(option.optionText);
		optionView.setTag(Integer.valueOf(option.optionId));
		
		int paddingBottom = optionView.videoPercentPaddingBottom;
		optionView.percentView.setPadding(optionView.percentView.getPaddingLeft(), optionView.percentView.getPaddingTop(), optionView.percentView.getPaddingRight(), paddingBottom);
		optionView.setPadding(0, 0, 0, optionBottomPadding);
		
		return optionView;
	}
	
	@Override
	public void onClick(View v) {
		// A badge tap swaps the badge for the body. A tap on this view itself, which is clickable
		// only while the body shows, closes the body.
		if (v == badgeView) {
			setBadgeVisibility(false);
			setBodyVisibility(true);
		} else if(v == this) {
			setBodyVisibility(false);
		} else {
			super.onClick(v);
		}
	}
	
	@Override
	protected final int getOptionWidth() {
		// Holds the parent's width per column, which is enlarged by a quarter when there are fewer
		// than 3 options.
		int columns = super.getOptionWidth();
		int optionCount = getOptionCount();
		if(optionCount < 3) {
			columns *= 1.25f;
		}
		int heightColumns = 0;
		if(videoFrame != null) {		// If null, column width will be zero
			// Limit from the video height: 70% of the frame height minus the container padding,
			// split over two rows, plus padding on both sides. For example, a 400-high frame with
			// 20 of padding and optionPadding 5 gives round(260 / 2) + 10 = 140, which becomes 186
			// for up to three options.
			heightColumns = Math.round((videoFrame.getHeight() * 0.7f - optionsContainer.getPaddingTop() - optionsContainer.getPaddingBottom()) / 2f) + optionPadding * 2;
			if(optionCount <= 3) {
				heightColumns *= 1.33f;
			}
		}
		
		// The smaller limit wins, so without a video frame the width is 0 and layoutOptions builds
		// no rows.
		return Math.min(columns, heightColumns);
	}
	
	@Override
	protected final int getOptionHeight() {
		// Options are shorter than they are wide, by twice optionPadding.
		return itemWidth - optionPadding * 2;
	}
	
	@Override
	protected final int getColumns(Configuration config) {
		return 3;
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if(changed) {
			// The scale is the view's height divided by designWidth. For example, a view 540 high
			// with designWidth 360 gives 1.5, and each scaled text size goes through
			// clampDimension together with its original.
			float scale = (float) (bottom - top) / designWidth;
			
			/* Update text and padding size. */
			float textSize = AppUtils.clampDimension(originalQuestionTextSize * scale, originalQuestionTextSize);
			questionText.setTextSize(textSize);
			textSize = AppUtils.clampDimension(originalResultsTextSize * scale, originalResultsTextSize);
			resultsButton.setTextSize(textSize);
			
			questionText.setPadding((int) (originalQuestionPadding * scale), questionText.getPaddingTop(), questionText.getPaddingRight(), questionText.getPaddingBottom());
			int paddingH = (int) (originalResultsPadding * scale);
			int paddingV = (int) (scale * originalResultsPaddingV);
			resultsButton.setPadding(paddingH, paddingV, paddingH, paddingV);
			
			/* Update option widths. */
			if(pollItem != null && videoFrame != null) {
				// Rebinding recomputes the option widths from the new frame width. It runs only
				// when the layout reports a change.
				bind(pollItem, videoFrame.getWidth());
			}
		}
	}
	
	@Override
	protected final void setOptionsClickable(boolean clickable) {
		super.setOptionsClickable(clickable);
		if(optionViews == null) return;
		
		// The option views stay clickable whenever results are not hidden, even after super has
		// removed their click listener.
		clickable = clickable || !isResultsHidden();
		for(PollOptionView v : optionViews) {
			v.setClickable(clickable);
		}
	}
}
