/*
 * Shows playback controls over a video, drives a MediaPlayerControl and reports visibility and
 * fullscreen changes to a ControlsListener. bindViews looks up the buttons, seek bar, time labels
 * and cast button inside a given root and wires them to this view's click and seek listeners. A
 * ControlsHandler runs two message loops on the view: message 1 starts a fade-out animation that
 * calls hide when it ends, and message 2 refreshes the seek bar and time text about once a second
 * while playing and visible. The flags liveMode, hasPlaylist and hasNext are read by bindViews, so
 * they shape the initial layout only if set before it runs.
 */
package com.sellalia.common.media.video;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.app.MediaRouteButton;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sellalia.common.R;
import com.sellalia.common.media.cast.CastManager;
import com.sellalia.common.util.AppUtils;
import com.sellalia.common.util.DebugLog;
import com.sellalia.common.util.PopupDialog;
import com.sellalia.common.view.TransparentTextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Overlay of playback controls. Views come from a separate root passed to bindViews, and the
 * overlay also hosts the quality popup. Showing and hiding only take effect once anchor
 * is set.
 */
public class VideoControls extends FrameLayout
implements View.OnClickListener, CastManager.CastStateListener
{
	/**
	 * Holds the controls only through a weak reference, so delayed messages still queued do not
	 * keep the view alive; messages that arrive after the view is collected, or while no player is
	 * set, are dropped.
	 */
	private static final class ControlsHandler extends Handler
	{
		private final WeakReference<VideoControls> viewRef;
		
		ControlsHandler(VideoControls view) {
			this.viewRef = new WeakReference<VideoControls>(view);
		}
		
		@Override
		public final void handleMessage(Message msg) {
			VideoControls view = viewRef.get();
			if (view == null || view.player == null) return;
			
			switch (msg.what) {
				// Fades the overlay and the quality popup's layout with the same animation;
				// isFadingOut tells the animation listener to call hide at the end, unless
				// cancelFade clears it first.
				case 1: // fade out
					if (view.getVisibility() == View.VISIBLE) {
						Animation anim = view.fadeOutAnimation;
						anim.reset();
						view.isFadingOut = true;
						view.startAnimation(anim);
						if (view.qualityDialog != null) {
							view.qualityDialog.layout.startAnimation(anim);
						}
					}
					break;
				case 2: // show progress
					int pos = view.updateProgress();
					// Schedules the next tick for the next whole second of playback: at position
					// 12345 ms the delay is 1000 - 345 = 655 ms. The loop stops itself once the
					// user seeks, the controls hide or playback stops; showControls and
					// onStopTrackingTouch start it again.
					if (!view.userSeeking && view.controlsVisible && view.player.isPlaying()) {
						sendMessageDelayed(obtainMessage(2), 1000 - (pos % 1000));
					}
					break;
			}
		}
	}
	
	/**
	 * onFullscreenChanged is fired from updateFullscreenButton, and only when the player's
	 * fullscreen state differs from the last one seen there.
	 */
	public interface ControlsListener
	{
		/**
		 * Fired when the control panel becomes shown or hidden.
		 * @param shown True if the panel was revealed, false if it was hidden
		 */
		void onControlsVisibilityChanged(boolean shown);
		
		void onFullscreenChanged(boolean isFullscreen);
	}
	
	/**
	 * The can* checks are read by updateButtonStates to disable controls the player cannot serve,
	 * and pauseForSeek is used only while the seek thumb is dragged.
	 */
	public interface MediaPlayerControl
	{
		void start();
		void pauseForSeek();
		void pause();
		
		int getCurrentPosition();
		int getDuration();
		int getBufferPercentage();
		
		void seekTo(long time);
		
		boolean isPlaying();
		boolean canPause();
		boolean canSeekBackward();
		boolean canSeekForward();
		boolean isFullscreen();
		
		/** Fullscreen button was pressed */
		void onFullscreenButtonClicked();
		
		void selectResolution(int resolution);
	}
	
	/**
	 * Pauses the player while the thumb is dragged, seeks as it moves, and on release resumes only
	 * if this drag interrupted playback.
	 */
	private final class SeekListener implements SeekBar.OnSeekBarChangeListener
	{
		
		@Override
		public final void onStartTrackingTouch(SeekBar seekBar) {
			// resumeAfterSeek records that playback was running, so onStopTrackingTouch restarts
			// only a player that this drag paused.
			if (player != null && player.canPause()) { // Pause player during seek
				if (player.isPlaying()) {
					resumeAfterSeek = true;
					player.pauseForSeek();
				}
			}
			// A one-hour timeout (3600000 ms) keeps the controls from fading while the thumb is
			// held; removing message 2 stops updateProgress from moving the thumb under the
			// finger.
			showControls(3600000);
			userSeeking = true;
			handler.removeMessages(2);
		}

		@Override
		public final void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
			if (player != null && fromuser) {
				long duration = player.getDuration();
				if (duration > 0) {
					// Maps the thumb onto the media length in long arithmetic: with duration
					// 120000 ms, progress 500 and maxProgress 1000, the player seeks to 60000 ms.
					// The position text is set here because updateProgress does nothing while
					// userSeeking is set.
					long newposition = (duration * progress) / maxProgress;
					player.seekTo(newposition);
					if (positionText != null) positionText.setText(AppUtils.formatDuration(newposition));
				} else {
					// Duration is invalid, ignore the seek.
					DebugLog.logInfo(ownerClass, "User seek ignored. Duration invalid");
				}
			}
		}

		@Override
		public final void onStopTrackingTouch(SeekBar seekBar) {
			// userSeeking is cleared before updateProgress, which skips all work while it is set;
			// the controls then go back to a 3 second timeout and the progress loop restarts.
			userSeeking = false;
			if (player != null && resumeAfterSeek) {
				player.start();
				resumeAfterSeek = false;
			}
			
			updateProgress();
			updatePlayPauseButton();
			showControls(3000);
			handler.sendEmptyMessage(2);
		}
		
	}

	/**
	 * updatePlayPauseButton and updateFullscreenButton return without changes while this is null.
	 */
	View inflatedView;
	/** True for controls inflated from a layout file (see onFinishInflate). */
	boolean fromXml;
	/**
	 * showControls and hide both change nothing while this is null.
	 */
	ViewGroup anchor;
	/**
	 * Built on the first quality button press and reset to null by bindViews.
	 */
	PopupDialog qualityDialog;

	private Animation fadeOutAnimation;
	
	private ImageView playButton;
	private ImageView pauseButton;

	private ImageView rewindButton;
	private ImageView fastForwardButton;

	private MediaRouteButton castButton;

	ImageView nextButton;
	ImageView previousButton;
	
	private ImageView stretchButton;
	private ImageView shrinkButton;
	
	private ProgressBar seekBar;
	private TextView durationText;
	private TextView positionText;
	
	private TransparentTextView qualityButton;
	
	private final Class<?> ownerClass = getClass();
	
	private MediaPlayerControl player;
	View.OnClickListener previousClickListener;
	View.OnClickListener nextClickListener;

	Activity activity;
	/**
	 * Message 1 triggers the fade-out, message 2 the progress refresh.
	 */
	private ControlsHandler handler = new ControlsHandler(this);
	private ControlsListener eventListener;
	
	/**
	 * controlsVisible is set by showControls and cleared by hide; isFadingOut is true only between
	 * the fade message and the end or cancel of the animation.
	 */
	private boolean controlsVisible;
	boolean userSeeking;
	private boolean isFadingOut;
	private boolean resumeAfterSeek;
	
	/**
	 * Seek bar maximum read in bindViews, used to convert between bar units and milliseconds.
	 */
	private int maxProgress;
	/**
	 * Last fullscreen state seen, so onFullscreenChanged fires only on a transition.
	 */
	private boolean lastFullscreen;
	private boolean fullscreenEnabled;
	
	/** True if the last quality button press did not open the dialog; the next press then skips the re-open delay */
	private boolean qualityDialogPending;
	
	/**
	 * Labels in menu order, or null when no resolutions are known, which keeps the quality button
	 * hidden.
	 */
	private List<String> resolutionLabels;
	
	private String autoLabel;
	
	/**
	 * Last chosen resolution, 0 meaning auto; a label click that matches it is not sent to the
	 * player again.
	 */
	private int selectedResolution;
	
	private boolean showKbps;
	boolean liveMode;
	boolean hasPlaylist;
	boolean hasNext;
	private boolean skipButtonsVisible;
	
	/**
	 * autoLabel is used both to display the auto entry and to recognize it when its row is
	 * clicked.
	 */
	public VideoControls(Activity activity) {
		super(activity);
		this.activity = activity;
		this.skipButtonsVisible = true;
		this.resolutionLabels = null;
		this.autoLabel = this.activity.getString(R.string.video_ctrl_resolution_auto);
		this.selectedResolution = 0;
		this.fullscreenEnabled = true;
	}
	
	/**
	 * Marks controls created from a layout file and binds views at once if a root is already set.
	 */
	@Override
	public void onFinishInflate() {
		super.onFinishInflate();
		fromXml = true;
		if (inflatedView != null) bindViews(inflatedView);
	}
	
	/**
	 * Refreshes the play/pause and fullscreen buttons so they match the new player's state right
	 * away.
	 */
	public void setMediaPlayer(MediaPlayerControl player) {
		this.player = player;
		updatePlayPauseButton();
		updateFullscreenButton();
	}
	
	@SuppressLint("WrongViewCast")
	public void bindViews(View root) {
		// The cast button is wired only when CastManager reports casting support, and this view
		// registers for availability callbacks; otherwise the button is removed from layout.
		this.castButton = (MediaRouteButton) root.findViewById(R.id.cast_btn);
		if (castButton != null) {
			if (CastManager.isAvailable()) {
				CastManager manager = CastManager.getInstance();
				castButton.setRouteSelector(manager.routeSelector);
				manager.addStateListener(this);
			} else {
				castButton.setVisibility(View.GONE);
			}
		}
		
		this.fadeOutAnimation = AnimationUtils.loadAnimation(this.activity, R.anim.video_ctrl_fadeout);
		this.fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public final void onAnimationStart(Animation animation) {}
			
			@Override
			public final void onAnimationRepeat(Animation animation) {}
			
			@Override
			public final void onAnimationEnd(Animation animation) {
				if (isFadingOut) {
					hide();
					isFadingOut = false;
				}
			}
		});
		
		this.playButton  = (ImageView) root.findViewById(R.id.video_ctrl_play_btn);
		this.pauseButton = (ImageView) root.findViewById(R.id.video_ctrl_pause_btn);
		if (playButton != null) {
			pauseButton.requestFocus();
			playButton.setOnClickListener(this);
			pauseButton.setOnClickListener(this);
		}
		
		this.stretchButton = (ImageView) root.findViewById(R.id.video_ctrl_fullscreen_stretch_btn);
		this.shrinkButton  = (ImageView) root.findViewById(R.id.video_ctrl_fullscreen_shrink_btn);
		if (stretchButton != null && shrinkButton != null) {
			stretchButton.requestFocus();
			stretchButton.setOnClickListener(this);
			shrinkButton.setOnClickListener(this);
			updateFullscreenButton();
		}
		
		this.fastForwardButton = (ImageView) root.findViewById(R.id.video_ctrl_fast_forward_btn);
		if (fastForwardButton != null) {
			fastForwardButton.setOnClickListener(this);
			// In live mode the skip buttons keep their layout visibility; otherwise
			// skipButtonsVisible decides.
			if (!liveMode) fastForwardButton.setVisibility(skipButtonsVisible ? View.VISIBLE : View.GONE);
		}
		
		this.rewindButton = (ImageView) root.findViewById(R.id.video_ctrl_rewind_btn);
		if (rewindButton != null) {
			rewindButton.setOnClickListener(this);
			if (!liveMode) rewindButton.setVisibility(skipButtonsVisible ? View.VISIBLE : View.GONE);
		}
		
		this.nextButton = (ImageView) root.findViewById(R.id.video_ctrl_next_btn);
		if (nextButton != null) {
			// Outside live mode, next is hidden unless there is a playlist with a following item;
			// setHasNext can show it later.
			if (!liveMode && (!hasPlaylist || !hasNext)) {
				nextButton.setVisibility(View.GONE);
			}
		}

		this.previousButton = (ImageView) root.findViewById(R.id.video_ctrl_previous_btn);
		if (previousButton != null) {
			if (!liveMode && !hasPlaylist) {
				previousButton.setVisibility(View.GONE);
			}
		}
		
		this.qualityButton = (TransparentTextView) root.findViewById(R.id.video_ctrl_quality_btn);
		if (qualityButton != null) {
			qualityButton.setOnClickListener(this);
			if (resolutionLabels == null) qualityButton.setVisibility(View.GONE);
		}
		// Rebinding drops any earlier popup and pending press, so the popup is rebuilt on the next
		// quality press.
		this.qualityDialog = null;
		this.qualityDialogPending = false;
		
		this.seekBar = (ProgressBar) root.findViewById(R.id.video_ctrl_seekbar);
		if (seekBar != null) {
			// Only a real SeekBar accepts user seeks; a plain ProgressBar only displays progress.
			if (seekBar instanceof SeekBar) {
				((SeekBar) seekBar).setOnSeekBarChangeListener(new SeekListener());
			}
			if (seekBar.getProgress() > 0) {
				seekBar.setProgress(0);
			}
			// Progress math uses whatever maximum the layout gives the bar.
			this.maxProgress = seekBar.getMax();
		}
		
		this.durationText = (TextView) root.findViewById(R.id.video_ctrl_time_duration);
		this.positionText = (TextView) root.findViewById(R.id.video_ctrl_time_position);
		
		updateNavigationButtons();
	}

	/**
	 * Only disables play, pause, rewind and fast forward for operations the player rejects and
	 * never re-enables them; an IncompatibleClassChangeError from the player is ignored.
	 */
	private void updateButtonStates() {
		if (player != null) {
			try {
				if (playButton != null && !player.canPause()) {
					playButton.setEnabled(false);
					pauseButton.setEnabled(false);
				}
				if (rewindButton != null && !player.canSeekBackward()) {
					rewindButton.setEnabled(false);
				}
				if (fastForwardButton != null && !player.canSeekForward()) {
					fastForwardButton.setEnabled(false);
				}
			}
			catch (IncompatibleClassChangeError ex) {}
		}
	}
	
	/**
	 * timeout is in milliseconds, and 0 keeps the controls until hidden. The fade is only
	 * scheduled while a player is set and playing, so paused controls stay up.
	 */
	public final void showControls(int timeout) {
		// Cancelling a running fade first keeps its end from hiding controls that are being shown
		// again.
		cancelFade();
		// Focus, visibility and the listener callback happen only on the hidden-to-shown change;
		// repeated calls just refresh buttons and restart timers.
		if (!controlsVisible && anchor != null) {
			updateProgress();
			if (playButton != null) {
				if (playButton.getVisibility() == View.VISIBLE) playButton.requestFocus();
				else pauseButton.requestFocus();
			}
			updateButtonStates();
			
			setVisibility(View.VISIBLE);
			controlsVisible = true;
			
			if (eventListener != null) eventListener.onControlsVisibilityChanged(true);
		}
		updatePlayPauseButton();
		updateFullscreenButton();
		
		handler.sendEmptyMessage(2);
		
		Message msg;
		
		// Any pending fade is dropped, so the timeout of the most recent call is the one that
		// counts.
		handler.removeMessages(1);
		if (timeout != 0 && player != null && player.isPlaying()) {
			msg = handler.obtainMessage(1);
			handler.sendMessageDelayed(msg, timeout);
		}
	}
	
	/**
	 * A fading overlay counts as hidden, so a tap during the fade shows the controls again instead
	 * of hiding them.
	 */
	public final boolean isShowing() {
		return controlsVisible && !isFadingOut;
	}
	
	/**
	 * Dismisses the quality popup, stops the progress loop, and notifies the listener only if the
	 * controls were marked visible.
	 */
	public final void hide() {
		if (anchor == null) return;
		
		cancelFade();
		
		if (qualityDialog != null) {
			qualityDialog.dismiss();
		}
		
		try {
			setVisibility(View.GONE);
			handler.removeMessages(2);
		} catch (IllegalArgumentException ex) {
			DebugLog.logInfo(ownerClass, "already removed");
		}
		
		if (controlsVisible) {
			if (eventListener != null) eventListener.onControlsVisibilityChanged(false);
			controlsVisible = false;
		}
	}
	
	/**
	 * Stops the animation on the overlay and popup without hiding; the cleared flag keeps
	 * onAnimationEnd from calling hide.
	 */
	private void cancelFade() {
		if (isFadingOut) {
			isFadingOut = false;
			clearAnimation();
		}
	}
	
	@Override
	public void clearAnimation() {
		super.clearAnimation();
		if (qualityDialog != null) {
			qualityDialog.layout.clearAnimation();
		}
	}
	
	/**
	 * Returns the player position in milliseconds, or 0 when there is no player or the user is
	 * dragging the thumb.
	 */
	private int updateProgress() {
		int position = 0;
		if (player != null && !userSeeking) {
			int duration;
			
			position = player.getCurrentPosition();
			duration = player.getDuration();
			
			if (seekBar != null) {
				if (duration > 0) {
					// Position 30000 with duration 120000 and maxProgress 1000 gives progress 250;
					// the long cast keeps maxProgress times position from overflowing int.
					long pos = maxProgress * (long) position / duration;
					seekBar.setProgress((int) pos);
				}
				
				int percent = player.getBufferPercentage();
				// The buffer percentage is multiplied by ten, so 45 percent becomes secondary
				// progress 450.
				seekBar.setSecondaryProgress(percent * 10);
			}
			if (durationText != null) {
				durationText.setText(AppUtils.formatDuration(duration));
			}
			if (positionText != null) {
				positionText.setText(AppUtils.formatDuration(position));
			}
		}
		return position;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Each finger lift toggles the controls, and returning true consumes the whole gesture.
		if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_UP) {
			if (isShowing()) hide();
			else showControls(3000);
		}
		return true;
	}
	
	@Override
	public boolean onTrackballEvent(MotionEvent ev) {
		// Same toggle as for touch, but the event is reported as not consumed.
		if (MotionEventCompat.getActionMasked(ev) == MotionEvent.ACTION_UP) {
			if (isShowing()) hide();
			else showControls(3000);
	    }
		return false;
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// With no player set, every key is reported as handled and never dispatched to children.
		boolean handled = true;
		if (player != null) {
			int keyCode = event.getKeyCode();
			// Only the first key-down acts; repeats and key-ups of the intercepted keys are still
			// consumed so nothing else reacts to them.
			final boolean firstEvent = (event.getRepeatCount() == 0 && event.getAction() == KeyEvent.ACTION_DOWN);
			
			if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || keyCode == KeyEvent.KEYCODE_SPACE) {
				if (firstEvent) {
					togglePlayPause();
					showControls(3000);
					if (playButton != null) {
						if (playButton.getVisibility() == View.VISIBLE) playButton.requestFocus();
						else pauseButton.requestFocus();
					}
				}
				// Intercept media play/pause event
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
				if (firstEvent && !player.isPlaying()) {
					player.start();
					updatePlayPauseButton();
					showControls(3000);
				}
				// Intercept media play event
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE || keyCode == KeyEvent.KEYCODE_MEDIA_STOP) {
				if (firstEvent && player.isPlaying()) {
					player.pause();
					updatePlayPauseButton();
					showControls(3000);
				}
				// Intercept media pause event
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {
				if (firstEvent) {
					hide();
				}
				// Intercept back/menu events
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_MUTE) {
				// Let base system handle those
				return super.dispatchKeyEvent(event);
			}
			
			// Any other key reveals the controls and then goes through normal dispatch, so a
			// focused button still receives it.
			showControls(3000);
			
			// Pass other keys to base class
			handled = super.dispatchKeyEvent(event);
		}
		
		return handled;
	}
	
	public final void updatePlayPauseButton() {
		if (inflatedView == null) return;
		if (playButton == null) return;
		if (player == null) return;
		
		if (player.isPlaying()) {
			playButton.setVisibility(View.GONE);
			pauseButton.setVisibility(View.VISIBLE);
		} else {
			playButton.setVisibility(View.VISIBLE);
			pauseButton.setVisibility(View.GONE);
		}
	}
	
	public final void updateFullscreenButton() {
		if (inflatedView == null) return;
		if (stretchButton == null) return;
		if (player == null) return;
		
		// changed compares with the previous call; lastFullscreen starts false, so a first call in
		// fullscreen also counts as a change.
		boolean fullscreen = isPlayerFullscreen();
		boolean changed = lastFullscreen != fullscreen;
		lastFullscreen = fullscreen;
		
		if (!fullscreenEnabled) {
			stretchButton.setVisibility(View.GONE);
			shrinkButton.setVisibility(View.GONE);
		} else {
			if (fullscreen) {
				stretchButton.setVisibility(View.GONE);
				shrinkButton.setVisibility(View.VISIBLE);
			} else {
				stretchButton.setVisibility(View.VISIBLE);
				shrinkButton.setVisibility(View.GONE);
			}
		}
		
		if (CastManager.isAvailable()) {
			if (castButton != null) {
				// The cast button shows only in fullscreen while a cast session is active.
				castButton.setVisibility(fullscreen && CastManager.getInstance().isCasting() ? View.VISIBLE : View.GONE);
			}
		}
		
		if (eventListener != null && changed) {
			eventListener.onFullscreenChanged(fullscreen);
		}
	}

	@Override
	public final void onCastAvailabilityChanged(boolean castPresent) {
		if (CastManager.isAvailable()) {
			if (castButton != null) {
				// The castPresent argument stands in for the isCasting check that
				// updateFullscreenButton uses.
				castButton.setVisibility(isPlayerFullscreen() && castPresent ? View.VISIBLE : View.GONE);
			}
		}
	}

	private void togglePlayPause() {
		if (player != null) {
			if (player.isPlaying()) {
				player.pause();
			} else {
				player.start();
			}
			updatePlayPauseButton();
		}
	}
	
	private boolean isPlayerFullscreen()
	{
		return (player != null && player.isFullscreen());
	}
	
	/**
	 * The new setting is applied to the buttons at once.
	 */
	void setFullscreenButtonEnabled(boolean enabled) {
		fullscreenEnabled = enabled;
		updateFullscreenButton();
	}
	
	private void populateResolutionMenu() {
		// Needs both the popup and the labels, and fills rows only when the popup content is a
		// LinearLayout.
		if (qualityDialog == null) return;
		if (resolutionLabels == null) return;
		
		View layout_view = qualityDialog.layout.content;
		if (layout_view instanceof LinearLayout) {
			
			LinearLayout layout = (LinearLayout) layout_view;
			
			int count = layout.getChildCount();
			
			LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			
			// Keeps the first child and replaces every other one, so repeated calls do not
			// duplicate rows.
			layout.removeViews(1, count - 1);
			
			for (String label : resolutionLabels) {
				TextView item = new TextView(qualityDialog.getContext());
				item.setPadding(0, 1, 0, 1);
				item.setGravity(Gravity.CENTER);
				item.setText(label);
				item.setLayoutParams(itemParams);
				// Rows use this view as click listener, which routes a choice to the TextView
				// branch of onClick.
				item.setOnClickListener(this);
				
				layout.addView(item);
			}
		}
	}
	
	/**
	 * Overridable entry point; the final applyResolutionList does the work.
	 */
	protected void setResolutionList(List<Integer> resolutions) {
		applyResolutionList(resolutions);
	}
	
	protected final void applyResolutionList(List<Integer> resolutions) {
		if (resolutions == null) {
			this.resolutionLabels = null;
			if (qualityButton != null) {
				qualityButton.setVisibility(View.GONE);
			}
		} else {
			showKbps = false;
			
			if (qualityButton != null) {
				qualityButton.setVisibility(View.VISIBLE);
			}
			
			// Example: [360, 0, 720, 1080] sorts to [1080, 720, 360, 0], then auto moves first to
			// give [0, 1080, 720, 360] and labels auto, "1080", "720", "360".
			ArrayList<Integer> resolutionsList = new ArrayList<Integer>(resolutions);
			// Sort in decreasing order
			Collections.sort(resolutionsList, Collections.<Integer>reverseOrder());
			
			// Move Auto (0) to the first position
			int pos = resolutionsList.indexOf(0);
			// indexOf gives -1 with no auto entry and 0 when it already leads; only a later
			// position is moved.
			if (pos > 0) {
				resolutionsList.remove(pos);
				resolutionsList.add(0, 0);
			}
			
			// Set resolution label text
			final int count = resolutionsList.size();
			this.resolutionLabels = new ArrayList<String>(count);
			for (int currentResolution, i = 0; i < count; i++) {
				currentResolution = resolutionsList.get(i);
				if (currentResolution == 0) {
					resolutionLabels.add(autoLabel);
				} else if (showKbps) {
					// onClick strips " Kbps" before parsing, so these labels still map back to
					// numbers.
					resolutionLabels.add(Integer.toString(currentResolution) + " Kbps");
				} else {
					resolutionLabels.add(Integer.toString(currentResolution));
				}
			}
			
			populateResolutionMenu();
		}
	}

	/**
	 * Sets the selected resolution shown on the quality button.
	 */
	void setSelectedResolution(int resolution) {
		selectedResolution = resolution;
		
		if (qualityButton != null) {
			// Zero or a negative value shows the auto label.
			if (resolution <= 0) {
				qualityButton.setText(autoLabel);
			} else if (showKbps) {
				qualityButton.setText(String.valueOf(resolution) + " Kbps");
			} else {
				qualityButton.setText(String.valueOf(resolution));
			}
			
			// 720 and above gets the HD icon on the right; lower values clear all compound
			// drawables.
			if (resolution >= 720) {
				qualityButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_video_ctrl_hd_invert, 0);
			} else {
				qualityButton.setCompoundDrawables(null, null, null, null);
			}
		}
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		// Next and previous enable only with a click listener; updateButtonStates runs last so
		// controls the player cannot serve stay disabled even when enabling.
		if (playButton != null) playButton.setEnabled(enabled);
		if (pauseButton != null) pauseButton.setEnabled(enabled);
		if (fastForwardButton != null) fastForwardButton.setEnabled(enabled);
		if (rewindButton != null) rewindButton.setEnabled(enabled);
		if (nextButton != null) nextButton.setEnabled(enabled && nextClickListener != null);
		if (previousButton != null) previousButton.setEnabled(enabled && previousClickListener != null);
		if (seekBar != null) seekBar.setEnabled(enabled);
		if (qualityButton != null) qualityButton.setEnabled(enabled);
		if (stretchButton != null) stretchButton.setEnabled(enabled);
		if (shrinkButton != null) shrinkButton.setEnabled(enabled);
		updateButtonStates();
		super.setEnabled(enabled);
	}
	
	@Override
	public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
		super.onInitializeAccessibilityEvent(event);
		event.setClassName(VideoControls.class.getName());
	}

	@Override
	public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
		super.onInitializeAccessibilityNodeInfo(info);
		info.setClassName(VideoControls.class.getName());
	}
	
	/**
	 * A null listener leaves its button disabled.
	 */
	final void updateNavigationButtons() {
		if (nextButton != null) {
			nextButton.setOnClickListener(nextClickListener);
			nextButton.setEnabled(nextClickListener != null);
		}
		if (previousButton != null) {
			previousButton.setOnClickListener(previousClickListener);
			previousButton.setEnabled(previousClickListener != null);
		}
	}
	
	/**
	 * Visibility changes only outside live mode with a playlist; the value is stored either way
	 * for bindViews.
	 */
	public void setHasNext(boolean hasNext) {
		this.hasNext = hasNext;
		if (nextButton != null) {
			if (!liveMode && hasPlaylist) {
				nextButton.setVisibility(hasNext ? View.VISIBLE : View.GONE);
			}
		}
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		// Branches are tried in order, so the final TextView branch only catches views not matched
		// by the earlier checks.
		if (id == R.id.video_ctrl_play_btn || id == R.id.video_ctrl_pause_btn) {
			togglePlayPause();
			showControls(3000);
		} else if (id == R.id.video_ctrl_fullscreen_stretch_btn || id == R.id.video_ctrl_fullscreen_shrink_btn) {
			if (player != null) {
				player.onFullscreenButtonClicked();
			}
			showControls(3000);
		} else if (id == R.id.video_ctrl_rewind_btn) {
			if (player != null) {
				int pos = player.getCurrentPosition();
				// Rewind steps back 10 seconds and fast forward jumps 15 seconds from the current
				// position.
				pos -= 10 * 1000;
				player.seekTo(pos);
				updateProgress();
				showControls(3000);
			}
		} else if (view == fastForwardButton) {
			if (player != null) {
				int pos = player.getCurrentPosition();
				pos += 15 * 1000;
				player.seekTo(pos);
				updateProgress();
				showControls(3000);
			}
		} else if (id == R.id.video_ctrl_quality_btn) {
			int[] locinwin = new int[2];
			
			view.getLocationInWindow(locinwin);
			// The popup anchor is the button's horizontal centre; vertically it is the seek bar's
			// top plus the flag padding, or the button's top when there is no seek bar.
			final int anchorX  = locinwin[0] + (view.getMeasuredWidth() / 2);
			final int anchorY;
			
			if (seekBar != null) {
				int[] seekWinLoc = new int[2];
				seekBar.getLocationInWindow(seekWinLoc);
				
				float y_padding = getResources().getDimension(R.dimen.video_ctrl_quality_dialog_flag_padding);
				anchorY = seekWinLoc[1] + (int) y_padding;
			} else {
				anchorY = locinwin[1];
			}
			
			if (qualityDialog == null) {
				qualityDialog = new PopupDialog.Builder(activity, R.layout.video_quality)
					.setWidth(LayoutParams.WRAP_CONTENT)
					.setArrow(PopupDialog.BOTTOM, R.drawable.video_ctrl_quality_dialog_flag, R.dimen.video_ctrl_quality_dialog_flag_padding)
					.setAnchor(anchorX, anchorY, R.dimen.video_ctrl_quality_dialog_flag_padding)
					.create();
				populateResolutionMenu();
			}
			
			// A press within 250 ms of the popup's cancelTime does not reopen it but sets
			// qualityDialogPending, so the next press opens it regardless of timing.
			if (!qualityDialog.isShowing() && (qualityDialogPending || (SystemClock.elapsedRealtime() - qualityDialog.cancelTime) >= 250L)) {
				qualityDialogPending = false;
				qualityDialog.positionAt(anchorX, anchorY, R.dimen.video_ctrl_quality_dialog_flag_padding);
				qualityDialog.show();
			} else {
				qualityDialogPending = true;
			}
			
			showControls(3000);
		} else if (view instanceof TextView) {
			// "720 Kbps" becomes 720; the auto label matches ignoring case, and any text that
			// fails to parse falls back to 0, meaning auto.
			final String label = ((TextView) view).getText().toString().replace(" Kbps", "");
			int res = 0;
			
			if (label.equalsIgnoreCase(autoLabel)) {
				res = 0;
			} else {
				try {
					res = Integer.parseInt(label);
				} catch (NumberFormatException e) {
					res = 0;
				}
			}
			
			// The player is asked to switch only when a player is set and the choice differs; the
			// popup is dismissed in any case.
			if (player != null && res != selectedResolution) {
				setSelectedResolution(res);
				player.selectResolution(res);
			}
			
			if (qualityDialog != null) {
				qualityDialog.dismiss();
			}
			
			showControls(3000);
		}
	}

	public void setEventListener(ControlsListener listener) {
		eventListener = listener;
	}
	
}
