/*
 * Subclasses CardStackView with no added behaviour; its only constructor passes all three
 * arguments up.
 */
package com.velderen.ganteng;

import android.content.Context;
import android.util.AttributeSet;

import com.yuyakaido.android.cardstackview.CardStackView;

public final class KLCQuizView extends CardStackView {
    public KLCQuizView(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
    }
}
