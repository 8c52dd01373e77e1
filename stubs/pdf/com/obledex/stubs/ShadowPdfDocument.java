// Stand-in for the device's PDF engine, whose native part Robolectric lacks: a shadow of
// android.graphics.pdf.PdfDocument that keeps each finished page and writes it through PDFBox, one
// page of the PageInfo's size each, every drawn text at its place and every drawn bitmap as a
// frame of its size.
package com.obledex.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

@Implements(PdfDocument.class)
public class ShadowPdfDocument {
    private final List<PdfDocument.PageInfo> pages = new ArrayList<>();
    private final List<Recorder> drawn = new ArrayList<>();

    @Implementation
    protected void __constructor__() {
    }

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) throws Exception {
        Constructor<PdfDocument.Page> page =
                PdfDocument.Page.class.getDeclaredConstructor(Canvas.class, PdfDocument.PageInfo.class);
        page.setAccessible(true);
        return page.newInstance(new Recorder(), info);
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        pages.add(page.getInfo());
        drawn.add((Recorder) page.getCanvas());
    }

    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        try (PDDocument pdf = new PDDocument()) {
            for (int i = 0; i < pages.size(); i++) {
                PDPage page = new PDPage(new PDRectangle(pages.get(i).getPageWidth(), pages.get(i).getPageHeight()));
                pdf.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(pdf, page)) {
                    for (Op op : drawn.get(i).ops) {
                        op.write(content, pages.get(i).getPageHeight());
                    }
                }
            }
            pdf.save(out);
        }
    }

    /**
     * Empty here, so the document stays usable; Android's close() makes later calls throw
     * IllegalStateException.
     */
    @Implementation
    protected void close() {
    }

    private interface Op {
        void write(PDPageContentStream content, float pageHeight) throws IOException;
    }

    /** A page's canvas: records what is drawn on it, in PDF points from the top left. */
    private static class Recorder extends Canvas {
        final List<Op> ops = new ArrayList<>();

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            // Under Robolectric's legacy graphics a Paint's text size is 0.
            float size = paint.getTextSize() > 0 ? paint.getTextSize() : 12;
            ops.add((content, pageHeight) -> {
                content.beginText();
                content.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), size);
                content.newLineAtOffset(x, pageHeight - y);
                content.showText(text);
                content.endText();
            });
        }

        @Override
        public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
            frame(left, top, bitmap.getWidth(), bitmap.getHeight());
        }

        @Override
        public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
            // Records only dst's outline, ignoring src and the pixels, which a real page canvas
            // would draw.
            frame(dst.left, dst.top, dst.width(), dst.height());
        }

        private void frame(float left, float top, float width, float height) {
            ops.add((content, pageHeight) -> {
                content.addRect(left, pageHeight - top - height, width, height);
                content.stroke();
            });
        }
    }
}
