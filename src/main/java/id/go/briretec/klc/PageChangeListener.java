/*
 * Logs the current page index at info level whenever the PDF viewer reports a page change, and
 * ignores pageCount.
 */
package id.go.briretec.klc;

import com.velderen.ganteng.Velderen;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;

class PageChangeListener implements OnPageChangeListener {
    @Override
    public void onPageChanged(int page, int pageCount) {
        Velderen.Log.INSTANCE.i(String.valueOf(page));
    }
}
