/*
 * View that calls its OnDrawListener just before each draw, but only while the view is shown and
 * its window is visible.
 */
package com.sellalia.common.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

public class OnDrawView extends View {
	private OnDrawListener listener;

	public OnDrawView(Context context) {
		super(context);
	}

	public OnDrawView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public OnDrawView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnDrawListener(OnDrawListener listener) {
		this.listener = listener;
	}

	@SuppressLint("WrongCall")
	@Override
	protected void onDraw(Canvas canvas) {
		// isShown covers the view and its ancestors; the window check also skips draws while the
		// whole window is hidden.
		if (listener != null && isShown() && getWindowVisibility() == View.VISIBLE) {
			listener.onDrawn();
		}
		super.onDraw(canvas);
	}

	public interface OnDrawListener {
		public void onDrawn();
	}
}
