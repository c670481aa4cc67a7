/*
 * Sets the visibility of a player's overlay views from one OverlayState and one PlayAction. The
 * views come from an OverlayViews holder, and any of them may be null and is then skipped.
 * setStateWithAction is the central path: it updates each view, then the play and replay buttons,
 * then notifies the StateListener. COUNTDOWN is sticky: only a change to NONE leaves it, and while
 * in it both buttons stay hidden. setLoading, showEndOrReplay and setEndCard all build on that
 * path.
 */
package com.sellalia.common.media;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

import com.sellalia.common.view.ContentStartCountdownView;
import com.sellalia.common.view.image.AnimationImageView;
import com.sellalia.common.view.image.DownloadedImageView;

public final class PlayerOverlay {
	public View rootView;
	private View controlsView;
	public DownloadedImageView thumbnailView;
	private ViewGroup endCardContainer;
	public ContentStartCountdownView countdownView;
	private View playButton;
	private View replayButton;
	public TextView errorText;
	private View resumeView;
	private View embedDisabledView;
	private AnimationImageView loadingView;
	private TextView loadingPercentText;
	public boolean controlsHidden;
	private boolean showThumbnailOnIdle;
	/**
	 * This stays true until setEndCard adds a view and turns true again when it is given null.
	 */
	public boolean endCardEmpty = true;

	/**
	 * Because NONE is never blocked by the guard in setStateWithAction, an initial setState(NONE)
	 * still updates every view.
	 */
	public OverlayState state = OverlayState.NONE;
	private StateListener stateListener;

	/** Public entry point; the byte argument is not used. */
	public PlayerOverlay(OverlayViews builder, byte unused) {
		this(builder);
	}

	public PlayerOverlay(OverlayViews builder) {
		this.rootView = builder.rootView;
		this.controlsView = builder.controlsView;
		this.thumbnailView = builder.thumbnailView;
		this.endCardContainer = builder.endCardContainer;
		this.countdownView = builder.countdownView;
		this.playButton = builder.playButton;
		this.replayButton = builder.replayButton;
		this.errorText = builder.errorText;
		this.loadingView = builder.loadingView;
		this.loadingPercentText = builder.loadingPercentText;
		this.stateListener = builder.stateListener;
		this.showThumbnailOnIdle = builder.showThumbnailOnIdle;
		this.resumeView = builder.resumeView;
		this.embedDisabledView = builder.embedDisabledView;
	}

	public final void setState(OverlayState state) {
		setStateWithAction(state, PlayAction.NONE);
	}

	public final void setStateWithAction(OverlayState state, PlayAction action) {
		// A repeated state is ignored, and COUNTDOWN can only be left for NONE. For example, in
		// COUNTDOWN, setState(READY) changes nothing, while setState(NONE) goes through. NONE
		// always reapplies, even when the state is already NONE.
		if ((this.state == state || this.state == OverlayState.COUNTDOWN) && state != OverlayState.NONE) {
			return;
		}

		this.state = state;

		if (thumbnailView != null) {
			// The thumbnail shows in READY, END_CARD and COUNTDOWN, or in every state when
			// showThumbnailOnIdle is set.
			boolean showThumbnail = showThumbnailOnIdle;
			showThumbnail |= (state == OverlayState.READY);
			showThumbnail |= (state == OverlayState.END_CARD);
			showThumbnail |= (state == OverlayState.COUNTDOWN);
			thumbnailView.setVisibility(showThumbnail ? View.VISIBLE : View.GONE);
		}

		if (loadingView != null) {
			loadingView.showAnimation(state == OverlayState.LOADING);
		}

		if (loadingPercentText != null) {
			loadingPercentText.setVisibility(state == OverlayState.LOADING ? View.VISIBLE : View.GONE);
		}

		if (endCardContainer != null) {
			endCardContainer.setVisibility(state == OverlayState.END_CARD ? View.VISIBLE : View.GONE);
		}

		if (countdownView != null) {
			countdownView.setVisibility(state == OverlayState.COUNTDOWN ? View.VISIBLE : View.GONE);
		}

		if (errorText != null) {
			errorText.setVisibility(state == OverlayState.ERROR ? View.VISIBLE : View.GONE);
		}

		if (controlsView != null) {
			// This follows the controlsHidden flag rather than the state, so a change to the flag
			// shows up only on the next accepted state change.
			controlsView.setVisibility(controlsHidden ? View.GONE : View.VISIBLE);
		}

		if (resumeView != null) {
			resumeView.setVisibility(state == OverlayState.RESUME_MEDIA ? View.VISIBLE : View.GONE);
		}
		
		if (embedDisabledView != null) {
			embedDisabledView.setVisibility(state == OverlayState.EMBED_DISABLED ? View.VISIBLE : View.GONE);
		}

		// A null action leaves the buttons as they are. setState passes NONE, which hides both.
		if (action != null) {
			setPlayAction(action);
		}
		
		if (stateListener != null) {
			stateListener.onStateChanged();
		}
	}

