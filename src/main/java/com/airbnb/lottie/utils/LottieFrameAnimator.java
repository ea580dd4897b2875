package com.airbnb.lottie.utils;

import android.animation.ValueAnimator;
import android.view.Choreographer;

import com.airbnb.lottie.LottieComposition;

public class LottieFrameAnimator extends BaseLottieAnimator implements Choreographer.FrameCallback {
    // Playback speed; a negative value plays in reverse.
    private float speed = 1.0f;
    // Set while a REVERSE repeat has flipped the speed.
    private boolean speedReversedForRepeatMode = false;
    // Time of the last processed frame, in nanoseconds.
    private long lastFrameTimeNs = 0;
    // Current frame.
    private float frame = 0f;
    // Number of repeats done so far.
    private int repeatCount = 0;
    // Lower frame bound; the sentinel value means the composition's start frame.
    private float minFrame = -Integer.MAX_VALUE;
    // Upper frame bound; the sentinel value means the composition's end frame.
    private float maxFrame = Integer.MAX_VALUE;
    private LottieComposition composition;
    protected boolean running = false;

    private float getFrameDurationNs() {
        if (composition == null) {
            return Float.MAX_VALUE;
        }
        // Nanoseconds per frame at the current speed; the sign of speed is dropped so the duration
        // stays positive. With a frame rate of 30 and speed = -2: 1e9 / 30 / 2 ≈ 16,666,667.
        return (1000000000 / composition.getFrameRate()) / Math.abs(speed);
    }

    private boolean isReversed() {
        return getSpeed() < 0;
    }

