// Stand-in for yuyakaido card-stack-view 1.x's CardStackView: shows an ArrayAdapter's items as a
// stack of cards; dragging the top card sideways past a quarter of the width swipes it away;
// written from this app's calls.
package com.yuyakaido.android.cardstackview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;

public class CardStackView extends FrameLayout {

    public interface CardEventListener {
        void onCardDragging(float percentX, float percentY);

        void onCardSwiped(SwipeDirection direction);

        /**
         * Never called in this stub, which has no reverse(); the library calls it when a swiped
         * card is brought back.
         */
        void onCardReversed();

        void onCardMovedToOrigin();

        void onCardClicked(int index);
    }

    private static final int VISIBLE_COUNT = 3;

    private final int mTouchSlop;
    private ArrayAdapter<?> mAdapter;
    private CardEventListener mListener;
    private int mTopIndex;
    private float mDownX;
    private float mDownY;

    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            if (mAdapter.getCount() == 0) {
                mTopIndex = 0;
            }
            showCards();
        }
    };

    public CardStackView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CardStackView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public ArrayAdapter<?> getAdapter() {
        return mAdapter;
    }

    public void setAdapter(ArrayAdapter<?> adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        mTopIndex = 0;
        if (adapter != null) {
            adapter.registerDataSetObserver(mObserver);
        }
        showCards();
    }

    public void setCardEventListener(CardEventListener listener) {
        mListener = listener;
    }

    public int getTopIndex() {
        return mTopIndex;
    }

    /**
     * Takes the top card away and shows the next one.
     */
    public void swipe(SwipeDirection direction) {
        if (mAdapter == null || mTopIndex >= mAdapter.getCount()) {
            return;
        }
        // The card is replaced at once and the listener is told at once, unlike the library, which
        // animates the card off the stack before it reports the swipe.
        mTopIndex++;
        showCards();
        if (mListener != null) {
            mListener.onCardSwiped(direction);
        }
    }

    // The next cards lie under the top one, each a little lower; the top card is added last.
    private void showCards() {
        removeAllViews();
        if (mAdapter == null) {
            return;
        }
        int end = Math.min(mTopIndex + VISIBLE_COUNT, mAdapter.getCount());
        float step = 8 * getResources().getDisplayMetrics().density;
        for (int i = end - 1; i >= mTopIndex; i--) {
            View card = mAdapter.getView(i, null, this);
            card.setTranslationY((i - mTopIndex) * step);
            addView(card);
        }
    }

    private View topCard() {
        return getChildCount() == 0 ? null : getChildAt(getChildCount() - 1);
    }

    // A sideways drag is taken from the card's own buttons.
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownX = ev.getX();
            mDownY = ev.getY();
            return false;
        }
        return ev.getActionMasked() == MotionEvent.ACTION_MOVE && topCard() != null
                && Math.abs(ev.getX() - mDownX) > mTouchSlop;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        View card = topCard();
        if (card == null) {
            return false;
        }
        float dx = ev.getX() - mDownX;
        float dy = ev.getY() - mDownY;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                card.setTranslationX(dx);
                if (mListener != null) {
                    mListener.onCardDragging(dx / Math.max(1, getWidth()), dy / Math.max(1, getHeight()));
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (Math.abs(dx) > getWidth() / 4f) {
                    swipe(dx > 0 ? SwipeDirection.Right : SwipeDirection.Left);
                } else if (Math.abs(dx) < mTouchSlop && Math.abs(dy) < mTouchSlop) {
                    card.setTranslationX(0);
                    if (mListener != null) {
                        mListener.onCardClicked(mTopIndex);
                    }
                } else {
                    moveToOrigin(card);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                moveToOrigin(card);
                return true;
            default:
                return true;
        }
    }

    private void moveToOrigin(View card) {
        card.setTranslationX(0);
        if (mListener != null) {
            mListener.onCardMovedToOrigin();
        }
    }
}
