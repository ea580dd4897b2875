/*
 * Makes a web view act as a nested-scrolling child, so a vertical drag is shared with its nested
 * scrolling parent. The NestedScrollingChild methods hand off to one NestedScrollingChildHelper.
 * onTouchEvent runs the protocol in order: ACTION_DOWN starts a vertical nested scroll, and each
 * ACTION_MOVE first offers the drag delta to the parent, then lets the web view scroll, then
 * offers the rest back. ACTION_UP and ACTION_CANCEL stop the nested scroll. A copy of each event
 * is shifted by how far the parent has moved the view, so the web view sees steady coordinates.
 */
package com.velderen.ganteng;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;

import im.delight.android.webview.AdvancedWebView;

public class Banget extends AdvancedWebView implements NestedScrollingChild {
    /**
     * Y of the previous event, corrected by any shift the parent applied, so the next delta is
     * measured in the same frame.
     */
    private int mLastY;
    /**
     * Out-array the helper fills with how far the view moved in its window; index 1 is vertical.
     */
    private final int[] mScrollOffset = new int[2];
    private final int[] mScrollConsumed = new int[2];
    /**
     * Total vertical shift of the view in its window since the last ACTION_DOWN, added to every
     * copied event.
     */
    private int mNestedOffsetY;
    private NestedScrollingChildHelper mChildHelper = new NestedScrollingChildHelper(this);

    public Banget(Context context) {
        this(context, null);
    }

    public Banget(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.webViewStyle);
    }

    public Banget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Field initializers run once super returns, so mChildHelper already exists here.
        setNestedScrollingEnabled(true);
    }

    @Override public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return mChildHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return mChildHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    @Override public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return mChildHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return mChildHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed,
                dyUnconsumed, offsetInWindow);
    }

    @Override public boolean hasNestedScrollingParent() {
        return mChildHelper.hasNestedScrollingParent();
    }


    @Override public boolean isNestedScrollingEnabled() {
        return mChildHelper.isNestedScrollingEnabled();
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        boolean result = false;

        // The copy takes the offsets, so the caller's event is left unchanged; it is recycled
        // before returning.
        MotionEvent trackedEvent = MotionEvent.obtain(event);

        final int action = MotionEventCompat.getActionMasked(event);
        if (action == MotionEvent.ACTION_DOWN) {
            // Reset on each new gesture so a shift from the previous drag is not applied again.
            mNestedOffsetY = 0;
        }

        final int y = (int) event.getY();
        trackedEvent.offsetLocation(0, mNestedOffsetY);
        int dy;

        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                result = super.onTouchEvent(trackedEvent);
                mLastY = y;
                startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                // Positive when the finger moves up; for example, mLastY 300 and y 280 give dy 20.
                dy = mLastY - y;

                // Start processing nested scrolling
                if (dispatchNestedPreScroll(0, dy, mScrollConsumed, mScrollOffset)) {
                    // The parent took part of the delta, so only the rest goes to the web view.
                    // The view's move in its window shifts mLastY and the copy. For example, if
                    // the parent consumes 15 of 20 and moves the view by -15, then dy becomes 5
                    // and mLastY becomes 280+15 = 295.
                    dy -= mScrollConsumed[1];
                    mLastY = y - mScrollOffset[1];
                    trackedEvent.offsetLocation(0, -mScrollOffset[1]);
                    mNestedOffsetY += mScrollOffset[1];
                } else {
                    // Nothing was consumed, so the next delta starts from this y.
                    mLastY = y;
                }

                result = super.onTouchEvent(trackedEvent);

                // Offers the left-over dy to the parent as unconsumed. If the view is moved again,
                // the same offset bookkeeping keeps later deltas consistent.
                if (dispatchNestedScroll(0, mScrollOffset[1], 0, dy, mScrollOffset)) {
                    trackedEvent.offsetLocation(0, mScrollOffset[1]);
                    mNestedOffsetY += mScrollOffset[1];
                    mLastY -= mScrollOffset[1];
                }

                break;
            }

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                result = super.onTouchEvent(trackedEvent);
                // Ends the nested scroll that ACTION_DOWN started.
                stopNestedScroll();
                break;

            default:
                result = super.onTouchEvent(trackedEvent);
                break;
        }

        trackedEvent.recycle();
        return result;
    }

    @Override public void setNestedScrollingEnabled(boolean enabled) {
        mChildHelper.setNestedScrollingEnabled(enabled);
    }

    @Override public boolean startNestedScroll(int axes) {
        return mChildHelper.startNestedScroll(axes);
    }

    @Override public void stopNestedScroll() {
        mChildHelper.stopNestedScroll();
    }
}
