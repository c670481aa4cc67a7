package com.sellalia.common.view.animation;

import android.animation.TimeInterpolator;
import android.view.animation.Interpolator;

/**
 * Wraps an animation's interpolator so the animation can restart part way through. After
 * setPosition(elapsed), the animation runs for the remaining time only, and the wrapped curve
 * continues from the elapsed point instead of from its start. Used by InterruptibleAnimation.
 */
public final class ResumeInterpolator implements Interpolator {

    private final long duration;
    private final TimeInterpolator interpolator;
    private long position;

    /**
     * @param duration the full duration of the animation, in ms
     * @param interpolator the animation's own interpolator; null means linear
     */
    public ResumeInterpolator(long duration, TimeInterpolator interpolator) {
        this.duration = duration;
        this.interpolator = interpolator;
    }

    /**
     * Moves the start to the given elapsed time, counted from the start of the full animation.
     *
     * @return the remaining duration, to be set on the animation
     */
    public long setPosition(long position) {
        this.position = position;
        return duration - position;
    }

    @Override
    public float getInterpolation(float input) {
        // Maps the input of the shortened run onto the full run. Example: duration 1000,
        // position 400, input 0.5 gives 0.7 of the full run.
        float fraction = duration > 0 ? (position + input * (duration - position)) / (float) duration : 1f;
        return interpolator != null ? interpolator.getInterpolation(fraction) : fraction;
    }
}
