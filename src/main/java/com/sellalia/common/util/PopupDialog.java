/*
 * Shows a translucent, undimmed dialog as a popover beside an anchor point, with an optional arrow
 * pointing at it. Builder collects the settings, and create configures the window, sets a
 * PopupLayout as content and calls positionAt. positionAt picks the arrow side from the free
 * screen space and pins the window. PopupLayout then slides the content along the other axis to
 * centre it on the anchor within the screen.
 */
package com.sellalia.common.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.sellalia.common.R;
import com.sellalia.common.view.ModifiedConfigLayoutInflater;

public final class PopupDialog extends Dialog {
	/**
	 * Arrow sides index PopupLayout's arrays; odd values (TOP, BOTTOM) mark arrows that slide
	 * along x and even ones arrows that slide along y, which the side&1 tests rely on.
	 */
	public static final int LEFT = 0;
	public static final int TOP = 1;
	public static final int RIGHT = 2;
	public static final int BOTTOM = 3;

	private Activity activity;
	private boolean cancelable;

	public PopupLayout layout;
	/**
	 * Set to SystemClock.elapsedRealtime on each cancel; zero until then.
	 */
	public long cancelTime;
	public int anchorX, anchorY;

	protected PopupDialog(Activity activity) {
		super(activity, android.R.style.Theme_Translucent_NoTitleBar);
		this.activity = activity;
		setOwnerActivity(activity);
	}

	/**
	 * Both overloads keep the view as layout, so content must be a PopupLayout or the cast throws
	 * ClassCastException; positionAt needs layout to be set first.
	 */
	@Override
	public final void setContentView(View view) {
		super.setContentView(view);
		layout = (PopupLayout)view;
	}

	@Override
	public final void setContentView(View view, android.view.ViewGroup.LayoutParams params) {
		super.setContentView(view, params);
		layout = (PopupLayout)view;
	}

