package com.sellalia.common.view.image;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

/**
 * An ImageView that allows for panning and zooming, and bounces the image back within its bounds
 * after touch ends.
 */
public class ScalingImageView extends DownloadedImageView implements ValueAnimator.AnimatorUpdateListener
{
	/**
	 * Listener to notice when the image's edges are showing and the current scale.
	 */
	public interface ScalingImageListener
	{
		/**
		 * Triggered when the image's scale changes.
		 * 
		 * @param view
		 *            the image view that was zoomed
		 * @param newScale
		 *            the new scaling factor of the image
		 */
		void onImageZoomChanged(ScalingImageView view, float newScale);

		/**
		 * Triggered when bounds of the image change. The top and bottom edges are shown if the height
		 * of the image is smaller than the height of the view. The left and right edges are shown if
		 * the width of the image is smaller than the width of the view.
		 * 
		 * @param view
		 *            the image view that was zoomed
		 * @param showingTop
		 *            true if the top edge of the image is showing, false otherwise
		 * @param showingRight
		 *            true if the right edge of the image is showing, false otherwise
		 * @param showingBottom
		 *            true if the bottom edge of the image is showing, false otherwise
		 * @param showingLeft
		 *            true if the left edge of the image is showing, false otherwise
		 */
		void onImageEdgesShownChanged(ScalingImageView view, boolean showingTop, boolean showingRight, boolean showingBottom, boolean showingLeft);
	}

	/**
	 * Bit flags for which image edges are visible. They are combined with | and tested with &, so
	 * each value must be a distinct single bit.
	 */
	private static final int EDGE_NONE = 0x0;
	private static final int EDGE_TOP = 0x1;
	private static final int EDGE_RIGHT = 0x2;
	private static final int EDGE_BOTTOM = 0x4;
	private static final int EDGE_LEFT = 0x8;
	private static final int EDGE_ALL = EDGE_TOP | EDGE_RIGHT | EDGE_BOTTOM | EDGE_LEFT;
	private static final int BOUNCE_DURATION_MILLIS = 800;
	private static final float MAX_SCALE = 3.0f;
	/**
	 * Fraction of any overshoot that setImageMatrix pulls back. Only 25% of a drag or zoom past
	 * the limits is shown. setToResistanceMappedImageMatrix divides by (1 - this), so it must stay
	 * below 1.
	 */
	private static final float IMAGE_BEYOND_BOUNDS_RESISTANCE_FACTOR = 0.75f;

	private int imageWidth;
	private int imageHeight;
	private int viewWidth;
	private int viewHeight;
	private float minScale;
	private float maxScale;
	private Matrix actionStartMatrix = new Matrix();
	private Matrix actionMatrix = new Matrix();
	/**
	 * A value of -1 means no gesture is active. While currentCenterX is negative, resistance
	 * scaling pivots on the view center instead of the touch center.
	 */
	private float startCenterX = -1f;
	private float startCenterY = -1f;
	private float startCenterDist = -1f;
	private float currentCenterX = -1f;
	private float currentCenterY = -1f;
	private float currentScale = 1f;
	private float bounceScale;
	private float bounceScaleCenterX;
	private float bounceScaleCenterY;
	private float bounceTranslateX;
	private float bounceTranslateY;
	private ValueAnimator animation;
	/**
	 * Starts as "all edges shown" to match the fitted state that resetImageSize reports.
	 */
	private int edgesShownFlags = EDGE_ALL;
	private ScalingImageListener listener;

	public ScalingImageView(Context context)
	{
		super(context);
		init();
	}

