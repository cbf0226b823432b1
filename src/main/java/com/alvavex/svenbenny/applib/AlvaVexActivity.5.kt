package com.alvavex.svenbenny.applib

import android.app.PendingIntent
import android.content.DialogInterface
import android.os.Build
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.gson.GsonBuilder
import com.alvavex.semblekit.ExternalLinkHandler
import com.alvavex.semblekit.GridAppContentSingleton
import com.alvavex.semblekit.SemblePageNavigator
import com.alvavex.semblekit.model.Tags
import com.alvavex.semblekit.model.blocks.AppContent
import com.alvavex.semblekit.model.blocks.Block
import com.alvavex.semblekit.model.blocks.PageInfo
import com.alvavex.semblekit.model.deserializer.BlockDeserializer
import com.alvavex.semblekit.model.deserializer.DateTypeAdapter
import com.alvavex.semblekit.model.deserializer.RectDeserializer
import com.alvavex.semblekit.model.deserializer.TagsDeserializer
import com.alvavex.semblekit.model.pages.Page
import com.alvavex.semblekit.utils.Rect
import com.alvavex.svenbenny.applib.hacks.AlvaVexShareActionProvider
import com.alvavex.svenbenny.applib.services.FavoritesService
import com.alvavex.svenbenny.applib.util.PrefsHelper
import com.alvavex.svenbenny.mibkit.interfaces.FavoriteCallbacks
import com.alvavex.svenbenny.mibkit.utils.ClickableAreaSingleton
import com.alvavex.svenbenny.mibkit.utils.LogUtils
import com.alvavex.svenbenny.mibkit.utils.SlideShowObjectStateHandler
import java.io.File
import java.io.FileNotFoundException
import java.io.FileReader
import java.util.Date
import org.apache.commons.io.IOUtils
import rx.Observable
import rx.subjects.PublishSubject

