/*
 * WebView client that logs each finished page's address and then injects a script into that page.
 * The constructor is package-private, so only classes in this package create it.
 */
package id.go.briretec.klc.course;

import kotlin.jvm.internal.Intrinsics;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.velderen.ganteng.Velderen;

public final class AnchorScrollWebViewClient extends WebViewClient {

    AnchorScrollWebViewClient() {}

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);

        Velderen.Log log = Velderen.Log.INSTANCE;
        // A null address throws a NullPointerException before anything is logged or injected.
        if (url == null) {
            Intrinsics.throwNpe();
        }

        log.d(url);

        // Makes in-page anchor links scroll smoothly to their target.
        if (view != null) {
            view.loadUrl("javascript:(function(){\n    document.querySelectorAll('a[href^=\"#\"]').forEach(anchor => {\n        anchor.addEventListener('click', function (e) {\n            e.preventDefault();\n\n            document.querySelector(this.getAttribute('href')).scrollIntoView({\n                behavior: 'smooth'\n            });\n        });\n    });\n})();");
        }

    }
}
