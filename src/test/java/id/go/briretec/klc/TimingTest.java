/*
 * Tests the app's BataTime timer with real threads and sleeps, and LottieFrameAnimator on
 * Robolectric's paused looper clock, where each run() step moves frame time on by 10 ms. The
 * animator cases share the events and frames lists, and animator() clears both, so each case sees
 * only the callbacks of its own animator. The expected frames follow from the composition's 30
 * frames a second: for example, 500 ms gives frame 15.
 */
package id.go.briretec.klc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.animation.*;
import android.os.Looper;
import com.airbnb.lottie.*;
import com.airbnb.lottie.utils.LottieFrameAnimator;
import com.velderen.ganteng.*;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;

/** The timer and the frame animator; instrumenting LottieFrameAnimator's package puts its System.nanoTime on the looper clock. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.airbnb.lottie.utils")
public class TimingTest {
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private final List<Float> frames = new ArrayList<>();

    @Test
    public void timerTicksFromZeroThenCompletes() throws Exception {
        // Counted down once per completion, so it reaches zero only after both runs have ended.
        CountDownLatch done = new CountDownLatch(2);
        BataTime timer = new BataTime(1000, 500);
        BataTimeCallback callback = new BataTimeCallback() {
            @Override public void onUpdate(int elapsed) { events.add("update " + elapsed); }
            @Override public void onComplete() { events.add("complete"); done.countDown(); }
        };
        timer.start(callback);
        // Waits up to about 5 s (500 × 10 ms) for the first completion before the second start.
        for (int i = 0; i < 500 && done.getCount() == 2; i++) Thread.sleep(10);
        timer.start(callback); // a second run counts from 0 again
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // A run that went on ticking after its completion would add an event during this pause,
        // and the list check would fail.
        Thread.sleep(600); // no tick after the end
        assertEquals(List.of("update 0", "update 500", "complete", "update 0", "update 500", "complete"), events);
    }

    private LottieFrameAnimator animator(LottieComposition composition) {
        events.clear();
        frames.clear();
        LottieFrameAnimator animator = new LottieFrameAnimator();
        animator.setComposition(composition);
        // Records the frame at every update, so the last entry shows where a run stopped.
        animator.addUpdateListener(a -> frames.add(animator.getFrame()));
        animator.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationRepeat(Animator a) { events.add("repeat"); }
            @Override public void onAnimationEnd(Animator a, boolean reverse) { events.add(reverse ? "end reversed" : "end"); }
        });
        return animator;
    }

    private static void run(long ms) {
        // Advances the main looper in 10 ms steps so each frame callback sees time move; run(500)
        // is 50 steps.
        for (long t = 0; t < ms; t += 10) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    @Test
    public void animatorPlaysFramesAtTheFrameRateWithinItsBoundsReversedAndRepeated() {
        ShadowChoreographer.setPaused(true); // frames come as run() advances the clock, not back to back
        // the app's raw/empty_list: frames 0 to 29 (op 30) at 30 a second
        LottieComposition composition = LottieCompositionFactory.fromRawResSync(RuntimeEnvironment.getApplication(), R.raw.empty_list).getValue();
        LottieFrameAnimator forward = animator(composition);
        forward.playAnimation();
        run(500);
        assertEquals(15f, forward.getFrame(), 1f);
        assertTrue(forward.isRunning());
        // With 1100 ms in all, the run is past the composition's 30 frames, one second at 30 a
        // second, so it must have ended.
        run(600);
        assertFalse(forward.isRunning());
        assertEquals(List.of("end"), events);
        assertEquals(29f, frames.get(frames.size() - 1), 0f);

        LottieFrameAnimator back = animator(composition);
        back.setSpeed(-2f); // twice as fast, backwards
        back.playAnimation();
        // With a negative speed, play starts from the last frame.
        assertEquals(29f, back.getFrame(), 0f);
        run(250);
        // At speed −2 the rate is 60 frames a second, so 250 ms covers 15 frames: 29 − 15 = 14.
        assertEquals(14f, back.getFrame(), 1f);
        // 550 ms in all is past the half second that 30 frames take at double speed.
        run(300);
        assertEquals(List.of("end reversed"), events);
        assertEquals(0f, frames.get(frames.size() - 1), 0f);
        assertEquals(0f, back.getFrame(), 0f); // it rests on its start bound
        // Each update must be strictly below the one before, so no frame repeats or steps forward.
        for (int i = 1; i < frames.size(); i++) assertTrue(frames.get(i) < frames.get(i - 1));

        LottieFrameAnimator bounded = animator(composition);
        bounded.setMinAndMaxFrames(10, 20);
        bounded.setRepeatCount(1);
        bounded.playAnimation();
        // Frames 10 to 20 span 10 frames, a third of a second, so 400 ms covers one play and the
        // repeat, and 800 ms covers both plays.
        run(400);
        assertEquals(List.of("repeat"), events);
        run(400);
        assertEquals(List.of("repeat", "end"), events);
        for (float f : frames) assertTrue("frame " + f, f >= 10 && f <= 20);

        LottieFrameAnimator inverted = animator(composition);
        // Setting a minimum above the maximum is accepted here; the failure is expected only when
        // the first frame is computed during run().
        inverted.setMinAndMaxFrames(20, 10);
        inverted.playAnimation();
        try {
            run(100);
            fail("a frame outside the bounds must throw");
        } catch (IllegalStateException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().startsWith("Frame must be"));
        }
    }
}
