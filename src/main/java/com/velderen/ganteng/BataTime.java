/*
 * Counts time on a java.util.Timer. start schedules a TickTimerTask every tick milliseconds,
 * beginning at once. Each run reports elapsed to onUpdate and then adds tick, until elapsed
 * reaches time. At that point it cancels the timer and calls onComplete. Callbacks run on the
 * Timer's thread. For example, time 1000 with tick 500 gives onUpdate(0), onUpdate(500), then
 * onComplete.
 */
package com.velderen.ganteng;

import java.util.Timer;
import java.util.TimerTask;

public final class BataTime {
    private BataTimeCallback callback;
    private int elapsed;
    private int tick = 500;
    private int time;
    private Timer timer;
    private TickTimerTask timerTask;

    public final class TickTimerTask extends TimerTask {
        @Override
        public void run() {
            // The check comes before the update, so onUpdate never gets a value at or above time.
            if (elapsed >= getTime()) {
                stop();
                if (getCallback() != null) {
                    BataTimeCallback callback = getCallback();
                    callback.onComplete();
                }
            } else {
                if (getCallback() != null) {
                    BataTimeCallback callback = getCallback();
                    callback.onUpdate(elapsed);
                }
                elapsed += getTick();
            }
        }
    }

    public BataTime(int time, int tick) {
        create(time, tick);
    }

    public BataTime(int time) {
        // Passes the field's default of 500, already set by its initializer.
        create(time, tick);
    }

    private final void create(int time, int tick) {
        this.time = time;
        this.tick = tick;
        this.timerTask = new TickTimerTask();
    }

    public final BataTimeCallback getCallback() {
        return this.callback;
    }

    public final int getTick() {
        return this.tick;
    }

    public final int getTime() {
        return this.time;
    }

    public final void setCallback(BataTimeCallback bataTimeCallback) {
        this.callback = bataTimeCallback;
    }

    /**
     * A change after start alters the elapsed step but not the scheduled period.
     */
    public final void setTick(int i) {
        this.tick = i;
    }

    public final void setTime(int i) {
        this.time = i;
    }

    public final void start(BataTimeCallback bataTimeCallback) {
        // Cancels any earlier timer, so a restart never leaves two tickers running.
        stop();
        this.timer = new Timer();
        Timer timer = this.timer;
        // A TimerTask can only be scheduled once, so each start needs a fresh one.
        this.timerTask = new TickTimerTask();
        this.elapsed = 0;
        this.callback = bataTimeCallback;
        // Timer.schedule throws IllegalArgumentException unless tick is positive.
        timer.schedule(this.timerTask, 0, (long) this.tick);
    }

    public final void stop() {
        if (this.timer != null) {
            Timer timer = this.timer;
            // A cancelled Timer cannot be rescheduled, which is why start always makes a new one.
            timer.cancel();
        }
    }
}
