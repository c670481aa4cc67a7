package com.sellalia.common.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.sellalia.common.util.DebugLog;

/**
 * <p>
 * A frame that draws its children and dispatches touch events to them shifted
 * by a translation and, when the content is taller than the available height,
 * by a vertical offset that centers it.
 * <p>
 * Touch events can be intercepted with an {@link OnTouchInterceptListener}.
 */
public class DialogFrame extends FrameLayout {

	public interface OnTouchInterceptListener {
		/**
		 * Callback to intercept all touch events. See {@link View#onTouchEvent}
		 * for details on how to process the event.
		 * 
		 * @param view
		 *            The view invoking the listener
		 * @param event
		 *            The touch event, in the shifted content coordinates
		 * @return true if the event was consumed
		 */
		boolean onInterceptTouchEvent(DialogFrame view, MotionEvent event);
	}

	private OnTouchInterceptListener listener;

	/**
	 * Translation applied when drawing and dispatching touch events
	 */
	private int translateX;
	/**
	 * Translation applied when drawing and dispatching touch events
	 */
	private int translateY;

	/**
	 * Horizontal offset from measuring, always 0
	 */
	private int offsetX;
	/**
	 * Vertical offset from measuring, negative when the content is taller than
	 * the available height
	 */
	private int offsetY;

	public DialogFrame(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public DialogFrame(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DialogFrame(Context context) {
		super(context);
	}

	public void setTouchInterceptListener(OnTouchInterceptListener listener) {
		this.listener = listener;
	}

	/**
	 * These override View's translation properties with integer shifts that move only the
	 * children's drawing and touches. Fractions are truncated, and setting a value does not
	 * invalidate, so callers must trigger the redraw.
	 */
	public float getTranslationX() {
		return translateX;
	}

	public void setTranslationX(float value) {
		this.translateX = (int) value;
	}

	public float getTranslationY() {
		return translateY;
	}

	public void setTranslationY(float value) {
		this.translateY = (int) value;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		// Padding is added to the incoming sizes, so children still get the full available space.
		// Example: 800 px with 20+20 padding becomes 840, leaving children 800.
		int widthSize = MeasureSpec.getSize(widthMeasureSpec) + getPaddingLeft() + getPaddingRight();
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int availableHeight = MeasureSpec.getSize(heightMeasureSpec);
		int heightSize = getPaddingTop() + availableHeight + getPaddingBottom();
		widthMeasureSpec = MeasureSpec.makeMeasureSpec(widthSize, widthMode);
		heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightSize, heightMode);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		offsetX = 0;
		// Example: 800 px available and 1000 measured gives -100, shifting the content up to
		// center its overflow. Content that fits gives 0; the offset is never positive.
		offsetY = Math.min((availableHeight - getMeasuredHeight()) / 2, 0);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		int dx = offsetX + translateX;
		int dy = offsetY + translateY;
		boolean change = dx != 0 || dy != 0;
		if (change) {
			// Undone after drawing, so the parent sees the canvas unchanged.
			canvas.translate(dx, dy);
		}
		super.dispatchDraw(canvas);
		if (change) {
			canvas.translate(-dx, -dy);
		}
	}

	@Override
	public ViewParent invalidateChildInParent(int[] location, Rect dirty) {
		int dx = offsetX + translateX;
		int dy = offsetY + translateY;
		if (dx != 0 || dy != 0) {
			// Child dirty rects get the same shift, so redraws land where the content is actually
			// drawn.
			dirty.offset(dx, dy);
		}
		return super.invalidateChildInParent(location, dirty);
	}

	/*
	 * Touch events
	 */

	@Override
	public boolean dispatchTouchEvent(MotionEvent mev) {
		int dx = offsetX + translateX;
		int dy = offsetY + translateY;
		boolean change = dx != 0 || dy != 0;
		if (change) {
			// The caller owns this MotionEvent, so it is shifted into content coordinates only for
			// the listener and children, then shifted back.
			mev.offsetLocation(-dx, -dy);
		}

		boolean response = false;
		// A listener returning true consumes the event, and the children never see it.
		if (listener != null) {
			response = listener.onInterceptTouchEvent(this, mev);
		}
		if (!response) {
			// An exception from child dispatch is logged, and the event is reported as not
			// handled.
			try {
				response = super.dispatchTouchEvent(mev);
			}
			catch (Exception e) {
				DebugLog.logException(getClass(), "Error dispatching touch event", e);
			}
		}


		if (change) {
			mev.offsetLocation(dx, dy);
		}

		return response;
	}
}
