package com.sellalia.common.view.autoclip;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

/**
 * Clips a view's drawing to its window frame and to the mask of the auto clip view drawn above it.
 * Workers form a doubly linked chain in draw order.
 */
public class AutoClipWorker <V extends View & AutoClipViewDef> {

	public static final int INSET_POSITION_TOP = 1;
	public static final int INSET_POSITION_RIGHT = 2;
	public static final int INSET_POSITION_BOTTOM = 3;
	public static final int INSET_POSITION_LEFT = 4;

	/**
	 * Sentinel; the first layout with a known inset position registers as a change and notifies
	 * the views behind.
	 */
	private static final int UNDEFINED_INSET_SIZE = Integer.MIN_VALUE;
	private static final int LOCATION_X = 0;
	private static final int LOCATION_Y = 1;

	/** the view being managed by this worker. */
	private V view;

	/** defines which side of the screen the view's inset is clipped to. */
	private int insetPosition;
	/** defines the width of the view's inset, in pixels. */
	private int insetSize;
	/** defines the view's inset padding, in pixels. */
	private int insetPadding;
	/** defines whether the area defined to be non-visible will be enabled or disabled. */
	private boolean maskEnabled;

	/** clip applied to this view's canvas when drawing. */
	private Rect drawClip;
	/** clip applied to the view drawn behind this one. */
	private Rect maskClip;

	/** whether or not this view is visible onscreen */
	private boolean viewVisible;

	/** whether an update to the drawClip is needed. */
	private boolean drawClipUpdateNeeded;
	/** whether or an update to the maskClip is needed. */
	private boolean maskClipUpdateNeeded;
	/** whether or not this view's drawClip is not intersecting with anything at all. */
	private boolean fullyClipped;

	/** whether or not this view is currently being drawn clipped - used to pass nested draw calls through. */
	private boolean drawingClippedCanvas;
	/** whether or not onLayout() has been called by android. */
	private boolean layoutCalled;
	/** this view's width. */
	private int width;
	/** this view's height. */
	private int height;
	/** the view whose maskClip clips the canvas from being drawn on this one. */
	private AutoClipWorker<?> viewDrawnBehind;
	/** this view's maskClip should clip whatever content is drawn on the canvas from being drawn on the view stored here. */
	private AutoClipWorker<?> viewDrawnAbove;

	/**
	 * Window position from the latest getLocationInWindow call; onLayout records and then reads
	 * it.
	 */
	private int tempLocation[] = new int[2];
	private Rect tempRect = new Rect();

	AutoClipWorker(V v) {
		this.view = v;
		drawClip = new Rect();
		maskClip = new Rect();
		insetSize = UNDEFINED_INSET_SIZE;
		maskEnabled = true;
		insetPosition = INSET_POSITION_LEFT;
		drawClipUpdateNeeded = true;
		maskClipUpdateNeeded = true;
	}

	AutoClipWorker(V v, int insetPosition) {
		this(v);
		this.insetPosition = insetPosition;
	}

	@SuppressLint("WrongCall")
	void setInsetPosition(int position) {
		this.insetPosition = position;
		// Before the first layout the value is only stored; afterwards the inset is recomputed at
		// once.
		if (layoutCalled) onLayout();
	}

	@SuppressLint("WrongCall")
	void setInsetPadding(int padding) {
		this.insetPadding = padding;
		if (layoutCalled) onLayout();
	}

	/** Sets whether or not this view will be allowed to draw its own maskClip. */
	void setMaskEnabled(boolean enabled) {
		// Only a real change flags the views behind; the invalidate is serialized on this worker's
		// drawClip lock.
		if (enabled != maskEnabled) {
			maskEnabled = enabled;
			maskClipUpdateNeeded = true;
			// invalidate.
			if (viewDrawnBehind != null) {
				synchronized (drawClip) {
					viewDrawnBehind.view.invalidate();
				}
				viewDrawnBehind.notifyClipUpdateNeeded();
			}
		}
	}

