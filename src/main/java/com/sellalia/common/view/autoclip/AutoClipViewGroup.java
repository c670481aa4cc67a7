/*
 * Lets a custom ViewGroup clip its drawing against auto-clip views stacked above it by delegating
 * to an AutoClipWorker. The worker is built after super in each constructor and receives attach,
 * detach, visibility and layout events, which keep the chain of workers and their clip flags up to
 * date. Draw calls go to the worker, which clips the canvas and returns through superDraw,
 * superOnDraw and superDispatchDraw.
 */
package com.sellalia.common.view.autoclip;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class AutoClipViewGroup extends ViewGroup implements AutoClipViewDef {

	private AutoClipWorker<AutoClipViewGroup> autoClipWorker;

	public AutoClipViewGroup(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public AutoClipViewGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public AutoClipViewGroup(Context context) {
		super(context);
		init();
	}

	private void init() {
		// Every auto-clip method below dereferences this field, so each constructor must call
		// init.
		autoClipWorker = new AutoClipWorker<AutoClipViewGroup>(this);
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

	public AutoClipWorker<?> getAutoClipWorker() {
		return autoClipWorker;
	}

	/*
	 * Base overrides.
	 */

	@Override
	protected void onAttachedToWindow() {
		// Linking happens before the base attach so neighbouring workers are joined before the
		// view is drawn.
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
		// Called only on versions below FROYO; the worker ignores a report if the stored
		// visibility is already the same.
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
		// ViewGroup's onLayout is abstract, so there is no super call. This method positions no
		// children and only has the worker recompute the inset and size, notifying the workers
		// behind when either changes.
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
		autoClipWorker.onDraw(canvas);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Children are drawn only when the worker finds part of the clip visible; when it is fully
		// clipped, dispatchDraw to children is skipped.
		autoClipWorker.dispatchDraw(canvas);
	}

	@Override
	public void superDraw(Canvas canvas) {
		super.draw(canvas);
	}

	@SuppressLint("WrongCall")
	@Override
	public void superOnDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	@Override
	public void superDispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
	}

}
