/*
 * Subclasses AdvancedWebView without adding behaviour. The attribute constructor defaults the
 * style to the platform webViewStyle. Listener adds nothing to AdvancedWebView.Listener.
 */
package com.velderen.ganteng;

import android.content.Context;
import android.util.AttributeSet;

import im.delight.android.webview.AdvancedWebView;

public final class KLCContentHTMLHelperView extends AdvancedWebView {
    public interface Listener extends AdvancedWebView.Listener {
    }

    public KLCContentHTMLHelperView(Context context) {
        // Calls super directly rather than going through the attribute constructor.
        super(context);
    }

    public KLCContentHTMLHelperView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, android.R.attr.webViewStyle);
    }

    public KLCContentHTMLHelperView(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
    }
}
