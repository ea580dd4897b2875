/*
 * After a description page finishes loading in a WebView, it logs the page URL and runs a script
 * that makes in-page "#" links scroll smoothly to their target instead of jumping.
 */
package id.go.briretec.klc;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.velderen.ganteng.Velderen;

import kotlin.jvm.internal.Intrinsics;

public final class DescriptionWebViewClient extends WebViewClient {

    /**
     * Package-private, so only code in this package can create it.
     */
    DescriptionWebViewClient() {

    }

    /**
     * A null url throws before logging. The script runs only when the view is non-null; each
     * anchor whose href starts with "#" gets a click handler that cancels the default jump.
     */
    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);

        Velderen.Log log = Velderen.Log.INSTANCE;
        if (url == null) {
            Intrinsics.throwNpe();
        }
        log.d(url);

        if(view != null) {
            view.loadUrl(
                    "javascript:(function(){\n" +
                            "    document.querySelectorAll('a[href^=\"#\"]').forEach(anchor => {\n" +
                            "        anchor.addEventListener('click', function (e) {\n" +
                            "            e.preventDefault();\n" +
                            "\n" +
                            "            document.querySelector(this.getAttribute('href')).scrollIntoView({\n" +
                            "                behavior: 'smooth'\n" +
                            "            });\n" +
                            "        });\n" +
                            "    });\n" +
                            "})();"
            );
        }


    }
}