	/** After being attached, looks for other auto clip views behind and above and links this worker between them. */
	void onAttachedToWindow() {
		viewDrawnBehind = getAutoClipViewDrawnBehind(view);
		viewVisible = view.getVisibility() == View.VISIBLE;

		// attach this new view to the tree.
		if (viewDrawnBehind == null) {
			// With no worker behind, this one only looks for the worker drawn above it.
			viewDrawnAbove = getAutoClipViewDrawnAbove(view);
		} else {
			viewDrawnAbove = getAutoClipViewDrawnAbove(view);
			// attach this new view to the tree.
			if (viewDrawnBehind.viewDrawnAbove != null && viewDrawnAbove != null
					&& viewDrawnBehind.viewDrawnAbove != viewDrawnAbove
					&& viewDrawnBehind.viewDrawnAbove != this) {
				// get latest view drawn above possible and attach its viewDrawnBehind
				// to this view's viewDrawnAbove.
				AutoClipWorker<?> latestViewDrawnAbove = viewDrawnAbove;
				while (latestViewDrawnAbove.viewDrawnAbove != null) {
					latestViewDrawnAbove = latestViewDrawnAbove.viewDrawnAbove;
				}
				// Keeps the behind worker's former above-link by hanging it off the end of this
				// worker's above-chain before that link is replaced.
				latestViewDrawnAbove.viewDrawnAbove = viewDrawnBehind.viewDrawnAbove;
				latestViewDrawnAbove.viewDrawnAbove.viewDrawnBehind = latestViewDrawnAbove;
			}
			viewDrawnBehind.viewDrawnAbove = this;
		}
		// The worker found above now has this one as the worker behind it.
		if (viewDrawnAbove != null) viewDrawnAbove.viewDrawnBehind = this;
	}

	/** Returns the first view drawn behind or null if not found. */
	private static AutoClipWorker<?> getAutoClipViewDrawnBehind(View view) {
		AutoClipViewDef autoClipViewDef = null;

		do {
			ViewParent parent = view.getParent();
			if (parent == null) break;

			// first attempt to find any previous siblings which may
			// be drawn below our view.
			if (parent instanceof ViewGroup) {
				final ViewGroup parentGroup = (ViewGroup) parent;
				// Lower indices draw earlier, so the nearest previous sibling is searched first;
				// only direct children count, not their descendants.
				final int startView = parentGroup.indexOfChild(view) - 1;
				for (int i = startView; i >= 0; --i) {
					View v = parentGroup.getChildAt(i);
					if (v instanceof AutoClipViewDef) {
						autoClipViewDef = (AutoClipViewDef) v;
						break;
					}
				}
			}

			// secondly, check whether the parent itself is an auto clip view,
			// otherwise move up to the parent.
			if (autoClipViewDef == null) {
				// An auto clip ancestor counts as behind, since it draws before its children;
				// otherwise the search climbs a level.
				if (parent instanceof AutoClipViewDef) {
					autoClipViewDef = (AutoClipViewDef) parent;
				} else {
					// keep loop going if autoClipView is still null and
					// the parent is a view.
					if (parent instanceof View) {
						view = (View) parent;
					} else {
						break;
					}
				}
			}
		} while (autoClipViewDef == null);

		// return the worker of the view found; otherwise just return null.
		if (autoClipViewDef != null) {
			return autoClipViewDef.getAutoClipWorker();
		} else {
			return null;
		}
	}

	/** Returns the first view drawn above or null if not found. */
	private static AutoClipWorker<?> getAutoClipViewDrawnAbove(View view) {
		AutoClipViewDef autoClipViewDef = null;

		do {
			ViewParent parent = view.getParent();
			if (parent == null) break;

			// first attempt to find any siblings which may
			// be drawn on top of our view.
			if (parent instanceof ViewGroup) {
				final ViewGroup parentGroup = (ViewGroup) parent;
				final int startView = parentGroup.indexOfChild(view) + 1;
				for (int i = startView, s = parentGroup.getChildCount(); i < s; ++i) {
					// return the first match we find.
					View v = parentGroup.getChildAt(i);
					if (v instanceof AutoClipViewDef) {
						autoClipViewDef = (AutoClipViewDef) v;
						break;
					}
				}
			}

			// secondly, move up to the parent and search its siblings.
			if (autoClipViewDef == null) {
				// break the loop if the parent is not a view.
				if (parent instanceof View == false) break;
				// Unlike the behind search, ancestors themselves never match here.
				view = (View) parent;
			}
		} while (autoClipViewDef == null);

		// return the worker of the view found; otherwise just return null.
		if (autoClipViewDef != null) {
			return autoClipViewDef.getAutoClipWorker();
		} else {
			return null;
		}
	}

	/**
	 * Lint flags the name as a View callback; this class is not a View, so there is no super to
	 * call.
	 */
	@SuppressLint("MissingSuperCall")
	void onDetachedFromWindow() {
		// remove the links.
		if (viewDrawnBehind != null) viewDrawnBehind.viewDrawnAbove = viewDrawnAbove;
		if (viewDrawnAbove != null) viewDrawnAbove.viewDrawnBehind = viewDrawnBehind;
		// unset the given parameters.
		viewDrawnBehind = viewDrawnAbove = null;
	}

