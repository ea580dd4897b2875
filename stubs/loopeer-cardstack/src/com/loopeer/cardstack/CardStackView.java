// Stand-in for loopeer CardStackView (com.loopeer.library:cardstack): the app uses only its nested
// Adapter and ViewHolder (QuizCardAdapter); no screen holds the stack view itself, so it is not
// stood in for; written from this app's calls.
package com.loopeer.cardstack;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class CardStackView {

    public abstract static class Adapter<VH extends ViewHolder> {

        public int getItemViewType(int position) {
            return 0;
        }

        public abstract VH onCreateView(ViewGroup parent, int viewType);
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
}
