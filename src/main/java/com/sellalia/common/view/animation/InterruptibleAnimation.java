/*
 * Runs a view Animation or an Animator as a timeline that can outlive its view: it may be started
 * before a view exists, detached and reattached, and it continues from the time passed since
 * start. A state field ties this together. start and setView choose between running now and
 * waiting; suspendAnimation cancels the platform run when the view goes; platform end callbacks,
 * routed through setListener, move suspending and cancelling runs on. On resume, startAnimation
 * shortens a remaining delay or positions a ResumeInterpolator past the elapsed time with a
 * shrunken duration. isCompleted finishes runs that ended while no view was attached.
 */
package com.sellalia.common.view.animation;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.os.Build;
import android.os.SystemClock;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;

import com.sellalia.common.BaseApplication;
import com.sellalia.common.util.DebugLog;

public class InterruptibleAnimation {

    /**
     * Not ready has no view and no run. Ready has a view but no run. Started runs on a view.
     * Suspending has cancelled the platform run after the view left and awaits its end callback.
     * Suspended keeps time without a view.
     */
    protected static final int STATE_NOT_READY = 0;
    protected static final int STATE_READY = 1;
    protected static final int STATE_STARTED = 2;
    protected static final int STATE_SUSPENDING = 3;
    protected static final int STATE_SUSPENDED = 4;
    protected static final int STATE_CANCELLING = 5;
    /**
     * Cancelling waits for the platform's end callback after a cancel, and isAnimating stays
     * true until it comes or start or cancel moves it on. Completed follows a normal end.
     */
    protected static final int STATE_COMPLETED = 6;

    /**
     * The Animation constructor sets only animation, the Animator constructor only animator, and
     * the protected constructor neither.
     */
    private final Animation animation;
    private final Animator animator;
    private final TimeInterpolator animatorInterpolator;
    /**
     * Original timing, restored at every run because resuming changes the wrapped object's
     * duration and delay.
     */
    protected final long duration;
    protected final long startDelay;
    private int state;
    /**
     * Created on the first resume past the start delay and reused afterwards.
     */
    private ResumeInterpolator interpolator;
    private View view;
    public Object tag;
    private AnimationListener listener;
    /**
     * startCalled and endCalled let the listener hear start and end at most once for each start().
     */
    private boolean startCalled;
    private boolean endCalled;
    /**
     * Uptime of the last start(), zeroed by cancel; elapsed time keeps counting while no view is
     * attached.
     */
    private long startTime = 0;

    protected InterruptibleAnimation(long duration, long startDelay) {
        this.animation = null;
        this.animator = null;
        this.animatorInterpolator = null;
        this.duration = duration;
        this.startDelay = startDelay;
    }

    public InterruptibleAnimation(Animator animator, TimeInterpolator defaultInterpolator) {
        if (DebugLog.debugEnabled) {
            if (animator instanceof ObjectAnimator && ((ObjectAnimator) animator).getRepeatCount() != 0) {
                DebugLog.log(getClass(), "Repeat is NOT supported for InterruptibleAnimation");
            }
        }

        this.animation = null;
        this.animator = animator;
        TimeInterpolator interpolator = defaultInterpolator;
        // Animator.getInterpolator exists only from JELLY_BEAN_MR2, so below it a
        // LinearInterpolator is set here to give startAnimation a known curve to wrap on resume.
        if (interpolator == null && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) interpolator = new LinearInterpolator();
        if (interpolator != null) animator.setInterpolator(interpolator);
        this.animatorInterpolator = interpolator;
        this.duration = animator.getDuration();
        this.startDelay = animator.getStartDelay();
    }

    public InterruptibleAnimation(Animation animation) {
        if (DebugLog.debugEnabled) {
            if (animation.getRepeatCount() != 0) {
                DebugLog.log(getClass(), "Repeat is NOT supported for InterruptibleAnimation");
            }
        }
        
        this.animation = animation;
        this.animator = null;
        this.animatorInterpolator = null;
        this.duration = animation.getDuration();
        this.startDelay = animation.getStartOffset();
    }

    public static InterruptibleAnimation fromAnimationId(int animationResId) {
        // Resources are loaded with the application context, so no view or activity is needed.
        return new InterruptibleAnimation(AnimationUtils.loadAnimation(BaseApplication.getAppContext(), animationResId));
    }

