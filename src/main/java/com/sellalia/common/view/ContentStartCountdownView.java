/*
 * Countdown view that inflates a six-digit hours:minutes:seconds layout and counts down to a
 * target Date, measured against AppUtils.getServerDate. startCountdown stores the target and
 * listener, creates a main-looper Handler and posts the countdown Runnable. That Runnable redraws
 * the digits and reposts itself until the time is reached, then clears running and notifies the
 * listener. pause, resume and onDetachedFromWindow steer the running flag it checks, and pause and
 * resume need startCountdown to have run first. onLayout scales the digit font with the view
 * width.
 */
package com.sellalia.common.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sellalia.common.R;
import com.sellalia.common.util.AppUtils;

import java.util.Date;

public class ContentStartCountdownView extends LinearLayout {

    /**
     * Reference width in dp at which the digits use the livestream_number_font_size dimension
     * unchanged.
     */
    private static final float DEFAULT_WIDTH = 320f;

    /**
     * Width in px of the layout that last set the font size. It starts at 0, so the first non-zero
     * layout sets it.
     */
    private float currentWidth;

    private Handler handler;

    private TextView hoursLeft;

    private TextView hoursRight;

    private TextView minutesLeft;

    private TextView minutesRight;

    private TextView secondsLeft;

    private TextView secondsRight;

    private Date livestreamDate;

    /**
     * Checked on each run of the countdown Runnable. When it is false the Runnable returns without
     * rescheduling, which is how pause and detaching end the loop.
     */
    private boolean running;

    private CountdownFinishedListener listener;

    private Runnable countdown = new Runnable() {

        public void run() {

            if (running) {

                // Remaining milliseconds. A target already in the past finishes on the first run.
                long countingTime = livestreamDate.getTime() - AppUtils.getServerDate().getTime();

                if (countingTime > 0) {

                    // Example: 3,725,400 ms gives counter 3725, hours 1, minutes 125/60 = 2,
                    // seconds 5. Hours are not capped, so 123 hours shows 12 and 3.
                    int counter = (int) (countingTime / 1000L);
                    int hours = counter / 3600;
                    int minutes = (counter - hours * 3600) / 60;
                    int seconds = (counter - hours * 3600 - minutes * 60);

                    // The repost waits only the sub-second remainder, e.g. 400 ms for 3,725,400.
                    // The digits therefore change close to each whole-second boundary.
                    setCounter(hours, minutes, seconds);

                    // Adjust by the fraction of a second
                    handler.postDelayed(countdown, countingTime - (counter * 1000L));
                }
                else {

                    running = false;
                    // listener is set only by startCountdown and is called on the main thread
                    // after running is cleared.
                    listener.onCountdownFinished();
                }
            }
        }
    };

    public ContentStartCountdownView(Context context) {
        super(context);
        init(context);
    }

    public ContentStartCountdownView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ContentStartCountdownView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {

        // The layout is inflated into this view itself, so the returned view is this layout and
        // the digits are looked up in it.
        View view = LayoutInflater.from(context).inflate(R.layout.livestream_countdown, this);

        setBackgroundResource(R.drawable.dark_thumbnail_overlay);
        setGravity(Gravity.CENTER);

        hoursLeft = (TextView) view.findViewById(R.id.hoursLeft);
        hoursRight = (TextView) view.findViewById(R.id.hoursRight);
        minutesLeft = (TextView) view.findViewById(R.id.minutesLeft);
        minutesRight = (TextView) view.findViewById(R.id.minutesRight);
        secondsLeft = (TextView) view.findViewById(R.id.secondsLeft);
        secondsRight = (TextView) view.findViewById(R.id.secondsRight);

        running = false;
    }

    private void setCounter(int hours, int minutes, int seconds) {

        // Splits each value into tens and units digits. Example: 47 minutes gives 4 and 7, and
        // values under 10 show a leading 0.
        int hoursL = hours / 10;
        int minutesL = minutes / 10;
        int secondsL = seconds / 10;

        int hoursR = hours - hoursL * 10;
        int minutesR = minutes - minutesL * 10;
        int secondsR = seconds - secondsL * 10;

        hoursLeft.setText(Integer.toString(hoursL));
        hoursRight.setText(Integer.toString(hoursR));
        minutesLeft.setText(Integer.toString(minutesL));
        minutesRight.setText(Integer.toString(minutesR));
        secondsLeft.setText(Integer.toString(secondsL));
        secondsRight.setText(Integer.toString(secondsR));
    }

    public void startCountdown(Date livestreamDate, CountdownFinishedListener listener) {

        this.livestreamDate = livestreamDate;
        this.listener = listener;
        // The Runnable always runs on the main thread, whichever thread calls this.
        handler = new Handler(Looper.getMainLooper());

        // A second call while running only replaces the target date and listener. The already
        // scheduled Runnable picks them up on its next run.
        if (running == false) {
            running = true;
            handler.post(countdown);
        }
    }

    public void pause() {
        running = false;
        // Removes the pending run as well, so the digits freeze at their last value.
        handler.removeCallbacks(countdown);
    }

    public void resume() {
        running = true;
        // Posts at once, so the digits refresh immediately with the current remaining time.
        handler.post(countdown);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Only the flag is cleared. A queued run still executes once, sees running false and stops
        // without rescheduling.
        running = false;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

        super.onLayout(changed, left, top, right, bottom);

        float width = getWidth();

        // Font sizes are recomputed only when the width changes, not on every layout pass.
        if (width != currentWidth) {

            currentWidth = width;

            // Example: 640 px at density 2 is 320 dp, giving fraction 1 and the dimension's full
            // size, while 160 dp gives half. Dividing by scaledDensity turns the px dimension into
            // the sp units that setTextSize expects.
            float widthDp = width / getResources().getDisplayMetrics().density;
            float fraction = widthDp / DEFAULT_WIDTH;

            // Set the font size for the layout
            float fontSize = (fraction * getResources().getDimension(R.dimen.livestream_number_font_size))
                    / getResources().getDisplayMetrics().scaledDensity;

            hoursLeft.setTextSize(fontSize);
            hoursRight.setTextSize(fontSize);
            minutesLeft.setTextSize(fontSize);
            minutesRight.setTextSize(fontSize);
            secondsLeft.setTextSize(fontSize);
            secondsRight.setTextSize(fontSize);
        }
    }

    public interface CountdownFinishedListener {

        void onCountdownFinished();
    }
}
