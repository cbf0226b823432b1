/*
 * Shows a PDF by building a PDFView from the path, name and start page that newInstance stores in
 * the arguments, with the host activity passed in. The scrubber's open state goes into the saved
 * instance state and is handed to the rebuilt PDFView. onStop writes the path, name and current
 * item position to the ContentFragment preference file. The options menu is reduced to bookmarks
 * and share. onDestroy tears down the PDFView and recursively deletes the screenshots folder under
 * the PDF path.
 */
package com.alvavex.svenbenny.applib.fragments

import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.annotation.RequiresApi
import com.alvavex.designd.reader.activity.ContentReaderActivity
import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.applib.R
import com.alvavex.svenbenny.mibkit.pdf.PDFView
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * @suppress
 *
 * Fragment to handle showing a PDF issue.
 */
class ShowPdfContentFragment : BaseFragment() {
    internal var pdfPath: String? = null
    internal var pdfName: String?= null
    internal var pagePos: Int = 0
    lateinit var pdfView : PDFView
    private var mSettingsMenuItem: MenuItem? = null

    /**
     * Deletes depth-first, so each directory's children are removed before the directory itself. A
     * plain file or a missing path goes straight to delete.
     */
    private fun deleteScreenShotsFolder(dir: File) {
        if (dir.exists() && dir.isDirectory()) {
            for (child in dir.listFiles()) {
                deleteScreenShotsFolder(child)
            }
        }
        dir.delete()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        disableTitle()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Needs arguments from newInstance, or this throws. Missing keys give null strings and
        // page 0.
        val arguments = arguments!!
        pdfPath = arguments.getString(PDF_PATH)
        pdfName = arguments.getString(PDF_NAME)
        pagePos = arguments.getInt(PAGE_POSITION)

        setHasOptionsMenu(true)
    }

    @RequiresApi(21)
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // Stays false on first creation, when there is no saved state.
        var scrubberOpen : Boolean = false
        if(savedInstanceState != null){

           scrubberOpen  = savedInstanceState.getBoolean(IS_SCRUBBER_OPENED)
        }

        // Recreated with each view. onSaveInstanceState, onStop and onDestroy read this lateinit
        // field, so they rely on onCreateView having run.
        pdfView = PDFView(scrubberOpen)

        var view: View? = null
        // A ContentReaderActivity host is checked first; any other host must be a AlvaVexActivity
        // or the cast throws.
        view = if (activity is ContentReaderActivity) {
            pdfView.createPDFView(this, activity  as ContentReaderActivity, pdfPath, pdfName, pagePos!!)
        } else {
            pdfView.createPDFView(this, activity as AlvaVexActivity, pdfPath, pdfName, pagePos!!)
        }

        return view
    }

    @RequiresApi(21)
    override fun onDestroy() {
        super.onDestroy()

        pdfView.destroyPDFView()

        //delete existing screenshots
        pdfPath?.let {
            // For example, pdfPath "/data/issue1" gives "/data/issue1/screenshots".
            deleteScreenShotsFolder(File("$pdfPath${File.separator}screenshots"))
        }
    }

    /**
     * Runs each time the menu is shown. Every lookup may be null if the inflated menu lacks that
     * id, hence the null checks.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)

        //Handles the settings
        mSettingsMenuItem = menu.findItem(R.id.app_settings)

        val bookmarksActionItem = menu.findItem(R.id.bookmarksActionItem)
        val tocActionItem = menu.findItem(R.id.tocActionItem)
        val playlistActionItem = menu.findItem(R.id.playlistActionItem)
        val mLogoutActionItem = menu.findItem(R.id.logoutActionItem)
        val refresh = menu.findItem(R.id.refresh)
        val search = menu.findItem(R.id.search)
        val searchActionItem = menu.findItem(R.id.searchActionItem)


        if (mSettingsMenuItem != null) {
            mSettingsMenuItem!!.isVisible = false
        }
        bookmarksActionItem?.isVisible = true
        val shareActionItem = menu.findItem(R.id.shareActionItem)
        if (shareActionItem != null) {
            shareActionItem.isVisible = true
        }

        tocActionItem?.isVisible = false
        playlistActionItem?.isVisible = false
        mLogoutActionItem?.isVisible = false
        refresh?.isVisible = false
        search?.isVisible = false
        searchActionItem?.isVisible = false
    }

    override fun onResume() {
        super.onResume()
        // Applied on each resume, so pull-to-refresh stays off while the PDF is showing.
        showPullToRefresh(false)
    }

    override fun onSaveInstanceState(outState: Bundle) {

        // Only the scrubber flag is read back in this class, in onCreateView. Path, name and page
        // are stored under ContentFragment's keys, while onCreate takes them from the arguments.
        outState.putBoolean(IS_SCRUBBER_OPENED, pdfView.isScrubberOpen())
        outState.putString(ContentFragment.ISSUE_KEY, this.pdfPath)
        outState.putString(ContentFragment.ISSUE_NAME, this.pdfName)
        outState.putInt(ContentFragment.VERTICAL_KEY, this.pagePos)


        super.onSaveInstanceState(outState)
    }

    override fun onStop() {
        super.onStop()
        // Writes only while a view exists. The page saved is the PDFView's current position rather
        // than the start page pagePos. apply writes asynchronously.
        val preferences = activity!!.getSharedPreferences(ContentFragment.PREFERENCE_FILE, Context.MODE_PRIVATE)
        if (preferences != null && view != null) {
            val editor = preferences.edit()
            editor.putString(ContentFragment.ISSUE_KEY, this.pdfPath)
            editor.putString(ContentFragment.ISSUE_NAME, this.pdfName)
            editor.putInt(ContentFragment.VERTICAL_KEY,pdfView.pdfItemPosition)
            editor.apply()
        }
    }

    override fun showPullToRefresh(show: Boolean) {
        // Hosts other than AlvaVexActivity, such as a plain ContentReaderActivity, are skipped.
        if (activity is AlvaVexActivity) {
            (activity as AlvaVexActivity).enablePullTORefresh(show)
        }
    }

    /**
     * For example, fileName 3 gives "3.jpg" inside path, written as JPEG at quality 70. A null
     * image leaves an empty file. An IOException is caught and the File is returned either way.
     */
    fun saveScreenShotToShare(image: Bitmap?, path: File, fileName: Int): File {
        val screenshot = File(path.toString(), "$fileName.jpg")
        try {
            val fos = FileOutputStream(screenshot)
            image?.compress(Bitmap.CompressFormat.JPEG, 70, fos)
            fos.flush()
            fos.close()
        } catch (e: IOException) {
        }

        return screenshot
    }

    companion object {
        /** @suppress
         */
        val TAG = ShowPdfContentFragment::class.java.getSimpleName()

        val PDF_PATH = "pdf_path"
        val PDF_NAME = "pdf_name"
        val PAGE_POSITION = "page_position"
        val IS_SCRUBBER_OPENED = "is_scrubber_opened"

        /**
         * All three values may be null or zero. onCreate reads them back under the same keys.
         */
        fun newInstance(contentPath: String?, contentName : String?, pagePosition:Int): ShowPdfContentFragment {
            val fragment = ShowPdfContentFragment()
            val args = Bundle();
            args.putString(PDF_PATH, contentPath);
            args.putString(PDF_NAME, contentName);
            args.putInt(PAGE_POSITION, pagePosition);
            fragment.arguments = args
            return fragment
        }
    }
}
