// Stand-in for EasyRecyclerView's EasyRecyclerView (com.jude:easyrecyclerview): a RecyclerView in a
// SwipeRefreshLayout, with the progress and error layouts given by app:layout_progress and
// app:layout_error; written from this app's calls.
package com.jude.easyrecyclerview;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.jude.easyrecyclerview.adapter.RecyclerArrayAdapter;

public class EasyRecyclerView extends FrameLayout {

    private final SwipeRefreshLayout mPtrLayout;
    private final RecyclerView mRecycler;
    private final FrameLayout mProgressView;
    private final FrameLayout mErrorView;

    /**
     * A change with data, or any insertion (addAll answers with one even when it adds nothing),
     * ends the progress and the error; clear() alone changes nothing that is shown.
     */
    private final RecyclerView.AdapterDataObserver mObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            if (getCount() > 0) {
                show(mPtrLayout);
            }
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            show(mPtrLayout);
        }
    };

    public EasyRecyclerView(Context context) {
        this(context, null);
    }

    public EasyRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.EasyRecyclerView);
        int progressLayout = a.getResourceId(R.styleable.EasyRecyclerView_layout_progress, 0);
        int errorLayout = a.getResourceId(R.styleable.EasyRecyclerView_layout_error, 0);
        a.recycle();

        mRecycler = new RecyclerView(context);
        mPtrLayout = new SwipeRefreshLayout(context);
        mPtrLayout.addView(mRecycler, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // pulling does nothing until a refresh listener is set
        mPtrLayout.setEnabled(false);
        addView(mPtrLayout, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        mProgressView = addStateView(progressLayout);
        mErrorView = addStateView(errorLayout);
    }

    // The state layouts are inflated into this view, hidden, so findViewById on it finds their views.
    private FrameLayout addStateView(int layout) {
        FrameLayout holder = new FrameLayout(getContext());
        if (layout != 0) {
            LayoutInflater.from(getContext()).inflate(layout, holder);
        }
        holder.setVisibility(GONE);
        addView(holder, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        return holder;
    }

    // A SwipeRefreshLayout has no height of its own: where this view wraps its content (e.g. in a
    // NestedScrollView) it is given the list's height.
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY && mPtrLayout.getVisibility() != GONE) {
            int verticalPadding = getPaddingTop() + getPaddingBottom();
            mRecycler.measure(getChildMeasureSpec(widthMeasureSpec, getPaddingLeft() + getPaddingRight(), LayoutParams.MATCH_PARENT),
                    getChildMeasureSpec(heightMeasureSpec, verticalPadding, LayoutParams.WRAP_CONTENT));
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(mRecycler.getMeasuredHeight() + verticalPadding, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private void show(View shown) {
        mPtrLayout.setRefreshing(false);
        mPtrLayout.setVisibility(shown == mPtrLayout ? VISIBLE : GONE);
        mProgressView.setVisibility(shown == mProgressView ? VISIBLE : GONE);
        mErrorView.setVisibility(shown == mErrorView ? VISIBLE : GONE);
    }

    private int getCount() {
        RecyclerView.Adapter adapter = mRecycler.getAdapter();
        if (adapter == null) {
            return 0;
        }
        if (adapter instanceof RecyclerArrayAdapter) {
            return ((RecyclerArrayAdapter) adapter).getCount();
        }
        return adapter.getItemCount();
    }

    public RecyclerView getRecyclerView() {
        return mRecycler;
    }

    public void setLayoutManager(RecyclerView.LayoutManager manager) {
        mRecycler.setLayoutManager(manager);
    }

    public RecyclerView.LayoutManager getLayoutManager() {
        return mRecycler.getLayoutManager();
    }

    public RecyclerView.Adapter getAdapter() {
        return mRecycler.getAdapter();
    }

    public void setAdapter(RecyclerView.Adapter adapter) {
        RecyclerView.Adapter old = mRecycler.getAdapter();
        if (old != null) {
            old.unregisterAdapterDataObserver(mObserver);
        }
        mRecycler.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(mObserver);
        }
        show(mPtrLayout);
    }

    /**
     * The progress layout shows until the adapter has data or showError is called.
     */
    public void setAdapterWithProgress(RecyclerView.Adapter adapter) {
        setAdapter(adapter);
        if (getCount() == 0) {
            show(mProgressView);
        }
    }

    public void setRefreshListener(SwipeRefreshLayout.OnRefreshListener listener) {
        mPtrLayout.setEnabled(true);
        mPtrLayout.setOnRefreshListener(listener);
    }

    public void showError() {
        show(mErrorView);
    }
}
