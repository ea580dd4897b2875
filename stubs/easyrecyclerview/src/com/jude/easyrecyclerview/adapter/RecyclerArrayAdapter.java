// Stand-in for EasyRecyclerView's RecyclerArrayAdapter (com.jude:easyrecyclerview): a list-backed
// adapter with item clicks and a load-more / no-more footer; written from this app's calls.
package com.jude.easyrecyclerview.adapter;

import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class RecyclerArrayAdapter<T> extends RecyclerView.Adapter<BaseViewHolder> {

    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    private final Handler mHandler;
    private final List<T> mObjects = new ArrayList<>();
    private int mMoreLayout;
    private int mNoMoreLayout;
    private OnLoadMoreListener mLoadMoreListener;
    private OnItemClickListener mItemClickListener;
    // true from the footer's onLoadMore until the next addAll
    private boolean mLoading;
    // true after stopMore, or after addAll brought nothing
    private boolean mNoMore;

    public RecyclerArrayAdapter(Context context) {
        mHandler = new Handler(context.getMainLooper());
    }

    public abstract BaseViewHolder<T> OnCreateViewHolder(ViewGroup parent, int viewType);

    /**
     * The footer shows layout; when it comes into view, listener.onLoadMore is called.
     */
    public void setMore(int layout, OnLoadMoreListener listener) {
        mMoreLayout = layout;
        mLoadMoreListener = listener;
    }

    /**
     * The footer shown once stopMore is called or addAll brings no more data.
     */
    public void setNoMore(int layout) {
        mNoMoreLayout = layout;
    }

    public void stopMore() {
        mLoading = false;
        mNoMore = true;
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mItemClickListener = listener;
    }

    public void addAll(Collection<? extends T> collection) {
        boolean hadFooter = hasFooter();
        int start = mObjects.size();
        mObjects.addAll(collection);
        mLoading = false;
        mNoMore = collection.isEmpty();
        notifyItemRangeInserted(start, collection.size());
        int footer = mObjects.size();
        if (hadFooter && hasFooter()) {
            notifyItemChanged(footer);
        } else if (hasFooter()) {
            notifyItemInserted(footer);
        } else if (hadFooter) {
            notifyItemRemoved(footer);
        }
    }

    public void clear() {
        mObjects.clear();
        mLoading = false;
        mNoMore = false;
        notifyDataSetChanged();
    }

    public List<T> getAllData() {
        return new ArrayList<>(mObjects);
    }

    public int getCount() {
        return mObjects.size();
    }

    private int footerLayout() {
        return mNoMore ? mNoMoreLayout : mMoreLayout;
    }

    private boolean hasFooter() {
        return !mObjects.isEmpty() && footerLayout() != 0;
    }

    @Override
    public int getItemCount() {
        return mObjects.size() + (hasFooter() ? 1 : 0);
    }

    // Items are of type 0; the footer's type is its layout.
    @Override
    public int getItemViewType(int position) {
        return position == mObjects.size() ? footerLayout() : 0;
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType != 0 && (viewType == mMoreLayout || viewType == mNoMoreLayout)) {
            return new BaseViewHolder<T>(parent, viewType);
        }
        final BaseViewHolder holder = OnCreateViewHolder(parent, viewType);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                if (mItemClickListener != null && position != RecyclerView.NO_POSITION) {
                    mItemClickListener.onItemClick(position);
                }
            }
        });
        return holder;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        if (position < mObjects.size()) {
            holder.setData(mObjects.get(position));
        } else if (!mNoMore && !mLoading && mLoadMoreListener != null) {
            // the footer came into view; asked after this layout pass, so the listener may add data
            mLoading = true;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mLoadMoreListener.onLoadMore();
                }
            });
        }
    }
}
