/*
 * Stand-in for the SlidingMenu library's com.slidingmenu.lib.SlidingMenu (a fork of jfeinstein's
 * SlidingMenu with a "top menu" that slides in from the right, window insets listeners and an
 * action bar slide icon). A working FrameLayout: the behind view holds the menu, a CustomViewAbove
 * holds the content and slides right to show the menu (by dragging, or showMenu/showContent/
 * toggle), and the top menu container slides in over everything from the right edge.
 */
package com.slidingmenu.lib;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import com.slidingmenu.lib.actionbar.ActionBarSlideIcon;

import java.util.ArrayList;
import java.util.List;

public class SlidingMenu extends FrameLayout
{
	public static final int SLIDING_WINDOW = 0;
	public static final int SLIDING_CONTENT = 1;

	public static final int TOUCHMODE_MARGIN = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;
	public static final int TOUCHMODE_NONE = 2;

	private static final int ANIMATION_MILLIS = 250;
	private static final int TOUCH_MARGIN_DP = 48;
	private static final float FADE_DEGREE = 0.66f;

	private final FrameLayout behindView;
	private final CustomViewAbove aboveView;
	private final FrameLayout topMenuView;
	private View content;
	private View topMenu;

	private int mode;
	private int touchModeAbove = TOUCHMODE_MARGIN;
	private boolean slidingEnabled = true;
	private int behindWidth = -1;
	private int behindOffset;
	private float behindScrollScale = 0.33f;
	private boolean fadeEnabled = true;
	private int shadowWidth;
	private Drawable shadowDrawable;
	private int leftMargin;
	private int topWidth;
	private boolean dispatchAboveViewClick;
	private boolean slidingWindow;

	private float menuOffset;
	private float topOffset;
	private boolean menuShowing;
	private boolean topMenuShowing;
	private ValueAnimator menuAnimator;
	private ValueAnimator topAnimator;

	private OnOpenListener openListener;
	private OnCloseListener closeListener;
	private OnOpenedListener topOpenedListener;
	private OnClosedListener topClosedListener;
	private ActionBarSlideIcon slideIcon;
	private final List<GlobalWindowInsetListener> insetListeners = new ArrayList<GlobalWindowInsetListener>();
	private final List<View> insetViews = new ArrayList<View>();

	private final int touchSlop;
	private final int minFlingVelocity;
	private final int touchMargin;
	private VelocityTracker velocityTracker;
	private float downX;
	private float downY;
	private float dragStartOffset;
	private boolean canDrag;
	private boolean dragging;
	private boolean quickReturn;

