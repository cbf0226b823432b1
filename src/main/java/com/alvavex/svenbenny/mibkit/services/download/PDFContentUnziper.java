/*
 * Renders a PDF with the platform PdfRenderer, which the constructor opens. unZipPDF writes the
 * first four pages, or fewer, as screen-density PNG files into the destination folder, then every
 * page as a smaller PNG into its thumbnails subfolder. It finally closes the renderer and
 * descriptor, so the instance cannot render again afterwards; destroy closes the same two
 * resources.
 */
package com.alvavex.svenbenny.mibkit.services.download;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import androidx.annotation.RequiresApi;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * rend les pages d'un fichier pdf en images png et cree un dossier thumbnails avec des miniatures
 */
public class PDFContentUnziper {
    public ParcelFileDescriptor mFileDescriptor;
    public PdfRenderer mPdfRenderer;
    /**
     * Holds the page currently open; PdfRenderer allows one open page at a time, so every page is
     * closed before the next openPage.
     */
    public PdfRenderer.Page mCurrentPage = null;
    public Context context;

    /**
     * If opening fails the IOException is only printed and mPdfRenderer stays null.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public PDFContentUnziper(String pdfPath, Context context) {
        try {
            this.openRenderer(pdfPath);
        } catch (IOException e) {
            e.printStackTrace();
        }
        this.context = context;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void openRenderer(String pdfPath) throws IOException {
        mFileDescriptor = ParcelFileDescriptor.open(new File(pdfPath), ParcelFileDescriptor.MODE_READ_ONLY);
        if (mFileDescriptor != null) {
            mPdfRenderer = new PdfRenderer(mFileDescriptor);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void destroy() {
        try {
            mPdfRenderer.close();
            mFileDescriptor.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void unZipPDF(String destinationFolder){

        // pages is the smaller of the page count and 4: a 10-page file gives 4, a 2-page file
        // gives 2.
        int pages = 0;

        // at most the first four pages
        if(mPdfRenderer.getPageCount() < 4){
           pages = mPdfRenderer.getPageCount();
        }else{
            pages = 4;
        }

        //generation of page
        for(int i = 0; i< pages; i++) {
            //open page and get informations
            mCurrentPage = mPdfRenderer.openPage(i);
            //create a empty bitmap
            Bitmap bitmap;
            try {
               // Page sizes are in points (1/72 inch), so multiplying by densityDpi and then
               // dividing by 72 gives pixels at screen density; a 612-point width at 480 dpi
               // becomes 612 * 480 / 72 = 4080 pixels.
               bitmap =
                        Bitmap.createBitmap(mCurrentPage.getWidth() * context.getResources().getDisplayMetrics().densityDpi / 72,
                                mCurrentPage.getHeight() * context.getResources().getDisplayMetrics().densityDpi / 72,
                                Bitmap.Config.ARGB_8888);
            } catch (OutOfMemoryError e) {
                // Handle the error
                System.gc(); // free the memory by garbage collector
                // Fallback at one pixel per point; if this allocation also runs out of memory, the
                // error propagates.
                bitmap = Bitmap.createBitmap(mCurrentPage.getWidth(), mCurrentPage.getHeight(), Bitmap.Config.ARGB_8888);
            }
            // With no clip and no transform the page is scaled to fill the whole bitmap.
            mCurrentPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);

            //save bitmap as png to folder
            File pngFile = new File(destinationFolder + "/"+i);
            // The output name is the bare page index with no extension, e.g. page 0 goes to
            // destinationFolder/0. A write failure is ignored and the loop moves on to the next
            // page.
            FileOutputStream outStream = null;

            try {
                outStream = new FileOutputStream(pngFile);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
                outStream.close();
            } catch (IOException e) {
            }

            //close the page
            mCurrentPage.close();
            }

            File thumbnailsFolder = new File(destinationFolder,"thumbnails");

            if(!thumbnailsFolder.exists()){
                try {
                    // forceMkdir also creates any missing parent folders.
                    FileUtils.forceMkdir(new File(destinationFolder,"thumbnails"));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            //create thumbnails files
            for(int i = 0; i < mPdfRenderer.getPageCount(); i++){
                // Thumbnails cover every page, not only the first four.
                mCurrentPage = mPdfRenderer.openPage(i);
                // Thumbnail size is the page size in points minus 100 in each direction, e.g. 612
                // x 792 gives 512 x 692 pixels. A page must exceed 100 points in each direction
                // for createBitmap to accept the size.
                Bitmap thumbnailBitmap = Bitmap.createBitmap((mCurrentPage.getWidth()-100),(mCurrentPage.getHeight()-100), Bitmap.Config.ARGB_8888);
                mCurrentPage.render(thumbnailBitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);

                // Thumbnails use the same index names as the full pages, but inside the thumbnails
                // folder.
                File pngFile = new File(thumbnailsFolder.getPath() + "/"+i);
                FileOutputStream outStream = null;

                try {
                    outStream = new FileOutputStream(pngFile);
                    thumbnailBitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
                    outStream.close();
                } catch (IOException e) {}

                //close the page
                mCurrentPage.close();
            }

            //destroy all objects
            try {
                mPdfRenderer.close();
                mFileDescriptor.close();

            } catch (IOException e) {
                e.printStackTrace();
            }
    }
}
