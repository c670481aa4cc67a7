/*
 * Shows a stack of dismissible notification rows inside a TextView whose own text stays empty and
 * whose background is drawn shifted by an offset. The rows live in a private vertical LinearLayout
 * that is never attached as a child, so this view measures, lays out, draws and invalidates it,
 * and forwards key, touch and focus events to it by hand. Every postNotification overload ends in
 * the String and Drawable variant, which builds a row on the UI queue and inserts it on top.
 * Closing fades and collapses a row, removes it, then calls the listener kept in its tag.
 */
package com.sellalia.common.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sellalia.common.R;
import com.sellalia.common.util.AppUtils;

import java.util.HashSet;
import java.util.Set;

/**
 * A text view that displays one or more notifications with an optional icon.
 */
public class NotificationView extends TextView implements View.OnClickListener {

    /**
     * Holds the rows, newest at index 0. It has no parent view, so only the overrides below drive
     * it, and its padding mirrors this view's padding.
     */
    private LinearLayout group;
    /**
     * Vertical shift in pixels applied to this view's own drawing in draw. init also subtracts it
     * from the bottom padding, so an offset of -12 adds 12 pixels there.
     */
    private int backgroundOffsetY;
    /**
     * The spacing and padding values below are read only by createNotification, so changing them
     * affects rows created afterwards, not rows already shown.
     */
    private int notificationSpacing;
    private int notificationPaddingLeft;
    private int notificationPaddingRight;
    private int notificationPaddingTop;
    private int notificationPaddingBottom;
    /**
     * When null, rows get no close icon and can be closed only through dismissNotification.
     */
    private Drawable closeIcon;
    /**
     * Rows whose close animation is running. A row already in the set is not animated a second
     * time.
     */
    private final Set<View> closingFrames = new HashSet<View>();

    /**
     * Called once a row has finished closing and has been removed from the stack.
     */
    public interface OnDismissListener {
        void onNotificationDismissed();
    }

    public NotificationView(Context context) {
        super(context);
        init(null, 0);
    }

    public NotificationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public NotificationView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    /**
     * Reads the styled attributes when present. Each side's padding falls back to
     * notification_padding, so padding 8 with paddingLeft 16 gives left 16 and the other three
     * sides 8. It then empties the text and builds the row container.
     */
    private void init(AttributeSet attrs, int defStyle) {

        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.NotificationView, defStyle, 0);

            backgroundOffsetY = (int)a.getDimension(R.styleable.NotificationView_notification_backgroundOffsetY, 0);

            float padding = a.getDimension(R.styleable.NotificationView_notification_padding, 0);
            notificationPaddingLeft = (int)a.getDimension(R.styleable.NotificationView_notification_paddingLeft, padding);
            notificationPaddingTop = (int)a.getDimension(R.styleable.NotificationView_notification_paddingTop, padding);
            notificationPaddingRight = (int)a.getDimension(R.styleable.NotificationView_notification_paddingRight, padding);
            notificationPaddingBottom = (int)a.getDimension(R.styleable.NotificationView_notification_paddingBottom, padding);

            notificationSpacing = (int)a.getDimension(R.styleable.NotificationView_notification_spacing, 0);

            closeIcon = a.getDrawable(R.styleable.NotificationView_notification_closeIcon);

