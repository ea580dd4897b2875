// Stand-in for barteksc android-pdf-viewer's PDFView: a renderer, so a plain stand-in that draws no
// pages. load() opens the PDF file, counts its pages and reports the first page to the listener;
// written from this app's calls.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PDFView extends View {

    private static final String TAG = "PDFView";
    // a page object's dictionary; "/Type /Pages" is the page tree, not a page
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");

    public PDFView(Context context, AttributeSet set) {
        super(context, set);
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    public class Configurator {
        private final File file;
        private OnPageChangeListener onPageChangeListener;

        private Configurator(File file) {
            this.file = file;
        }

        // Swipe, double tap and spacing act on drawn pages, which this stand-in does not have.
        public Configurator enableSwipe(boolean enableSwipe) {
            return this;
        }

        public Configurator enableDoubletap(boolean enableDoubletap) {
            return this;
        }

        public Configurator spacing(int spacing) {
            return this;
        }

        public Configurator onPageChange(OnPageChangeListener onPageChangeListener) {
            this.onPageChangeListener = onPageChangeListener;
            return this;
        }

        public void load() {
            String text;
            try (InputStream in = new FileInputStream(file)) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
                text = out.toString("ISO-8859-1");
            } catch (IOException e) {
                Log.e(TAG, "cannot open " + file, e);
                return;
            }
            if (!text.startsWith("%PDF")) {
                Log.e(TAG, "not a PDF file: " + file);
                return;
            }
            int pageCount = 0;
            for (Matcher m = PAGE.matcher(text); m.find(); ) {
                pageCount++;
            }
            if (onPageChangeListener != null) {
                // pages kept in compressed object streams are not seen: a PDF has at least one
                onPageChangeListener.onPageChanged(0, Math.max(1, pageCount));
            }
        }
    }
}
