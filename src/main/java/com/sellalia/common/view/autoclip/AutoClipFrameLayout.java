/*
 * Makes a FrameLayout draw only inside the clip region that an AutoClipWorker computes from the
 * auto-clip views stacked above it. Each constructor creates the worker once super returns.
 * Attach, detach, visibility and layout callbacks are forwarded to the worker, and draw, onDraw
 * and dispatchDraw are handed over to it completely. The worker clips the canvas and then calls
 * back through superDraw, superOnDraw or superDispatchDraw, whose super calls skip these overrides
 * and so do not recurse into the worker.
 */
package com.sellalia.common.view.autoclip;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class AutoClipFrameLayout extends FrameLayout implements AutoClipViewDef {

	private AutoClipWorker<AutoClipFrameLayout> autoClipWorker;

	public AutoClipFrameLayout(Context context) {
		super(context);
		init();
	}

	public AutoClipFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public AutoClipFrameLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Runs after the super constructor, so the worker field is null until then.
	 */
	private void init() {
		autoClipWorker = new AutoClipWorker<AutoClipFrameLayout>(this);
	}

	@Override
	public void setAutoClipInsetPosition(int position) {
		// If the worker has already seen a layout, it recomputes the inset immediately; otherwise
		// the new position waits for the first onLayout.
		autoClipWorker.setInsetPosition(position);
	}

	@Override
	public void setAutoClipInsetPadding(int padding) {
		// For example, with the view at window y 20 and position TOP, a padding of 8 gives an
		// inset of 28 on the next layout.
		autoClipWorker.setInsetPadding(padding);
	}

	@Override
	public void setAutoClipMaskEnabled(boolean enabled) {
		autoClipWorker.setMaskEnabled(enabled);
	}

	public AutoClipWorker<?> getAutoClipWorker() {
		return autoClipWorker;
	}

	/*
	 * Base overrides.
	 */

	@Override
	protected void onAttachedToWindow() {
		// The worker links itself to the nearest auto-clip workers behind and above before the
		// base attach runs.
		autoClipWorker.onAttachedToWindow();
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		autoClipWorker.onDetachedFromWindow();
	}

	@Override
	public void setVisibility(int visibility) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) autoClipWorker.onVisibilityChanged(this, visibility);
		super.setVisibility(visibility);
	}

	@TargetApi(Build.VERSION_CODES.FROYO)
	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		autoClipWorker.onVisibilityChanged(changedView, visibility);
		super.onVisibilityChanged(changedView, visibility);
	}

	@SuppressLint("WrongCall")
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// Super runs first, so the worker reads the location and size from this layout pass. A
		// change in either marks every worker behind for a clip update.
		super.onLayout(changed, left, top, right, bottom);
		autoClipWorker.onLayout();
	}

	@SuppressLint("WrongCall")
	@Override
	public void draw(Canvas canvas) {
		// There is no super call here: the worker clips the canvas and calls superDraw itself, or
		// skips drawing entirely when the clip has no overlap.
		autoClipWorker.draw(canvas);
	}

	@SuppressLint("WrongCall")
	@Override
	protected void onDraw(Canvas canvas) {
		autoClipWorker.onDraw(canvas);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		autoClipWorker.dispatchDraw(canvas);
	}

	@SuppressLint("WrongCall")
	@Override
	public void superDraw(Canvas canvas) {
		super.draw(canvas);
	}

	@SuppressLint("WrongCall")
	@Override
	public void superOnDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	@SuppressLint("WrongCall")
	@Override
	public void superDispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
	}

}
