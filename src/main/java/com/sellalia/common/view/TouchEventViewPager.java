package com.sellalia.common.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.sellalia.common.network.ads.InterstitialViewPager;
import com.sellalia.common.util.DebugLog;
import com.sellalia.common.view.image.ImagePagerAdapter;

/**
 * A ViewPager that decides for each gesture whether the pager itself or the
 * current page receives the touch events.
 * 
 * Horizontal drags go to the pager. Multi-pointer gestures go to the current page
 * first.
 * <br>
 * If {@link #immediatelyPassTouchEventsToChild(boolean) immediatelyPassTouchEventsToChild}
 * is set to <code>true</code>, touch events are passed to the current page right away.
 * <br>
 * If {@link #setChildDragEnabled(boolean) setChildDragEnabled} is set to
 * <code>true</code>, drags the pager does not handle are passed to the current page.
 * <br>
 * A touch without a drag performs a click on the current page
 * ({@link View#performClick()}).
 * 
 * Use {@link #setPagingEnabled(boolean, boolean)} to disable paging in one direction.
 */
public class TouchEventViewPager extends InterstitialViewPager {

    /** 
     * Distance in dp the user must drag before a drag gesture starts; shorter 
     * movements still allow a click.
     */
    private static final int MIN_DRAG_BEFORE_START_GESTURE_DP = 12;
    
    /**
     * Who receives the rest of the current gesture; NONE while the gesture is still being
     * classified.
     */
    private static final int TOUCH_RECIPIENT_NONE = 0;
    private static final int TOUCH_RECIPIENT_PAGER = 1;
    private static final int TOUCH_RECIPIENT_CHILD = 2;
    
    private MotionEvent dragStartEvent;
    private int touchEventRecipient;
    private boolean clickPossible;
    private int minDragBeforeStartGesture;
    private boolean pageLeftEnabled = true;
    private boolean pageRightEnabled = true;
    private boolean childDragEnabled;
    
    private boolean immediatelyPassTouchToChild;
    private boolean immediatePassTouchToChildStarted;
    
    public ImagePagerAdapter<?> imagePagerAdapter;
    
    public TouchEventViewPager(Context context) {
        super(context);
        init(context);        
    }