	/**
	 * x and y are the anchor, and offset is a dimension resource id for the gap between anchor and
	 * window. Calling it again re-runs the whole placement, swapping arrows only if the side
	 * changes.
	 */
	public final void positionAt(int x, int y, int offset) {
		/* Select orientation */
		anchorX = x;
		anchorY = y;
		// From here on, y excludes the status bar height, and every later use of y is in that
		// shifted space.
		y -= AppUtils.getStatusBarHeight(activity);

		int[] screenSizePx = AppUtils.getScreenSizePx(activity);
		int screenWidth = screenSizePx[0];
		int screenHeight = screenSizePx[1];
		int centerW = screenWidth/2;
		int centerH = screenHeight/2;

		boolean hasLeft = layout.hasArrow(LEFT);
		boolean hasRight = layout.hasArrow(RIGHT);
		boolean hasTop = layout.hasArrow(TOP);
		boolean hasBottom = layout.hasArrow(BOTTOM);

		/* Free space beside the anchor on the side of each usable arrow, -1 if there is no such arrow */
		boolean useLeft, useTop;
		int coordinate;
		int coordinateOpposite;
		if (!hasLeft && !hasRight) {
			useLeft = true;
			coordinate = -1;
		} else {
			// The right arrow wins when it exists and either there is no left arrow or the anchor
			// lies in the right half. A left arrow puts the popup to the anchor's right, so its
			// free space is screenWidth-x. Top and bottom follow the same rule with centerH.
			useLeft = !(hasRight && (!hasLeft || x >= centerW));
			coordinate = useLeft ? screenWidth-x : x;
		}

		if (!hasTop && !hasBottom) {
			coordinateOpposite = -1;
			useTop = true;
		} else {
			useTop = !(hasBottom && (!hasTop || y >= centerH));
			coordinateOpposite = useTop ? screenHeight-y : y;
		}

		int side;
		if (coordinate >= 0) {
			if (coordinateOpposite >= 0) {
				// Free space is compared as a fraction of each screen dimension. Example on
				// 1080x1920 with all arrows and the anchor at 900,300: right gives 900/1080, about
				// 0.83, and top gives 1620/1920, about 0.84, so side is TOP.
				side = (float)coordinate/screenWidth >= (float)coordinateOpposite/screenHeight ?
						(useLeft ? LEFT : RIGHT) : (useTop ? TOP : BOTTOM);
			} else {
				side = useLeft ? LEFT : RIGHT;
			}
		} else if (coordinateOpposite >= 0) {
			side = useTop ? TOP : BOTTOM;
		} else {
			side = -1;
		}

		PopupLayout popupLayout = layout;
		popupLayout.anchorX = x;
		popupLayout.anchorY = y;
		// Arrow visibility and container margins change only with the side, so repositioning on
		// the same side just moves the arrow and the window.
		if (popupLayout.arrowSide != side) {
			//Update anchor
			popupLayout.arrowSide = side;
			//Initialize layout
			RelativeLayout.LayoutParams containerParams = (RelativeLayout.LayoutParams)popupLayout.container.getLayoutParams();
			if (popupLayout.activeArrow != null) {
				//Reset previous arrow
				popupLayout.activeArrow.setVisibility(View.GONE);
			}
			if (side == -1) {
				popupLayout.activeArrow = null;
				containerParams.setMargins(0, 0, 0, 0);
			} else {
				popupLayout.activeArrow = popupLayout.arrows[side];
				popupLayout.activeArrow.setVisibility(View.VISIBLE);
				// The container gets a margin on the arrow's side equal to that side's pixel
				// offset from setArrow, or 0.
				int arrowOffset = popupLayout.arrowOffsets[side];
				switch (side) {
					case LEFT: containerParams.setMargins(arrowOffset, 0, 0, 0); break;
					case TOP: containerParams.setMargins(0, arrowOffset, 0, 0); break;
					case RIGHT: containerParams.setMargins(0, 0, arrowOffset, 0); break;
					case BOTTOM: containerParams.setMargins(0, 0, 0, arrowOffset); break;
				}
			}
			popupLayout.getMeasuredHeight();
			popupLayout.container.setLayoutParams(containerParams);
		}

		/*
		 * Update arrow coordinate
		 */
		if (popupLayout.activeArrow != null) {
			// The arrows' negative half-size margins make a translation equal to the anchor
			// coordinate centre the arrow on the anchor.
			if ((side&1) == 1) {
				popupLayout.activeArrow.setTranslationX(x);
			} else {
				popupLayout.activeArrow.setTranslationY(y);
			}
		}

		popupLayout.scheduleLayout();

		// Measures against the whole screen so the cases below know the popup size, which the
		// no-arrow case needs to centre it.
		layout.measure(
				View.MeasureSpec.makeMeasureSpec(screenWidth, View.MeasureSpec.AT_MOST),
				View.MeasureSpec.makeMeasureSpec(screenHeight, View.MeasureSpec.AT_MOST));

		Window window = getWindow();
		WindowManager.LayoutParams windowParams = window.getAttributes();
		windowParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		windowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		windowParams.x = 0;
		windowParams.y = 0;

		int offsetPx = activity.getResources().getDimensionPixelOffset(offset);
		// Each side pins the window to the screen edge the arrow faces and offsets it past the
		// anchor by offsetPx; with RIGHT or BOTTOM gravity the offset counts from the right or
		// bottom edge. The sliding axis is stretched to MATCH_PARENT so PopupLayout can clamp the
		// content within it.
		switch (side) {
			case -1:
				windowParams.gravity = Gravity.TOP | Gravity.LEFT;
				windowParams.x = x-layout.getMeasuredWidth()/2;
				windowParams.y = y-layout.getMeasuredHeight()/2;
				break;
			case LEFT:
				windowParams.height = WindowManager.LayoutParams.MATCH_PARENT;
				windowParams.gravity = Gravity.TOP | Gravity.LEFT;
				windowParams.x = x+offsetPx;
				break;
			case TOP:
				windowParams.width = WindowManager.LayoutParams.MATCH_PARENT;
				windowParams.gravity = Gravity.TOP | Gravity.LEFT;
				windowParams.y = y+offsetPx;
				break;
			case RIGHT:
				windowParams.height = WindowManager.LayoutParams.MATCH_PARENT;
				windowParams.gravity = Gravity.TOP | Gravity.RIGHT;
				windowParams.x = screenWidth-x+offsetPx;
				break;
			case BOTTOM:
				windowParams.width = WindowManager.LayoutParams.MATCH_PARENT;
				windowParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
				windowParams.y = screenHeight-y+offsetPx;
				break;
		}
		window.setAttributes(windowParams);
	}

