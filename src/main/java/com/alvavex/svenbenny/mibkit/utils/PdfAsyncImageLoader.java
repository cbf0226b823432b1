/*
 * Renders one page of a PDF file into a bitmap off the main thread and shows it in an ImageView
 * through Glide, with an in-memory bitmap cache in front. loadBitmap first checks a cache keyed by
 * a string id for shared assets, or by the File otherwise, and on a hit hides the loader view and
 * displays the bitmap at once. On a miss it gives the ImageView a WorkerTaskDrawable that points
 * back to a new BitmapWorkerTask. A later load on the same view can then find and cancel that
 * task, and a finished task can tell whether the view still wants its result. The task renders,
 * caches and then hands the bitmap to Glide on the main thread.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.pdf.PdfRenderer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.alvavex.svenbenny.mibkit.model.PdfBlock;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class PdfAsyncImageLoader{
    public static final String LOG_TAG = PdfAsyncImageLoader.class.getSimpleName();

    public Context context;
    public PdfBlock pdfBlock;
    /**
     * Written by each BitmapWorkerTask's doInBackground as it renders; it belongs to the loader,
     * not to any one task.
     */
    public Bitmap bitmap;

    public PdfAsyncImageLoader(int width, int height, Context context, PdfBlock pdfBlock){
        this.context = context;
        this.mImageWidth = width;
        this.mImageHeight = height;
        this.pdfBlock = pdfBlock;
    }

    /**
     * Returns true when a new task may start: either no task is attached to the view, or the
     * attached one was for a different file and has just been cancelled. Returns false when a task
     * for an equal File is already running, so loadBitmap starts nothing.
     */
    public static boolean cancelPotentialWork(File data, ImageView imageView) {
        final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

        if (bitmapWorkerTask != null) {
            final File bitmapData = bitmapWorkerTask.mData;
            // If bitmapData is not yet set or it differs from the new data
            if (bitmapData == null || !bitmapData.equals(data)) {
                // Cancel previous task
                bitmapWorkerTask.cancel(true);
            } else {
                // The same work is already in progress
                return false;
            }
        }
        // No task associated with the ImageView, or an existing task was
        // cancelled
        return true;
    }

    /**
     * The cache is chosen by isSharedAsset, but cancelPotentialWork always compares Files, so two
     * shared-asset loads of the same file on one view count as the same work even with different
     * ids.
     */
    public void loadBitmap(File file, ImageView mImageView, ImageView mLoader, String pdfVerticalId, boolean isSharedAsset){
        Bitmap cachedBitmap;
        if(isSharedAsset){
            cachedBitmap = PdfStringLruCacheSingleton.getInstance().getBitmapFromStringMemCache(pdfVerticalId);
        } else {
            cachedBitmap = PdfFileLruCacheSingleton.getInstance().getBitmapFromFileMemCache(file);
        }

        if(cachedBitmap != null){
            mLoader.setVisibility(View.GONE);
            // DiskCacheStrategy.NONE keeps Glide from writing this bitmap to its disk cache, and
            // thumbnail(.25f) shows a quarter-size version first.
            Glide.with(context)
                    .load(cachedBitmap)
                    .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(false))
                    .thumbnail(.25f)
                    .into(mImageView);
        } else {
            if (cancelPotentialWork(file, mImageView)) {
                final BitmapWorkerTask task = new BitmapWorkerTask(file, mImageView, mLoader, pdfVerticalId, isSharedAsset);
                // The placeholder drawable must be set before execute so that getBitmapWorkerTask
                // finds this task, both for later cancels and for getAttachedImageView.
                final WorkerTaskDrawable asyncDrawable = new WorkerTaskDrawable(task);
                mImageView.setImageDrawable(asyncDrawable);
                task.execute();
            }
        }

    }

    /**
     * Field initializers run before the constructor body, so the sizes passed to the constructor
     * replace these zeros despite the declaration order.
     */
    public int mImageWidth = 0;
    public int mImageHeight = 0;

    /**
     * Returns null for a null view, or when its drawable is not a WorkerTaskDrawable, for example
     * after Glide has replaced it with the finished image.
     */
    public static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
        if (imageView != null) {
            final Drawable drawable = imageView.getDrawable();
            if (drawable instanceof WorkerTaskDrawable) {
                final WorkerTaskDrawable workerTaskDrawable = (WorkerTaskDrawable) drawable;
                return workerTaskDrawable.getBitmapWorkerTask();
            }
        }
        return null;
    }

    public static class WorkerTaskDrawable extends BitmapDrawable {
        /**
         * Held weakly so the drawable on a view does not keep a finished or cancelled task alive;
         * get() may then return null.
         */
        public final WeakReference<BitmapWorkerTask> workerTaskReference;

        public WorkerTaskDrawable(BitmapWorkerTask workerTask) {
            workerTaskReference =
                    new WeakReference<BitmapWorkerTask>(workerTask);
        }

        public BitmapWorkerTask getBitmapWorkerTask() {
            return workerTaskReference.get();
        }
    }

    /**
     * Inner rather than static, so it reads the loader's context, pdfBlock, size fields and bitmap
     * field. execute() is called with no arguments, so the file comes from mData instead.
     */
    public class BitmapWorkerTask extends AsyncTask<File, Void, Bitmap> {

        public File mData = null;
        public final WeakReference<ImageView> imageViewReference;
        public ImageView mLoaderImage = null;
        public boolean mIsSharedAsset = false;
        public String mSharedAssetVerticalId = null;


        public BitmapWorkerTask(File file, ImageView mImageView, ImageView mLoader, String pdfVerticalId, boolean isSharedAsset){
            mData = file;
            imageViewReference = new WeakReference<ImageView>(mImageView);
            mLoaderImage = mLoader;
            mIsSharedAsset = isSharedAsset;
            mSharedAssetVerticalId = pdfVerticalId;
        }

        /**
         * Returns the view only while its drawable still points at this task. If the view has been
         * given to another load since, this returns null and the stale bitmap is not shown.
         */
        private ImageView getAttachedImageView() {
            final ImageView imageView = imageViewReference.get();
            final BitmapWorkerTask bitmapWorkerTask =
                    getBitmapWorkerTask(imageView);

            if (this == bitmapWorkerTask) {
                return imageView;
            }

            return null;
        }

        @Override
        public Bitmap doInBackground(File... filenames){
            bitmap = null;
            try {
                // PdfRenderer needs API 21. Below that nothing is rendered and the bitmap field
                // stays null.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    ParcelFileDescriptor fileDescriptor = ParcelFileDescriptor.open(mData, ParcelFileDescriptor.MODE_READ_ONLY);

                    PdfRenderer renderer = new PdfRenderer(fileDescriptor);
                    PdfRenderer.Page pdfPage;
                    // Page numbers are treated as one-based, with 0 also meaning the first page: 0
                    // and 1 both open index 0, and 3 opens index 2. An index past the last page
                    // throws IllegalArgumentException, which is caught below.
                    if (pdfBlock.getPageNumber() == 0) {
                        pdfPage = renderer.openPage(0);
                    } else {
                        pdfPage = renderer.openPage(pdfBlock.getPageNumber() - 1);
                    }
                    // ARGB_8888 uses 4 bytes per pixel, so 800 by 1000 needs 3,200,000 bytes. A
                    // zero width or height makes createBitmap throw IllegalArgumentException,
                    // which is caught below, and the result stays null.
                    bitmap = Bitmap.createBitmap(mImageWidth, mImageHeight, Bitmap.Config.ARGB_8888);
                    pdfPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    pdfPage.close();
                    renderer.close();
                }
            } catch(FileNotFoundException ex) {
                LogUtils.e(LOG_TAG, ex.getMessage());
            } catch (IOException ex){
                LogUtils.e(LOG_TAG, ex.getMessage());
            } catch (OutOfMemoryError ex){
                LogUtils.e(LOG_TAG, ex.getMessage());
            } catch (IllegalStateException ex){
                LogUtils.e(LOG_TAG, ex.getMessage());
            } catch (IllegalArgumentException ex){
                LogUtils.e(LOG_TAG, ex.getMessage());
            }

            // Caching happens here, before any cancel check, so a cancelled task that still
            // finished rendering leaves its bitmap in the cache for the next load.
            if(bitmap != null){
                if(mIsSharedAsset){
                    PdfStringLruCacheSingleton.getInstance().addBitmapToStringMemoryCache(mSharedAssetVerticalId, bitmap);
                } else {
                    PdfFileLruCacheSingleton.getInstance().addBitmapToFileMemoryCache(mData, bitmap);
                }
            }

            return bitmap;
        }

        @Override
        public void onPostExecute(Bitmap bitmap){
            super.onPostExecute(bitmap);

            // A cancelled task drops its result so it cannot overwrite an image the view now shows
            // for different data.
            if(isCancelled()) {
                bitmap = null;
            }

            final ImageView imageView = getAttachedImageView();
            if(bitmap != null && imageView != null){
                mLoaderImage.setVisibility(View.GONE);
                Glide.with(context)
                        .load(bitmap)
                        .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(false))
                        .thumbnail(.25f)
                        .into(imageView);
            }
        }

    }

}