	/** Sets this view as being visible/not visible in order to account for visibility changes during runtime. */
	void onVisibilityChanged(View changedView, int visibility) {
		// check for repeat notifications and bring the input view's visibility state in boolean form.
		boolean viewNowVisible = visibility == View.VISIBLE;
		// GONE and INVISIBLE both count as not visible, so switching between them does nothing.
		if (viewNowVisible == viewVisible) return;

		// set the visibility and mark the view's stencil as needing a layout update.
		viewVisible = viewNowVisible;
		maskClipUpdateNeeded = true;

		// mark the view below as needing a layout update.
		// (i.e. this view has just disappeared onscreen or has now showed
		//  on the view below).

		if (viewDrawnBehind != null) {
			synchronized (drawClip) {
				viewDrawnBehind.view.invalidate();
			}
			viewDrawnBehind.notifyClipUpdateNeeded();
		}
	}

	/** After receiving an "onLayout(...)" call, this method is called to recompute the inset size and notify the views behind of a clip change. */
	void onLayout() {
		layoutCalled = true;
		view.getLocationInWindow(tempLocation);
		int newViewWidth = view.getWidth();
		int newViewHeight = view.getHeight();

		int originalInsetSize = this.insetSize;
		switch (insetPosition) {
			// e.g. window x 40, padding 10: LEFT gives 50; RIGHT with width 300 gives 330. The
			// new width and height are used here.
			case INSET_POSITION_TOP:	this.insetSize = tempLocation[LOCATION_Y] + insetPadding; break;
			case INSET_POSITION_RIGHT:	this.insetSize = tempLocation[LOCATION_X] + newViewWidth - insetPadding; break;
			case INSET_POSITION_BOTTOM:	this.insetSize = tempLocation[LOCATION_Y] + newViewHeight - insetPadding; break;
			case INSET_POSITION_LEFT:	this.insetSize = tempLocation[LOCATION_X] + insetPadding; break;
			default: this.insetSize = UNDEFINED_INSET_SIZE; break;
		}

		if (originalInsetSize != this.insetSize || newViewWidth != this.width || newViewHeight != this.height) {
			this.width = newViewWidth;
			this.height = newViewHeight;
			notifyClipUpdateNeeded();
		}
	}

	void draw(Canvas canvas) {
		// Set so the onDraw and dispatchDraw calls made inside superDraw pass straight through
		// without clipping again.
		drawingClippedCanvas = true;

		// checks and updates this view's draw clip region.
		if (drawClipUpdateNeeded) updateDrawClip();

		// draw the current view with the canvas clipped (if only the
		// visible parts of the view to be drawn onscreen).
		// otherwise don't draw this view at all (i.e. if its draw region
		// is completely off-screen).
		if (fullyClipped == false) {
			view.getLocationInWindow(tempLocation);
			// e.g. window x 120 and left 20 shift the clip by -100 for clipRect; it is shifted
			// back so drawClip stays in window coordinates.
			final int viewOnScreenX = tempLocation[LOCATION_X] - view.getLeft();
			final int viewOnScreenY = tempLocation[LOCATION_Y] - view.getTop();
			synchronized (drawClip) {
				drawClip.offset(-viewOnScreenX, -viewOnScreenY);
				canvas.clipRect(drawClip);
				drawClip.offset(viewOnScreenX, viewOnScreenY);
			}
			view.superDraw(canvas);
		}

		drawingClippedCanvas = false;
	}

	void onDraw(Canvas canvas) {
		// if we're on super-draw, call superOnDraw.
		if (drawingClippedCanvas) {
			view.superOnDraw(canvas);
			return;
		} else {
			drawingClippedCanvas = true;
		}

		// checks and updates this view's draw clip region.
		if (drawClipUpdateNeeded) updateDrawClip();

		// draw the current view with the canvas clipped (if only the
		// visible parts of the view to be drawn onscreen).
		// otherwise don't draw this view at all (i.e. if its draw region
		// is completely off-screen).
		if (fullyClipped == false) {
			view.getLocationInWindow(tempLocation);
			final int viewOnScreenX = tempLocation[LOCATION_X] - view.getLeft();
			final int viewOnScreenY = tempLocation[LOCATION_Y] - view.getTop();
			synchronized (drawClip) {
				drawClip.offset(-viewOnScreenX, -viewOnScreenY);
				canvas.clipRect(drawClip);
				drawClip.offset(viewOnScreenX, viewOnScreenY);
			}
			view.superOnDraw(canvas);
		}

		drawingClippedCanvas = false;
	}