	public SlidingMenu(Context context)
	{
		super(context);
		ViewConfiguration configuration = ViewConfiguration.get(context);
		touchSlop = configuration.getScaledTouchSlop();
		minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
		touchMargin = (int) (TOUCH_MARGIN_DP * context.getResources().getDisplayMetrics().density);

		behindView = new FrameLayout(context);
		aboveView = new CustomViewAbove(context);
		topMenuView = new FrameLayout(context);
		addView(behindView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.LEFT));
		addView(aboveView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(topMenuView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.RIGHT));
		applyMenuOffset(0);
		applyTopOffset(0);
	}

	/** Puts this menu into the activity: around the whole window content or only its content view. */
	public void attachToActivity(Activity activity, int slideStyle)
	{
		if(getParent() != null)
		{
			throw new IllegalStateException("This SlidingMenu appears to already be attached");
		}
		TypedArray a = activity.getTheme().obtainStyledAttributes(new int[] {android.R.attr.windowBackground});
		int background = a.getResourceId(0, 0);
		a.recycle();

		ViewGroup parent;
		View wrapped;
		if(slideStyle == SLIDING_WINDOW)
		{
			parent = (ViewGroup) activity.getWindow().getDecorView();
			wrapped = parent.getChildAt(0);
			if(background != 0)
			{
				wrapped.setBackgroundResource(background);
			}
		}
		else
		{
			parent = (ViewGroup) activity.findViewById(android.R.id.content);
			wrapped = parent.getChildAt(0);
			if(wrapped != null && wrapped.getBackground() == null && background != 0)
			{
				wrapped.setBackgroundResource(background);
			}
		}
		slidingWindow = slideStyle == SLIDING_WINDOW;
		if(wrapped != null)
		{
			parent.removeView(wrapped);
		}
		parent.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		if(wrapped != null)
		{
			setContent(wrapped);
		}
	}

	/**
	 * The new view replaces any earlier content, but the menu keeps its current position; the
	 * SlidingMenu library's setContent also calls showContent, which closes the menu.
	 */
	public void setContent(View view)
	{
		content = view;
		aboveView.removeAllViews();
		aboveView.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public View getContent()
	{
		return content;
	}

	public void setMenu(View view)
	{
		behindView.removeAllViews();
		behindView.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/** Inflates the top (right) menu from a layout; shown at once when showing is true. */
	public void setTopMenu(int layoutRes, boolean showing)
	{
		topMenuView.removeAllViews();
		topMenu = LayoutInflater.from(getContext()).inflate(layoutRes, topMenuView, false);
		topMenuView.addView(topMenu);
		topMenuShowing = showing;
		applyTopOffset(showing ? 1 : 0);
	}

	public View getTopMenu()
	{
		return topMenu;
	}

	/** The child of this menu that holds the top menu (drawn above everything else). */
	public View getTopView()
	{
		return topMenuView;
	}

	public void setMode(int mode)
	{
		// The mode is only stored and is read nowhere in this stub, so the menu always sits on the
		// left and any value is accepted; the SlidingMenu library places the menu on the left, the
		// right or both sides by mode, and throws IllegalStateException for any other value.
		this.mode = mode;
	}

	public void setTouchModeAbove(int touchMode)
	{
		// The value is stored without a check. While the menu is closed, a value other than the
		// three TOUCHMODE constants acts like TOUCHMODE_MARGIN when a touch goes down; the
		// SlidingMenu library throws IllegalStateException for such a value.
		this.touchModeAbove = touchMode;
	}

	public void setSlidingEnabled(boolean enabled)
	{
		this.slidingEnabled = enabled;
	}

	public void setBehindWidth(int width)
	{
		behindWidth = width;
		requestLayout();
	}

	public void setBehindOffsetRes(int resId)
	{
		behindWidth = -1;
		behindOffset = getResources().getDimensionPixelSize(resId);
		requestLayout();
	}

	public void setBehindScrollScale(float scale)
	{
		behindScrollScale = scale;
		applyMenuOffset(menuOffset);
	}

	public void setFadeEnabled(boolean enabled)
	{
		fadeEnabled = enabled;
		applyMenuOffset(menuOffset);
	}

	public void setShadowWidth(int width)
	{
		shadowWidth = width;
		invalidate();
	}

	public void setShadowWidthRes(int resId)
	{
		setShadowWidth(getResources().getDimensionPixelSize(resId));
	}

	public void setShadowDrawable(int resId)
	{
		shadowDrawable = ContextCompat.getDrawable(getContext(), resId);
		invalidate();
	}

	/** Keeps the content this far from the left edge (the menu stays visible beside it). */
	public void setLeftMargin(int margin)
	{
		leftMargin = margin;
		((LayoutParams) aboveView.getLayoutParams()).leftMargin = margin;
		aboveView.requestLayout();
		applyMenuOffset(menuOffset);
	}

	public void setTopWidth(int width)
	{
		topWidth = width;
		requestLayout();
	}

	public void setDispatchAboveViewClickInMenuQuickReturn(boolean dispatch)
	{
		dispatchAboveViewClick = dispatch;
	}

	public void setActionBarSlideIcon(ActionBarSlideIcon icon)
	{
		slideIcon = icon;
		if(icon != null)
		{
			icon.setMenuOpen(menuShowing);
		}
	}

	public void setOnOpenListener(OnOpenListener listener)
	{
		openListener = listener;
	}

	public void setOnCloseListener(OnCloseListener listener)
	{
		closeListener = listener;
	}

	public void setOnTopOpenedListener(OnOpenedListener listener)
	{
		topOpenedListener = listener;
	}

	public void setOnTopClosedListener(OnClosedListener listener)
	{
		topClosedListener = listener;
	}

	public void addWindowInsetsListener(GlobalWindowInsetListener listener)
	{
		if(!insetListeners.contains(listener))
		{
			insetListeners.add(listener);
		}
	}

	/** The view is handed the window insets this menu receives. */
	public void addWindowInsetsListener(View view)
	{
		if(!insetViews.contains(view))
		{
			insetViews.add(view);
		}
	}

	public void removeWindowInsetsListener(GlobalWindowInsetListener listener)
	{
		insetListeners.remove(listener);
	}

	public boolean isMenuShowing()
	{
		return menuShowing;
	}

	public boolean isTopMenuShowing()
	{
		return topMenuShowing;
	}

	public void showMenu()
	{
		setMenuShowing(true, true);
	}

	public void showContent()
	{
		setMenuShowing(false, true);
	}

	public void toggle()
	{
		setMenuShowing(!menuShowing, true);
	}

	public void showTopMenu(boolean show)
	{
		if(topMenu == null || (show == topMenuShowing && topAnimator == null))
		{
			return;
		}
		topMenuShowing = show;
		if(topAnimator != null)
		{
			topAnimator.cancel();
		}
		final boolean opening = show;
		topAnimator = ValueAnimator.ofFloat(topOffset, show ? 1 : 0);
		topAnimator.setDuration(ANIMATION_MILLIS);
		topAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
		{
			@Override
			public void onAnimationUpdate(ValueAnimator animation)
			{
				applyTopOffset((Float) animation.getAnimatedValue());
			}
		});
		topAnimator.addListener(new AnimatorListenerAdapter()
		{
			private boolean canceled;

			@Override
			public void onAnimationCancel(Animator animation)
			{
				canceled = true;
			}

			@Override
			public void onAnimationEnd(Animator animation)
			{
				if(canceled)
				{
					return;
				}
				topAnimator = null;
				if(opening && topOpenedListener != null)
				{
					topOpenedListener.onOpened();
				}
				else if(!opening && topClosedListener != null)
				{
					topClosedListener.onClosed();
				}
			}
		});
		topAnimator.start();
	}

	private void setMenuShowing(boolean show, boolean animate)
	{
		boolean changed = show != menuShowing;
		menuShowing = show;
		if(changed)
		{
			if(show && openListener != null)
			{
				openListener.onOpen();
			}
			else if(!show && closeListener != null)
			{
				closeListener.onClose();
			}
			if(slideIcon != null)
			{
				slideIcon.setMenuOpen(show);
			}
		}
		if(menuAnimator != null)
		{
			menuAnimator.cancel();
			menuAnimator = null;
		}
		float target = show ? 1 : 0;
		if(!animate || menuOffset == target)
		{
			applyMenuOffset(target);
			return;
		}
		menuAnimator = ValueAnimator.ofFloat(menuOffset, target);
		menuAnimator.setDuration(ANIMATION_MILLIS);
		menuAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
		{
			@Override
			public void onAnimationUpdate(ValueAnimator animation)
			{
				applyMenuOffset((Float) animation.getAnimatedValue());
			}
		});
		menuAnimator.start();
	}

	private int getBehindWidth()
	{
		if(behindWidth >= 0)
		{
			return behindWidth;
		}
		return Math.max(0, getWidth() - behindOffset);
	}

	private void applyMenuOffset(float offset)
	{
		menuOffset = offset;
		int width = getBehindWidth();
		aboveView.setTranslationX(offset * width);
		behindView.setTranslationX(-(1 - offset) * width * behindScrollScale);
		behindView.setAlpha(fadeEnabled ? 1 - FADE_DEGREE * (1 - offset) : 1);
		behindView.setVisibility(offset > 0 || leftMargin > 0 ? VISIBLE : INVISIBLE);
		invalidate();
	}

	private void applyTopOffset(float offset)
	{
		topOffset = offset;
		int width = topMenuView.getWidth() > 0 ? topMenuView.getWidth() : getWidth();
		topMenuView.setTranslationX((1 - offset) * width);
		topMenuView.setVisibility(offset > 0 ? VISIBLE : INVISIBLE);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int width = MeasureSpec.getSize(widthMeasureSpec);
		behindView.getLayoutParams().width = behindWidth >= 0 ? behindWidth : Math.max(0, width - behindOffset);
		topMenuView.getLayoutParams().width = topWidth > 0 ? topWidth : LayoutParams.MATCH_PARENT;
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);
		applyMenuOffset(menuOffset);
		applyTopOffset(topOffset);
	}

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime)
	{
		if(child == aboveView && shadowDrawable != null && shadowWidth > 0)
		{
			int edge = (int) (aboveView.getLeft() + aboveView.getTranslationX());
			shadowDrawable.setBounds(edge - shadowWidth, aboveView.getTop(), edge, aboveView.getBottom());
			shadowDrawable.draw(canvas);
		}
		return super.drawChild(canvas, child, drawingTime);
	}

	@Override
	public WindowInsets onApplyWindowInsets(WindowInsets insets)
	{
		if(slidingWindow)
		{
			setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
					insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
		}
		for(View view : new ArrayList<View>(insetViews))
		{
			view.dispatchApplyWindowInsets(insets);
		}
		for(GlobalWindowInsetListener listener : new ArrayList<GlobalWindowInsetListener>(insetListeners))
		{
			listener.onGlobalWindowInsetsUpdated();
		}
		return slidingWindow ? insets.consumeSystemWindowInsets() : insets;
	}

	private float contentEdge()
	{
		return aboveView.getLeft() + aboveView.getTranslationX();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		switch(ev.getActionMasked())
		{
			case MotionEvent.ACTION_DOWN:
				downX = ev.getX();
				downY = ev.getY();
				dragging = false;
				float edge = contentEdge();
				boolean onAbove = downX >= edge;
				quickReturn = menuShowing && onAbove;
				if(!slidingEnabled || touchModeAbove == TOUCHMODE_NONE)
				{
					canDrag = false;
				}
				else if(menuShowing || touchModeAbove == TOUCHMODE_FULLSCREEN)
				{
					canDrag = onAbove;
				}
				else
				{
					canDrag = downX >= edge && downX <= edge + touchMargin;
				}
				dragStartOffset = menuOffset;
				trackVelocity(ev);
				return quickReturn && !dispatchAboveViewClick;
			case MotionEvent.ACTION_MOVE:
				trackVelocity(ev);
				startDragIfNeeded(ev);
				return dragging;
			case MotionEvent.ACTION_UP:
				if(quickReturn && !dragging)
				{
					showContent();
				}
				endTouch();
				return false;
			case MotionEvent.ACTION_CANCEL:
				endTouch();
				return false;
			default:
				return dragging;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		switch(ev.getActionMasked())
		{
			case MotionEvent.ACTION_DOWN:
				return canDrag || quickReturn;
			case MotionEvent.ACTION_MOVE:
				trackVelocity(ev);
				startDragIfNeeded(ev);
				if(dragging)
				{
					int width = Math.max(1, getBehindWidth());
					float offset = dragStartOffset + (ev.getX() - downX) / width;
					applyMenuOffset(Math.max(0, Math.min(1, offset)));
				}
				return true;
			case MotionEvent.ACTION_UP:
				trackVelocity(ev);
				if(dragging)
				{
					velocityTracker.computeCurrentVelocity(1000);
					float velocity = velocityTracker.getXVelocity();
					boolean open = Math.abs(velocity) > minFlingVelocity ? velocity > 0 : menuOffset > 0.5f;
					setMenuShowing(open, true);
				}
				else if(quickReturn)
				{
					showContent();
				}
				endTouch();
				return true;
			case MotionEvent.ACTION_CANCEL:
				if(dragging)
				{
					setMenuShowing(menuOffset > 0.5f, true);
				}
				endTouch();
				return true;
			default:
				return true;
		}
	}

	private void startDragIfNeeded(MotionEvent ev)
	{
		if(!dragging && canDrag)
		{
			float dx = ev.getX() - downX;
			float dy = ev.getY() - downY;
			if(Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy))
			{
				dragging = true;
				if(menuAnimator != null)
				{
					menuAnimator.cancel();
					menuAnimator = null;
				}
				dragStartOffset = menuOffset;
				downX = ev.getX();
				if(getParent() != null)
				{
					getParent().requestDisallowInterceptTouchEvent(true);
				}
			}
		}
	}

	private void trackVelocity(MotionEvent ev)
	{
		if(velocityTracker == null)
		{
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(ev);
	}

	private void endTouch()
	{
		dragging = false;
		canDrag = false;
		quickReturn = false;
		if(velocityTracker != null)
		{
			velocityTracker.recycle();
			velocityTracker = null;
		}
	}

	public interface OnOpenListener
	{
		void onOpen();
	}

	public interface OnCloseListener
	{
		void onClose();
	}

	public interface OnOpenedListener
	{
		void onOpened();
	}

	public interface OnClosedListener
	{
		void onClosed();
	}

	/** Told when this menu has received new window insets. */
	public interface GlobalWindowInsetListener
	{
		void onGlobalWindowInsetsUpdated();
	}
}