	/**
	 * With no states given, this returns false.
	 */
	public final boolean isInAnyState(OverlayState... states) {
		boolean isAnyState = false;

		for (OverlayState otherState : states) {
			if (this.state == otherState) {
				isAnyState = true;
				break;
			}
		}

		return isAnyState;
	}

	public final void setPlayAction(PlayAction action) {
		if (this.state == OverlayState.COUNTDOWN) {
			action = PlayAction.NONE;
		}

		if (playButton != null) {
			playButton.setVisibility(action == PlayAction.PLAY ? View.VISIBLE : View.GONE);
		}

		if (replayButton != null) {
			replayButton.setVisibility(action == PlayAction.REPLAY ? View.VISIBLE : View.GONE);
		}
	}

	public final void setLoading(boolean loading) {
		// Loading changes are ignored in READY, COUNTDOWN and RESUME_MEDIA, so the play prompt and
		// resume view stay up. setLoading(false) from ERROR moves to NONE.
		if (this.state != OverlayState.READY && this.state != OverlayState.COUNTDOWN && this.state != OverlayState.RESUME_MEDIA) {
			setState(loading ? OverlayState.LOADING : OverlayState.NONE);
		}
	}

	public final void showEndOrReplay() {
		// The end card is chosen when the container has children. Otherwise READY with REPLAY is
		// used only if endCardEmpty is set and the controls are not hidden. If neither holds, the
		// state is left unchanged.
		if (this.endCardContainer != null && this.endCardContainer.getChildCount() > 0) {
			setState(OverlayState.END_CARD);
		} else if (endCardEmpty && !controlsHidden) {
			setStateWithAction(OverlayState.READY, PlayAction.REPLAY);
		}
	}

	/** Displays the root view. */
	public final void showRootView() {
		if (rootView != null) {
			rootView.setVisibility(View.VISIBLE);
		}
	}

	/** Hides the root view again. */
	public final void hide() {
		if (rootView != null) {
			rootView.setVisibility(View.GONE);
		}
	}

	public final boolean isOverlayShowing() {
		return rootView != null && rootView.getVisibility() == View.VISIBLE;
	}

	public final void setThumbnail(String url) {
		if (thumbnailView != null) {
			// A null or empty URL clears the image instead of starting a download.
			if (TextUtils.isEmpty(url)) {
				thumbnailView.setImageDrawable(null);
			} else {
				thumbnailView.download(url);
			}
		}
	}

	public final void setLoadingPercent(int percent) {
		if (loadingPercentText != null) {
			// Zero or a negative percent shows empty text.
			if (percent > 0) {
				loadingPercentText.setText(percent + "%");
			} else {
				loadingPercentText.setText("");
			}
		}
	}

	public final void setEndCard(View view) {
		if (endCardContainer != null) {
			// The old view is removed, and the new one is first detached from its parent, since
			// Android's addView rejects a view that already has a parent. Adding a view does not
			// show the container; that happens in END_CARD. Passing null hides the container.
			endCardContainer.removeAllViews();
			if (view != null) {
				ViewParent parent = view.getParent();
				if (parent != null) {
					((ViewGroup) parent).removeView(view);
				}
				endCardContainer.addView(view);
				endCardEmpty = false;
			} else {
				endCardContainer.setVisibility(View.GONE);
				endCardEmpty = true;
			}
		}
	}

	public final boolean isReplayVisible() {
		return replayButton != null && replayButton.getVisibility() == View.VISIBLE;
	}

	public enum OverlayState {
		/** The content is neither playing nor loading, no user interaction is pending. */
		NONE,
		/** The content is ready to play. */
		READY,
		/** The content is loading or otherwise being prepared for playback. */
		LOADING,
		/** The end card is displayed. */
		END_CARD,
		/** The content will start in the near future with a countdown displayed. */
		COUNTDOWN,
		/** The error text is displayed. */
		ERROR,
		/** The resume view is displayed. */
		RESUME_MEDIA,
		/** The embed disabled view is displayed. */
		EMBED_DISABLED
	}

	public enum PlayAction {
		NONE,
		PLAY,
		REPLAY
	}

	public interface StateListener {
		public void onStateChanged();
	}

	/**
	 * This mutable holder is read once by the constructor, and any field left null disables the
	 * matching view.
	 */
	public static final class OverlayViews {
		public View controlsView;
		public DownloadedImageView thumbnailView;
		public ViewGroup endCardContainer;
		public ContentStartCountdownView countdownView;
		public View playButton;
		public View replayButton;
		public TextView errorText;
		public AnimationImageView loadingView;
		public TextView loadingPercentText;
		public View rootView;
		public PlayerOverlay.StateListener stateListener;
		/**
		 * This field is package-private, so only code in this package can enable it, and it
		 * defaults to false.
		 */
		boolean showThumbnailOnIdle;
		public View resumeView;
		public View embedDisabledView;
	}
}
