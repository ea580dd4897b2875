// Stand-in for loopeer CardStackView's CardStackView (com.loopeer.library:cardstack): holds one card
// per adapter item, one under the other; tapping a card expands it and collapses the others;
// written from this app's calls.
package com.loopeer.cardstack;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class CardStackView extends LinearLayout {

    public abstract static class Adapter<VH extends ViewHolder> {
        private CardStackView mView;

        public int getItemViewType(int position) {
            return 0;
        }

        public abstract int getItemCount();

        public abstract VH onCreateView(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public void notifyDataSetChanged() {
            if (mView != null) {
                mView.showCards();
            }
        }
    }

    public abstract static class ViewHolder {
        public View itemView;

        public ViewHolder(View view) {
            itemView = view;
        }

        public Context getContext() {
            return itemView.getContext();
        }

        public abstract void onItemExpand(boolean b);
    }

    private Adapter mAdapter;
    private final List<ViewHolder> mHolders = new ArrayList<>();
    private int mSelected = -1;

    public CardStackView(Context context) {
        this(context, null);
    }

    public CardStackView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setAdapter(Adapter adapter) {
        if (mAdapter != null) {
            mAdapter.mView = null;
        }
        mAdapter = adapter;
        if (adapter != null) {
            adapter.mView = this;
        }
        showCards();
    }

    @SuppressWarnings("unchecked")
    private void showCards() {
        removeAllViews();
        mHolders.clear();
        mSelected = -1;
        if (mAdapter == null) {
            return;
        }
        for (int i = 0; i < mAdapter.getItemCount(); i++) {
            ViewHolder holder = mAdapter.onCreateView(this, mAdapter.getItemViewType(i));
            mAdapter.onBindViewHolder(holder, i);
            holder.onItemExpand(false);
            final int position = i;
            holder.itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    select(position == mSelected ? -1 : position);
                }
            });
            mHolders.add(holder);
            addView(holder.itemView);
        }
    }

    private void select(int position) {
        mSelected = position;
        for (int i = 0; i < mHolders.size(); i++) {
            mHolders.get(i).onItemExpand(i == position);
        }
    }
}
