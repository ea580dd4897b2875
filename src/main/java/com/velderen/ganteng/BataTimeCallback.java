/*
 * Receives BataTime progress: elapsed milliseconds on each tick, then a completion call.
 */
package com.velderen.ganteng;

public interface BataTimeCallback {
    void onComplete();

    void onUpdate(int elapsed);
}
