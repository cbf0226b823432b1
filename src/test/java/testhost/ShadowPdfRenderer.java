/*
 * Shadows PdfRenderer and its Page with pdfbox-android. The renderer's constructor reads the whole
 * document once and keeps only each page's crop box. openPage builds a Page whose shadow looks up
 * its size in that array by index. Rendering only fills the bitmap with white, so tests can check
 * the page count, the page sizes and that a bitmap was drawn, but not how it looks.
 */
package testhost;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Plain stand-in for the host's PDF renderer (android.graphics.pdf.PdfRenderer), which Robolectric
 * can't run: page count and page sizes (points) come from the file, read with pdfbox-android;
 * a rendered page is one solid white fill of the bitmap, no PDF content is drawn.
 */
@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    @RealObject PdfRenderer real;
    private PDRectangle[] sizes;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        // the descriptor stays open: its owner closes it after the renderer
        try (PDDocument doc = PDDocument.load(new FileInputStream(input.getFileDescriptor()).readAllBytes())) {
            // The crop box gives each page's size in points. The document is closed right after,
            // so close has nothing to free.
            sizes = new PDRectangle[doc.getNumberOfPages()];
            for (int i = 0; i < sizes.length; i++) sizes[i] = doc.getPage(i).getCropBox();
        }
    }

    @Implementation
    public int getPageCount() { return sizes.length; }

    @Implementation
    public PdfRenderer.Page openPage(int index) {
        // Shadow.newInstance calls Page's (PdfRenderer, int) constructor, which ShadowPage
        // handles. Nothing tracks open pages, so several can be open at once.
        return Shadow.newInstance(PdfRenderer.Page.class, new Class<?>[] {PdfRenderer.class, int.class}, new Object[] {real, index});
    }

    @Implementation
    public void close() {}

    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {
        private PDRectangle size;
        private int index;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
            this.index = index;
            // An index outside 0 to page count minus 1 throws ArrayIndexOutOfBoundsException here.
            size = ((ShadowPdfRenderer) Shadow.extract(renderer)).sizes[index];
        }

        @Implementation
        public int getIndex() { return index; }

        /**
         * Points are truncated, not rounded: a crop box of 595.28 × 841.89 gives 595 × 841.
         */
        @Implementation
        public int getWidth() { return (int) size.getWidth(); }

        @Implementation
        public int getHeight() { return (int) size.getHeight(); }

        @Implementation
        public void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
            // The clip, transform and mode are ignored; the whole bitmap turns white.
            destination.eraseColor(Color.WHITE);
        }

        @Implementation
        public void close() {}
    }
}
