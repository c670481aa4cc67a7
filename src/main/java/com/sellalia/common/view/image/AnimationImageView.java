/*
 * Shows or hides an ImageView and starts or stops an AnimationDrawable found as its image or,
 * failing that, its background. This view waits for its first onDraw before it touches the
 * animation. Both onDraw and showAnimation hand the view itself to AppUtils.postToMainThread, and
 * run then applies the current show flag. The drawn flag is set once under the view's monitor, so
 * only one first-draw post is made. The static helper gives plain ImageViews the same effect at
 * once, without waiting for a draw.
 */
package com.sellalia.common.view.image;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.sellalia.common.util.AppUtils;

public class AnimationImageView extends ImageView implements Runnable {
    /**
     * Set by the first onDraw and never cleared; until then, visibility changes are only recorded
     * in show.
     */
    private boolean drawn;
    private boolean show = true;

    public AnimationImageView(Context context) {
        super(context);
        init();
    }

    public AnimationImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AnimationImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        show = getVisibility() == VISIBLE;
    }

    public void showAnimation(boolean show) {
        super.setVisibility(show ? VISIBLE : GONE);
        // Only a real change is recorded: calling with the current value still sets visibility but
        // posts nothing.
        if (this.show != show) {
            this.show = show;
            synchronized (this) {
                if (drawn) {
                    AppUtils.postToMainThread(this);
                }
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (!drawn && !isInEditMode()) {
            synchronized (this) {
                if (!drawn) {
                    drawn = true;
                    AppUtils.postToMainThread(this);
                }
            }
        }
    }

    @Override
    public void run() {
        showAnimationInternal(this, show, drawn);
    }

    public static void showAnimation(ImageView view, boolean show) {
        if (view instanceof AnimationImageView) {
            ((AnimationImageView)view).showAnimation(show);
        }
        else {
            view.setVisibility(show ? VISIBLE : GONE);
            showAnimationInternal(view, show, true);
        }
    }

    private static void showAnimationInternal(ImageView view, boolean show, boolean applyAnimation) {
        if (applyAnimation) {
            Drawable drawable = view.getDrawable();
            if (drawable == null)
                drawable = view.getBackground();

            if (drawable != null && drawable instanceof AnimationDrawable) {
                if (show)
                    ((AnimationDrawable)drawable).start();
                else
                    ((AnimationDrawable)drawable).stop();
            }
        }
    }
}
