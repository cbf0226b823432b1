/*
 * Shows the pages of one PDF issue in a pager, one image per page read from numbered files in a
 * folder, and renders any missing pages from the PDF in the background. The constructor compares
 * the folder listing with the renderer's page count and, if files are missing, starts a
 * DownloadPdfPages task that writes each page as a PNG. As each page is written, the task checks
 * it against pageId, the last position the pager built. If they match, it calls
 * notifyDataSetChanged, and because getItemPosition returns POSITION_NONE the pager rebuilds its
 * pages from the new files. Pages also carry a bookmark toggle backed by FavoriteCallbacks and a
 * long press that shows or hides the scrubber strip.
 */
package com.alvavex.svenbenny.mibkit.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.RequiresApi;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;

import com.alvavex.svenbenny.mibkit.R;
import com.alvavex.svenbenny.mibkit.events.LongPressEvent;
import com.alvavex.svenbenny.mibkit.interfaces.FavoriteCallbacks;
import com.alvavex.svenbenny.mibkit.utils.LoginPreferences;
import com.alvavex.svenbenny.mibkit.views.TouchImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class PDFViewAdapter extends PagerAdapter {

    public static String TAG = PDFViewAdapter.class.getSimpleName();
    public LayoutInflater layoutInflater;
    /**
     * Number of pages the pager reports: the renderer's page count when a renderer is given,
     * otherwise the folder listing minus two.
     */
    public int pageCounts;
    public String fileName;
    public RecyclerView scrubberView;
    public String filePath;
    /**
     * Background page renderer; stays null when no renderer is given or no pages are missing,
     * which destroy() checks for.
     */
    public DownloadPdfPages downloadPdfPages;
    /**
     * Folder listing taken once in the constructor; its length minus two is treated as the number
     * of page files already on disk.
     */
    public File[] pdfImages;
    /**
     * Position of the most recently built pager page as a string, compared in onProgressUpdate
     * with each page number the task has just written.
     */
    public String pageId = "0";
    public View mCurrentView;
    public Context context;
    public FavoriteCallbacks mFavoriteCallbacks;
    public LoginPreferences loginPreferences;
    public DisplayImageOptions opts;
    public PdfRenderer mPdfRenderer;
    public PdfRenderer.Page mCurrentPage;
    public ParcelFileDescriptor mFileDescriptor;

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public PDFViewAdapter(Context context, String filePath, RecyclerView scrubberView, String mIssueTitle, FavoriteCallbacks mFavoriteCallbacks, PdfRenderer mPdfRenderer, PdfRenderer.Page mCurrentPage, ParcelFileDescriptor mFileDescriptor){
        this.context = context;
        this.filePath = filePath;
        this.scrubberView = scrubberView;
        this.fileName = mIssueTitle;
        this.layoutInflater =(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        pdfImages = new File(filePath).listFiles();
        this.mFavoriteCallbacks = mFavoriteCallbacks;
        this.mPdfRenderer = mPdfRenderer;
        this.mCurrentPage = mCurrentPage;
        this.mFileDescriptor = mFileDescriptor;
        // Both caches are emptied so that a page image written later under the same file URI is
        // read from disk instead of being served from an older cached copy.
        ImageLoader.getInstance().clearMemoryCache();
        ImageLoader.getInstance().clearDiskCache();
        opts = new DisplayImageOptions.Builder()
                .imageScaleType(ImageScaleType.NONE_SAFE)
                .build();
        if(mPdfRenderer != null) {
            // Example: a folder of 12 entries counts as 10 rendered pages, so with a 15-page
            // renderer the task starts, while 17 or more entries start nothing.
            if (pdfImages.length - 2 != mPdfRenderer.getPageCount()) {
                if ((pdfImages.length - 2) < mPdfRenderer.getPageCount()) {
                    downloadPdfPages = new DownloadPdfPages();
                    downloadPdfPages.execute();
                }
            }
            pageCounts = mPdfRenderer.getPageCount();
        } else {
            pageCounts = pdfImages.length - 2;
        }
        loginPreferences = new LoginPreferences(context);
    }

    public void destroy(){
        if (downloadPdfPages != null) {
            downloadPdfPages.cancel(true);
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the view that instantiateItem added; the object given here is that view itself.
        container.removeView((RelativeLayout)object);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public int getCount() {
        return pageCounts;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        View mView = layoutInflater.inflate(R.layout.pdf_item, container, false);

        final TouchImageView pdfImg = (TouchImageView) mView.findViewById(R.id.pdf_img);
        pdfImg.setTag(position);
        final ImageView bookmarkImg = (ImageView)mView.findViewById(R.id.pdf_bookmark_icon);
        bookmarkImg.setTag(position);
        final LinearLayout progressLayout = (LinearLayout) mView.findViewById(R.id.progress_download_view);
        TextView textView = (TextView)mView.findViewById(R.id.pdf_item_progress_txt);
        // Only the latest call is kept, so after the pager builds neighbouring pages this holds
        // whichever position was built last.
        pageId = String.valueOf(position);

        // The tag was just set to position, so page equals position here.
        int page = (int) bookmarkImg.getTag();
        // The bookmark icon's alpha doubles as the favorite state: 1 means bookmarked, 0 means
        // not, and the click listener below reads it back.
        if (mFavoriteCallbacks != null && mFavoriteCallbacks.isVerticalFavorite(filePath, String.valueOf(page))) {
            bookmarkImg.setAlpha(1f);
        } else {
            bookmarkImg.setAlpha(0f);
        }

        page = (int) pdfImg.getTag();
        // A page file named by its bare position exists only once rendered; otherwise the
        // thumbnail is shown and the spinner stays visible until the task writes the page and the
        // pager rebuilds this view.
        if(new File(filePath + "/" + page).exists()){
            textView.setText("Loading ...");
            ImageLoader.getInstance().displayImage(new StringBuilder().append("file://").
                            append(filePath).append("/").append(page).toString(),
                    pdfImg, opts,
                    new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                            progressLayout.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onLoadingComplete(String imageUri,
                                                      View view, Bitmap loadedImage) {
                            progressLayout.setVisibility(View.GONE);
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view,
                                                    FailReason failReason) {
                            // If the full page image fails to load, the small thumbnail from the
                            // thumbnails subfolder is shown in its place.
                            ImageLoader.getInstance().displayImage(new StringBuilder().append("file://").
                                            append(filePath).
                                            append("/").append("thumbnails").append("/")
                                            .append(position).toString(),
                                    pdfImg);
                            progressLayout.setVisibility(View.GONE);
                        }
                    });
        } else {
            textView.setText("Downloading ...");
            progressLayout.setVisibility(View.VISIBLE);
            ImageLoader.getInstance().displayImage(new StringBuilder().
                            append("file://").append(filePath).append("/").append("thumbnails").append
                            ("/").append(position).toString(),
                    pdfImg);
        }

        bookmarkImg.setOnClickListener(view -> {
            if (mFavoriteCallbacks == null) {
                return;
            }

            // Alpha 0 means not yet bookmarked, so this tap adds a favorite, titled for example
            // "Issue, page 4" for position 4.
            if (bookmarkImg.getAlpha() == 0f) {
                // Create favorite object
                String favoriteTitle = fileName + ", page " + position;
                mFavoriteCallbacks.onFavoriteAdded(filePath, String.valueOf(position), favoriteTitle,
                        position, 2, "pdf", true, false,
                        loginPreferences.getOauthUserRole());

                // Update "bookmark" icon
                bookmarkImg.setAlpha(1f);
            } else {
                mFavoriteCallbacks.onFavoriteRemoved(filePath, String.valueOf(position));
                bookmarkImg.setAlpha(0f);
            }
        });

        pdfImg.setOnLongClickListener(v -> {
            // When hiding, the slide-down animation starts before the view is set to GONE; when
            // showing, the view is made visible first so the slide-up can be seen.
            if(scrubberView.getVisibility() == View.VISIBLE){
                Animation slideDown = AnimationUtils.loadAnimation(context, R.anim.slide_down);
                scrubberView.startAnimation(slideDown);
                scrubberView.setVisibility(View.GONE);
            } else {
                scrubberView.setVisibility(View.VISIBLE);
                Animation slideUp = AnimationUtils.loadAnimation(context, R.anim.slide_up);
                scrubberView.startAnimation(slideUp);
            }
            LongPressEvent longPressEvent = new LongPressEvent();
            longPressEvent.isPdfImageLongPress = true;
            EventBus.getDefault().post(longPressEvent);
            // Returning false leaves the long press unconsumed, so the view's own long-click
            // handling can still run.
            return false;
        });
        // The same view is returned as the page key, so isViewFromObject can compare by identity.
        container.addView(mView, 0);
        return mView;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        // Remembers the view of the page the pager currently shows.
        mCurrentView = (View) object;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return (view==object);
    }
    @Override
    public int getItemPosition(Object object){
        // Every page counts as changed, so notifyDataSetChanged makes the pager destroy and
        // rebuild all live pages, picking up newly written files.
        return POSITION_NONE;
    }

    /**
     * Renders missing PDF pages off the UI thread into files named by page index inside filePath,
     * reporting each finished index to the UI thread.
     */
    public class DownloadPdfPages extends AsyncTask<Void,Integer,Boolean>{

        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @Override
        public Boolean doInBackground(Void... voids) {
            boolean rv = true;
            // Starts one page before the counted total, so the last counted page is rendered
            // again; for example 12 entries count 10 pages (0 to 9) and rendering restarts at 9.
            // The cancel check lets destroy() stop the loop between pages.
            for (int i = Math.max(0, pdfImages.length-3); i < mPdfRenderer.getPageCount(); i++) {
                if(isCancelled()){
                    break;
                }
                mCurrentPage = mPdfRenderer.openPage(i);

                Bitmap mBitmap;
                try {
                    // PDF page sizes are in points at 72 per inch, so scaling by densityDpi / 72
                    // gives screen pixels; a 612-point-wide page at 480 dpi becomes 612 × 480 / 72
                    // = 4080 pixels wide.
                    mBitmap = Bitmap.createBitmap(mCurrentPage.getWidth()
                                    * context.getResources().getDisplayMetrics().densityDpi / 72,
                            mCurrentPage.getHeight()
                                    * context.getResources().getDisplayMetrics().densityDpi / 72,
                            Bitmap.Config.ARGB_8888);
                } catch(OutOfMemoryError err){
                    System.gc();
                    // If the scaled bitmap does not fit in memory, the page is rendered at one
                    // pixel per point instead.
                    mBitmap = Bitmap.createBitmap(mCurrentPage.getWidth(), mCurrentPage.getHeight(),
                            Bitmap.Config.ARGB_8888);
                }
                mCurrentPage.render(mBitmap, null, null,
                        PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                File file = new File(filePath+"/"+i);
                try {
                    FileOutputStream out = new FileOutputStream(file);
                    mBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.close();
                }catch (FileNotFoundException e){
                    // A file that cannot be written stops the loop and marks the run as failed,
                    // which keeps the data entry from being deleted in onPostExecute.
                    rv = false;
                    mCurrentPage.close();
                    break;
                }catch (IOException e){
                    rv = false;
                    mCurrentPage.close();
                    break;
                }
                publishProgress(i);
                // Every page is closed, also before a break, so none is open when the renderer
                // is closed in onPostExecute.
                mCurrentPage.close();
            }
            return rv;
        }

        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onPostExecute(Boolean response) {
            // Runs on the UI thread after the loop ends, and closes the renderer and its
            // descriptor because no further pages will be opened.
            super.onPostExecute(response);
            try {
                // Close the renderer
                mPdfRenderer.close();
                mFileDescriptor.close();
            } catch (IOException e){
                e.printStackTrace();
            }
            if(response) {
                // Only a run with no write failure removes the data entry, and deleteQuietly does
                // not throw if it is missing.
                FileUtils.deleteQuietly(new File(filePath + "/" + "data"));
            }
        }

        @Override
        public void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // Only the page last built by the pager triggers a rebuild; pages written elsewhere
            // are picked up when their views are next built.
            if(values[0].equals(Integer.valueOf(pageId))){
                notifyDataSetChanged();
            }
        }
    }
}
