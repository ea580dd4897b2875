// Stand-in for loopeer CardStackView's StackAdapter (com.loopeer.library:cardstack): a
// CardStackView.Adapter that binds each item through bindView; written from this app's calls.
package com.loopeer.cardstack;

import android.content.Context;
import android.view.LayoutInflater;

public abstract class StackAdapter<T> extends CardStackView.Adapter<CardStackView.ViewHolder> {

    private final LayoutInflater mInflater;

    public StackAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
    }

    public LayoutInflater getLayoutInflater() {
        return mInflater;
    }

    public abstract void bindView(T data, int position, CardStackView.ViewHolder holder);
}
