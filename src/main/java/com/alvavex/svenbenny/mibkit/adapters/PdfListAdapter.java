package com.alvavex.svenbenny.mibkit.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.alvavex.svenbenny.mibkit.pdf.BitmapContainer;
import com.alvavex.svenbenny.mibkit.pdf.PdfRendererParams;
import com.alvavex.svenbenny.mibkit.pdf.SimpleBitmapPool;

import java.io.File;
import java.io.IOException;
import java.net.URI;

/**
 * Adapter that provide PDF pages.
 */
public class PdfListAdapter extends BaseAdapter {

    public static final int FIRST_PAGE = 0;
    public static final int DEFAULT_OFFSCREENSIZE = 1;
    public static final float DEFAULT_QUALITY = 2.0f;
    public Context        mContext;
    public PdfRenderer    renderer;
    public File mFile;
    public BitmapContainer bitmapContainer;
    public int offScreenSize;
    public float renderQuality;
    public int callingFrom;

    /**
     * Create a new PDFRendererAdapter using a given PDF file.
     *
     * @param context     the context
     * @param pdfFile     the full path to a PDF file
     */
    @SuppressLint("NewApi")
    public PdfListAdapter(Context context, File pdfFile, int callingFrom) {
        mContext = context;
        mFile = pdfFile;
        this.callingFrom = callingFrom;
        offScreenSize = DEFAULT_OFFSCREENSIZE;
        renderQuality = DEFAULT_QUALITY;
        try {
            // If opening fails renderer stays null, and extractPdfParamsFromFirstPage then throws
            // on it.
            renderer = new PdfRenderer(getSeekableFileDescriptor(pdfFile.getPath()));
        } catch (IOException e) {
            e.printStackTrace();
        }
        PdfRendererParams params = extractPdfParamsFromFirstPage(renderer, renderQuality);
        this.bitmapContainer = new SimpleBitmapPool(params);
    }

    private PdfRendererParams extractPdfParamsFromFirstPage(PdfRenderer renderer, float scale){
        PdfRenderer.Page pdfPage = getPDFPage(renderer, FIRST_PAGE);
        PdfRendererParams params = new PdfRendererParams();
        params.setRenderQuality(scale);
        params.setOffScreenSize(offScreenSize);
        // Pool bitmaps are page size times renderQuality; a 612 x 792 page at 2.0 gives 1224 x
        // 1584.
        params.setWidth((int) (pdfPage.getWidth()*scale));
        params.setHeight((int) (pdfPage.getHeight()*scale));
        pdfPage.close();
        return params;
    }
    
    private boolean isAnAsset(String filename) {
        // Any path not starting with "/" is treated as a name relative to the cache directory.
        return !filename.startsWith("/");
    }

    /**
     *  Close the adapter. After calling this method,
     *  the adapter cannot be used anymore because the
     *  rendered will be closed.
     *  This method should be called in the onDestroy() of
     *  the hosting activity
     */
    public void close(){
        // Bitmaps are released before the renderer closes; the adapter cannot be used afterwards.
        releaseAllBitmaps();
        if(renderer !=null){
            renderer.close();
        }
    }

    /**
     * Get the total number of pages the PDF contains.
     *
     * @return page count
     */
    @Override
    @SuppressLint("NewApi")
    public int getCount() {
        if (renderer != null) {
            return renderer.getPageCount();
        }
        return 0;
    }

    //open page and request rendering of a page
    public PdfRenderer.Page getPDFPage(PdfRenderer renderer, int position){
        // The caller must close the returned page before opening another, since PdfRenderer allows
        // one open page at a time.
        return renderer.openPage(position);
    }

    /**
     * Open a file descriptor for the given path. Relative names are looked up
     * in the cache directory; other missing paths are opened through the
     * content resolver.
     *
     * @param filename the name of the PDF file
     * @return a file descriptor ready to be read
     * @throws IOException
     */
    public ParcelFileDescriptor getSeekableFileDescriptor(String filename) throws IOException {
        ParcelFileDescriptor descriptor;
        File file = new File(filename);
        if(file.exists()){
            descriptor = ParcelFileDescriptor.open(file,
                    ParcelFileDescriptor.MODE_READ_ONLY);
        }else if(isAnAsset(filename)){
            File cache = new File(mContext.getCacheDir(), filename);
            descriptor = ParcelFileDescriptor.open(cache,
                    ParcelFileDescriptor.MODE_READ_ONLY);
        }else{
            // Absolute paths that do not exist as files are tried through the content resolver as
            // a file URI, opened read-write.
            URI uri = URI.create(String.format("file://%s", filename));
            ParcelFileDescriptor pfd = mContext.getContentResolver().openFileDescriptor(
                    Uri.parse(uri.toString()), "rw");
            descriptor = pfd;
        }
        return descriptor;
    }

    /**
     * Get a view for the given <code>page</code>.
     *
     * @param page      the requested page number
     * @param convertView
     * @param pager
     * @return          the view
     */
    @SuppressLint("NewApi")
    @Override
    public View getView(final int page, View convertView,
            ViewGroup pager) {
        ImageView pdfView = new ImageView(mContext);

        final DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(displayMetrics);
        // Padding depends on the screen density bucket
        if (callingFrom == 1 && 120 <= displayMetrics.densityDpi
                & 160 >= displayMetrics.densityDpi) {
            pdfView.setPadding(65, 30, 65, 30);
        } else if (callingFrom == 1 && 160 <
                displayMetrics.densityDpi && 240 >= displayMetrics.densityDpi) {
            pdfView.setPadding(20, 0, 20, 0);
        } else if (callingFrom == 1 && 240 < displayMetrics.densityDpi &&
                320 >= displayMetrics.densityDpi) {
            pdfView.setPadding(10, 0, 10, 0);
        }
        pdfView.setScaleType(ImageView.ScaleType.FIT_XY);
        pdfView.setAdjustViewBounds(true);
        // getCount() >= page still admits page == count, which openPage rejects.
        if (renderer != null && getCount() >= page) {
            PdfRenderer.Page _page = getPDFPage(renderer, page);
            // Bitmaps come from the pool per page, so a pooled bitmap may be rendered over while
            // another view still shows it.
            Bitmap bitmap = bitmapContainer.get(page);
            _page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            _page.close();
            pdfView.setImageBitmap(bitmap);
        }
        return pdfView;
    }

    /**
     * The view items' container do no release their reference over the
     * rendered bitmaps.
     */
    public void releaseAllBitmaps() {
        if (bitmapContainer != null){
            bitmapContainer.clear();
        }
    }

    /**
     * Get the adapter item at position.
     *
     * @param position the position
     * @return always <code>null</code>
     */
    @Override
    public Object getItem(int position) {
        // Page number = position
        return null;
    }

    /**
     * Get the internal id for the item at position.<br/>
     * Currently this method just returns the position argument.
     *
     * @param position the position
     * @return currently the position argument
     */
    @Override
    public long getItemId(int position) {
        // Just return position as id
        return position;
    }

}
