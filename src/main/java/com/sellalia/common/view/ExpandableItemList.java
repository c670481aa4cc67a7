package com.sellalia.common.view;

import android.animation.Animator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.VelocityTrackerCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;

import com.sellalia.common.R;

import java.util.ArrayList;

/**
 * LinearLayout whose ExpandableItem children share the space left after each gets its minimum
 * size. The active item takes as much as its max allows, and dragging or scrolling moves space
 * between neighbours.
 */
public class ExpandableItemList extends LinearLayout implements Animator.AnimatorListener,
        ValueAnimator.AnimatorUpdateListener {

    private static final int ANIM_EXPAND_DURATION_MILLIS = 500;

    private static final int NO_POINTER_ID = -1;

    /**
     * MIN_VALUE means no previous position, so the first event of the driving pointer only records
     * where it is.
     */
    private static final int NO_TOUCH_POSITION = Integer.MIN_VALUE;

    private static final String ANIM_PROP_CHILD_SIZE = "size";

    public static interface ActiveViewChangeListener
    {
    	/**
    	 * Receives the index of the new active item, or -1 when it is not in the list.
    	 */
    	void onActiveViewChange(int activeViewIndex);
    }
    
    /**
     * Interface definition for items that can be controlled by ExpandableItemList.
     */
    public static interface ExpandableItem {

        /**
         * Region type of static view that should be ignored in touch operations.
         */
        public static final int REGION_TYPE_STATIC = 0;
        /**
         * Region type of view's header area that can be dragged to change its size.
         */
        public static final int REGION_TYPE_HEADER = 1;
        /**
         * Region type of view's draggable area that shift its scroll offset when dragged.
         */
        public static final int REGION_TYPE_DRAG = 2;
        /**
         * Region type of view's scrollable area that will consume touch probably vertically.
         */
        public static final int REGION_TYPE_SCROLL = 3;

        /**
         * Returns current vertical position of this view in pixels.
         */
        public int getTop();

        /**
         * Returns current horizontal position of this view in pixels.
         */
        public int getLeft();

        /**
         * Return the rectangle of its position in local coordinates.
         *
         * @param outRect Rectangle whose dimensions should be completed.
         */
        public void getHitRect(Rect outRect);

        /**
         * Return the type of the template region at given position should be.
         *
         * @param x X-coordinate in local coordinates.
         * @param y Y-coordinate in local coordinates.
         * @return Type of this template's region. See {@link #REGION_TYPE_STATIC},
         *         {@link #REGION_TYPE_HEADER}, {@link #REGION_TYPE_DRAG} and {@link #REGION_TYPE_SCROLL}.
         */
        public int getRegionType(int x, int y);

        /**
         * Returns whether this item is available for manual resize by dragging.
         */
        public boolean isDraggable();

        /**
         * Returns {@link android.view.ViewGroup.LayoutParams} of this item.
         */
        public ViewGroup.LayoutParams getLayoutParams();

        /**
         * Updates layout params for this item.
         *
         * @param lp New LayoutParams to be applied.
         */
        public void setLayoutParams(ViewGroup.LayoutParams lp);

        /**
         * Be called when this item should do layout process again.
         * This requests might be aggregated and delayed.
         *
         * @see android.view.View#requestLayout()
         */
        public void requestLayout();

        /**
         * Dispatched when this item is to handle motion events.
         * This might be used to overwrite default views' behavior.
         *
         * @param ev The motion event.
         * @return True if this item handled the event, false otherwise.
         * @see android.view.View#dispatchTouchEvent(android.view.MotionEvent)
         */
        public boolean dispatchTouchEvent(MotionEvent ev);

        /**
         * Returns the minimum size that this item should have.
         *
         * @param vertical True to use height, false to use width
         * @return Minimum size of this item on specified orientation.
         */
        public int getMinSize(boolean vertical);

        /**
         * Returns the maximum size that this item should have, or negative value
         * if it does not have maximum level.
         *
         * @param vertical True to use height, false to use width
         * @return Maximum size of this item on specified orientation.
         */
        public int getMaxSize(boolean vertical);

        /**
         * Be called when a free space that this item can receive from parent ExpandableItemList changed.
         *
         * @param freeSpace Free space that this item can receive from parent ExpandableItemList.
         * @see com.sellalia.common.view.ExpandableItemList#getFreeSpace()
         */
        public void onParentFreeSpaceChanged(int freeSpace);

        /**
         * Be called when it lets this item know that its and all its next items' size should be static while dragging.
         */
        public void setDragging(boolean dragging);

        /**
         * Returns the distance to the next scroll boundary in pixels at given orientation.
         * Negative values means the view can scroll to the previous boundary, and
         * positive values means to the next boundary.
         *
         * @param vertical True to use height, false to use width
         */
        public int scrollDistanceFromEnd(boolean vertical);

        /**
         * Returns the distance to the previous scroll boundary in pixels at given orientation.
         * Negative values means the view can scroll to the previous boundary, and positive values means
         * to the next boundary.
         *
         * @param vertical True to use height, false to use width
         */
        public int scrollDistanceFromStart(boolean vertical);
    }

    private int flingVelocityMin;
    private int flingVelocityMax;

    /**
     * Available size that this item list can use for expandable items.
     */
    private int freeSpace;
    
    /**
     * Indicates the children views have changed since the expandable children were last refreshed.
     */
    private boolean childrenChanged;
    
    /**
     * Array of expandable children.
     */
    private ArrayList<ExpandableItem> expandableChildren = new ArrayList<ExpandableItem>();

    private int touchRegionType;
    private boolean dragging;
    private int draggingPointerId = NO_POINTER_ID;

    /**
     * Position of previous touch event on dragging axis.
     */
    private int previousTouchPosition = NO_TOUCH_POSITION;

    /**
     * Initial position of dragging axis on touched item.
     */
    private int initialTouchPosition;

    /**
     * Item which user is touching or null.
     */
    private ExpandableItem touchingChild;
    private int touchingChildIndex;
    private Rect tempRect = new Rect();

    private VelocityTracker velocityTracker;

    private final int MAX_DELTA_BEFORE_CANCEL_CLICK_PX = ViewConfiguration.get(getContext()).
            getScaledTouchSlop();

    /**
     * Distance a header touch must move in one event before it counts as a drag.
     */
    private int maxDeltaBeforeCancelClick;

    /**
     * Item which is set to be expanded as active view.
     */
    private ExpandableItem activeChild;
    private ExpandableItem animatingChild;
    private ValueAnimator activeAnimator;
    
    private ActiveViewChangeListener activeViewChangeListener;
    
    public void setOnActiveViewChangeListener(ActiveViewChangeListener listener)
    {
    	activeViewChangeListener = listener;
    }

    public ExpandableItemList(Context context) {
        super(context);
        init(context);
    }

    public ExpandableItemList(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ExpandableItemList(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        Resources res = getResources();
        flingVelocityMin = res.getDimensionPixelSize(R.dimen.expandable_item_list_fling_velocity_min);
        flingVelocityMax = ViewConfiguration.get(context).getScaledMaximumFlingVelocity();
        maxDeltaBeforeCancelClick = MAX_DELTA_BEFORE_CANCEL_CLICK_PX;
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        childrenChanged = true;
    }

    @Override
    public void removeAllViews() {
        super.removeAllViews();
        expandableChildren.clear();
        childrenChanged = true;
    }
    
    @Override
    public void removeView(View view) {
        super.removeView(view);
        childrenChanged = true;
    }
    
    @Override
    public void removeViewAt(int index) {
        super.removeViewAt(index);
        childrenChanged = true;
    }
    
	@Override
	public void removeViews(int start, int count) {
        super.removeViews(start, count);
        childrenChanged = true;
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Children were added or removed, so rebuild the item list and sizes before super places
		// them.
		if(childrenChanged){
    		refreshDraggableChildren();
    		refreshFreeSpace();
		}
		super.onLayout(changed, l, t, r, b);
	}

	/**
	 * Rebuilds the list in child order; children that are not ExpandableItem are ignored.
	 */
	public void refreshDraggableChildren() {
		final int count = getChildCount();
		final ArrayList<ExpandableItem> draggableChildren = expandableChildren;
		draggableChildren.clear();
		draggableChildren.ensureCapacity(count);
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child instanceof ExpandableItem) {
            	draggableChildren.add((ExpandableItem) child);
            }
        }
        
        // activeChild is kept while still present, becomes the first item otherwise, and is null
        // when there are no items.
        if(draggableChildren.isEmpty()){
        	activeChild = null;
        }else
        if(activeChild == null || !draggableChildren.contains(activeChild)){
        	activeChild = draggableChildren.get(0);
        }
        
        childrenChanged = false;
	}
	
    /**
     * Refresh new freeSpace value and inform children about change.
     */
    private void refreshFreeSpace(){
    	boolean vertical = getOrientation() == VERTICAL;
    	// Height 1000 with minimum sizes 100, 150 and 200 leaves 550; the result is never
    	// negative.
    	int freeSpace = vertical ? getMeasuredHeight() : getMeasuredWidth();
        for (ExpandableItem child : expandableChildren) {
        	freeSpace -= child.getMinSize(vertical);
        }
        this.freeSpace = Math.max(freeSpace, 0);

        for (ExpandableItem child : expandableChildren) {
        	child.onParentFreeSpaceChanged(this.freeSpace);
        }
        
        // Stop current motion.
        endTouch();
        
        refreshExpandedItemSize();
    }
    
    public int getFreeSpace(){
    	return freeSpace;
    }
    
    private void refreshExpandedItemSize() {
        if (activeChild != null) {
        	boolean vertical = getOrientation() == VERTICAL;
            int activeIndex = expandableChildren.indexOf(activeChild);
            int count = expandableChildren.size();
            int freeSpace = this.freeSpace;
            // Free space goes first to the active item, then to later items, then to earlier items
            // nearest first.
            for (int i = activeIndex; i < count; i++) {
            	freeSpace = setChildSize(i, freeSpace, vertical);
            }
            for (int i = activeIndex - 1; i >= 0; i--) {
            	freeSpace = setChildSize(i, freeSpace, vertical);
            }
        }
    }
    
    /**
     * Update child size to be as large as possible.
     * @param childIndex Child to update its size.
     * @param freeSpace Extra space available for the child.
     * @param vertical True to change height (vertical), false to change width (horizontal).
     * @return Remaining free space which child can not use.
     */
    private int setChildSize(int childIndex, int freeSpace, boolean vertical) {
    	final ExpandableItem child = expandableChildren.get(childIndex);
        int minSize = child.getMinSize(vertical);
        int maxSize = child.getMaxSize(vertical);
        // Fixed-size items (max not negative and not above min) are skipped and pass all free
        // space on.
        if(maxSize < 0 || maxSize > minSize){
            // Free 550, min 100, max 400: size 650 is clipped to 400 and 250 passes on.
            int size = minSize + freeSpace;
            if(maxSize >= 0 && size > maxSize){
            	freeSpace = size - maxSize;
            	size = maxSize;
            }else{
            	freeSpace = 0;
            }

            boolean childChanged = false;
            LayoutParams childParams = (LayoutParams) child.getLayoutParams();
            if(vertical){
    	        if(size != childParams.height){
    	        	childParams.height = size;
    	            childChanged = true;
    	        }
            }else{
            	if(size != childParams.width){
            		childParams.width = size;
                    childChanged = true;
                }
            }
            
            if(childChanged){
            	child.setLayoutParams(childParams);
            	child.requestLayout();
            	((View) child).postInvalidate();
            }
        }
        
        return freeSpace;
    }
    
    /**
     * Change child size as large as it can be resized.
     * @see #updateChildSize(ExpandableItem, int, boolean)
     */
    private int changeChildSize(ExpandableItem child, int delta){
    	return updateChildSize(child, delta, true);
    }
    
    /**
     * Set child size to {@code newSize} as much as it can be resized.
     * @see #updateChildSize(ExpandableItem, int, boolean)
     */
    private int setChildSize(ExpandableItem child, int newSize){
    	return updateChildSize(child, newSize, false);
    }
    
    /**
     * Set child size to {@code newSize} as much as it can be resized.
     * @param child Child to resize.
     * @param operand New size of the child, or delta to be added to current size.
     * @param delta True means {@code operand} should be added to current size of the child.
     * @return Remaining free space which child can not use.
     */
    private int updateChildSize(ExpandableItem child, int operand, boolean delta){
    	boolean vertical = getOrientation() == VERTICAL;
    	int freeSpace = delta ? operand : 0;
    	int minSize = child.getMinSize(vertical);
        int maxSize = child.getMaxSize(vertical);
        if(maxSize < 0 || maxSize > minSize){
            boolean childChanged = false;
            LayoutParams childParams = (LayoutParams) child.getLayoutParams();
            // Both modes compute the target as current size minus operand, so in delta mode a
            // positive operand shrinks the item. For example, height 300 and operand 50 give a
            // target of 250, and 50 is offered to earlier items.
            int newSize = vertical ? childParams.height - operand : childParams.width - operand;
            // After the swap, operand holds the target size and newSize holds the amount handed to
            // earlier items, which is current size minus target.
            if(delta){ // Swap 
            	int swapSize = operand;
            	operand = newSize;
            	newSize = swapSize;
            }
            
            // Clamp the target into [min, max]. maxSize is reused to hold the clamped size, and
            // newSize drops by the part that was clipped: a target of 60 with min 100 on height
            // 300 offers 200, not 240.
            if(operand < minSize){
            	newSize += operand - minSize;
            	maxSize = minSize;
            }else if(maxSize >= 0 && operand > maxSize){
            	newSize += operand - maxSize;
            }else{
            	maxSize = operand;
            }
            
            if(newSize != 0){
            	// The active item trades space with the items before the touched one; any other
            	// item trades with the active item and those before it. When this index is
            	// negative nothing is resized, and only delta mode returns the whole operand.
            	int previousActiveIndex = child == activeChild ? touchingChildIndex - 1 : expandableChildren.indexOf(activeChild);
            	if(previousActiveIndex >= 0){
            		int appliedNewSize = changeChildrenSizes(newSize, previousActiveIndex, 0);
            		freeSpace -= newSize - appliedNewSize;
            		// The item keeps whatever the earlier items refused, so the summed size stays
            		// constant. Offering 50 where neighbours take 30 leaves the item at 250 + 20 =
            		// 270, and 20 is returned.
            		newSize = appliedNewSize + maxSize;
            		if(vertical){
                        if(newSize != childParams.height){
                            childParams.height = newSize;
                            childChanged = true;
                        }
                    }else{
                        if(newSize != childParams.width){
                            childParams.width = newSize;
                            childChanged = true;
                        }
                    }
        	
            		if(childChanged){
            			child.setLayoutParams(childParams);
            			child.requestLayout();
            		}
            	}
            }
        }
        
        return freeSpace;
    }
    
    /** 
     * @param freeSpace Extra free space for the child to be set with.
     * @return Remaining free space which child can not use.
     */
    private int changeChildrenSizes(int freeSpace, int childrenFrom, int childrenTo){
    	boolean vertical = getOrientation() == VERTICAL;
    	if(freeSpace != 0){
        	if(childrenFrom <= childrenTo){
                // Walks from childrenFrom to childrenTo in either direction and stops once all
                // space is used.
                for (int i = childrenFrom; freeSpace != 0 && i <= childrenTo; freeSpace = changeChildSize(i++, freeSpace, vertical)) {}
        	}else{
                for (int i = childrenFrom; freeSpace != 0 && i >= childrenTo; freeSpace = changeChildSize(i--, freeSpace, vertical)) {}
        	}
    	}
        return freeSpace;
    }
    
    /**
     * Adds freeSpace to the current size, clamps it, and returns the overflow, which is negative
     * below min. Height 150, min 100 and freeSpace -80 give 100 and return -30.
     */
    private int changeChildSize(int childIndex, int freeSpace, boolean vertical) {
    	final ExpandableItem child = expandableChildren.get(childIndex);
        int minSize = child.getMinSize(vertical);
        int maxSize = child.getMaxSize(vertical);
        if(maxSize < 0 || maxSize > minSize){
            boolean childChanged = false;
            LayoutParams childParams = (LayoutParams) child.getLayoutParams();
            int size = vertical ? childParams.height + freeSpace : childParams.width + freeSpace;
            
            if(size < minSize){
            	freeSpace = size - minSize;
            	size = minSize;
            }else if(maxSize >= 0 && size > maxSize){
            	freeSpace = size - maxSize;
            	size = maxSize;
            }else{
            	freeSpace = 0;
            }
            
	        if(vertical){
		        if(size != childParams.height){
		            childParams.height = size;
		            childChanged = true;
		        }
	        }else{
	            if(size != childParams.width){
	                childParams.width = size;
	                childChanged = true;
	            }
	        }
	        
	        if(childChanged){
    			child.setLayoutParams(childParams);
    			child.requestLayout();
    		}
        }
        
        return freeSpace;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int pastDimen = getOrientation() == VERTICAL ? getMeasuredHeight() : getMeasuredWidth();
        
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        boolean freeSpaceChanged = getOrientation() == VERTICAL ?
    			pastDimen != getMeasuredHeight() :
    			pastDimen != getMeasuredWidth();

    	// Only a size change along the orientation redistributes space. Layout is requested again
    	// because child params change after measuring. The first measure compares against 0.
    	if(freeSpaceChanged){
            if(childrenChanged){
            	// Update state first
        		refreshDraggableChildren();
            }
    		refreshFreeSpace();
			requestLayout();
    	}
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean handled = false;
        // Once an item is hit, every later event of the gesture goes to it through
        // processTouchEvent and super is skipped.
        if (touchingChild != null) {
            processTouchEvent(ev);
            handled = true;
        } else {
        	// Search for touched view
        	int action = ev.getAction() & MotionEvent.ACTION_MASK;
        	boolean twoFingerGestureInAction = ev.getPointerCount() > 1;
        	// Gestures start only from a single-finger ACTION_DOWN inside an expandable item;
        	// everything else uses normal dispatch.
        	if(action == MotionEvent.ACTION_DOWN && !twoFingerGestureInAction){
	            for (ExpandableItem child : expandableChildren) {
	                child.getHitRect(tempRect);
	                if (tempRect.contains((int) ev.getX(), (int) ev.getY())) {
	                	// Cancelling commits the animating item as active, via onAnimationCancel,
	                	// before the new touch state is set.
	                	if(activeAnimator != null){
	                		activeAnimator.cancel();
	                	}
	                    touchingChild = child;
	                    touchingChildIndex = expandableChildren.indexOf(touchingChild);
	                    
	                    int localX = (int) ev.getX() - touchingChild.getLeft();
	                    int localY = (int) ev.getY() - touchingChild.getTop();
	                    touchRegionType = touchingChild.getRegionType(localX, localY);
	                    processTouchEvent(ev);
	                    handled = true;
	                    break;
	                }
	            }
	        }
        }
        return handled || super.dispatchTouchEvent(ev);
    }

    private void processTouchEvent(MotionEvent ev) {
        int scrollOffset = 0; // Amount of pixels should be offset to touched item.

        int action = ev.getAction() & MotionEvent.ACTION_MASK;
        // The first event of a touch fixes the pointer that drives the drag. Other pointers still
        // reach the child but move nothing.
        if (draggingPointerId == NO_POINTER_ID) {
        	draggingPointerId = ev.getPointerId(MotionEventCompat.getActionIndex(ev));
        } else if (action == MotionEvent.ACTION_DOWN) {
        	draggingPointerId = ev.getPointerId(ev.getPointerCount() - 1);
        }
        
        if (velocityTracker == null) {
        	velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);
        
        boolean vertical = getOrientation() == VERTICAL;
    	int newTouchPosition = NO_TOUCH_POSITION;
    	// For ACTION_MOVE the action index is 0, so the first pointer's id is compared.
    	int pointerId = ev.getPointerId(MotionEventCompat.getActionIndex(ev));
    	boolean activePointerTouchEvent = pointerId == draggingPointerId;
    	if(activePointerTouchEvent){
    		newTouchPosition = vertical ? (int) ev.getY() : (int) ev.getX();
	        if (previousTouchPosition != NO_TOUCH_POSITION) {
	            scrollOffset = processTouchEvent(newTouchPosition, previousTouchPosition - newTouchPosition);
	        }else{
	            previousTouchPosition = newTouchPosition;
	        }
    	}

        int touchItemLeft = touchingChild.getLeft();
        int touchItemTop = touchingChild.getTop();
        int scrollOffsetX = vertical ? 0 : scrollOffset;
        int scrollOffsetY = vertical ? scrollOffset : 0;

        // Move the event into the child's coordinates minus the part of the move spent on
        // resizing, then restore it so the event object is unchanged for the caller.
        ev.offsetLocation(-touchItemLeft - scrollOffsetX, -touchItemTop - scrollOffsetY);
        touchingChild.dispatchTouchEvent(ev);
        ev.offsetLocation(touchItemLeft + scrollOffsetX, touchItemTop + scrollOffsetY);

        // Only a cancel or the last pointer lifting ends the gesture; a released drag settles
        // through animateActiveToOpen.
        if (action == MotionEvent.ACTION_CANCEL ||
        		action == MotionEvent.ACTION_UP && ev.getPointerCount() == 1) {
            if (dragging) {
            	animateActiveToOpen();
            } else {
                endTouch();
            }
        }
    }
    
    /**
     * Picks the item that should become active after a drag and expands it, or restores
     * the current active item when the drag was not far or fast enough.
     */
    private void animateActiveToOpen() {
    	ExpandableItem nextActiveView = null;
    	if(touchRegionType == ExpandableItem.REGION_TYPE_HEADER){
        	if(touchingChildIndex > 0){
    			if(touchingChildIndex <= expandableChildren.indexOf(activeChild)){
        			// In this case, use previous view of touching view because touching view will be shrank down.
        			nextActiveView = expandableChildren.get(touchingChildIndex - 1);
        		}else{
        			// In this case, use touching view because active view still remains in same index.
	        		nextActiveView = touchingChild;
        		}
    		}
    	}else{
    		// Movement toward the start (up or left) since the drag began selects the next item;
    		// otherwise the previous one is selected.
    		if(previousTouchPosition - initialTouchPosition < 0){
    			int nextIndex = touchingChildIndex + 1;
    			if(nextIndex < expandableChildren.size()) {
    	    		nextActiveView = expandableChildren.get(nextIndex);
    			}
    		}else{
    			int previousIndex = touchingChildIndex - 1;
				if(previousIndex >= 0) {
		    		nextActiveView = expandableChildren.get(previousIndex);
    			}
    		}
		}

        if(nextActiveView != null){
	        LayoutParams activeParams = (LayoutParams) nextActiveView.getLayoutParams();
	        boolean vertical = getOrientation() == VERTICAL;
	        // Velocity is in pixels per second, capped at flingVelocityMax, and is compared with
	        // flingVelocityMin.
	        velocityTracker.computeCurrentVelocity(1000, flingVelocityMax);
	        int size;
	        int velocity;
	        if(vertical){
	        	velocity = (int) VelocityTrackerCompat.getYVelocity(velocityTracker, draggingPointerId);
	        	size = activeParams.height;
	        }else{
	        	velocity = (int) VelocityTrackerCompat.getXVelocity(velocityTracker, draggingPointerId);
	        	size = activeParams.width;
	        }
	        int minSize = nextActiveView.getMinSize(vertical);
	        int maxSize = nextActiveView.getMaxSize(vertical);
	        // Room the item can grow into: max minus min when max caps it, else the list's free
	        // space. Min 100, max 400 and free 500 give 300.
	        int itemFreeSpace = maxSize >= 0 && minSize + freeSpace >= maxSize ? maxSize - minSize : freeSpace;
	        // [0-1] value showing how much the view is expanded.
	        float expandRate = (size - minSize)/(float)itemFreeSpace;
	        // Commit when the item is at least 60% expanded, or at least 20% with a fling speed of
	        // flingVelocityMin in either direction. Min 100, free 500 and size 250 give 0.3, which
	        // commits only on a fling.
	        if (!(expandRate < 0.6f &&
	        		(expandRate < 0.2f || Math.abs(velocity) < flingVelocityMin))) {
	        	setActiveChild(nextActiveView);
	        }else{
	        	// Put off animation and set current one, effectively canceling the drag.
	        	ExpandableItem newActiveView = activeChild;
	            // Making nextActiveView active for a moment lets setActiveChild see a change and
	            // report the restored index. It also makes the animation's size updates trade
	            // space with nextActiveView and the items before it.
	            activeChild = nextActiveView;
	            setActiveChild(newActiveView);
	        }
        }else{
        	refreshExpandedItemSize();
        	endTouch();
        }
    }
    
    /**
     * Set active view to given item.
     * @param nextActiveView {@link ExpandableItem} to expand as active view.
     */
    public void setActiveChild(ExpandableItem nextActiveView){
    	// The listener fires before any early return, with -1 when the item is not in the list.
    	if(activeChild != nextActiveView && activeViewChangeListener != null)
    	{
    		activeViewChangeListener.onActiveViewChange(expandableChildren.indexOf(nextActiveView));
    	}
    	boolean vertical = getOrientation() == VERTICAL;
       int minSize = nextActiveView.getMinSize(vertical);
       int maxSize = nextActiveView.getMaxSize(vertical);
       // Items that cannot grow become active at once, with no animation, and the touch ends.
       if(freeSpace <= 0 || maxSize >= 0 && maxSize <= minSize){
    	   // No way to expand.
    	   endTouch();
    	   activeChild = nextActiveView;
    	   return;
    	}
    	
       endTouch();
       
       LayoutParams activeParams = (LayoutParams) nextActiveView.getLayoutParams();
	   int currentSize;
       if(vertical){
           currentSize = activeParams.height;
       }else{
           currentSize = activeParams.width;
       }
       
       // Target is min plus free space, capped at max when bounded. Min 100 and free 500 give 600
       // unbounded, or 400 with max 400.
       int maxPermittedSize = maxSize < 0 || minSize + freeSpace < maxSize ? minSize + freeSpace : maxSize;
       if(maxPermittedSize <= currentSize){
    	   // No need to animate.
    	   activeChild = nextActiveView;
    	   return;
       }

       // Animates from the current size to the target; activeChild changes only when the animation
       // ends or is cancelled.
       PropertyValuesHolder p1 = PropertyValuesHolder.ofInt(ANIM_PROP_CHILD_SIZE, currentSize, maxPermittedSize);

       activeAnimator = ValueAnimator.ofPropertyValuesHolder(p1);
       activeAnimator.setInterpolator(new DecelerateInterpolator());
       activeAnimator.setDuration(ANIM_EXPAND_DURATION_MILLIS);
       activeAnimator.addListener(this);
       activeAnimator.addUpdateListener(this);

       this.animatingChild = nextActiveView;
       activeAnimator.start();
    }
    
    /**
     * Resets all gesture state and releases the VelocityTracker; it also works when no touch is
     * active.
     */
    private void endTouch() {
        if (touchingChild != null) {
            touchingChild.setDragging(false);
        }
        touchingChild = null;
        draggingPointerId = NO_POINTER_ID;
        previousTouchPosition = NO_TOUCH_POSITION;
        dragging = false;
        if (velocityTracker != null) {
        	velocityTracker.recycle();
        	velocityTracker = null;
        }
    }
    
    /**
     * Handle drag accordingly to the touched region.
     * 
     * @param touchPosition New touch position.
     * @param offset Offset of the position from the previous one.
     */
    private int processTouchEvent(int touchPosition, int offset) {
        boolean itemSizeChanged = false;
        int scrollOffset = 0; // Amount of pixels should be offset to touched item.
        switch (touchRegionType) {
            case ExpandableItem.REGION_TYPE_HEADER:{
            	// A header drag starts only once a single move exceeds maxDeltaBeforeCancelClick
            	// and the item allows dragging; smaller moves stay taps.
            	if(!dragging && Math.abs(offset) > maxDeltaBeforeCancelClick &&
            			// Check if item can be dragged.
            			touchingChild.isDraggable()){
                    dragging = true;
                    touchingChild.setDragging(true);
            	}
            	
            	if(dragging){
                    if(touchingChildIndex < expandableChildren.indexOf(activeChild)){
                        // If the touched child is before active one, it will first change its size.
                        scrollOffset = -(changeChildSize(activeChild, -offset) + offset);
                    }else{
                        scrollOffset = -(changeChildSize(touchingChild, -offset) + offset);
                    }
            	    // previousTouchPosition advances only by the part that resized items, so the
            	    // rest is measured again on the next move. An offset of 30 with 10 absorbed
            	    // gives scrollOffset -10 and carries 20 forward.
            	    previousTouchPosition += scrollOffset;
            	}
                break;
            }
            case ExpandableItem.REGION_TYPE_DRAG:{
                // Drag regions start dragging on the first move with no slop, and
                // initialTouchPosition is fixed at that move.
                if(!dragging){
                    initialTouchPosition = touchPosition;
                }

                dragging = true;
                touchingChild.setDragging(true);

                int totalOffset = touchPosition - initialTouchPosition;
                int freeDelta;
                // A move toward the start resizes the touched or active item first and gives the
                // leftover to the next item; the other direction starts with the next item.
                if(offset > 0){
                    freeDelta = pullChildDown(offset);
                    if(freeDelta != 0){
                        scrollOffset = freeDelta;
                        freeDelta = pullChildUp(freeDelta);
                    }
                }else{
                    freeDelta = pullChildUp(offset);
                    scrollOffset = offset - freeDelta;
                    if(freeDelta != 0){
                        freeDelta = pullChildDown(freeDelta);
                    }
                }

                // appliedOffset is the negated applied part, so previousTouchPosition reaches the
                // finger only when everything was applied.
                int appliedOffset = freeDelta - offset;
                previousTouchPosition += appliedOffset;
                if(offset == scrollOffset){
                    scrollOffset = appliedOffset + totalOffset;
                }else{
                    scrollOffset += appliedOffset;
                }
                break;
            }
            case ExpandableItem.REGION_TYPE_SCROLL: {
            	int totalOffset = dragging ? previousTouchPosition - initialTouchPosition : 0;
            	boolean directionMatching = false;
            	int passedOffset = 0; // Offset reported when the items are not being resized.
            	// Parsed as (totalOffset >= 0) == (-offset > totalOffset). When not dragging,
            	// every nonzero move is checked.
            	if(offset != 0 && (!dragging || totalOffset >= 0 == -offset > totalOffset)){
            		// A move switches to resizing when it exceeds the distance the item can still
            		// scroll that way, and only the excess resizes. A move of 30 with 10 left to
            		// scroll leaves 20 for resizing.
            		int scrollDistance;
                	if(offset < 0){
                		scrollDistance = touchingChild.scrollDistanceFromStart(getOrientation() == VERTICAL);
                		directionMatching = offset - scrollDistance < 0;
                	}else{
                		scrollDistance = touchingChild.scrollDistanceFromEnd(getOrientation() == VERTICAL);
                		directionMatching = scrollDistance - offset < 0;
                	}
            		if(directionMatching){
            			dragging = true;
            			touchingChild.setDragging(true);
            			offset -= scrollDistance;
            			initialTouchPosition = touchPosition + offset;
            			itemSizeChanged = true;
            			passedOffset = offset;
            		}else if(dragging){
            			dragging = false;
            			touchingChild.setDragging(false);
            			itemSizeChanged = true;
            			passedOffset = offset;
            		}
            		
            		if(itemSizeChanged){
            			// Switching between scrolling and resizing resets every item to the sizes
            			// derived from the active item.
            			refreshExpandedItemSize();
            		}
            	}
                
                if(dragging){
                	int freeDelta;
                    if(offset >= 0){
                        freeDelta = pullChildDown(offset);
                        if(freeDelta != 0){
                        	int pulledDown = freeDelta;
                        	freeDelta = pullChildUp(pulledDown);
                        	scrollOffset = pulledDown - freeDelta;
                        }
                    }else{
                    	freeDelta = pullChildUp(offset);
                    	scrollOffset = offset - freeDelta;
                        
                        if(freeDelta != 0){
                        	freeDelta = pullChildDown(freeDelta);
                        }
                    }
                    
                    int appliedOffset = freeDelta - offset;
            	    previousTouchPosition += appliedOffset;
                	if(directionMatching){
                		initialTouchPosition -= freeDelta;
                	}
                	scrollOffset += appliedOffset;
                }else{
            	    // While only scrolling, the position follows the finger. scrollOffset is zero
            	    // unless the mode changed on this move.
            	    previousTouchPosition = touchPosition;
            	    scrollOffset = passedOffset;
                }
                break;
            }
        }

        return scrollOffset;
    }
    
    /**
     * Grows the active item when the touched one precedes it, otherwise the touched item, by
     * freeDelta (it shrinks when negative). Returns the part not applied.
     */
    private int pullChildDown(int freeDelta) {
    	if(touchingChildIndex < expandableChildren.indexOf(activeChild)){
    		// If the touched child is before active one, it will first change its size.
    		return -changeChildSize(activeChild, -freeDelta);
    	}else{
    		return -changeChildSize(touchingChild, -freeDelta);
    	}
    }
    
    /**
     * Resizes the item after the touched one the same way; with no such item everything is
     * returned unapplied.
     */
    private int pullChildUp(int freeDelta) {
    	if(touchingChildIndex + 1 < expandableChildren.size()){
    		return -changeChildSize(expandableChildren.get(touchingChildIndex + 1), -freeDelta);
    	}
    	return freeDelta;
    }

    @SuppressLint("NewApi")
    @Override
    public void onAnimationUpdate(ValueAnimator anim) {
        if (anim == activeAnimator) {
            Object valObject = anim.getAnimatedValue(ANIM_PROP_CHILD_SIZE);
            if (valObject != null) {
                int animValue = (Integer) valObject;
                // Each frame sets an absolute size, and updateChildSize takes the difference from
                // the active item and those before it.
                setChildSize(animatingChild, animValue);
            }
        }
    }

    @Override
    public void onAnimationStart(Animator animation) { }

    /**
     * The new active item is committed only here or on cancel; during the animation activeChild is
     * still the previous one.
     */
    @Override
    public void onAnimationEnd(Animator animation) {
        if (animation == activeAnimator) {
            activeChild = animatingChild;
            animatingChild = null;
            endTouch();
            activeAnimator = null;
        }
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        if (animation == activeAnimator) {
            activeChild = animatingChild;
            animatingChild = null;
            // Sizes are mid-animation here, so they are redistributed from the new active item.
            refreshExpandedItemSize();
            // Clearing activeAnimator keeps the onAnimationEnd that follows a cancel from also
            // running endTouch.
            activeAnimator = null;
        }
    }

    @Override
    public void onAnimationRepeat(Animator animation) { }

	/** Return index of active view. **/
	public int getActiveViewIndex() {
		return expandableChildren.indexOf(activeChild);
	}
}
