/*
 * Draws its children into an offscreen bitmap the size of the view, then draws that bitmap onto
 * the screen through a matrix that rotates it about the view's center. The angle is read once in
 * init, from the rotation attribute or fixed at 4 in the layout editor. The matrix is built only
 * in onSizeChanged, which also replaces the bitmap whenever the size changes.
 */
package com.sellalia.common.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.sellalia.common.R;

/**
 * A FrameLayout which can be rotated using the 'rotation' attribute. The content of the FrameLayout in this view will be
 * rendered without any rotation, but then the rendered image is rotated and displayed as a bitmap.
 */
public class RotatingFrameLayout extends FrameLayout {
    private Paint paint;
    private Canvas bufferCanvas;
    private Bitmap buffer;
    private Matrix transform;
    /**
     * Angle in degrees, as Matrix.setRotate takes it; it defaults to 0.
     */
    private float rotation;

    public RotatingFrameLayout(Context context) {
        super(context);
        init(context, null, 0);
    }

    public RotatingFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public RotatingFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }


    private void init(Context context, AttributeSet attrs, int defStyle) {
        if(isInEditMode()) {
            rotation = 4f;
        } else if (attrs != null) {
            TypedArray a = context.getTheme().obtainStyledAttributes(
                    attrs, R.styleable.RotatingFrameLayout, defStyle, 0);

            try {
                rotation = a.getFloat(R.styleable.RotatingFrameLayout_rotation, 0);
            } finally {
                a.recycle();
            }
        }
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bufferCanvas = new Canvas();
        transform = new Matrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Runs on every size change and also when no buffer exists yet.
        if (w != oldw || h != oldh  || buffer == null) {
            // We need to (re-)allocate a buffer to render the content in, then apply rotation.
            if (buffer != null) {
                buffer.recycle();
                buffer = null;
            }
            // A zero or negative size leaves buffer null, so bufferCanvas is given a null bitmap.
            if (w > 0 && h > 0) {
                buffer = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            }
            bufferCanvas.setBitmap(buffer);
            transform.reset();
            // The pivot uses integer halves, so a 201 by 100 view rotates about (100, 50).
            transform.setRotate(rotation, w / 2, h / 2);
        }
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (buffer != null) {
            // The bitmap is reused between frames, so the last frame must be cleared first.
            buffer.eraseColor(Color.TRANSPARENT);
        }
        // Children draw into the buffer instead of onto the screen canvas.
        super.dispatchDraw(bufferCanvas);
        if (buffer != null) {
            canvas.drawBitmap(buffer, transform, paint);
        } else {
            // Without a buffer nothing reaches the screen, so another frame is requested.
            invalidate();
        }
    }

}