	void dispatchDraw(Canvas canvas) {
		// if we're on super-draw, call superDispatchDraw.
		if (drawingClippedCanvas) {
			view.superDispatchDraw(canvas);
			return;
		} else {
			drawingClippedCanvas = true;
		}

		// checks and updates this view's draw clip region.
		if (drawClipUpdateNeeded) updateDrawClip();

		// draw the current view with the canvas clipped (if only the
		// visible parts of the view to be drawn onscreen).
		// otherwise don't draw this view at all (i.e. if its draw region
		// is completely off-screen).
		if (fullyClipped == false) {
			view.getLocationInWindow(tempLocation);
			final int viewOnScreenX = tempLocation[LOCATION_X] - view.getLeft();
			final int viewOnScreenY = tempLocation[LOCATION_Y] - view.getTop();
			synchronized (drawClip) {
				drawClip.offset(-viewOnScreenX, -viewOnScreenY);
				canvas.clipRect(drawClip);
				drawClip.offset(viewOnScreenX, viewOnScreenY);
			}
			view.superDispatchDraw(canvas);
		}

		drawingClippedCanvas = false;
	}

	/** Updates the draw clip used when drawing the canvas for this view. */
	private void updateDrawClip() {
		drawClipUpdateNeeded = false;

		// update the maskClip of the view above, as that will result in this
		// view's drawClip.
		if (viewDrawnAbove != null && viewDrawnAbove.maskClipUpdateNeeded) viewDrawnAbove.updateMaskClip();

		// set bounds.
		synchronized (drawClip) {
			// if we're in edit mode then skip the lengthy window layout methods and just position according to size.
			if (view.isInEditMode()) {
				// Edit mode uses the view's own window rect, sized by the last layout.
				view.getLocationInWindow(tempLocation);
				drawClip.left = tempLocation[LOCATION_X];
				drawClip.top = tempLocation[LOCATION_Y];
				drawClip.right = drawClip.left + width;
				drawClip.bottom = drawClip.top + height;
			} else {
				view.getWindowVisibleDisplayFrame(drawClip);

				// the top offset is nullified.
				drawClip.top = 0;
			}

			// disclose clip bounds towards blocker above.
			if (viewDrawnAbove != null) {
				// Rect.intersect leaves drawClip unchanged when there is no overlap, and drawing
				// is then skipped. Without a worker above, nothing is clipped away.
				final boolean intersectsRect = drawClip.intersect(viewDrawnAbove.maskClip);
				fullyClipped = (intersectsRect == false);
			} else {
				fullyClipped = false;
			}
		}

		drawClipUpdateNeeded = false;
	}

	private void updateMaskClip() {
		// update the drawClip if necessary.
		if (drawClipUpdateNeeded) updateDrawClip();

		// define the maskClip as this view's draw clip and get the current visible window size.
		synchronized (drawClip) {
			// The mask starts as this view's whole draw clip, so a disabled or hidden view lets
			// the view behind draw across all of it.
			maskClip.set(drawClip);
			view.getWindowVisibleDisplayFrame(tempRect);
		}

		// when masking is enabled, determine clip bounds.
		if (maskEnabled && viewVisible) {
			// subtract the edge that should be taken out of the clip rect itself.
			switch (insetPosition) {
				// e.g. LEFT with frame left 0 and insetSize 50 sets right to 50, so the view
				// behind draws only left of x 50.
				case INSET_POSITION_TOP: 	maskClip.bottom = tempRect.top + insetSize; break;
				case INSET_POSITION_RIGHT:	maskClip.left = tempRect.right - insetSize; break;
				case INSET_POSITION_BOTTOM:	maskClip.top = tempRect.bottom - insetSize; break;
				case INSET_POSITION_LEFT: 	maskClip.right = tempRect.left + insetSize; break;
			}
		}

		maskClipUpdateNeeded = false;
	}

	/**
	 * Start from this view and notify every view drawn behind that
	 * the "clip" bounds need an update.
	 */
	private void notifyClipUpdateNeeded() {
		AutoClipWorker<?> autoClipWorker = this;

		while (true) {
			// Only views behind are marked; views above are untouched. The chain must not loop, or
			// this never ends.
			autoClipWorker.drawClipUpdateNeeded = true;
			autoClipWorker.maskClipUpdateNeeded = true;
			if (autoClipWorker.viewDrawnBehind == null) {
				break;
			}
			synchronized (autoClipWorker.drawClip) {
				autoClipWorker.viewDrawnBehind.view.invalidate();
			}
			autoClipWorker = autoClipWorker.viewDrawnBehind;
		}
	}

}
