/*
 * Draws the view's text as a hole cut through its background, so whatever lies behind the view
 * shows through the letters. Any background setter stores the drawable, flags a carve and requests
 * a layout. Changes to the text or the compound drawables also clear the shown background and flag
 * a carve. The next onLayout sizes the stored background to the view and carves once: background
 * and text are drawn into two bitmaps, and the text's alpha erases the background. The result
 * becomes the shown background, while the real text and drawables are hidden.
 */
package com.sellalia.common.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.TextView;

public class TransparentTextView extends TextView {

	private Paint eraserPaint;
	/**
	 * Original, uncarved background and the source for every carve; the view itself shows the
	 * carved bitmap.
	 */
	private Drawable background;
	/**
	 * Set while a carve is pending; onLayout clears it before carving, so each request carves
	 * once.
	 */
	private boolean carving;
	/**
	 * Last drawables given, in start/left, top, end/right, bottom order, kept because the view's
	 * own drawables are cleared after each carve.
	 */
	private Drawable[] compoundDrawables;
	
	public TransparentTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public TransparentTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public TransparentTextView(Context context) {
		super(context);
		init();
	}

	private void init() {
		eraserPaint = new Paint();
		eraserPaint.set(getPaint());
		// DST_OUT keeps the destination only where the source is transparent, so drawing the text
		// bitmap with this paint erases the background wherever the text is opaque.
		eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	@Override
	public void setCompoundDrawablesRelative(Drawable start, Drawable top,
			Drawable end, Drawable bottom) {
		
		if (compoundDrawables == null) compoundDrawables = new Drawable[4];
		compoundDrawables[0] = start;
		compoundDrawables[1] = top;
		compoundDrawables[2] = end;
		compoundDrawables[3] = bottom;
		
		super.setCompoundDrawablesRelative(start, top, end, bottom);
		
		refresh();
	}
	
	@Override
	public void setCompoundDrawables(Drawable left, Drawable top,
			Drawable right, Drawable bottom) {
		
		if (compoundDrawables == null) compoundDrawables = new Drawable[4];
		compoundDrawables[0] = left;
		compoundDrawables[1] = top;
		compoundDrawables[2] = right;
		compoundDrawables[3] = bottom;
		
		super.setCompoundDrawables(left, top, right, bottom);
		
		refresh();
	}

	private void carveText() {
		// There is nothing to carve until a background has been set and laid out to a non-empty
		// size.
		if (background == null) return;
		
		Rect bounds = background.getBounds();
		if (bounds == null || bounds.isEmpty()) return;
		
		Bitmap back = Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.ARGB_8888);
		Canvas backCanvas = new Canvas(back);
		background.draw(backCanvas);

		Bitmap text = Bitmap.createBitmap(backCanvas.getWidth(), backCanvas.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas textCanvas = new Canvas(text);

		// A color of 0 is fully transparent, as an earlier carve leaves it; black gives the text
		// full alpha, and only alpha matters to the erase.
		if (getCurrentTextColor() == 0) setTextColor(Color.BLACK);
		// Drawables are put back for this one draw so they are cut out with the text; calling
		// super leaves the stored array alone and skips refresh.
		if (compoundDrawables != null) super.setCompoundDrawables(compoundDrawables[0], compoundDrawables[1], compoundDrawables[2], compoundDrawables[3]);
		// With no background, the text bitmap holds only the text and drawables, so the erase cuts
		// just their shapes.
		super.setBackgroundDrawable(null);
		draw(textCanvas);

		backCanvas.drawBitmap(text, 0, 0, eraserPaint);

		// Calling super keeps onBackgroundChanged from replacing the stored original with the
		// carved bitmap.
		super.setBackgroundDrawable(new BitmapDrawable(getResources(), back));
		
		// The real text and drawables are hidden so that only the hole shows, while they still
		// count for layout.
		setTextColor(Color.TRANSPARENT);
		if (compoundDrawables != null) super.setCompoundDrawables(null, null, null, null);
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int before,
			int after) {
		if (background != null) refresh();
	}

	private void refresh() {
		// The carved bitmap on show matches the old content, so it is dropped until the next
		// layout carves again.
		super.setBackgroundDrawable(null);
		carving = true;
		requestLayout();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {

		// The stored background needs bounds even when the size has not changed, because carveText
		// reads them for the bitmap size.
		if ((changed || carving) && background != null) {
			background.setBounds(0, 0, right - left, bottom - top);
		}

		super.onLayout(changed, left, top, right, bottom);

		if (carving) {
			carving = false;
			carveText();
		}
	}

	private void onBackgroundChanged() {
		background = getBackground();
		if (background != null) {
			carving = true;
			requestLayout();
		}
	}
	
	@Override
	public void setBackgroundColor(int color) {
		super.setBackgroundColor(color);
		onBackgroundChanged();
	}
	
	@Override
	public void setBackgroundResource(int resid) {
		super.setBackgroundResource(resid);
		onBackgroundChanged();
	}
	
	@Override
	public void setBackgroundDrawable(Drawable d) {
		super.setBackgroundDrawable(d);
		onBackgroundChanged();
	}
	
	@Override
	public void setBackground(Drawable background) {
		super.setBackground(background);
		onBackgroundChanged();
	}
	
}
