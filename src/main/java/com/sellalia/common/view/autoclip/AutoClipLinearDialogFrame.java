/*
 * Gives a LinearDialogFrame the same auto-clipping as the other AutoClip views by delegating to an
 * AutoClipWorker bound to this instance. Setters and lifecycle callbacks are passed to the worker,
 * which keeps the worker chain and clip rectangles current. The three draw entry points go to the
 * worker, which clips the canvas and calls back through the super-prefixed methods. The worker's
 * drawing flag makes nested onDraw and dispatchDraw calls, made from inside super.draw, go
 * straight to the base implementations.
 */
package com.sellalia.common.view.autoclip;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.sellalia.common.view.LinearDialogFrame;

public class AutoClipLinearDialogFrame extends LinearDialogFrame implements AutoClipViewDef {

	private AutoClipWorker<AutoClipLinearDialogFrame> autoClipWorker;

	public AutoClipLinearDialogFrame(Context context) {
		super(context);
		init();
	}

	public AutoClipLinearDialogFrame(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public AutoClipLinearDialogFrame(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		// The worker keeps a reference to this view and reads its location, size and visibility
		// from it whenever clips are updated.
		autoClipWorker = new AutoClipWorker<AutoClipLinearDialogFrame>(this);
	}

	@Override
	public void setAutoClipInsetPosition(int position) {
		autoClipWorker.setInsetPosition(position);
	}

	@Override
	public void setAutoClipInsetPadding(int padding) {
		autoClipWorker.setInsetPadding(padding);
	}

	@Override
	public void setAutoClipMaskEnabled(boolean enabled) {
		autoClipWorker.setMaskEnabled(enabled);
	}

	/**
	 * Other workers call this while searching siblings and parents during attach to link
	 * themselves into the chain.
	 */
	public AutoClipWorker<?> getAutoClipWorker() {
		return autoClipWorker;
	}

	/*
	 * Base overrides.
	 */

	@Override
	protected void onAttachedToWindow() {
		autoClipWorker.onAttachedToWindow();
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow() {
		// The base detach runs first; the worker then unlinks itself, joining the workers behind
		// and above directly to each other.
		super.onDetachedFromWindow();
		autoClipWorker.onDetachedFromWindow();
	}

	@Override
	public void setVisibility(int visibility) {
		// Below FROYO, setVisibility also reports to the worker. A repeated report of an unchanged
		// state returns early there, so a second report from onVisibilityChanged has no effect.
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
		super.onLayout(changed, left, top, right, bottom);
		autoClipWorker.onLayout();
	}

	@SuppressLint("WrongCall")
	@Override
	public void draw(Canvas canvas) {
		autoClipWorker.draw(canvas);
	}

	@SuppressLint("WrongCall")
	@Override
	protected void onDraw(Canvas canvas) {
		// While the worker's draw is in progress, this goes straight to super.onDraw; otherwise
		// the worker clips the canvas first and then calls it.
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
