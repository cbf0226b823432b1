package com.alvavex.svenbenny.applib

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.HeaderViewListAdapter
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.alvavex.semblekit.ExternalLinkHandler
import com.alvavex.semblekit.SemblePageNavigator
import com.alvavex.svenbenny.applib.fragments.ContentFragment
import com.alvavex.svenbenny.applib.hacks.AlvaVexShareActionProvider
import com.alvavex.svenbenny.mibkit.db.tables.AppEvents
import com.alvavex.svenbenny.mibkit.events.AlvaVexAnalyticsEvents
import com.alvavex.svenbenny.mibkit.eventsTracker.PushEventInDB
import com.alvavex.svenbenny.mibkit.interfaces.FavoriteCallbacks
import com.alvavex.svenbenny.mibkit.utils.CheckHelpMibStateSingleton
import com.alvavex.svenbenny.mibkit.utils.ClickableAreaTriggerActionState
import com.alvavex.svenbenny.mibkit.utils.LoginPreferences
import java.io.File

abstract class AlvaVexActivity : AppCompatActivity(),
        AlvaVexShareActionProvider.OnShareTargetSelectedListener,
        FavoriteCallbacks, SwipeRefreshLayout.OnRefreshListener, SemblePageNavigator, ExternalLinkHandler {

    var mLoginPreferences: LoginPreferences? = null

    /* The click listner for ListView in the navigation drawer */
    /**
     * Handles a click on an item of the navigation drawer menu.
     * Calls the function switchVisibleFragment with 2 parameters which sets the specific fragment to be opened.
     */
    val mNavigationDrawerClickListener: AdapterView.OnItemClickListener = object : AdapterView.OnItemClickListener {
        override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, l: Long) {
            // An interstitial ad is requested on every drawer click when either ad network is
            // enabled, before the item is handled.
            if (mAdColonyEnabled || mAdMarvelEnabled)
                showAdsInterstitialAd()
            // This cast assumes the drawer list was given a header view. Without one, the adapter
            // is not a HeaderViewListAdapter and the cast throws.
            val wParent = parent.adapter as HeaderViewListAdapter
            val parent = wParent.wrappedAdapter as ArrayAdapter<Triple<Int, String, Int>>
            // Position 0 is the list header, so an adapter position p maps to wrapped item p - 1.
            // Positions above the wrapped count, such as a footer, fall outside this range and are
            // ignored.
            if (position > 0 && position <= parent.count) {
                val item = parent.getItem(position - 1)
                if (item!!.second == resources.getString(R.string.nowreading_title)) {
                    val settings = baseContext.getSharedPreferences(ContentFragment.PREFERENCE_FILE, Context.MODE_PRIVATE)
                    var contentPath = settings.getString(ContentFragment.ISSUE_KEY, null)
                    val pdfName = settings.getString(ContentFragment.ISSUE_NAME, "Issue")
                    val pdfPageNo = settings.getInt(ContentFragment.VERTICAL_KEY, 0)
                    val userRole = settings.getString(ContentFragment.USER_ROLE, null)
                    if (resources.getBoolean(R.bool.app_enable_oauth)) {
                        if (mLoginPreferences?.oauthUserRole != null) {
                            // The role ladder runs National Sales Director, Sales Director, IBC,
                            // Public. A user may open an issue saved for their own role or any
                            // role below it. For example, an IBC user whose saved issue role is
                            // "Sales Director" is refused. A null saved role always passes.
                            if (mLoginPreferences?.oauthUserRole == "National Sales Director" && userRole != null && userRole != "National Sales Director" && userRole != "Sales Director" && userRole != "IBC" && userRole != "Public") {
                                mDrawerLayout.openDrawer(Gravity.START)
                                Toast.makeText(this@AlvaVexActivity, resources.getString(R.string.no_issue_downloaded), Toast.LENGTH_LONG).show()
                                return
                            } else if (mLoginPreferences?.oauthUserRole == "Sales Director" && userRole != null && userRole != "Sales Director" && userRole != "IBC" && userRole != "Public") {
                                mDrawerLayout.openDrawer(Gravity.START)
                                Toast.makeText(this@AlvaVexActivity, resources.getString(R.string.no_issue_downloaded), Toast.LENGTH_LONG).show()
                                return
                            } else if (mLoginPreferences?.oauthUserRole == "IBC" && userRole != null && userRole != "IBC" && userRole != "Public") {
                                mDrawerLayout.openDrawer(Gravity.START)
                                Toast.makeText(this@AlvaVexActivity, resources.getString(R.string.no_issue_downloaded), Toast.LENGTH_LONG).show()
                                return
                            } else if (mLoginPreferences?.oauthUserRole == "Public" && userRole != null && userRole != "Public") {
                                mDrawerLayout.openDrawer(Gravity.START)
                                Toast.makeText(this@AlvaVexActivity, resources.getString(R.string.no_issue_downloaded), Toast.LENGTH_LONG).show()
                                return
                            }
                            // A saved path inside the demo folder counts as no downloaded issue.
                            // This makes the demo fall through to the "no issue downloaded"
                            // prompt.
                            if (contentPath != null && contentPath.contains("/files/demo/demo"))
                                contentPath = null
                            val rootPath = contentPath
                            // This path is built before the null check. With a null root it ends
                            // with "null/issue.xml", but it is only read when rootPath is not
                            // null.
                            val xmlFile = File("$rootPath${File.separator}issue.xml")

                            if (rootPath == null) {
                                mDrawerLayout.openDrawer(Gravity.START)
                                Toast.makeText(this@AlvaVexActivity, resources.getString(R.string.no_issue_downloaded), Toast.LENGTH_LONG).show()
                                return
                            } else {
                                val index = File(rootPath, "index.html")
                                val pdf = File(rootPath, "0")
                                val grid = File(rootPath, "grid.json")
                                // Content types are checked in a fixed order: issue.xml,
                                // index.html, a file named "0", then grid.json. The first match
                                // wins, so a folder holding several of these opens as the earliest
                                // type.
                                if (xmlFile.exists()) {
                                    // An issue.xml issue opens under the item's own title. The
                                    // other content types swap in a fixed title for their viewer.
                                    switchVisibleFragment(item.second, item.third)
                                    mDrawerList.setItemChecked(position, true)
                                    // getInstance is called only for its side effect of setting up
                                    // the singleton with the application context. The static save
                                    // calls below depend on it running first.
                                    ClickableAreaTriggerActionState.getInstance(applicationContext)
                                    // The stored name is always the trimmed "now reading" title,
                                    // even for other menu items. Trimming with it <= ' ' drops
                                    // leading and trailing control characters as well as spaces.
                                    ClickableAreaTriggerActionState.saveName(resources.getString(R.string.nowreading_title).trim { it <= ' ' })
                                    ClickableAreaTriggerActionState.saveValue(item.second.trim { it <= ' ' })
                                    ClickableAreaTriggerActionState.saveReadValue(0)
                                    // State 0 marks non-help content. Only the help item sets it
                                    // to 1.
                                    CheckHelpMibStateSingleton.Instance().setState(0)
                                    return
                                }
                                else if (index.exists()) {
                                    // The content path must be set before the fragment switch, so
                                    // the newly shown fragment can read it.
                                    htmlContentPath(rootPath)
                                    switchVisibleFragment(resources.getString(R.string.non_mib_content_title), item.third)
                                    mDrawerList.setItemChecked(position, true)
                                } else if (pdf.exists()) {
                                    // pdfName falls back to "Issue" and pdfPageNo falls back to 0
                                    // when nothing was saved.
                                    pdfContent(rootPath, pdfName, pdfPageNo)
                                    switchVisibleFragment(resources.getString(R.string.pdf_content), item.third)
                                    mDrawerList.setItemChecked(position, true)
                                } else if (grid.exists()) {
                                    setGridContentPath(rootPath)
                                    switchVisibleFragment(resources.getString(R.string.grid_content), item.third)
                                    mDrawerList.setItemChecked(position, true)
                                } else {
                                    mDrawerLayout.openDrawer(Gravity.START)
                                    Toast.makeText(this@AlvaVexActivity, resources.getString(R.string.no_issue_downloaded), Toast.LENGTH_LONG).show()
                                    return
                                }
                            }
                        } else {
                            // With OAuth on but no OAuth role known, no role check is made and the
                            // saved issue opens as it would with OAuth off.
                            if (contentPath != null && contentPath.contains("/files/demo/demo"))
                                contentPath = null
                            val rootPath = contentPath
                            val xmlFile = File("$rootPath${File.separator}issue.xml")

                            // A missing issue here opens the drawer and shows the toast, then
                            // falls out of the method without an explicit return.
                            if (rootPath == null) {
                                mDrawerLayout.openDrawer(Gravity.START)
                                Toast.makeText(this@AlvaVexActivity, resources.getString(R.string.no_issue_downloaded), Toast.LENGTH_LONG).show()
                            } else {
                                val index = File(rootPath, "index.html")
                                val pdf = File(rootPath, "0")
                                val grid = File(rootPath, "grid.json")
                                if (xmlFile.exists()) {
                                    switchVisibleFragment(item.second, item.third)
                                    mDrawerList.setItemChecked(position, true)
                                    ClickableAreaTriggerActionState.getInstance(applicationContext)
                                    ClickableAreaTriggerActionState.saveName(resources.getString(R.string.nowreading_title).trim { it <= ' ' })
                                    ClickableAreaTriggerActionState.saveValue(item.second.trim { it <= ' ' })
                                    ClickableAreaTriggerActionState.saveReadValue(0)
                                    CheckHelpMibStateSingleton.Instance().setState(0)
                                    return
                                } else if (index.exists()) {
                                    htmlContentPath(rootPath)
                                    switchVisibleFragment(resources.getString(R.string.non_mib_content_title), item.third)
                                    mDrawerList.setItemChecked(position, true)
                                } else if (pdf.exists()) {
                                    pdfContent(rootPath, pdfName, pdfPageNo)
                                    switchVisibleFragment(resources.getString(R.string.pdf_content), item.third)
                                    mDrawerList.setItemChecked(position, true)
                                } else if (grid.exists()) {
                                    setGridContentPath(rootPath)
                                    switchVisibleFragment(resources.getString(R.string.grid_content), item.third)
                                    mDrawerList.setItemChecked(position, true)
                                } else {
                                    mDrawerLayout.openDrawer(Gravity.START)
                                    Toast.makeText(this@AlvaVexActivity, resources.getString(R.string.no_issue_downloaded), Toast.LENGTH_LONG).show()
                                    return
                                }
                            }
                        }
                    } else {
                        if (contentPath != null && contentPath.contains("/files/demo/demo"))
                            contentPath = null
                        val rootPath = contentPath
                        val xmlFile = File("$rootPath${File.separator}issue.xml")

                        if (rootPath == null) {
                            mDrawerLayout.openDrawer(Gravity.START)
                            Toast.makeText(this@AlvaVexActivity, resources.getString(R.string.no_issue_downloaded), Toast.LENGTH_LONG).show()
                        } else {
                            val index = File(rootPath, "index.html")
                            val pdf = File(rootPath, "0")
                            val grid = File(rootPath, "grid.json")
                            if (xmlFile.exists()) {
                                switchVisibleFragment(item.second, item.third)
                                mDrawerList.setItemChecked(position, true)
                                ClickableAreaTriggerActionState.getInstance(applicationContext)
                                ClickableAreaTriggerActionState.saveName(resources.getString(R.string.nowreading_title).trim { it <= ' ' })
                                ClickableAreaTriggerActionState.saveValue(item.second.trim { it <= ' ' })
                                ClickableAreaTriggerActionState.saveReadValue(0)
                                CheckHelpMibStateSingleton.Instance().setState(0)
                                return
                            } else if (index.exists()) {
                                htmlContentPath(rootPath)
                                switchVisibleFragment(resources.getString(R.string.non_mib_content_title), item.third)
                                mDrawerList.setItemChecked(position, true)
                            } else if (pdf.exists()) {
                                pdfContent(rootPath, pdfName, pdfPageNo)
                                switchVisibleFragment(resources.getString(R.string.pdf_content), item.third)
                                mDrawerList.setItemChecked(position, true)
                            } else if (grid.exists()) {
                                setGridContentPath(rootPath)
                                switchVisibleFragment(resources.getString(R.string.grid_content), item.third)
                                mDrawerList.setItemChecked(position, true)
                            } else {
                                mDrawerLayout.openDrawer(Gravity.START)
                                Toast.makeText(this@AlvaVexActivity, resources.getString(R.string.no_issue_downloaded), Toast.LENGTH_LONG).show()
                                return
                            }
                        }
                    }
                } else if (item.second == resources.getString(R.string.help_title)) {
                    switchVisibleFragment(item.second, item.third)
                    mDrawerList.setItemChecked(position, true)
                    ClickableAreaTriggerActionState.getInstance(applicationContext)
                    ClickableAreaTriggerActionState.saveName(resources.getString(R.string.nowreading_title).trim { it <= ' ' })
                    ClickableAreaTriggerActionState.saveValue(item.second.trim { it <= ' ' })
                    ClickableAreaTriggerActionState.saveReadValue(0)
                    // Setting state 1 marks the help screen as the active content.
                    CheckHelpMibStateSingleton.Instance().setState(1)
                    return
                } else {
                    switchVisibleFragment(item.second, item.third)
                    mDrawerList.setItemChecked(position, true)
                    ClickableAreaTriggerActionState.getInstance(applicationContext)
                    ClickableAreaTriggerActionState.saveName(resources.getString(R.string.nowreading_title).trim { it <= ' ' })
                    ClickableAreaTriggerActionState.saveValue(item.second.trim { it <= ' ' })
                    ClickableAreaTriggerActionState.saveReadValue(0)
                    CheckHelpMibStateSingleton.Instance().setState(0)
                    // This comparison uses toLowerCase() without a locale, so it follows the
                    // device locale. Only an item titled "issues", in any letter case, logs the
                    // library-view analytics event.
                    if (item.second.toLowerCase() == "issues") {
                        val appEvents = AppEvents()
                        appEvents.analytics_event_id = AlvaVexAnalyticsEvents().getEventId("View menu library")
                        PushEventInDB.getInstance().insertInDB(this@AlvaVexActivity, appEvents)
                    }
                }
            }
        }
    }
}
