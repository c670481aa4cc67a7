/*
 * Caps this frame's size. A fixed pixel width or height in its layout params is kept as a maximum,
 * and the params are switched to WRAP_CONTENT. onMeasure then narrows any looser parent constraint
 * to AT_MOST that maximum.
 */
package com.sellalia.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class MaxSizeLayout extends FrameLayout {

	private int maxWidth;
	private int maxHeight;

	public MaxSizeLayout(Context context) {
		super(context);
	}
	
	public MaxSizeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public MaxSizeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	public void setLayoutParams(ViewGroup.LayoutParams params) {
		if (params != null) {
			// Only positive sizes are taken. MATCH_PARENT and WRAP_CONTENT are negative and pass
			// through unchanged, and a maximum set by earlier params stays when later params carry
			// none.
			if (params.width > 0) {
				maxWidth = params.width;
				params.width = LayoutParams.WRAP_CONTENT;
			}
			if (params.height > 0) {
				maxHeight = params.height;
				params.height = LayoutParams.WRAP_CONTENT;
			}
		}
		super.setLayoutParams(params);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(getMaxMeasureSpec(widthMeasureSpec, maxWidth), getMaxMeasureSpec(heightMeasureSpec, maxHeight));
	}

	private int getMaxMeasureSpec(int measureSpec, int maxSize) {
		int size = MeasureSpec.getSize(measureSpec);
		// With max 300, a parent AT_MOST 500 becomes AT_MOST 300, and UNSPECIFIED with size 0 also
		// becomes AT_MOST 300. AT_MOST 200 and EXACTLY 500 are returned unchanged.
		if (MeasureSpec.getMode(measureSpec) != MeasureSpec.EXACTLY && maxSize > 0 && (size == 0 || size > maxSize)) {
			return MeasureSpec.makeMeasureSpec(maxSize, MeasureSpec.AT_MOST);
		}
		return measureSpec;
	}
	
	
}