    private void verifyFrame() {
        if (composition == null) {
            return;
        }
        if (frame < minFrame || frame > maxFrame) {
            throw new IllegalStateException(String.format(
                    "Frame must be [%f,%f]. It is %f", minFrame, maxFrame, frame));
        }
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public void setFrame(int frame) {
        if (this.frame == frame) {
            return;
        }
        this.frame = MiscUtils.clamp(frame, getMinFrame(), getMaxFrame());
        // Reset the clock so the next doFrame doesn't add time spent before the jump.
        lastFrameTimeNs = System.nanoTime();
        notifyUpdate();
    }

    public void setMinAndMaxFrames(int minFrame, int maxFrame) {
        float minValue = composition == null ? Float.MIN_VALUE : composition.getStartFrame();
        float maxValue = composition == null ? Float.MAX_VALUE : composition.getEndFrame();
        this.minFrame = MiscUtils.clamp(minFrame, minValue, maxValue);
        this.maxFrame = MiscUtils.clamp(maxFrame, minValue, maxValue);
        setFrame((int) MiscUtils.clamp(frame, minFrame, maxFrame));
    }


    public void setComposition(LottieComposition composition) {
        this.composition = composition;
        // Sentinel bounds lose to the composition's range here, so they become concrete frames.
        setMinAndMaxFrames((int) Math.max(minFrame, composition.getStartFrame()),
                (int) Math.min(maxFrame, composition.getEndFrame()));

        setFrame((int) frame);
        lastFrameTimeNs = System.nanoTime();
    }

    public void setMinFrame(int minFrame) {
        setMinAndMaxFrames(minFrame, (int) this.maxFrame);
    }

    public void setMaxFrame(int maxFrame) {
        setMinAndMaxFrames((int) this.minFrame, maxFrame);
    }

    @Override public void cancel() {
        notifyCancel();
        removeFrameCallback();
    }

    public float getAnimatedValueAbsolute() {
        if (composition == null) {
            return 0;
        }
        // Progress over the whole composition, ignoring minFrame and maxFrame. With a range of 0 to 60, frame 15
        // gives 0.25.
        return (frame - composition.getStartFrame()) / (composition.getEndFrame() - composition.getStartFrame());
    }

    @Override public void doFrame(long frameTimeNanos) {
        postFrameCallback();
        if (composition == null || !isRunning()) {
            return;
        }

        long now = System.nanoTime();
        long timeSinceLastFrame = now - lastFrameTimeNs;
        float frameDuration = getFrameDurationNs();
        // Frames advance by real elapsed time, so a late callback moves several frames instead of
        // slowing playback.
        float dFrame = timeSinceLastFrame / frameDuration;
        frame += isReversed() ? -dFrame : dFrame;
        // Compute ended before the next line overwrites frame, or the overshoot past the bounds is
        // lost.
        boolean ended = !MiscUtils.contains(frame, getMinFrame(), getMaxFrame());
        frame = MiscUtils.clamp(frame, getMinFrame(), getMaxFrame());
        lastFrameTimeNs = now;
        notifyUpdate();
        if (ended) {
            if (getRepeatCount() != ValueAnimator.INFINITE && repeatCount >= getRepeatCount()) {
                frame = isReversed() ? getMinFrame() : getMaxFrame();
                removeFrameCallback();
                notifyEnd(isReversed());
            } else {
                notifyRepeat();
                repeatCount++;
                if (getRepeatMode() == ValueAnimator.REVERSE) {
                    speedReversedForRepeatMode = !speedReversedForRepeatMode;
                    reverseAnimationSpeed();
                } else {
                    frame = isReversed() ? getMaxFrame() : getMinFrame();
                }
                // Restart timing from this frame so the next delta doesn't include the old pass.
                lastFrameTimeNs = now;
            }
        }
        // Throws if a composition is set and the frame lies outside [minFrame, maxFrame].
        verifyFrame();
    }

    public float getFrame() {
        return frame;
    }

    public void reverseAnimationSpeed() {
        setSpeed(-getSpeed());
    }

    public float getSpeed() {
        return speed;
    }

     @Override public float getAnimatedFraction() {
        if (composition == null) {
            return 0f;
        }
        // Fraction counts from the start of the play direction. With getMinFrame() = 10 and getMaxFrame() = 50, frame
        // 20 gives 0.25 forward and 0.75 reversed.
        float startMissingFrames = isReversed() ? getMaxFrame() - frame : frame - getMinFrame();
        return (startMissingFrames) / (getMaxFrame() - getMinFrame());
    }

     @Override public Object getAnimatedValue() {
        return getAnimatedValueAbsolute();
    }

     @Override public long getDuration() {
        if (composition == null) {
            return 0;
        }
        return (long) composition.getDuration();
    }

    public void playAnimation() {
        notifyStart(isReversed());
        setFrame(isReversed() ? (int) getMaxFrame() : (int) getMinFrame());
        lastFrameTimeNs = System.nanoTime();
        repeatCount = 0;
        postFrameCallback();
    }

    public void endAnimation() {
        removeFrameCallback();
        notifyEnd(isReversed());
    }

    @Override public boolean isRunning() {
        return running;
    }

    public void pauseAnimation() {
        removeFrameCallback();
    }

    public float getMinFrame() {
        if (composition == null) {
            return 0;
        }
        return minFrame == -Integer.MAX_VALUE ? composition.getStartFrame() : minFrame;
    }

    public float getMaxFrame() {
        if (composition == null) {
            return 0;
        }
        return maxFrame == Integer.MAX_VALUE ? composition.getEndFrame() : maxFrame;
    }

    protected void postFrameCallback() {
        // Remove first so the callback is never queued twice.
        removeFrameCallback();
        Choreographer.getInstance().postFrameCallback(this);
        running = true;
    }

    protected void removeFrameCallback() {
        Choreographer.getInstance().removeFrameCallback(this);
        running = false;
    }

    @Override public void setRepeatMode(int value) {
        super.setRepeatMode(value);
        // Leaving REVERSE while flipped restores the original speed sign.
        if (value != ValueAnimator.REVERSE && speedReversedForRepeatMode) {
            speedReversedForRepeatMode = false;
            reverseAnimationSpeed();
        }
    }
}
