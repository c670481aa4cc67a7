package com.sellalia.common.catalog.activity;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Intercepts an upward swipe so it hides the ad instead of reaching the child views.
 */
public class HptoFrameLayout extends FrameLayout {
	
	// defines the physical minimum swipe distance to trigger an action
	private static final int SWIPE_MIN_DISTANCE  = 100;

	private float touchDownY;
	private float touchUpY;
	
	//Required constructor
	public HptoFrameLayout(Context context) {
		super(context);
	}
	
	//Required constructor
	public HptoFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	//Required constructor
	public HptoFrameLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	//Intercept the touch events
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		
		boolean handled = false;
		
		switch(MotionEventCompat.getActionMasked(ev)) {
		
		case MotionEvent.ACTION_DOWN:
			// Only the Y position matters; horizontal movement is ignored.
			touchDownY = ev.getY();
			break;
		
		case MotionEvent.ACTION_UP:
			touchUpY = ev.getY();

			float deltaY = touchDownY - touchUpY;

			// The swipe distance is measured in raw pixels on the event, not density-independent
			// units.
			if (Math.abs(deltaY) > SWIPE_MIN_DISTANCE) {
				// we swiped!

				if (deltaY > 0) {
					// must have swiped from bottom to top!
					AdOverlay.getInstance().hideAd();
					// Returning true on ACTION_UP takes the gesture from the children. Downward or
					// short swipes return false, so the children handle them normally.
					handled = true;
				}
			}
			break;
		}
		
		return handled;
	}
	
} //end class
