// Stand-in for barteksc android-pdf-viewer's OnPageChangeListener: told the page shown and the
// page count; written from this app's calls.
package com.github.barteksc.pdfviewer.listener;

public interface OnPageChangeListener {
    void onPageChanged(int page, int pageCount);
}
