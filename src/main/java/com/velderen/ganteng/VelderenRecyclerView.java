/*
 * Subclasses EasyRecyclerView with no added behaviour; its one constructor takes only a Context.
 */
package com.velderen.ganteng;

import android.content.Context;

import com.jude.easyrecyclerview.EasyRecyclerView;

public final class VelderenRecyclerView extends EasyRecyclerView {

    public VelderenRecyclerView(Context context) {
        super(context);
    }
}
