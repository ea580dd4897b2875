// Stand-in for loopeer CardStackView's StackAdapter (com.loopeer.library:cardstack): a list-backed
// CardStackView.Adapter that binds each item through bindView; written from this app's calls.
package com.loopeer.cardstack;

import android.content.Context;
import android.view.LayoutInflater;

import java.util.ArrayList;
import java.util.List;

public abstract class StackAdapter<T> extends CardStackView.Adapter<CardStackView.ViewHolder> {

    private final LayoutInflater mInflater;
    private final List<T> mData = new ArrayList<>();

    public StackAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
    }

    public void updateData(List<T> data) {
        mData.clear();
        if (data != null) {
            mData.addAll(data);
        }
        notifyDataSetChanged();
    }

    public LayoutInflater getLayoutInflater() {
        return mInflater;
    }

    public T getItem(int position) {
        return mData.get(position);
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    @Override
    public void onBindViewHolder(CardStackView.ViewHolder holder, int position) {
        bindView(getItem(position), position, holder);
    }

    public abstract void bindView(T data, int position, CardStackView.ViewHolder holder);
}