    public static InterruptibleAnimation fromAnimatorId(int animatorResId) {
        return new InterruptibleAnimation(AnimatorInflater.loadAnimator(BaseApplication.getAppContext(), animatorResId), null);
    }

    /**
     * Platform start and end callbacks are forwarded to this class only while a non-null listener
     * is set.
     */
    public void setListener(final AnimationListener listener) {
        this.listener = listener;

        // only first and last calls will be actually propagated

        if (animation != null) {
            if (listener == null) {
                animation.setAnimationListener(null);
            } else {
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) { InterruptibleAnimation.this.onAnimationStart(); }
                    @Override
                    public void onAnimationEnd(Animation animation) { InterruptibleAnimation.this.onAnimationEnd(); }
                    @Override
                    public void onAnimationRepeat(Animation animation) { }
                });
            }
        } else if (animator != null) {
            if (listener == null) {
                animator.removeAllListeners();
            } else {
                animator.removeAllListeners();
                animator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) { InterruptibleAnimation.this.onAnimationStart(); }
                    @Override
                    public void onAnimationEnd(Animator animation) { InterruptibleAnimation.this.onAnimationEnd(); }
                    @Override
                    public void onAnimationCancel(Animator animation) { }
                    @Override
                    public void onAnimationRepeat(Animator animation) { }
                });
            }
        }
    }

    protected void onAnimationStart() {
        // Outside STARTED, a start callback belongs to a run being suspended or cancelled, and it
        // is dropped.
        if (state == STATE_STARTED && !startCalled) {
            startCalled = true;
            if (listener != null) listener.onAnimationStart(this);
        }
    }

    protected void onAnimationEnd() {
        // The end of a run that was cancelled by a detach keeps startTime, so the timeline carries
        // on without a view.
        if (state == STATE_SUSPENDING) {
            // leave everything as is
            state = STATE_SUSPENDED;
        } else if (state == STATE_CANCELLING) {
            // The end callback that a cancel owes returns the object to READY.
            state = STATE_READY;
        } else if (state == STATE_STARTED && !endCalled) {
            // Reports start before end, as needed when a run finishes while no view is attached.
            onAnimationStart();
            endCalled = true;
            state = STATE_COMPLETED;
            if (listener != null) listener.onAnimationEnd(this);
            view = null; // release the view reference
            if (animator != null) animator.setTarget(null);
        }
    }

    public void start() {
        // isCompleted is checked last because it may itself turn a SUSPENDED run whose time has
        // passed into COMPLETED; a run that is started, suspending or still suspended ignores
        // start.
        if (state == STATE_READY || state == STATE_NOT_READY || state == STATE_CANCELLING || isCompleted()) {
            startTime = SystemClock.uptimeMillis();
            startCalled = false;
            endCalled = false;

            // Only READY has a view to run on. From CANCELLING, the pending end callback will turn
            // SUSPENDING into SUSPENDED; any other accepted state waits in SUSPENDED for setView.
            if (state == STATE_READY) {
                startAnimation(view, 0);
            } else if (state == STATE_CANCELLING) {
                state = STATE_SUSPENDING;
            } else {
                state = STATE_SUSPENDED;
            }
        }
    }

    public void cancel() {
        // No platform run exists in these states, so cancelling only resets the state; for
        // CANCELLING, the later end callback finds NOT_READY and is ignored.
        if (state == STATE_SUSPENDED || state == STATE_COMPLETED || state == STATE_CANCELLING) {
            state = STATE_NOT_READY;
        } else if (state == STATE_STARTED || state == STATE_SUSPENDING) {
            // suspendAnimation acts only from STARTED, since a SUSPENDING run has already had its
            // cancel issued.
            suspendAnimation();

            state = STATE_CANCELLING;
            startTime = 0;
        }
    }

    protected int getState() {
        return state;
    }

    public boolean isCompleted() {
        if (state == STATE_SUSPENDED) {
            // update animation state
            if (SystemClock.uptimeMillis() - startTime >= startDelay+duration) {
                state = STATE_STARTED;
                onAnimationEnd();
            }
        }
        return (state == STATE_COMPLETED);
    }

    public boolean isAnimating() {
        // SUSPENDED does not count, because no platform run exists while it waits for a view.
        return (state == STATE_STARTED
                || state == STATE_SUSPENDING
                || state == STATE_CANCELLING) ;
    }

    /**
     * Returns true when the view is unchanged or the new view caused a transition; other changes,
     * such as swapping one view for another while STARTED, are ignored and keep the old view.
     */
    public boolean setView(View view) {
        boolean restart = false;
        if (view != this.view) {
            if (view == null) {
                if (state == STATE_READY) {
                    state = STATE_NOT_READY;
                    restart = true;
                } else if (state == STATE_STARTED) {
                    suspendAnimation();
                    restart = true;
                }
            } else if (state == STATE_READY || state == STATE_NOT_READY) {
                state = STATE_READY;
                restart = true;
            } else if (state == STATE_SUSPENDED) {
                state = STATE_STARTED;
                restart = true;
            }

            if (restart) {
                this.view = view;
                if (animator != null) animator.setTarget(view);
                // STARTED is reached here only from SUSPENDED. The state drops back to READY
                // because startAnimation runs only from READY and sets STARTED itself.
                if (state == STATE_STARTED && !isCompleted()) {
                    // if not completed resume the animation for the new view
                    state = STATE_READY;

                    // create TimeInterpolator matching old view and time
                    startAnimation(view, (int) (SystemClock.uptimeMillis() - startTime));
                }
            }
        } else {
            return true;
        }
        return restart;
    }

    public View getView() {
        return view;
    }

    /**
     * Runs only from READY; virtualPassedTime is the number of milliseconds since start() that the
     * run should treat as already played.
     */
    protected void startAnimation(View view, int virtualPassedTime) {
        if (state == STATE_READY) {
            state = STATE_STARTED;

            // Restore the original timing so a fresh run does not keep values from a resume.
            if (interpolator != null) interpolator.setPosition(0);
            if (animation != null) {
                animation.setDuration(duration);
                animation.setStartOffset(startDelay);
            } else if (animator != null) {
                animator.setDuration(duration);
                animator.setStartDelay(startDelay);
            }

            // Example with startDelay 100: a value of 60 leaves a delay of 40 ms, while 250 drops
            // the delay and moves the curve 150 ms in.
            if (virtualPassedTime > startDelay) {
                if (interpolator == null) {
                    if (animation != null) {
                        interpolator = new ResumeInterpolator(duration, animation.getInterpolator());
                        animation.setInterpolator(interpolator);
                    } else if (animator != null) {
                        // An interpolator passed to the constructor takes priority; otherwise the
                        // animator's own is read where the platform provides it.
                        if (animatorInterpolator != null) {
                            interpolator = new ResumeInterpolator(duration, animatorInterpolator);
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                            interpolator = new ResumeInterpolator(duration, animator.getInterpolator());
                        }
                        animator.setInterpolator(interpolator);
                    }
                }
                // setPosition returns the duration that remains for the rest of the curve; it
                // replaces the full duration until the next run restores it.
                long shrinkedDuration = interpolator.setPosition(virtualPassedTime-startDelay);
                if (animation != null) {
                    animation.setDuration(shrinkedDuration);
                } else if (animator != null) {
                    animator.setDuration(shrinkedDuration);
                }
            } else if (virtualPassedTime > 0) {
                if (animation != null) {
                    animation.setStartOffset(startDelay-virtualPassedTime);
                } else if (animator != null) {
                    animator.setStartDelay(startDelay - virtualPassedTime);
                }
            }

            if (animation != null) view.startAnimation(animation);
            else if (animator != null) {
                // Reads the target's current property values as start values, which matters once
                // the target has changed.
                animator.setupStartValues();
                animator.start();
            }
        }
    }

    protected void suspendAnimation() {
        // The state becomes SUSPENDING before the cancel, so any end callback the cancel causes is
        // treated as a suspend rather than a completion.
        if (state == STATE_STARTED) {
            state = STATE_SUSPENDING;
        
            if (animation != null) {
                animation.cancel();
                // reset lets the same Animation be started again, on the same or another view.
                animation.reset();
            } else if (animator != null) {
                animator.cancel();
            }
            view = null; // release the view reference
        }
    }

    /**
     * Example: startDelay 100 plus duration 300 gives 400 ms, the span isCompleted measures
     * against.
     */
    public long getTotalDuration() {
        return startDelay+duration;
    }

    /**
     * Hears one start and one end for each run begun through start().
     */
    public static interface AnimationListener {
        void onAnimationStart(InterruptibleAnimation animation);
        void onAnimationEnd(InterruptibleAnimation animation);
    }

}
