// Stand-in for barteksc's PDF viewer (com.github.barteksc.pdfviewer.PDFView), a renderer: a plain view
// that opens the file, counts its pages (its /Type /Page objects) and shows the page it is on and the
// page count, or that the file can't be opened.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PDFView extends TextView {

    private static final String TAG = "PDFView";
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    /** Drops the loaded document. */
    public void recycle() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                setText("");
            }
        });
    }

    static int countPages(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                bytes.write(buf, 0, n);
            }
        } finally {
            in.close();
        }
        String content = bytes.toString("ISO-8859-1");
        if (!content.startsWith("%PDF-")) {
            throw new IOException("not a PDF file: " + file);
        }
        int count = 0;
        Matcher m = PAGE.matcher(content);
        while (m.find()) {
            count++;
        }
        if (count == 0) {
            throw new IOException("no pages found in " + file);
        }
        return count;
    }

    public class Configurator {

        private final File mFile;
        private int mDefaultPage;
        private boolean mSwipeHorizontal;
        private boolean mEnableSwipe = true;

        Configurator(File file) {
            mFile = file;
        }

        public Configurator defaultPage(int defaultPage) {
            mDefaultPage = defaultPage;
            return this;
        }

        /**
         * This stub stores the swipe settings but never reads them, while the real view uses them
         * to lay out and scroll its pages.
         */
        public Configurator swipeHorizontal(boolean swipeHorizontal) {
            mSwipeHorizontal = swipeHorizontal;
            return this;
        }

        public Configurator enableSwipe(boolean enableSwipe) {
            mEnableSwipe = enableSwipe;
            return this;
        }

        /** Opens the file; the view shows the result on the main thread. */
        public void load() {
            // This stub reads and counts the file on the calling thread and shows only text; the
            // real library decodes in the background and renders the pages.
            int pages;
            try {
                pages = countPages(mFile);
            } catch (IOException e) {
                Log.e(TAG, "cannot open " + mFile, e);
                pages = 0;
            }
            final int count = pages;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (count == 0) {
                        setText("PDF文件无法打开");
                    } else {
                        int page = Math.max(0, Math.min(mDefaultPage, count - 1));
                        setText(String.format("%s\n第%d页 / 共%d页", mFile.getName(), page + 1, count));
                    }
                }
            });
        }
    }
}