abstract class AlvaVexActivity : AppCompatActivity(), AlvaVexShareActionProvider.OnShareTargetSelectedListener,
    FavoriteCallbacks, SwipeRefreshLayout.OnRefreshListener, SemblePageNavigator, ExternalLinkHandler {

    companion object {
        @JvmField
        val LOG_TAG = this::class.simpleName

        val LOCAL_PREFERENCES = "$LOG_TAG.userPrivacyPreferences"

        val ALLOW_USER_DATA_COLLECTION_KEY = "allowUserDataCollection"
    }

    var isSingleIssue = false
    var isToolbarBackButtonVisible = false
        private set
    private var mAlertDialog: AlertDialog? = null
    private var mUserConsentForDataCollectionSubject: PublishSubject<Boolean>? = null

    var isArchiveFragment: Boolean = false

    var gridContentPath: String? = null
    var mToolbar: Toolbar? = null

    lateinit var pullToRefreshView: SwipeRefreshLayout
    var toolbarTitle: TextView? = null
    lateinit var wakeAnalyticsPushIntent: PendingIntent

    private val mGson = GsonBuilder()
        .registerTypeAdapter(Block::class.java, BlockDeserializer())
        .registerTypeAdapter(Date::class.java, DateTypeAdapter())
        .registerTypeAdapter(Rect::class.java, RectDeserializer())
        .registerTypeAdapter(Tags::class.java, TagsDeserializer())
        .create()

    open var isFulfillmentServiceBound: Boolean = false


    /**
     * Returns null when page.json is absent; other read or parse errors are not caught here and
     * propagate to the caller.
     */
    override fun getPage(pageId: String): Page? {
        val directory = getPageContentDirectory(pageId)
        var page: Page? = null
        var reader: FileReader? = null
        try {
            reader = FileReader(File(directory, "page.json"))
            page = mGson.fromJson(reader, Page::class.java)
        } catch (e: FileNotFoundException) {
            LogUtils.e(LOG_TAG, "getPage: Unable to find page.json", e)
        } finally {
            // Runs even after a failed parse so the file handle is released; closeQuietly accepts
            // a null reader.
            IOUtils.closeQuietly(reader)
        }
        return page
    }

    override fun getPageContentDirectory(pageId: String): File {
        return File(getGridContentDirectory(), pageId)
    }

    override fun getPageId(linkId: String, sourcePageId: String): String? {
        val pageInfo = getPageInfo(sourcePageId)
        // Null when the source page is not in the grid or has no entry for the link id.
        return pageInfo?.links?.get(linkId)
    }

    override fun getPageInfo(pageId: String): PageInfo? {
        val appContent = GridAppContentSingleton.getInstance().appContent
        // Null when no grid has been loaded yet.
        if (appContent.grid != null) {
            return GridAppContentSingleton.getInstance().appContent.grid!!.get(pageId)
        }
        return null
    }

    /**
     * Returns a hot Observable which emits true once the user gives consent for data collection.
     * @return an Observable emitting true right away if the brand has no consent popup or the user
     * already gave consent; otherwise an Observable which emits true when the user presses the
     * positive button and completes when the popup dialog is dismissed
     */
    fun getUserConsentForDataCollection(): Observable<Boolean> {
        val localPreferences = getSharedPreferences(LOCAL_PREFERENCES, MODE_PRIVATE)

        // First check if the brand has a data collection consent popup
        // Then check if the user has given his consent
        val popUpHasBeenAcceptedByUser =
            resources.getBoolean((R.bool.brand_consent_popup_enabled)) && localPreferences.getBoolean(
                ALLOW_USER_DATA_COLLECTION_KEY,
                false
            )
        val brandHasUserConsentForDataCollectionEnabled =
            resources.getBoolean(R.bool.brand_consent_popup_enabled)
        // Consent is required only when the brand enables the popup; a stored true from the
        // preference is ignored unless the popup is enabled, so a brand without the popup always
        // gets true at once.
        if (!brandHasUserConsentForDataCollectionEnabled || popUpHasBeenAcceptedByUser) {
            return Observable.just(true)
        }

        // The subject is created only once, so repeated calls while the dialog is up share one
        // dialog and one subject instead of stacking popups.
        if (null == mUserConsentForDataCollectionSubject) {
            mUserConsentForDataCollectionSubject = PublishSubject.create<Boolean>()

            val builder =
                AlertDialog.Builder(this)
                    .setTitle(resources.getText(R.string.user_data_collection_consent_popup_title))
                    .setMessage(R.string.user_data_collection_consent_popup_text)
                    .setPositiveButton(
                        R.string.user_data_collection_consent_popup_neutral_button,
                        object : DialogInterface.OnClickListener {
                            override fun onClick(di: DialogInterface, i: Int) {
                                localPreferences.edit().putBoolean(ALLOW_USER_DATA_COLLECTION_KEY, true)
                                    .apply()
                                // The preference is written before emitting so that later calls
                                // take the early true path even if a subscriber reacts at once.
                                mUserConsentForDataCollectionSubject!!.onNext(true)
                                mUserConsentForDataCollectionSubject!!.onCompleted()
                            }
                        })
                    .setCancelable(false)

            // Below API 17 no dismiss listener is set, so there the subject completes only through
            // the positive button.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // complete the subject when the dialog is dismissed (API 17+)
                builder.setOnDismissListener(object : DialogInterface.OnDismissListener{
                    override fun onDismiss(dialog: DialogInterface?) {
                        // Completing after the positive button already completed is a no-op for
                        // the subject, so subscribers see onCompleted once whether or not consent
                        // was given.
                        mUserConsentForDataCollectionSubject!!.onCompleted()
                    }
                })
            }

            mAlertDialog = builder.create()

            mAlertDialog!!.show()
        }

        return mUserConsentForDataCollectionSubject!!
    }

    fun handleToolBarBackClick() {
        mToolbar!!.setNavigationOnClickListener(object : View.OnClickListener {

            override fun onClick(v: View) {

                // The back button takes precedence; the drawer is toggled only when no issue
                // content is shown.
                if (isToolbarBackButtonVisible) {
                    // back to the issues view
                    switchVisibleFragment(resources.getString(R.string.issues_title), 0)
                    pauseInlineVideo()
                    setToolbarBackButtonVisible(false)
                    SlideShowObjectStateHandler.getInstance().clear()
                    ClickableAreaSingleton.getInstance().clearBlock()
                    // Clearing the stored zip url together with slideshow and clickable-area state
                    // resets what the closed issue left behind.
                    PrefsHelper.writeUrl("html_zip_content_url", null)
                } else if (getMDrawerLayout().isDrawerOpen(GravityCompat.START)) {
                    getMDrawerLayout().closeDrawer(GravityCompat.START)
                } else {
                    getMDrawerLayout().openDrawer(GravityCompat.START)
                }
            }
        })
    }

    override fun hasBackLink(pageId: String): Boolean {
        val pageInfo = getPageInfo(pageId)
        if (pageInfo != null) {
            val pageType = pageInfo.pageType
            // PDF pages always report a back link without reading page.json.
            if ("PDFPage".equals(pageType)) {
                return true
            }
        }

        val page = getPage(pageId)
        // True only when page.json exists, parses, and the page itself declares a back link.
        return !(page == null || !page.hasBackLink())
    }

    /**
     * @param issueID
     * @return if the issue with the given issueID is currently a favorite
     */
    override fun isIssueFavorite(issueID: String): Boolean {
        val service = FavoritesService.getService()
        // With no running favorites service, nothing counts as a favorite.
        return if (service != null) service.isIssueFavorite(issueID) else false
    }

    override fun isPageAvailable(pageId: String): Boolean {
        // A page counts as available only once its page.json is on disk; the grid entry alone is
        // not enough.
        return File( getPageContentDirectory(pageId), "page.json").exists()
    }

    /**
     * @param issueID
     * @param verticalID
     * @return if the vertical in issue with the given issueID and verticalID is currently a favorite
     */
    override fun isVerticalFavorite(issueID: String, verticalID: String): Boolean {
        val service = FavoritesService.getService()
        return if (service != null) service.isVerticalFavorite(issueID, verticalID) else false
    }

    fun loadGridContent(fragmentType: String, gridContentPath: String?, type: String?) {
        this.gridContentPath = gridContentPath
        val gridFile = File(gridContentPath, "grid.json")
        // gridContentPath is stored even when grid.json is missing, so it may point at content
        // that was never loaded.
        if (!gridFile.exists()) {
            return
        }
        // Clear font cache
        val preferences = getSharedPreferences("FontDirectory", MODE_PRIVATE)
        // commit() is synchronous, so the cleared font cache is already on disk before the new
        // grid is parsed.
        preferences.edit().clear().commit()
        var reader: FileReader? = null
        try {
            reader = FileReader(gridFile)
            // The parsed grid replaces the shared app content for every page lookup that follows.
            GridAppContentSingleton.getInstance().appContent = mGson.fromJson(reader, AppContent::class.java)
            // Any other type value loads the content but switches no fragment and opens no page.
            if (type == resources.getString(R.string.issues_title)) {
                switchVisibleFragment(fragmentType, 0)
            } else if (type == resources.getString(R.string.nowreading_title)) {
                val startPage =
                    GridAppContentSingleton.getInstance().appContent.appInfo?.startPage
                // Requires appInfo and its startPage to be present in grid.json for the
                // now-reading type; otherwise the !! throws.
                startPage(startPage!!, 0, null, resources.getString(R.string.nowreading_title))
                GridAppContentSingleton.getInstance().setStartPage(
                    GridAppContentSingleton.getInstance().appContent.appInfo?.startPage!!
                )
            }
        } catch (e: java.io.FileNotFoundException) {
            LogUtils.e(LOG_TAG, "Unable to load content ", e)
        } finally {
            IOUtils.closeQuietly(reader)
        }
    }
}
