/*
 * Makes a plain View draw only within the region left visible by auto-clip views stacked above it.
 * All state is held in the AutoClipWorker created by every constructor. This class forwards
 * lifecycle, visibility, layout and draw calls to the worker and exposes its super draw methods so
 * the worker can draw once the canvas is clipped. The worker recomputes clips lazily through flags
 * set on layout, visibility or mask changes, and it invalidates the views behind when those
 * change.
 */
package com.sellalia.common.view.autoclip;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

public class AutoClipView extends View implements AutoClipViewDef {

	private AutoClipWorker<AutoClipView> autoClipWorker;

	public AutoClipView(Context context) {
		super(context);
		init();
	}

	public AutoClipView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public AutoClipView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		autoClipWorker = new AutoClipWorker<AutoClipView>(this);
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
		// Toggling the mask invalidates the worker behind and marks it and the whole chain behind
		// it for a clip update; setting the same value does nothing.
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
		// The check is on the running platform version, so on FROYO and later only
		// onVisibilityChanged reports to the worker.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) autoClipWorker.onVisibilityChanged(this, visibility);
		super.setVisibility(visibility);
	}

	@TargetApi(Build.VERSION_CODES.FROYO)
	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		// Visibility is stored as a boolean; any state other than VISIBLE counts as hidden, and
		// only real changes invalidate the view behind.
		autoClipWorker.onVisibilityChanged(changedView, visibility);
		super.onVisibilityChanged(changedView, visibility);
	}

	@SuppressLint("WrongCall")
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// The inset is derived from the window location, for example LEFT at window x 12 with
		// padding 0 gives 12; an unknown position yields the undefined size.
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
		// If dispatchDraw is reached inside the worker's draw, the canvas is already clipped and
		// the call goes directly to super.dispatchDraw.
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
		// This method bypasses this class's dispatchDraw override; routing back through it would
		// re-enter the worker.
		super.dispatchDraw(canvas);
	}

}
