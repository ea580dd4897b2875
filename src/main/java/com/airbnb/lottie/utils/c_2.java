package com.airbnb.lottie.utils;

import android.animation.ValueAnimator;
import android.view.Choreographer;

import com.airbnb.lottie.LottieComposition;

public class c_2 extends BaseLottieAnimator implements Choreographer.FrameCallback {
    // Playback speed; a negative value plays in reverse.
    private float b = 1.0f;
    // Set while a REVERSE repeat has flipped the speed.
    private boolean c = false;
    // Time of the last processed frame, in nanoseconds.
    private long d = 0;
    // Current frame.
    private float e_3 = 0f;
    // Number of repeats done so far.
    private int f = 0;
    // Lower frame bound; the sentinel value means the composition's start frame.
    private float g = -Integer.MAX_VALUE;
    // Upper frame bound; the sentinel value means the composition's end frame.
    private float h = Integer.MAX_VALUE;
    private LottieComposition i;
    protected boolean a = false;

    private float o() {
        if (i == null) {
            return Float.MAX_VALUE;
        }
        // Nanoseconds per frame at the current speed; the sign of b is dropped so the duration
        // stays positive. With i.f() = 30 and b = -2: 1e9 / 30 / 2 ≈ 16,666,667.
        return (1000000000 / i.getFrameRate()) / Math.abs(b);
    }

    private boolean p() {
        return g() < 0;
    }

    private void q() {
        if (i == null) {
            return;
        }
        if (e_3 < g || e_3 > h) {
            throw new IllegalStateException(String.format(
                    "Frame must be [%f,%f]. It is %f", g, h, e_3));
        }
    }

    public void a(float speed) {
        this.b = speed;
    }

    public void a(int frame) {
        if (e_3 == frame) {
            return;
        }
        e_3 = MiscUtils.clamp(frame, k(), l());
        // Reset the clock so the next doFrame doesn't add time spent before the jump.
        d = System.nanoTime();
        notifyUpdate();
    }

    public void a(int minFrame, int maxFrame) {
        float minValue = i == null ? Float.MIN_VALUE : i.getStartFrame();
        float maxValue = i == null ? Float.MAX_VALUE : i.getEndFrame();
        g = MiscUtils.clamp(minFrame, minValue, maxValue);
        h = MiscUtils.clamp(maxFrame, minValue, maxValue);
        a((int) MiscUtils.clamp((float) e_3, (float) minFrame, (float) maxFrame));
    }


    public void a(LottieComposition composition) {
        this.i = composition;
        // Sentinel bounds lose to the composition's range here, so they become concrete frames.
        a((int) Math.max(g, composition.getStartFrame()),
                (int) Math.min(h, composition.getEndFrame()));

        a((int) e_3);
        d = System.nanoTime();
    }

    public void b(int minFrame) {
        a(minFrame, (int) h);
    }

    public void c(int maxFrame) {
        a((int) g, maxFrame);
    }

    @Override public void cancel() {
        notifyCancel();
        n();
    }

    public float d() {
        if (i == null) {
            return 0;
        }
        // Progress over the whole composition, ignoring g and h. With a range of 0 to 60, frame 15
        // gives 0.25.
        return (e_3 - i.getStartFrame()) / (i.getEndFrame() - i.getStartFrame());
    }

    @Override public void doFrame(long frameTimeNanos) {
        m();
        if (i == null || !isRunning()) {
            return;
        }

        long now = System.nanoTime();
        long timeSinceLastFrame = now - d;
        float frameDuration = o();
        // Frames advance by real elapsed time, so a late callback moves several frames instead of
        // slowing playback.
        float dFrame = timeSinceLastFrame / frameDuration;
        e_3 += p() ? -dFrame : dFrame;
        // Compute ended before the next line overwrites e_3, or the overshoot past the bounds is
        // lost.
        boolean ended = !MiscUtils.contains(e_3, k(), l());
        e_3 = MiscUtils.clamp(e_3, k(), l());
        d = now;
        notifyUpdate();
        if (ended) {
            if (getRepeatCount() != ValueAnimator.INFINITE && f >= getRepeatCount()) {
                e_3 = p() ? k() : l();
                n();
                notifyEnd(p());
            } else {
                notifyRepeat();
                f++;
                if (getRepeatMode() == ValueAnimator.REVERSE) {
                    c = !c;
                    f();
                } else {
                    e_3 = p() ? l() : k();
                }
                // Restart timing from this frame so the next delta doesn't include the old pass.
                d = now;
            }
        }
        // Throws if a composition is set and the frame lies outside [g, h].
        q();
    }

    public float e() {
        return e_3;
    }

    public void f() {
        a(-g());
    }

    public float g() {
        return b;
    }

     @Override public float getAnimatedFraction() {
        if (i == null) {
            return 0f;
        }
        // Fraction counts from the start of the play direction. With k() = 10 and l() = 50, frame
        // 20 gives 0.25 forward and 0.75 reversed.
        float startMissingFrames = p() ? l() - e_3 : e_3 - k();
        return (startMissingFrames) / (l() - k());
    }

     @Override public Object getAnimatedValue() {
        return d();
    }

     @Override public long getDuration() {
        if (i == null) {
            return 0;
        }
        return (long) i.getDuration();
    }

    public void h() {
        notifyStart(p());
        a(p() ? (int) l() : (int) k());
        d = System.nanoTime();
        f = 0;
        m();
    }

    public void i() {
        n();
        notifyEnd(p());
    }

    @Override public boolean isRunning() {
        return a;
    }

    public void j() {
        n();
    }

    public float k() {
        if (i == null) {
            return 0;
        }
        return g == -Integer.MAX_VALUE ? i.getStartFrame() : g;
    }

    public float l() {
        if (i == null) {
            return 0;
        }
        return h == Integer.MAX_VALUE ? i.getEndFrame() : h;
    }

    protected void m() {
        // Remove first so the callback is never queued twice.
        n();
        Choreographer.getInstance().postFrameCallback(this);
        a = true;
    }

    protected void n() {
        Choreographer.getInstance().removeFrameCallback(this);
        a = false;
    }

    @Override public void setRepeatMode(int value) {
        super.setRepeatMode(value);
        // Leaving REVERSE while flipped restores the original speed sign.
        if (value != ValueAnimator.REVERSE && c) {
            c = false;
            f();
        }
    }
}