            // In the layout editor with no attributes set, fixed preview values in density-scaled
            // pixels are used instead. For example, 4 at density 2 gives 8 pixels.
            if (isInEditMode() && a.getIndexCount() == 0) {
                Resources resources = getResources();
                DisplayMetrics displayMetrics = resources.getDisplayMetrics();
                notificationPaddingRight = notificationPaddingLeft = notificationPaddingTop = notificationPaddingBottom = (int)(4 * displayMetrics.density);
                notificationSpacing = (int)(4 * displayMetrics.density);
                closeIcon = resources.getDrawable(R.drawable.ic_delete);
                backgroundOffsetY = (int)(-12 * displayMetrics.density);
            }
            a.recycle();
        }

        // The TextView's own text stays empty; only its background and the rows are drawn.
        setText("");

        group = new LinearLayout(getContext());
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        group.setLayoutParams(layoutParams);
        group.setOrientation(LinearLayout.VERTICAL);

        // This call must follow the group's creation. It goes through the overridden setPadding,
        // which copies the padding to the group only once the group exists.
        setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom()-backgroundOffsetY);

        // Shows a sample row in the layout editor preview.
        if (isInEditMode()) {
            group.addView(createNotification("A test notification", getResources().getDrawable(R.drawable.ic_action_download)));
        }

    }


    /**
     * Affects only rows posted after this call.
     */
    public void setNotificationPadding(int paddingLeft, int paddingTop, int paddingRight, int paddingBottom) {
        notificationPaddingLeft = paddingLeft;
        notificationPaddingTop = paddingTop;
        notificationPaddingRight = paddingRight;
        notificationPaddingBottom = paddingBottom;
    }

    public void setNotificationItemSpacing(int spacing) {
        notificationSpacing = spacing;
    }

    public void setNotificationCloseIcon(@DrawableRes int resId) {
        closeIcon = getResources().getDrawable(resId);
    }

    public void setNotificationCloseIcon(Drawable icon) {
        closeIcon = icon;
    }

    /**
     * These overloads resolve string and drawable resource ids through getResources and pass a
     * null listener when none is given. All of them end in the String and Drawable variant.
     */
    public void postNotification(boolean animate, @StringRes int stringResId) {
        postNotification(animate, stringResId, null, null);
    }

    public void postNotification(boolean animate, @StringRes int stringResId, OnDismissListener onDismissListener) {
        postNotification(animate, stringResId, null, onDismissListener);
    }

    public void postNotification(boolean animate, String string) {
        postNotification(animate, string, null, null);
    }

    public void postNotification(boolean animate, String string, OnDismissListener onDismissListener) {
        postNotification(animate, string, null, onDismissListener);
    }

    public void postNotification(boolean animate, @StringRes int stringResId, @DrawableRes int iconResId) {
        postNotification(animate, stringResId, iconResId, null);
    }

    public void postNotification(boolean animate, @StringRes int stringResId, @DrawableRes int iconResId, OnDismissListener onDismissListener) {
        postNotification(animate, getResources().getString(stringResId), getResources().getDrawable(iconResId), onDismissListener);
    }

    public void postNotification(boolean animate, String string, @DrawableRes int iconResId) {
        postNotification(animate, string, iconResId, null);
    }

    public void postNotification(boolean animate, String string, @DrawableRes int iconResId, OnDismissListener onDismissListener) {
        postNotification(animate, string, getResources().getDrawable(iconResId), onDismissListener);
    }

    public void postNotification(boolean animate, @StringRes int stringResId, Drawable icon) {
        postNotification(animate, stringResId, icon, null);
    }

    public void postNotification(boolean animate, @StringRes int stringResId, Drawable icon, OnDismissListener onDismissListener) {
        postNotification(animate, getResources().getString(stringResId), icon, onDismissListener);
    }

    public void postNotification(boolean animate, String string, Drawable icon) {
        postNotification(animate, string, icon, null);
    }

    /**
     * The work is posted to the view's message queue, so it runs on the UI thread after pending
     * layout, when the group's width is known. The row is measured at exactly the group's content
     * width at any height it needs. For example, a group 400 wide with padding 16 and 16 gives
     * exactly 368.
     */
    public void postNotification(final boolean animate, final String text, final Drawable icon, final OnDismissListener onDismissListener) {
        post(new Runnable() {
            @Override
            public void run() {

                final ViewGroup notificationFrame = createNotification(text, icon);
                // The listener is carried in the row's tag and read back when the row finishes
                // closing. A null listener means nobody is told.
                notificationFrame.setTag(onDismissListener);

                int width = NotificationView.this.group.getWidth() - NotificationView.this.group.getPaddingLeft() - NotificationView.this.group.getPaddingRight();
                notificationFrame.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE, MeasureSpec.AT_MOST));
                final int height = notificationFrame.getMeasuredHeight();
                // Laying the row out now gives it a size before it is added. Its measured height
                // drives the open animation.
                notificationFrame.layout(0, 0, width, height);
                requestLayout();

                ValueAnimator animator = null;
                // To animate, the frame starts at height 0 while its content is pinned to the full
                // measured height. Each step grows the frame and sets the content's top margin to
                // value minus height, so the content slides down from above. With height 80 and
                // value 20, the frame is 20 high, the margin is -60, and the bottom 20 pixels
                // show. At the end the margin is 0 and the content returns to WRAP_CONTENT.
                if (animate) {

                    AppUtils.setLayoutSize(notificationFrame, -3, 0);

                    // The content is the horizontal container built in createNotification, the
                    // frame's only child.
                    final View content = notificationFrame.getChildAt(0);
                    AppUtils.setLayoutSize(content, -3, height);

                    animator = ValueAnimator.ofInt(0, height);
                    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            int animatedValue = (Integer) animation.getAnimatedValue();
                            AppUtils.setLayoutSize(notificationFrame, -3, animatedValue);
                            ViewGroup.MarginLayoutParams contentParams = (ViewGroup.MarginLayoutParams) content.getLayoutParams();
                            contentParams.topMargin = animatedValue - height;
                            content.setLayoutParams(contentParams);
                            requestLayout();
                        }
                    });
                    animator.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {}

                        @Override
                        public void onAnimationRepeat(Animator animation) {}

                        @Override
                        public void onAnimationCancel(Animator animation) {}

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            AppUtils.setLayoutSize(content, -3, ViewGroup.LayoutParams.WRAP_CONTENT);
                        }
                    });
                    // Opening takes one second.
                    animator.setDuration(1000);
                }

                // Index 0 puts the newest row on top. The animator starts only after the row is in
                // the group.
                NotificationView.this.group.addView(notificationFrame, 0);
                if (animator != null) animator.start();
            }
        });

    }

    /**
     * Keeps the group's padding equal to this view's. The null check covers any call made before
     * init creates the group.
     */
    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        if (group != null) {
            group.setPadding(left, top, right, bottom);
        }
        super.setPadding(left, top, right, bottom);
    }

    /**
     * The group has no parent, so this method and forceLayout below pass invalidation and forced
     * layout on to it.
     */
    @Override
    public void invalidate(int l, int t, int r, int b) {
        super.invalidate(l, t, r, b);
        group.invalidate();
    }

    @Override
    public void forceLayout() {
        super.forceLayout();
        group.forceLayout();
    }

    /**
     * All key events go to the group; the TextView's own key handling is not used.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return group.dispatchKeyEvent(event);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // This view takes exactly the group's measured size, so its height follows the rows and
        // their animations.
        group.measure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(group.getMeasuredWidth(), group.getMeasuredHeight());
    }

    /**
     * Touches are handed to the group, where the close icons' listeners receive them, and are
     * always reported as handled. Because the group is laid out at (0, 0), the event's coordinates
     * already fit it.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        group.dispatchTouchEvent(ev);
        return true;
    }

    /**
     * Lets the group handle the event itself, then always returns true.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        group.onTouchEvent(ev);
        return true;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // The group is laid out again when this view's bounds change or the group requests a
        // layout. It fills the view in the view's own coordinates.
        if (changed || group.isLayoutRequested()) {
            int width = r - l;
            int height = b - t;
            group.layout(0, 0, width, height);
        }
    }

    /**
     * Builds one row: an outer frame holding a horizontal container with an optional icon, the
     * label and an optional close icon. The open and close animations resize the outer frame,
     * while the container keeps its full height inside it.
     */
    private ViewGroup createNotification(String text, Drawable icon) {
        LinearLayout container = new LinearLayout(getContext());
        container.setOrientation(LinearLayout.HORIZONTAL);
        container.setLayoutParams(new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        container.setPadding(notificationPaddingLeft, notificationPaddingTop, notificationPaddingRight, notificationPaddingBottom);
        if (icon != null) {
            ImageView mainIcon = new ImageView(getContext());
            // Icons are sized to the drawable's minimum width and height and take no extra weight.
            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(icon.getMinimumWidth(), icon.getMinimumHeight(), 0);
            iconParams.setMargins(0, 0, notificationSpacing, 0);
            iconParams.gravity = Gravity.CENTER_VERTICAL;
            mainIcon.setLayoutParams(iconParams);
            mainIcon.setImageDrawable(icon);
            container.addView(mainIcon);
        }

        TextView label = new TextView(getContext());
        // Zero width with weight 100 lets the label take all the space the icons leave.
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 100);
        textParams.gravity = Gravity.CENTER_VERTICAL;
        label.setLayoutParams(textParams);
        // The label copies this view's text colors, pixel size, scale and typeface, so styling the
        // NotificationView styles its rows.
        label.setTextColor(getTextColors());
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextSize());
        label.setTextScaleX(getTextScaleX());
        label.setTypeface(getTypeface());
        label.setText(text);
        container.addView(label);

        if (closeIcon != null) {
            ImageView closeIconView = new ImageView(getContext());
            LinearLayout.LayoutParams closeParams = new LinearLayout.LayoutParams(closeIcon.getMinimumWidth(), closeIcon.getMinimumHeight(), 0);
            closeParams.setMargins(notificationSpacing, 0, 0, 0);
            closeParams.gravity = Gravity.CENTER_VERTICAL;
            closeIconView.setLayoutParams(closeParams);
            closeIconView.setImageDrawable(closeIcon);
            container.addView(closeIconView);
            // A click fires only when the press both starts and ends inside the icon. For a 48
            // pixel wide icon, pressing at x 10 and releasing at x 60 closes nothing. Returning
            // true keeps the whole gesture on the icon.
            closeIconView.setOnTouchListener(new OnTouchListener() {
                boolean pressedOver;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        pressedOver = isOver(v, (int) event.getX(), (int) event.getY());
                    }

                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (pressedOver && isOver(v, (int) event.getX(), (int) event.getY())) {
                            onClick(v);
                        }
                        pressedOver = false;
                    }
                    return true;
                }

                private boolean isOver(View v, int x, int y) {
                    // Coordinates are local to the icon, so its bounds run from 0 to its width and
                    // height.
                    return x >= 0 && x < v.getRight() - v.getLeft() && y >= 0 && y < v.getBottom() - v.getTop();
                }
            });
        }

        LinearLayout notification = new LinearLayout(getContext());
        notification.addView(container);
        notification.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        return notification;
    }

    /**
     * Draws the TextView part, mostly its background since the text is empty, shifted by
     * backgroundOffsetY, then undoes the shift and draws the rows unshifted on top. An offset of
     * -12 draws the background 12 pixels higher.
     */
    @Override
    public void draw(Canvas canvas) {
        canvas.translate(0, backgroundOffsetY);
        super.draw(canvas);
        canvas.translate(0, -backgroundOffsetY);
        group.draw(canvas);
    }

    /**
     * Only the group is told about focus changes; the TextView's own handling is not called.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        group.onWindowFocusChanged(hasFocus);
    }

    /**
     * The clicked view is a close icon. Its parent is the row's container, and its grandparent is
     * the row frame that sits in the group.
     */
    @Override
    public void onClick(View v) {
        removeNotification((View)v.getParent().getParent());
    }

    /**
     * Index 0 is the newest row. For an index out of range, getChildAt returns null and nothing
     * happens.
     */
    public void dismissNotification(int index) {
        removeNotification(group.getChildAt(index));
    }

    /**
     * Fades the row out over 400 ms, then collapses its height from its current value to 0 over
     * 600 ms. Only then is it removed from the group and the set and its listener called, so
     * getNotificationCount still includes a row while it closes.
     */
    private void removeNotification(final View notificationFrame) {
        if (notificationFrame == null) return;
        // A second request for a row already closing, such as a repeated tap, is ignored.
        if (!closingFrames.add(notificationFrame)) return;
        ValueAnimator closeAnimator = ValueAnimator.ofInt(notificationFrame.getHeight(), 0);
        closeAnimator.setDuration(600);
        closeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int animatedValue = (Integer) animation.getAnimatedValue();
                AppUtils.setLayoutSize(notificationFrame, -3, animatedValue);
                requestLayout();
            }
        });
        closeAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {}

            @Override
            public void onAnimationRepeat(Animator animation) {}

            @Override
            public void onAnimationCancel(Animator animation) {}

            @Override
            public void onAnimationEnd(Animator animation) {
                NotificationView.this.group.removeView(notificationFrame);
                closingFrames.remove(notificationFrame);
                OnDismissListener onDismissListener = (OnDismissListener)notificationFrame.getTag();
                if (onDismissListener != null) {
                    onDismissListener.onNotificationDismissed();
                }
            }
        });

        ValueAnimator fadeoutAnimator = ValueAnimator.ofFloat(1, 0);
        fadeoutAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Math.max keeps the alpha from going below 0.
                notificationFrame.setAlpha(Math.max((Float)animation.getAnimatedValue(), 0));
                postInvalidate();
            }
        });
        fadeoutAnimator.setDuration(400);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playSequentially(fadeoutAnimator, closeAnimator);
        animatorSet.start();
    }

    /**
     * Counts the rows in the group, including those still closing.
     */
    public int getNotificationCount() {
        return group.getChildCount();
    }

}
