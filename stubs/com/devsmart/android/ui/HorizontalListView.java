/*
 * Stand-in for com.devsmart.android.ui.HorizontalListView (the devsmart horizontal list, in the
 * fork the app uses: a scroll listener, HorizontalListView.a_2, and a position helper, b_2 held in
 * field e; those obfuscated names are the ones the app's code uses). A working AdapterView that
 * lays its adapter's views out side by side, recycles them, scrolls and flings horizontally and
 * reports item clicks.
 */
package com.devsmart.android.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.LinkedList;
import java.util.Queue;

public class HorizontalListView extends AdapterView<ListAdapter>
{
	/** Told of every touch scroll (with its event) and of every other position change (event null). */
	public interface a_2
	{
		void onScrolled(int firstVisibleItem, MotionEvent event);
	}

	/** Moves the list so that an item is the first one shown. */
	public class b_2
	{
		public void a(int index)
		{
			smoothScrollToPosition(index);
		}
	}

	/** The list's position helper, created lazily by its users. */
	public b_2 e;

	private ListAdapter adapter;
	private int leftViewIndex = -1;
	private int rightViewIndex;
	private int currentX;
	private int nextX;
	private int maxX = Integer.MAX_VALUE;
	private int displayOffset;
	private int pendingSelection = -1;
	private int lastReportedFirst = -1;
	private boolean dataChanged;
	private boolean notifyingScroll;
	private Scroller scroller;
	private GestureDetector gesture;
	private final Queue<View> removedViewQueue = new LinkedList<View>();
	private a_2 onScrolledListener;

	private final DataSetObserver dataObserver = new DataSetObserver()
	{
		@Override
		public void onChanged()
		{
			synchronized(HorizontalListView.this)
			{
				dataChanged = true;
			}
			invalidate();
			requestLayout();
		}

		@Override
		public void onInvalidated()
		{
			reset();
			invalidate();
			requestLayout();
		}
	};

