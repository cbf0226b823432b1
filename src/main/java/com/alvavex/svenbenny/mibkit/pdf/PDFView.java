/*
 * Wires up one PDF reader screen and keeps its parts in public fields: the renderer and file
 * descriptor over the PDF data file, the page adapter and pager, and the scrubber adapter and its
 * strip. createPDFView must run first. It opens the PDF only if the data file exists, hands the
 * renderer and descriptor to the page adapter, links the scrubber to the pager and opens the
 * requested page. Every page change goes through pageSelected, which keeps the scrubber in step
 * and posts a VerticalSelectedEvent. destroyPDFView releases the renderer and descriptor unless
 * the adapter's rendering task has already finished.
 */
package com.alvavex.svenbenny.mibkit.pdf;

import android.app.Activity;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.view.LayoutInflater;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.alvavex.svenbenny.mibkit.R;
import com.alvavex.svenbenny.mibkit.adapters.PDFViewAdapter;
import com.alvavex.svenbenny.mibkit.adapters.PdfScrubberViewPagerAdapter;
import com.alvavex.svenbenny.mibkit.events.VerticalSelectedEvent;
import com.alvavex.svenbenny.mibkit.interfaces.FavoriteCallbacks;
import com.alvavex.svenbenny.mibkit.utils.LogUtils;
import com.alvavex.svenbenny.mibkit.utils.RenderUtils;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;

/**
 * Builds the reader of a PDF issue: a pager of page images (PdfViewPager over a PDFViewAdapter)
 * with a thumbnail strip (a RecyclerView over a PdfScrubberViewPagerAdapter) that a long press
 * on a page shows or hides.
 * <p>
 * The issue folder holds the rendered pages named by their index, a "thumbnails" folder with one
 * thumbnail per page, and the PDF itself as "data" while pages are still to be rendered. Pages
 * missing on disk are rendered from "data" in the background by the adapter.
 */
public class PDFView {
    public static final String LOG_TAG = PDFView.class.getSimpleName();
    public static final String PDF_DATA_FILE = "data";

    /**
     * This flag sets only the initial scrubber visibility; isScrubberOpen reads the view itself
     * instead.
     */
    public boolean mScrubberOpen;
    /**
     * The last page passed to pageSelected.
     */
    public int pdfItemPosition;

    /**
     * Both stay null when there is no data file; the renderer also stays null when opening fails.
     */
    public PdfRenderer mPdfRenderer;
    public ParcelFileDescriptor mFileDescriptor;
    public PDFViewAdapter mPdfViewAdapter;
    public PdfScrubberViewPagerAdapter mScrubberAdapter;
    public RecyclerView mScrubberView;
    public com.alvavex.svenbenny.mibkit.views.PdfViewPager mPdfViewPager;

    public PDFView(boolean scrubberOpen) {
        mScrubberOpen = scrubberOpen;
    }

    /**
     * Creates the reader view for the PDF issue at pdfPath, opened at page pagePos.
     */
    public View createPDFView(Fragment fragment, Activity activity, String pdfPath, String pdfName, int pagePos) {
        // The render helpers are set up with the application context before any view or adapter is
        // built.
        RenderUtils.initRenderer(activity.getApplicationContext());

        // Inflated without a parent; the caller attaches the returned root.
        View root = LayoutInflater.from(activity).inflate(R.layout.pdf_view, null);

        mPdfViewPager = (com.alvavex.svenbenny.mibkit.views.PdfViewPager) root.findViewById(R.id.pdf_view_pager);
        mScrubberView = (RecyclerView) root.findViewById(R.id.pdf_scrubber_recycler);
        mScrubberView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        mScrubberView.setVisibility(mScrubberOpen ? View.VISIBLE : View.GONE);

        // The PDF is opened only while pages remain to be rendered from it.
        File data = new File(pdfPath, PDF_DATA_FILE);
        if (data.exists()) {
            try {
                mFileDescriptor = ParcelFileDescriptor.open(data, ParcelFileDescriptor.MODE_READ_ONLY);
                // If the descriptor opens but PdfRenderer fails, mFileDescriptor stays set and is
                // still passed to the adapter.
                mPdfRenderer = new PdfRenderer(mFileDescriptor);
            } catch (IOException | SecurityException e) {
                LogUtils.e(LOG_TAG, "Unable to open PDF " + data, e);
                mPdfRenderer = null;
            }
        }

        // The favorite callbacks are used only when the hosting activity implements them;
        // otherwise the adapter gets null.
        FavoriteCallbacks callbacks = activity instanceof FavoriteCallbacks ? (FavoriteCallbacks) activity : null;
        mPdfViewAdapter = new PDFViewAdapter(activity, pdfPath, mScrubberView, pdfName, callbacks,
                mPdfRenderer, null, mFileDescriptor);
        mPdfViewPager.setAdapter(mPdfViewAdapter);

        mScrubberAdapter = new PdfScrubberViewPagerAdapter(activity, pdfPath, mPdfViewPager, pdfName);
        mScrubberView.setAdapter(mScrubberAdapter);

        // Every later page change is routed through pageSelected.
        mPdfViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                pageSelected(position);
            }
        });

        int count = mPdfViewAdapter.getCount();
        // Clamps the start page. With 10 pages, 15 becomes 9 and -3 becomes 0. With no pages, min
        // gives -1 and max lifts it to 0.
        int start = Math.max(0, Math.min(pagePos, count - 1));
        mPdfViewPager.setCurrentItem(start, false);
        // Also called directly, so the start page is recorded and announced without depending on
        // the listener.
        pageSelected(start);
        return root;
    }

    public void pageSelected(int position) {
        pdfItemPosition = position;
        // The scrubber is moved only once its thumbnail list exists; the event is posted either
        // way.
        if (mScrubberAdapter != null && mScrubberAdapter.pdfImages != null) {
            mScrubberAdapter.setCurrentItemPosition(position);
            mScrubberView.scrollToPosition(position);
        }
        VerticalSelectedEvent event = new VerticalSelectedEvent();
        event.mPosition = position;
        event.isPdfContent = true;
        // Posted on the default EventBus with isPdfContent set, marking the position as a PDF
        // page.
        EventBus.getDefault().post(event);
    }

    public boolean isScrubberOpen() {
        return mScrubberView != null && mScrubberView.getVisibility() == View.VISIBLE;
    }

    /**
     * Stops background rendering and closes the PDF.
     */
    public void destroyPDFView() {
        if (mPdfViewAdapter != null) {
            // The adapter is destroyed before the renderer and descriptor are closed.
            mPdfViewAdapter.destroy();
        }
        // When rendering ran to its end the adapter closed the renderer itself.
        if (mPdfViewAdapter == null || mPdfViewAdapter.downloadPdfPages == null
                || mPdfViewAdapter.downloadPdfPages.getStatus() != android.os.AsyncTask.Status.FINISHED) {
            try {
                if (mPdfRenderer != null) {
                    mPdfRenderer.close();
                }
            } catch (IllegalStateException e) {
                // already closed
            }
            try {
                if (mFileDescriptor != null) {
                    mFileDescriptor.close();
                }
            } catch (IOException e) {
                LogUtils.e(LOG_TAG, "Unable to close PDF", e);
            }
        }
        // The fields are cleared in every case, so a second call has nothing left to close.
        mPdfRenderer = null;
        mFileDescriptor = null;
    }
}