	@Override
	public final void setCancelable(boolean cancelable) {
		this.cancelable = cancelable;
		super.setCancelable(cancelable);
	}

	@Override
	public final boolean dispatchTouchEvent(MotionEvent event) {
		// Any touch the dialog's views leave unconsumed, including the outside touches that
		// create's window flags deliver, cancels a cancelable dialog.
		boolean consumed = super.dispatchTouchEvent(event);
		//Auto-cancel on touch out
		if (cancelable && !consumed) {
			cancel();
		}
		return consumed;
	}

	@Override
	public final void cancel() {
		cancelTime = SystemClock.elapsedRealtime();
		super.cancel();
	}

	/**
	 * Holds the container with the content, plus up to four arrow ImageViews laid out against it
	 * and hidden until positionAt shows one.
	 */
	public static final class PopupLayout extends RelativeLayout {
		private boolean layoutPending;

		View container;
		public View content;
		View activeArrow;
		View[] arrows = new View[4];

		int[] arrowOffsets = new int[4];

		int arrowSide = -1;
		int anchorX, anchorY;

		/**
		 * arrowIds and arrowOffsets need four entries indexed by side; an arrow id of 0 leaves
		 * that side bare, and a contentId of 0 gives an empty FrameLayout.
		 */
		public PopupLayout(Context context, int contentId, int width, int height, int backgroundId, int[] arrowIds, int[] arrowOffsets) {
			super(context);
			setBackgroundDrawable(null);

			/* Add the content view */
			if (contentId == 0) {
				content = new FrameLayout(context);
			} else {
				content = ModifiedConfigLayoutInflater.from(context).inflate(contentId, null);
			}
			if (backgroundId != 0) {
				content.setBackgroundResource(backgroundId);
			}
			LayoutParams contentParams = new LayoutParams(width, height);
			content.setLayoutParams(contentParams);
			container = content;
			container.setId(R.id.overlay_container);
			addView(container);

			/* Add arrows */
			for (int i = 0; i < 4; i++) {
				int arrowId = arrowIds[i];
				if (arrowId != 0) {
					Resources res = context.getResources();
					ImageView arrow = new ImageView(context);
					arrow.setImageResource(arrowId);
					Drawable arrowDrawable = arrow.getDrawable();
					LayoutParams arrowParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					// Each arrow sits beside the container on its side, shifted back by half its
					// breadth so a translation equal to the anchor coordinate centres it, and
					// pulled toward the container by its full depth.
					if ((i&1) == 1) {
						int arrowDepth = arrowDrawable.getIntrinsicHeight();
						int arrowHalfWidth = arrowDrawable.getIntrinsicWidth()/2;
						if (i == TOP) {
							arrowParams.addRule(ABOVE, R.id.overlay_container);
							arrowParams.setMargins(-arrowHalfWidth, 0, 0, -arrowDepth);
						} else {
							arrowParams.addRule(BELOW, R.id.overlay_container);
							arrowParams.setMargins(-arrowHalfWidth, -arrowDepth, 0, 0);
						}
					} else {
						int arrowDepth = arrowDrawable.getIntrinsicWidth();
						int arrowHalfHeight = arrowDrawable.getIntrinsicHeight()/2;
						if (i == LEFT) {
							arrowParams.addRule(LEFT_OF, R.id.overlay_container);
							arrowParams.setMargins(0, -arrowHalfHeight, -arrowDepth, 0);
						} else {
							arrowParams.addRule(RIGHT_OF, R.id.overlay_container);
							arrowParams.setMargins(-arrowDepth, -arrowHalfHeight, 0, 0);
						}
					}
					arrow.setLayoutParams(arrowParams);
					int arrowOffsetId = arrowOffsets[i];
					if (arrowOffsetId != 0) {
						this.arrowOffsets[i] = res.getDimensionPixelOffset(arrowOffsetId);
					}
					arrows[i] = arrow;
					arrow.setVisibility(GONE);
					addView(arrow);
				}
			}
		}

		public final boolean hasArrow(int side) {
			return arrows[side] != null;
		}

		public final View getContent() {
			return content;
		}

		final void scheduleLayout() {
			layoutPending = true;
			requestLayout();
		}