	private final Runnable layoutRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			requestLayout();
		}
	};

	public HorizontalListView(Context context)
	{
		super(context);
		init(context);
	}

	public HorizontalListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}

	private void init(Context context)
	{
		scroller = new Scroller(context);
		gesture = new GestureDetector(context, gestureListener);
	}

	public void setOnScrolledListener(a_2 listener)
	{
		onScrolledListener = listener;
	}

	@Override
	public ListAdapter getAdapter()
	{
		return adapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter)
	{
		if(this.adapter != null)
		{
			this.adapter.unregisterDataSetObserver(dataObserver);
		}
		this.adapter = adapter;
		if(adapter != null)
		{
			adapter.registerDataSetObserver(dataObserver);
		}
		reset();
	}

	@Override
	public View getSelectedView()
	{
		return null;
	}

	/** Shows the item at position first (at once). */
	@Override
	public void setSelection(int position)
	{
		scroller.forceFinished(true);
		if(getChildCount() > 0)
		{
			nextX = Math.max(0, position) * getChildAt(0).getMeasuredWidth();
			pendingSelection = -1;
		}
		else
		{
			pendingSelection = position;
		}
		requestLayout();
	}

	void smoothScrollToPosition(int position)
	{
		if(getChildCount() == 0)
		{
			setSelection(position);
			return;
		}
		int target = Math.max(0, position) * getChildAt(0).getMeasuredWidth();
		if(maxX != Integer.MAX_VALUE)
		{
			target = Math.min(target, maxX);
		}
		scroller.forceFinished(true);
		scroller.startScroll(nextX, 0, target - nextX, 0);
		requestLayout();
	}

	private synchronized void reset()
	{
		leftViewIndex = -1;
		rightViewIndex = 0;
		displayOffset = 0;
		currentX = 0;
		nextX = 0;
		maxX = Integer.MAX_VALUE;
		lastReportedFirst = -1;
		scroller.forceFinished(true);
		removeAllViewsInLayout();
		requestLayout();
	}

	private void addAndMeasureChild(View child, int viewPos)
	{
		LayoutParams params = child.getLayoutParams();
		if(params == null)
		{
			params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		}
		addViewInLayout(child, viewPos, params, true);
		child.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST),
				MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.AT_MOST));
	}

	@Override
	protected synchronized void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);
		if(adapter == null)
		{
			return;
		}
		if(dataChanged)
		{
			// rebuilt from the first item, then moved back to where it was
			int oldCurrentX = currentX;
			reset();
			nextX = oldCurrentX;
			dataChanged = false;
		}
		if(scroller.computeScrollOffset())
		{
			nextX = scroller.getCurrX();
		}
		if(nextX <= 0)
		{
			nextX = 0;
			scroller.forceFinished(true);
		}
		if(nextX >= maxX)
		{
			nextX = maxX;
			scroller.forceFinished(true);
		}

		int dx = currentX - nextX;
		removeNonVisibleItems(dx);
		fillList(dx);
		positionItems(dx);
		currentX = nextX;

		if(pendingSelection >= 0 && getChildCount() > 0)
		{
			int position = pendingSelection;
			pendingSelection = -1;
			setSelection(position);
			return;
		}
		if(!scroller.isFinished())
		{
			post(layoutRunnable);
		}
		int first = leftViewIndex + 1;
		if(first != lastReportedFirst)
		{
			lastReportedFirst = first;
			reportScrolled(null);
		}
	}

	private void fillList(int dx)
	{
		int edge = 0;
		View child = getChildAt(getChildCount() - 1);
		if(child != null)
		{
			edge = child.getRight();
		}
		fillListRight(edge, dx);

		edge = 0;
		child = getChildAt(0);
		if(child != null)
		{
			edge = child.getLeft();
		}
		fillListLeft(edge, dx);
	}

	private void fillListRight(int rightEdge, int dx)
	{
		int count = adapter.getCount();
		while(rightEdge + dx < getWidth() && rightViewIndex < count)
		{
			View child = adapter.getView(rightViewIndex, removedViewQueue.poll(), this);
			addAndMeasureChild(child, -1);
			rightEdge += child.getMeasuredWidth();
			if(rightViewIndex == count - 1)
			{
				maxX = Math.max(0, currentX + rightEdge - getWidth());
			}
			rightViewIndex++;
		}
	}

	private void fillListLeft(int leftEdge, int dx)
	{
		while(leftEdge + dx > 0 && leftViewIndex >= 0)
		{
			View child = adapter.getView(leftViewIndex, removedViewQueue.poll(), this);
			addAndMeasureChild(child, 0);
			leftEdge -= child.getMeasuredWidth();
			leftViewIndex--;
			displayOffset -= child.getMeasuredWidth();
		}
	}

	private void removeNonVisibleItems(int dx)
	{
		View child = getChildAt(0);
		while(child != null && child.getRight() + dx <= 0)
		{
			displayOffset += child.getMeasuredWidth();
			removedViewQueue.offer(child);
			removeViewInLayout(child);
			leftViewIndex++;
			child = getChildAt(0);
		}

		child = getChildAt(getChildCount() - 1);
		while(child != null && child.getLeft() + dx >= getWidth())
		{
			removedViewQueue.offer(child);
			removeViewInLayout(child);
			rightViewIndex--;
			child = getChildAt(getChildCount() - 1);
		}
	}

	private void positionItems(int dx)
	{
		if(getChildCount() > 0)
		{
			displayOffset += dx;
			int left = displayOffset;
			for(int i = 0; i < getChildCount(); i++)
			{
				View child = getChildAt(i);
				int childWidth = child.getMeasuredWidth();
				child.layout(left, 0, left + childWidth, child.getMeasuredHeight());
				left += childWidth;
			}
		}
	}

	private void reportScrolled(MotionEvent event)
	{
		if(onScrolledListener != null && !notifyingScroll)
		{
			notifyingScroll = true;
			try
			{
				onScrolledListener.onScrolled(leftViewIndex + 1, event);
			}
			finally
			{
				notifyingScroll = false;
			}
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		boolean handled = super.dispatchTouchEvent(ev);
		handled |= gesture.onTouchEvent(ev);
		return handled;
	}

	private final GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener()
	{
		@Override
		public boolean onDown(MotionEvent e)
		{
			scroller.forceFinished(true);
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
		{
			synchronized(HorizontalListView.this)
			{
				scroller.fling(nextX, 0, (int) -velocityX, 0, 0, maxX, 0, 0);
			}
			requestLayout();
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
		{
			synchronized(HorizontalListView.this)
			{
				nextX += (int) distanceX;
			}
			requestLayout();
			reportScrolled(e2);
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e)
		{
			Rect viewRect = new Rect();
			for(int i = 0; i < getChildCount(); i++)
			{
				View child = getChildAt(i);
				viewRect.set(child.getLeft(), child.getTop(), child.getRight(), child.getBottom());
				if(viewRect.contains((int) e.getX(), (int) e.getY()))
				{
					int position = leftViewIndex + 1 + i;
					performItemClick(child, position, adapter.getItemId(position));
					break;
				}
			}
			return true;
		}
	};
}
