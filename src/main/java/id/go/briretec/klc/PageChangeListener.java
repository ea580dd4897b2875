package id.go.briretec.klc;

import com.velderen.ganteng.Velderen;
import com.github.barteksc.pdfviewer.c.d;

/**
 * Set on the PDF view in renderPdf; it only logs each page number.
 */
class PageChangeListener implements d {
    @Override
    public void a(int page) {
        Velderen.Log.INSTANCE.i(String.valueOf(page));
    }
}