	public ScalingImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public ScalingImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}

	private void init()
	{
		setScaleType(ImageView.ScaleType.MATRIX);
	}

	public void setScalingImageListener(ScalingImageListener listener)
	{
		this.listener = listener;
	}

	@Override
	public void setImageDrawable(Drawable drawable)
	{
		super.setImageDrawable(drawable);
		if (drawable != null)
		{
			try
			{
				// Intrinsic size in pixels. Every scale limit and edge test below is measured
				// against it.
				imageWidth = drawable.getMinimumWidth();
				imageHeight = drawable.getMinimumHeight();
				startCenterX = -1f;
				startCenterY = -1f;
				startCenterDist = -1f;
				currentCenterX = -1f;
				currentCenterY = -1f;
				if (animation != null)
				{
					animation.cancel();
				}
				resetImageSize();
			}
			catch (RuntimeException e)
			{
				// Runtime failures while reading or fitting the new drawable are passed to
				// checkIfImageReleased and never propagate.
				checkIfImageReleased();
			}
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		// The view size must be stored before resetImageSize, which divides by it.
		viewWidth = w;
		viewHeight = h;
		resetImageSize();
		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		try
		{
			Drawable drawable = getDrawable();
			if (drawable != null)
			{
				imageWidth = drawable.getMinimumWidth();
				imageHeight = drawable.getMinimumHeight();
			}
			resetImageSize();
		}
		catch (RuntimeException e)
		{
			checkIfImageReleased();
		}
	}

	public void resetImageSize()
	{
		if (animation != null)
		{
			animation.cancel();
		}
		// Before layout or before a sized drawable arrives, the fit would divide by zero, so the
		// matrix is left as it is.
		if (viewWidth != 0 && imageWidth != 0)
		{
			// Fit-inside scale. For a 1080x1920 view and a 540x960 image, minScale is 2 and
			// maxScale is 6. For an image larger than the view, maxScale stays at 3.
			minScale = Math.min((float) viewWidth / (float) imageWidth, (float) viewHeight / (float) imageHeight);
			if (minScale > 1f)
			{
				maxScale = minScale * MAX_SCALE;
			}
			else
			{
				maxScale = MAX_SCALE;
			}
			startCenterX = -1f;
			startCenterY = -1f;
			startCenterDist = -1f;
			currentCenterX = -1f;
			currentCenterY = -1f;
			actionMatrix.reset();
			// The image is centered first, then scaled about the view center, so it stays centered
			// at any minScale.
			actionMatrix.setTranslate((viewWidth - imageWidth) * 0.5f, (viewHeight - imageHeight) * 0.5f);
			actionMatrix.postScale(minScale, minScale, viewWidth * 0.5f, viewHeight * 0.5f);
			setImageMatrix(actionMatrix);
			postInvalidate();
			if (listener != null)
			{
				// The listener is compared against the previous scale before currentScale is
				// overwritten.
				if (Float.compare(currentScale, minScale) != 0)
				{
					listener.onImageZoomChanged(this, minScale);
				}
				if (edgesShownFlags != (EDGE_ALL))
				{
					listener.onImageEdgesShownChanged(this, true, true, true, true);
				}
			}
			currentScale = minScale;
			edgesShownFlags = EDGE_ALL;
		}
	}

	@Override
	public void setImageMatrix(Matrix matrix)
	{
		float[] points;
		// Apply resistance if zoomed beyond the scale limits
		float resistanceScaleFactorMatrix;
		// Only uniform scale and translation are ever applied, so the radius of a unit circle is
		// the scale factor.
		float currentMatrixScaleFactor = matrix.mapRadius(1f);
		if (currentMatrixScaleFactor < minScale)
		{
			resistanceScaleFactorMatrix = minScale / currentMatrixScaleFactor;
		}
		else if (currentMatrixScaleFactor > maxScale)
		{
			resistanceScaleFactorMatrix = maxScale / currentMatrixScaleFactor;
		}
		else
		{
			resistanceScaleFactorMatrix = 0f;
		}
		// We use 1 - (1 - x) * RESISTANCE_FACTOR to minimize the resistance effect
		if (resistanceScaleFactorMatrix != 0f)
		{
			// A scale of 4 against a maxScale of 3 gives a ratio of 0.75, which becomes 1 - 0.25 *
			// 0.75 = 0.8125. The displayed scale is then 3.25.
			resistanceScaleFactorMatrix = 1f - ((1f - resistanceScaleFactorMatrix) * IMAGE_BEYOND_BOUNDS_RESISTANCE_FACTOR);
			float pivotX = currentCenterX;
			float pivotY = currentCenterY;
			if (pivotX < 0f)
			{
				pivotX = viewWidth / 2;
				pivotY = viewHeight / 2;
			}
			matrix.postScale(resistanceScaleFactorMatrix, resistanceScaleFactorMatrix, pivotX, pivotY);
		}
		// Apply resistance if beyond horizontal or vertical edges
		points = new float[] { 0, 0, imageWidth, imageHeight };
		matrix.mapPoints(points);
		if (points[0] > 0 || points[2] < viewWidth)
		{
			boolean isSmallerWidth = points[2] - points[0] < viewWidth;
			float xResistanceDelta = 0f;
			// When the image is narrower than the view, both edges count and the sum is halved,
			// giving the offset of the image center. For a 1000 px view with the image spanning
			// 100..700, the delta is (100 - 300) / 2 = -100.
			if (isSmallerWidth || points[0] > 0)
			{
				xResistanceDelta += points[0];
			}
			if (isSmallerWidth || points[2] < viewWidth)
			{
				xResistanceDelta += points[2] - viewWidth;
			}
			if (isSmallerWidth)
			{
				xResistanceDelta *= 0.5f;
			}
			// Offsets of a pixel or less are ignored. The undo step uses the same threshold so
			// that the two steps stay inverse.
			if (Math.abs(xResistanceDelta) > 1f)
			{
				matrix.postTranslate(-xResistanceDelta * IMAGE_BEYOND_BOUNDS_RESISTANCE_FACTOR, 0);
			}
		}
		if (points[1] > 0 || points[3] < viewHeight)
		{
			boolean isSmallerHeight = points[3] - points[1] < viewHeight;
			float yResistanceDelta = 0f;
			if (isSmallerHeight || points[1] > 0)
			{
				yResistanceDelta += points[1];
			}
			if (isSmallerHeight || points[3] < viewHeight)
			{
				yResistanceDelta += points[3] - viewHeight;
			}
			if (isSmallerHeight)
			{
				yResistanceDelta *= 0.5f;
			}
			if (Math.abs(yResistanceDelta) > 1f)
			{
				matrix.postTranslate(0, -yResistanceDelta * IMAGE_BEYOND_BOUNDS_RESISTANCE_FACTOR);
			}
		}
		super.setImageMatrix(matrix);
	}

	private void setToResistanceMappedImageMatrix(Matrix matrix)
	{
		float[] points;
		// Rebuilds the unresisted matrix from what is currently displayed, so a new gesture or a
		// bounce starts where the finger really is.
		matrix.set(getImageMatrix());
		// Undo the edge resistance applied in setImageMatrix
		points = new float[] { 0, 0, imageWidth, imageHeight };
		matrix.mapPoints(points);
		if (points[0] > 0 || points[2] < viewWidth)
		{
			boolean isSmallerWidth = points[2] - points[0] < viewWidth;
			float xResistanceDelta = 0f;
			if (isSmallerWidth || points[0] > 0)
			{
				xResistanceDelta += points[0];
			}
			if (isSmallerWidth || points[2] < viewWidth)
			{
				xResistanceDelta += points[2] - viewWidth;
			}
			if (isSmallerWidth)
			{
				xResistanceDelta *= 0.5f;
			}
			if (Math.abs(xResistanceDelta) > 1f)
			{
				// Only 25% of the offset remained visible, so adding three times the visible
				// offset restores it. A visible 10 px becomes the original 40 px.
				matrix.postTranslate(xResistanceDelta * IMAGE_BEYOND_BOUNDS_RESISTANCE_FACTOR / (1f - IMAGE_BEYOND_BOUNDS_RESISTANCE_FACTOR), 0);
			}
		}
		if (points[1] > 0 || points[3] < viewHeight)
		{
			boolean isSmallerHeight = points[3] - points[1] < viewHeight;
			float yResistanceDelta = 0f;
			if (isSmallerHeight || points[1] > 0)
			{
				yResistanceDelta += points[1];
			}
			if (isSmallerHeight || points[3] < viewHeight)
			{
				yResistanceDelta += points[3] - viewHeight;
			}
			if (isSmallerHeight)
			{
				yResistanceDelta *= 0.5f;
			}
			if (Math.abs(yResistanceDelta) > 1f)
			{
				matrix.postTranslate(0, yResistanceDelta * IMAGE_BEYOND_BOUNDS_RESISTANCE_FACTOR / (1f - IMAGE_BEYOND_BOUNDS_RESISTANCE_FACTOR));
			}
		}
		// Undo the scale resistance applied in setImageMatrix
		float resistanceScaleFactor;
		float currentMatrixScaleFactor = matrix.mapRadius(1f);
		if (currentMatrixScaleFactor < minScale)
		{
			resistanceScaleFactor = minScale;
		}
		else if (currentMatrixScaleFactor > maxScale)
		{
			resistanceScaleFactor = maxScale;
		}
		else
		{
			resistanceScaleFactor = 0f;
		}
		if (resistanceScaleFactor != 0f)
		{
			// This inverts the scale resistance. A displayed 3.25 with a maxScale of 3 gives (3.25
			// - 2.25) / 0.8125, about 1.23, which restores a scale of 4.
			resistanceScaleFactor = (currentMatrixScaleFactor - resistanceScaleFactor * IMAGE_BEYOND_BOUNDS_RESISTANCE_FACTOR)
					/ (currentMatrixScaleFactor * (1f - IMAGE_BEYOND_BOUNDS_RESISTANCE_FACTOR));
			float pivotX = currentCenterX;
			float pivotY = currentCenterY;
			if (pivotX < 0f)
			{
				pivotX = viewWidth / 2;
				pivotY = viewHeight / 2;
			}
			matrix.postScale(resistanceScaleFactor, resistanceScaleFactor, pivotX, pivotY);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		// With no sized image, touches are not consumed and pass on to other views.
		if (imageWidth == 0)
		{
			return false;
		}
		int action = ev.getAction();
		int pointerIndex = -1;
		switch (action & MotionEvent.ACTION_MASK)
		{
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			// The lifting pointer is still counted in this event, so it is excluded and
			// pointerCount is reduced by one.
			pointerIndex = (ev.getAction() & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
			// fall through
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
			if (animation != null)
			{
				animation.cancel();
			}
			int pointerCount = ev.getPointerCount();
			if (pointerIndex != -1)
			{
				pointerCount--;
			}
			if (pointerCount > 0)
			{
				startCenterX = getCenterX(ev, pointerCount, pointerIndex);
				startCenterY = getCenterY(ev, pointerCount, pointerIndex);
				currentCenterX = startCenterX;
				currentCenterY = startCenterY;
				if (pointerCount > 1)
				{
					startCenterDist = getCenterDist(ev, pointerCount, pointerIndex, startCenterX, startCenterY);
				}
				else
				{
					startCenterDist = -1f;
				}
				setToResistanceMappedImageMatrix(actionStartMatrix);
			}
			else
			{
				// When the last pointer lifts, the gesture ends and the image is animated back
				// within its limits.
				startCenterX = -1f;
				startCenterY = -1f;
				startCenterDist = -1f;
				currentCenterX = -1f;
				currentCenterY = -1f;
				startBounceAnimation();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// Moves are ignored unless a gesture start has been recorded.
			if (startCenterX >= 0f)
			{
				pointerCount = ev.getPointerCount();
				currentCenterX = getCenterX(ev);
				currentCenterY = getCenterY(ev);
				actionMatrix.set(actionStartMatrix);
				actionMatrix.postTranslate(currentCenterX - startCenterX, currentCenterY - startCenterY);
				if (pointerCount > 1 && startCenterDist >= 0f)
				{
					// The pinch factor is the ratio of the mean finger-to-center distances. A mean
					// of 100 px at the start and 150 px now gives 1.5.
					float factor = getCenterDist(ev, currentCenterX, currentCenterY) / startCenterDist;
					actionMatrix.postScale(factor, factor, currentCenterX, currentCenterY);
				}
				setImageMatrix(actionMatrix);
				postInvalidate();
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			startCenterX = -1f;
			startCenterY = -1f;
			startCenterDist = -1f;
			currentCenterX = -1f;
			currentCenterY = -1f;
			// Cancel reverts to the matrix captured when the gesture started, then bounces from
			// there.
			setImageMatrix(actionStartMatrix);
			postInvalidate();
			startBounceAnimation();
			break;
		}
		return true;
	}

	/**
	 * Gets the x position of the center of the touch points.
	 * 
	 * @param ev
	 *            the touch event
	 * @param pointerCount
	 *            the number of touch points
	 * @param excludeIndex
	 *            the pointer index to exclude in the calculation
	 * @return the x position of the center of the touch points
	 */
	private float getCenterX(MotionEvent ev, int pointerCount, int excludeIndex)
	{
		if (pointerCount <= 1 && excludeIndex < 0)
		{
			return ev.getX();
		}
		float sum = 0f;
		int eventPointerCount = ev.getPointerCount();
		for (int pointerIndex = 0; pointerIndex < eventPointerCount; pointerIndex++)
		{
			if (pointerIndex != excludeIndex)
			{
				sum += ev.getX(pointerIndex);
			}
		}
		// The caller has already reduced pointerCount for the excluded pointer, so the average
		// covers only the remaining pointers.
		return sum / pointerCount;
	}

	/**
	 * Gets the x position of the center of the touch points.
	 * 
	 * @param ev
	 *            the touch event
	 * @return the x position of the center of the touch points
	 */
	private float getCenterX(MotionEvent ev)
	{
		int pointerCount = ev.getPointerCount();
		if (pointerCount > 1)
		{
			float sum = 0f;
			for (int pointerIndex = 0; pointerIndex < pointerCount; pointerIndex++)
			{
				sum += ev.getX(pointerIndex);
			}
			return sum / pointerCount;
		}
		else
		{
			return ev.getX();
		}
	}

	/**
	 * Gets the y position of the center of the touch points.
	 * 
	 * @param ev
	 *            the touch event
	 * @param pointerCount
	 *            the number of touch points
	 * @param excludeIndex
	 *            the pointer index to exclude in the calculation
	 * @return the y position of the center of the touch points
	 */
	private float getCenterY(MotionEvent ev, int pointerCount, int excludeIndex)
	{
		if (pointerCount <= 1 && excludeIndex < 0)
		{
			return ev.getY();
		}
		float sum = 0f;
		int eventPointerCount = ev.getPointerCount();
		for (int pointerIndex = 0; pointerIndex < eventPointerCount; pointerIndex++)
		{
			if (pointerIndex != excludeIndex)
			{
				sum += ev.getY(pointerIndex);
			}
		}
		return sum / pointerCount;
	}

	/**
	 * Gets the y position of the center of the touch points.
	 * 
	 * @param ev
	 *            the touch event
	 * @return the y position of the center of the touch points
	 */
	private float getCenterY(MotionEvent ev)
	{
		int pointerCount = ev.getPointerCount();
		if (pointerCount > 1)
		{
			float sum = 0f;
			for (int pointerIndex = 0; pointerIndex < pointerCount; pointerIndex++)
			{
				sum += ev.getY(pointerIndex);
			}
			return sum / pointerCount;
		}
		else
		{
			return ev.getY();
		}
	}

	private float getCenterDist(MotionEvent ev, int pointerCount, int excludeIndex, float centerX, float centerY)
	{
		float sum = 0f;
		int eventPointerCount = ev.getPointerCount();
		for (int pointerIndex = 0; pointerIndex < eventPointerCount; pointerIndex++)
		{
			if (pointerIndex != excludeIndex)
			{
				sum += getDist(centerX, centerY, ev.getX(pointerIndex), ev.getY(pointerIndex));
			}
		}
		// This is the mean distance of the non-excluded pointers from the center, used as the
		// baseline for pinch scaling.
		return sum / pointerCount;
	}

	private float getCenterDist(MotionEvent ev, float centerX, float centerY)
	{
		float sum = 0f;
		int pointerCount = ev.getPointerCount();
		for (int pointerIndex = 0; pointerIndex < pointerCount; pointerIndex++)
		{
			sum += getDist(centerX, centerY, ev.getX(pointerIndex), ev.getY(pointerIndex));
		}
		return sum / pointerCount;
	}

	private float getDist(float centerX, float centerY, float x, float y)
	{
		double xDiff = x - centerX;
		double yDiff = y - centerY;
		return (float) Math.sqrt(xDiff * xDiff + yDiff * yDiff);
	}

	private void startBounceAnimation()
	{
		float[] points;
		float bounceScaleValue;
		float currentMatrixScaleFactor;

		setToResistanceMappedImageMatrix(actionStartMatrix);
		actionMatrix.set(actionStartMatrix);
		points = new float[] { 0, 0, imageWidth, imageHeight };
		actionMatrix.mapPoints(points);
		// Bound zooming
		bounceScaleCenterX = (points[2] + points[0]) / 2f;
		bounceScaleCenterY = (points[3] + points[1]) / 2f;
		currentMatrixScaleFactor = actionMatrix.mapRadius(1f);
		if (currentMatrixScaleFactor < minScale)
		{
			bounceScaleValue = minScale;
			// When zoomed below the minimum, the image scales about its own center. Above the
			// maximum, it scales about the view center instead.
			bounceScale = bounceScaleValue / currentMatrixScaleFactor;
			actionMatrix.postScale(bounceScale, bounceScale, bounceScaleCenterX, bounceScaleCenterY);
			points[0] = 0;
			points[1] = 0;
			points[2] = imageWidth;
			points[3] = imageHeight;
			actionMatrix.mapPoints(points);
		}
		else if (currentMatrixScaleFactor > maxScale)
		{
			bounceScaleValue = maxScale;
			bounceScale = bounceScaleValue / currentMatrixScaleFactor;
			bounceScaleCenterX = viewWidth * 0.5f;
			bounceScaleCenterY = viewHeight * 0.5f;
			actionMatrix.postScale(bounceScale, bounceScale, bounceScaleCenterX, bounceScaleCenterY);
			points[0] = 0;
			points[1] = 0;
			points[2] = imageWidth;
			points[3] = imageHeight;
			actionMatrix.mapPoints(points);
		}
		else
		{
			bounceScale = 1f;
			bounceScaleValue = currentMatrixScaleFactor;
		}
		if (listener != null && Float.compare(bounceScaleValue, currentScale) != 0)
		{
			listener.onImageZoomChanged(this, bounceScaleValue);
		}
		currentScale = bounceScaleValue;
		// Bound horizontally
		int edgesShownFlags;
		if (points[2] - points[0] < viewWidth)
		{
			// An image narrower than the view is centered. Otherwise any gap at one edge is closed
			// by translating that edge flush.
			bounceTranslateX = (viewWidth * 0.5f) - (points[2] + points[0]) / 2f;
			edgesShownFlags = EDGE_LEFT | EDGE_RIGHT;
		}
		else if (points[0] > 0)
		{
			bounceTranslateX = -points[0];
			edgesShownFlags = EDGE_LEFT;
		}
		else if (points[2] < viewWidth)
		{
			bounceTranslateX = viewWidth - points[2];
			edgesShownFlags = EDGE_RIGHT;
		}
		else
		{
			bounceTranslateX = 0f;
			edgesShownFlags = EDGE_NONE;
		}
		// Bound vertically
		if (points[3] - points[1] < viewHeight)
		{
			bounceTranslateY = (viewHeight * 0.5f) - (points[3] + points[1]) / 2f;
			edgesShownFlags |= EDGE_TOP | EDGE_BOTTOM;
		}
		else if (points[1] > 0)
		{
			bounceTranslateY = -points[1];
			edgesShownFlags |= EDGE_TOP;
		}
		else if (points[3] < viewHeight)
		{
			bounceTranslateY = viewHeight - points[3];
			edgesShownFlags |= EDGE_BOTTOM;
		}
		else
		{
			bounceTranslateY = 0f;
		}
		if (listener != null && edgesShownFlags != this.edgesShownFlags)
		{
			listener.onImageEdgesShownChanged(this, (edgesShownFlags & EDGE_TOP) == EDGE_TOP, (edgesShownFlags & EDGE_RIGHT) == EDGE_RIGHT,
					(edgesShownFlags & EDGE_BOTTOM) == EDGE_BOTTOM, (edgesShownFlags & EDGE_LEFT) == EDGE_LEFT);
		}
		this.edgesShownFlags = edgesShownFlags;
		// Run animation only if some operation that needs bouncing is performed
		if (bounceScale != 1f || bounceTranslateX != 0f || bounceTranslateY != 0f)
		{
			if (animation == null)
			{
				// A single animator is created once and reused by every bounce. Touch-down cancels
				// it.
				animation = ValueAnimator.ofFloat(0f, 1f);
				animation.addUpdateListener(this);
				animation.setInterpolator(new DecelerateInterpolator(2.5f));
				animation.setDuration(BOUNCE_DURATION_MILLIS);
			}
			animation.start();
		}
	}

	@Override
	public void onAnimationUpdate(ValueAnimator animation)
	{
		float fraction = animation.getAnimatedFraction();
		if (fraction != 0f)
		{
			actionMatrix.set(actionStartMatrix);
			if (bounceScale != 1f)
			{
				// Scale goes linearly from 1 to bounceScale and translation from 0 to its target.
				// Scale is applied before translation, matching how the targets were computed, so
				// the final frame equals the bounded matrix.
				float factor = 1f + (bounceScale - 1f) * fraction;
				actionMatrix.postScale(factor, factor, bounceScaleCenterX, bounceScaleCenterY);
			}
			actionMatrix.postTranslate(bounceTranslateX * fraction, bounceTranslateY * fraction);
			setImageMatrix(actionMatrix);
			postInvalidate();
		}
	}

	/**
	 * Notifies the registered {@link ScalingImageListener} of the current zoom and image edge
	 * scaling state.
	 */
	public void notifyScalingImageValuesChanged()
	{
		if (listener != null)
		{
			// Reports the current state even when nothing has changed since the last callback.
			listener.onImageZoomChanged(this, currentScale);
			listener.onImageEdgesShownChanged(this, (edgesShownFlags & EDGE_TOP) == EDGE_TOP, (edgesShownFlags & EDGE_RIGHT) == EDGE_RIGHT,
					(edgesShownFlags & EDGE_BOTTOM) == EDGE_BOTTOM, (edgesShownFlags & EDGE_LEFT) == EDGE_LEFT);
		}
	}

	public float getMinScale()
	{
		return minScale;
	}
}