    public TouchEventViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    
    private void init(Context context) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Example: 12dp at density 2.0 gives 24px.
        minDragBeforeStartGesture = (int)(MIN_DRAG_BEFORE_START_GESTURE_DP * metrics.density);
    }

    /**
     * Enables or disables paging by dragging in each direction.
     * @param pageLeftEnabled whether dragging to the right pages left
     * @param pageRightEnabled whether dragging to the left pages right
     */
    public void setPagingEnabled(boolean pageLeftEnabled, boolean pageRightEnabled) {
        this.pageLeftEnabled = pageLeftEnabled;
        this.pageRightEnabled = pageRightEnabled;
    }
    
    /**
     * If set to <code>true</code>, vertical drags and horizontal drags in a disabled 
     * paging direction are passed to the current page.
     * @param childDragEnabled
     */
    public void setChildDragEnabled(boolean childDragEnabled) {
        this.childDragEnabled = childDragEnabled;
    }
    
    /**
     * Returns whether {@link #setChildDragEnabled(boolean)} has been enabled.
     * @return
     */
    public boolean isChildDragEnabled() {
        return childDragEnabled;
    }
    
    /**
     * Immediately pass any touch events to the view's currently visible child 
     * view ({@link TouchEventViewPager#getCurrentPage()}).
     * 
     * @param immediateTouchEventsToChild
     */
    public void immediatelyPassTouchEventsToChild(boolean immediateTouchEventsToChild) {
        this.immediatelyPassTouchToChild = immediateTouchEventsToChild;
    }
    
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // This causes onTouchEvent() to be sent to this view.
        // By overriding onInterceptTouchEvent(), all child views no longer get 
        // touch events
        return true;
    }
    
    private boolean dispatchTouchEvent(MotionEvent event, int recipient) {
        boolean success = false;
        if (recipient == TOUCH_RECIPIENT_PAGER) {
            // An exception from the pager counts as not handled, so setRecipient then falls back
            // to the child.
            try {
                success = super.onTouchEvent(event);
            }
            catch (Exception ex) {
            	DebugLog.logInfo(getClass(), "Unable to call pager.onTouchEvent()");
            }
        } 
        else if (recipient == TOUCH_RECIPIENT_CHILD) {
            View currentChildView = getCurrentPage();
            if (currentChildView != null) {
                success = currentChildView.dispatchTouchEvent(event);
            }
        }
        return success;
    }
    
    /**
     * Returns the view corresponding to the current page (see {@link #getCurrentItem()}).
     * @return the current <code>View</code>, or <code>null</code> if no view found for it
     */
    public View getCurrentPage() {
    	return getPage(getCurrentItem());
    }
    
    /**
     * Returns the <code>View</code> corresponding to the specified position.
     * @param position the position of the view in the adapter (see {@link #getAdapter()})
     * @return the <code>View</code>, or <code>null</code> if no view found for the position
     */
    public View getPage(int position) {
        // Find associated child view
        View view = null;
        int count = getChildCount();
        // Pages are matched by the adapter's getItemPosition, so it must return the real position
        // for page views; the adapter must be set whenever children exist.
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (getAdapter().getItemPosition(child) == position) {
                view = child;
                break;
            }
        }
        return view;
    }
    
    /**
     * Sets the touch event recipient by sending the stored drag start event to the 
     * preferred recipient, falling back to the other one. If a drag start event was 
     * already stored, <code>dragStartEvent</code> is then sent to the new recipient too.
     * @param dragStartEvent the current event
     * @param pagerIsPreferred whether the pager is tried before the child view
     * @return whether a recipient accepted the events
     */
    private boolean setRecipient(MotionEvent dragStartEvent, boolean pagerIsPreferred) {
        // Whether the current event is sent after the stored drag start event
        boolean forwardCurrentEvent;
        
        int preferredRecipient = pagerIsPreferred ? TOUCH_RECIPIENT_PAGER : TOUCH_RECIPIENT_CHILD;
        int secondPreferredRecipient = pagerIsPreferred ? TOUCH_RECIPIENT_CHILD : TOUCH_RECIPIENT_PAGER;
        
        // No stored start event, or the child already got the earlier events:
        // the current event is the one to send
        if (this.dragStartEvent == null || 
            (immediatelyPassTouchToChild && preferredRecipient == TOUCH_RECIPIENT_CHILD)) {
            // In immediate mode the child has already been sent the earlier events, so only the
            // current event is passed on.
            this.dragStartEvent = dragStartEvent;
            forwardCurrentEvent = false;
        } 
        else {
            forwardCurrentEvent = true;
        }
        
        // The stored down event is replayed first so the recipient sees the gesture begin with
        // ACTION_DOWN.
        boolean success = dispatchTouchEvent(this.dragStartEvent, preferredRecipient);
        if (success) {
            touchEventRecipient = preferredRecipient;
            if (forwardCurrentEvent) {
                success = dispatchTouchEvent(dragStartEvent, touchEventRecipient);
            }
        }
        else {
            // fall back to the other recipient
            success = dispatchTouchEvent(this.dragStartEvent, secondPreferredRecipient);
            if (success) {
                touchEventRecipient = secondPreferredRecipient;
                if (forwardCurrentEvent) {
                    success = dispatchTouchEvent(dragStartEvent, touchEventRecipient);
                }
            }
        }
        // Cleared in every case: after a failed attempt the recipient stays NONE with no stored
        // start, and the rest of the gesture is ignored until the next single-pointer down.
        this.dragStartEvent = null;
        
        return success;
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean success = false;
        
        // Masking drops the pointer index bits so only the kind of action is compared.
        int action = event.getAction() & MotionEvent.ACTION_MASK;
        
        if (touchEventRecipient == TOUCH_RECIPIENT_NONE) {
            if (dragStartEvent != null) {
                // A cancel before any decision just forgets the gesture.
                if (action == MotionEvent.ACTION_CANCEL) {
                    dragStartEvent = null;
                    success = true;
                }
                else if (event.getPointerCount() > 1) {
                    // multi-pointer gestures are offered to the child view first
                    success = setRecipient(event, false);
                }
                else if (action == MotionEvent.ACTION_UP) {
                    if (!clickPossible) {
                        dragStartEvent = null;
                        success = false;
                    }
                    else {
                        // a touch without a drag clicks the current page
                        View currentView = getCurrentPage();
                        if (currentView != null) {
                            currentView.performClick();
                        }
                        dragStartEvent = null;
                        success = true;
                    }
                } // drag to the right
                else if (event.getX() - dragStartEvent.getX() >= minDragBeforeStartGesture) {
                    // Distances are measured from the stored down event, and horizontal is tested
                    // before vertical, so a drag past the threshold on both axes counts as
                    // horizontal.
                    clickPossible = false;
                    // if paging left is disabled, the child view is tried first
                    if (pageLeftEnabled || !childDragEnabled) {
                        // Only with child drag enabled does a disabled direction put the child
                        // ahead of the pager; otherwise the pager is offered the drag first.
                        success = setRecipient(event, true);
                    }
                    else {
                        if (childDragEnabled) {
                            success = setRecipient(event, false);
                        }
                        else {
                            success = false;
                        }
                    }
                } // drag to the left
                else if (dragStartEvent.getX() - event.getX() >= minDragBeforeStartGesture) {
                    // Same rule as the right drag, mirrored for paging right.
                    clickPossible = false;
                    // if paging right is disabled, the child view is tried first
                    if (pageRightEnabled || !childDragEnabled) {
                        success = setRecipient(event, true);
                    }
                    else {
                        if (childDragEnabled) {
                            success = setRecipient(event, false);
                        }
                        else {
                            success = false;
                        }
                    }
                } // vertical drag
                else if (Math.abs(event.getY() - dragStartEvent.getY()) >= minDragBeforeStartGesture) {
                    clickPossible = false;
                    if (!childDragEnabled) {
                        // With child drag off, a vertical drag is consumed without choosing a
                        // recipient, so a later horizontal move past the threshold can still start
                        // paging.
                        success = true;
                    }
                    else {
                        success = setRecipient(event, false);
                    }
                }
                else {
                	// drag not long enough yet
                    success = true;
                }
            }
            else if (action == MotionEvent.ACTION_DOWN && 
                     event.getPointerCount() == 1) {
                // A copy is kept because the incoming event may be recycled once dispatch returns.
                dragStartEvent = MotionEvent.obtain(event);
                clickPossible = true;
                // In immediate mode a tap is left to the child, so no click is performed here.
                if (immediatelyPassTouchToChild) {
                    immediatePassTouchToChildStarted = true;
                    clickPossible = false;
                }
                // Returning true on down is what brings the rest of the gesture here.
                success = true;
            }
            if (immediatePassTouchToChildStarted) {
                if (touchEventRecipient == TOUCH_RECIPIENT_NONE) {
                    // In immediate mode each undecided event also goes straight to the current
                    // page, including the down just stored.
                    if (!dispatchTouchEvent(event, TOUCH_RECIPIENT_CHILD)) {
                        // the child does not take the event: let the pager try
                        setRecipient(event, true);
                        immediatePassTouchToChildStarted = false;
                    }
                    else {
                        if (action == MotionEvent.ACTION_UP) {
                            immediatePassTouchToChildStarted = false;
                        }
                    }
                }
                else if (touchEventRecipient == TOUCH_RECIPIENT_CHILD) {
                    immediatePassTouchToChildStarted = false;
                }
                else {
                    // The pager took over, so cancel the gesture the child 
                    // has already received
                    MotionEvent eventCancel = MotionEvent.obtain(event.getDownTime(), 
                                                                 event.getEventTime(),
                                                                 MotionEvent.ACTION_CANCEL, 
                                                                 event.getX(), 
                                                                 event.getY(), 
                                                                 event.getMetaState());
                    eventCancel.setAction(MotionEvent.ACTION_CANCEL);
                    dispatchTouchEvent(eventCancel, TOUCH_RECIPIENT_CHILD);
                    // The cancel carries only the first pointer's position and is recycled here
                    // once the child has it.
                    eventCancel.recycle();
                    immediatePassTouchToChildStarted = false;
                }
            }
        }
        else {
            // send events directly to the chosen recipient until the gesture ends
            success = dispatchTouchEvent(event, touchEventRecipient);
            // A secondary finger lifting does not end routing; only UP or CANCEL returns to
            // classifying.
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                touchEventRecipient = TOUCH_RECIPIENT_NONE;
            }
        }
        return success;
    }
    
    /**
     * Splits a motion event into one event per pointer, using <code>action</code> 
     * for the events.
     */
    public static MotionEvent[] obtainPointerEvents(MotionEvent motionEvent, int action, int n) {
    	
    	// n caps the number of events; 0 or less uses every pointer. Each returned event is newly
    	// obtained, and the caller must recycle it.
    	int count = motionEvent.getPointerCount();
    	if (n > 0) {
    		count = Math.min(count, n);
    	}
    	
    	MotionEvent[] motionEvents = new MotionEvent[count];
    	long downTime = motionEvent.getDownTime();
    	long eventTime = motionEvent.getEventTime();
    	int metaState = motionEvent.getMetaState();
    	float xPrecision = motionEvent.getXPrecision();
    	float yPrecision = motionEvent.getYPrecision();
    	int deviceId = motionEvent.getDeviceId();
    	int edgeFlags = motionEvent.getEdgeFlags();
    	
    	int actionMasked = action & MotionEvent.ACTION_MASK;
    			
    	boolean useGlobalPointerCount = true;
    	int firstPointerActionMasked = actionMasked;
    	int firstPointerAction = action;
    	int nonFirstPointerAction = action;
    			
    	switch (actionMasked) {
    		
    		case MotionEvent.ACTION_DOWN: 
    			case MotionEvent.ACTION_POINTER_DOWN: {
    				// The first pointer gets ACTION_DOWN, the others ACTION_POINTER_DOWN
    				useGlobalPointerCount = false;
    				// The XOR clears the masked action and keeps the pointer index bits; the OR,
    				// which binds looser, adds the new action. Example: 0x0105 gives 0x0100 for
    				// the first event and 0x0105 for the rest.
    				firstPointerActionMasked = MotionEvent.ACTION_DOWN;
    				firstPointerAction = action ^ actionMasked | MotionEvent.ACTION_DOWN;
    				nonFirstPointerAction = action ^ actionMasked | MotionEvent.ACTION_POINTER_DOWN;
    				break;
    		}
    		
    		case MotionEvent.ACTION_UP: 
    			case MotionEvent.ACTION_POINTER_UP: {
    				// The first pointer gets ACTION_UP, the others ACTION_POINTER_UP
    				useGlobalPointerCount = false;
    				firstPointerActionMasked = MotionEvent.ACTION_UP;
    				firstPointerAction = action ^ actionMasked | MotionEvent.ACTION_UP;
    				nonFirstPointerAction = action ^ actionMasked | MotionEvent.ACTION_POINTER_UP;
    				break;
    		}
    	}
    			// Allocate and copy over pointer information to use in the event
    	MotionEvent.PointerProperties[] pointerProperties = new MotionEvent.PointerProperties[count];
    	MotionEvent.PointerCoords[] pointerCoords = new MotionEvent.PointerCoords[count];
    	int buttonState = motionEvent.getButtonState();
    	int source = motionEvent.getSource();
    	int flags = motionEvent.getFlags();
    	
    	for (int i = 0; i < count; i++) {
    		MotionEvent.PointerProperties pointerProperty = new MotionEvent.PointerProperties();
    		MotionEvent.PointerCoords pointerCoord = new MotionEvent.PointerCoords();
    		motionEvent.getPointerProperties(i, pointerProperty);
    		motionEvent.getPointerCoords(i, pointerCoord);
    		pointerProperties[i] = pointerProperty;
    		pointerCoords[i] = pointerCoord;
    	}
    	
    	for (int i = 0; i < count; i++) {
    		// For down and up, event i holds only the first i + 1 pointers, so pointers appear one
    		// at a time; other actions give every event all pointers and the original action.
    		motionEvents[i] =
    			MotionEvent.obtain(
    				downTime,
    				eventTime,
    				i == 0 ? firstPointerAction : nonFirstPointerAction,
    				useGlobalPointerCount ? count : i + 1,
    				pointerProperties,
    				pointerCoords,
    				buttonState,
    				metaState,
    				xPrecision,
    				yPrecision,
    				deviceId,
    				edgeFlags,
    				source,
    				flags);
    	}
    	
    	// Up and cancel events are returned in reverse pointer order
    	
    	if (firstPointerActionMasked == MotionEvent.ACTION_CANCEL ||
    		firstPointerActionMasked == MotionEvent.ACTION_UP) {
    		// Pointers leave in the reverse order they were added, so the single-pointer ACTION_UP
    		// event comes last. Cancel events keep every pointer and are only reordered.
    		MotionEvent[] sortedMotionEvents = new MotionEvent[count];
    		for (int i = 0; i < count; i++) {
    			sortedMotionEvents[i] = motionEvents[count - 1 - i];
    		}
    		return sortedMotionEvents;
    	} 
    	else {
    		return motionEvents;
    	}
    }


    public static MotionEvent obtainCancelEvent(MotionEvent motionEvent) {    	
    	// Carries every pointer of the source event; the caller must recycle the result.
    	int count = motionEvent.getPointerCount();
    	long downTime = motionEvent.getDownTime();
    	long eventTime = motionEvent.getEventTime();
    	int metaState = motionEvent.getMetaState();
    	float xPrecision = motionEvent.getXPrecision();
    	float yPrecision = motionEvent.getYPrecision();
    	int deviceId = motionEvent.getDeviceId();
    	int edgeFlags = motionEvent.getEdgeFlags();

    	MotionEvent.PointerProperties[] pointerProperties = new MotionEvent.PointerProperties[count];
    	MotionEvent.PointerCoords[] pointerCoords = new MotionEvent.PointerCoords[count];
    	int buttonState = motionEvent.getButtonState();
    	int source = motionEvent.getSource();
    	int flags = motionEvent.getFlags();
    	
    	for (int i = 0; i < count; i++) {
    		MotionEvent.PointerProperties pointerProperty = new MotionEvent.PointerProperties();
    		MotionEvent.PointerCoords pointerCoord = new MotionEvent.PointerCoords();
    		motionEvent.getPointerProperties(i, pointerProperty);
    		motionEvent.getPointerCoords(i, pointerCoord);
    		pointerProperties[i] = pointerProperty;
    		pointerCoords[i] = pointerCoord;
    	}
    	
    	MotionEvent cancel =
    			MotionEvent.obtain(
    				downTime,
    				eventTime,
    				MotionEvent.ACTION_CANCEL, 
    				count,
    				pointerProperties,
    				pointerCoords,
    				buttonState,
    				metaState,
    				xPrecision,
    				yPrecision,
    				deviceId,
    				edgeFlags,
    				source,
    				flags);
    	
		return cancel;
    }

    
    @Override
    public void setAdapter(PagerAdapter adapter) {
        // keep a reference to the adapter if it is an ImagePagerAdapter
        super.setAdapter(adapter);
        // Any other adapter, including null, clears the field, so it never refers to a previous
        // adapter.
        if (adapter instanceof ImagePagerAdapter<?>) {
            imagePagerAdapter = (ImagePagerAdapter<?>) adapter;
        }
        else {
            imagePagerAdapter = null;
        }
    }

}