		@Override
		protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// Sizes from the previous pass are read before re-measuring; a change along the
			// sliding axis schedules a re-centring layout.
			int width = getMeasuredWidth();
			int height = getMeasuredHeight();
			int contentWidth = content.getMeasuredWidth();
			int contentHeight = content.getMeasuredHeight();
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			// TOP and BOTTOM slide the content horizontally and LEFT and RIGHT vertically; with no
			// arrow (-1, whose low bit is also 1) it slides both ways.
			boolean horizontal = ((arrowSide&1) == 1 || arrowSide == -1);
			boolean vertical = ((arrowSide&1) != 1 || arrowSide == -1);
			if (horizontal && (getMeasuredWidth() != width || content.getMeasuredWidth() != contentWidth)
					|| vertical && (getMeasuredHeight() != height || content.getMeasuredHeight() != contentHeight)) {
				scheduleLayout();
			}
		}

		@Override
		protected final void onLayout(boolean changed, int l, int t, int r, int b) {
			if (layoutPending) {
				layoutPending = false;
				boolean horizontal = ((arrowSide&1) == 1 || arrowSide == -1);
				boolean vertical = ((arrowSide&1) != 1 || arrowSide == -1);
				int contentTranslationX = horizontal ? clampOffset(anchorX, content.getMeasuredWidth(), getMeasuredWidth()) : 0;
				int contentTranslationY = vertical ? clampOffset(anchorY, content.getMeasuredHeight(), getMeasuredHeight()) : 0;

				container.setTranslationX(contentTranslationX);
				container.setTranslationY(contentTranslationY);
			}
			super.onLayout(changed, l, t, r, b);
		}

		/**
		 * Centres content on the anchor, then clamps it inside 0..maxDimension. Example with max
		 * 1080 and content 400: anchor 500 gives 300; anchor 1000 gives 800, which overflows and
		 * becomes 680; anchor 100 gives -100, which is raised to 0.
		 */
		private static int clampOffset(int clientPosition, int contentDimension, int maxDimension) {
			int offset = clientPosition-contentDimension/2;
			if (offset + contentDimension > maxDimension) {
				offset = maxDimension-contentDimension;
			}
			return offset < 0 ? 0 : offset;
		}
	}

	public static final class Builder {
		private Activity activity;

		private int layoutId;
		private int backgroundId;
		private int[] arrowIds;
		private int[] arrowOffsets;
		private int anchorX;
		private int anchorY;
		private int anchorOffset;
		private boolean cancelable;
		private DialogInterface.OnCancelListener cancelListener;
		private DialogInterface.OnDismissListener dismissListener;
		private DialogInterface.OnKeyListener keyListener;
		private int width;
		private int height;

		public Builder(Activity activity, int layoutId) {
			cancelable = true;
			arrowIds = new int[4];
			arrowOffsets = new int[4];
			width = height = ViewGroup.LayoutParams.WRAP_CONTENT;
			this.activity = activity;
			this.layoutId = layoutId;
		}

		/**
		 * side runs from LEFT to BOTTOM, a drawableId of 0 removes the arrow, and offset is a
		 * dimension resource id for the gap between content and arrow, or 0 for none.
		 */
		public final Builder setArrow(int side, int drawableId, int offset) {
			arrowIds[side] = drawableId;
			arrowOffsets[side] = offset;
			return this;
		}

		public final Builder setAnchor(int x, int y, int offset) {
			anchorX = x;
			anchorY = y;
			anchorOffset = offset;
			return this;
		}

		public final Builder setWidth(int width) {
			this.width = width;
			this.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			return this;
		}

		/**
		 * setContentView must come before positionAt, because positionAt reads and measures
		 * layout.
		 */
		public final PopupDialog create() {
			PopupDialog result = new PopupDialog(activity);
			Window window = result.getWindow();
			window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
			window.addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
			if (cancelable) {
				//Let outside touches reach the dialog so they can cancel it
				window.addFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
						| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
			}
			window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			window.setBackgroundDrawable(null);
			result.setCanceledOnTouchOutside(false);
			result.setCancelable(cancelable);
			result.setOnCancelListener(cancelListener);
			result.setOnDismissListener(dismissListener);
			result.setOnKeyListener(keyListener);
			PopupLayout layout = new PopupLayout(activity, layoutId, width, height, backgroundId, arrowIds, arrowOffsets);
			result.setContentView(layout);
			result.positionAt(anchorX, anchorY, anchorOffset);
			return result;
		}
	}
}
