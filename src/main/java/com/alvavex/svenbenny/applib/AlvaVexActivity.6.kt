package com.alvavex.svenbenny.applib

import android.content.Intent
import android.content.res.Configuration
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.alvavex.semblekit.ExternalLinkHandler
import com.alvavex.semblekit.GridAppContentSingleton
import com.alvavex.semblekit.SemblePageNavigator
import com.alvavex.svenbenny.applib.apprater.AppRater
import com.alvavex.svenbenny.applib.fragments.BaseFragment
import com.alvavex.svenbenny.applib.fragments.ContentFragment
import com.alvavex.svenbenny.applib.fragments.ShowPdfContentFragment
import com.alvavex.svenbenny.applib.fragments.ZipReaderFragment
import com.alvavex.svenbenny.applib.hacks.AlvaVexShareActionProvider
import com.alvavex.svenbenny.mibkit.activities.MediaActivity
import com.alvavex.svenbenny.mibkit.events.ScrubberEvent
import com.alvavex.svenbenny.mibkit.fragments.VerticalFragment
import com.alvavex.svenbenny.mibkit.interfaces.FavoriteCallbacks
import com.alvavex.svenbenny.mibkit.utils.LoginPreferences
import com.nostra13.universalimageloader.core.ImageLoader
import java.io.File
import java.lang.ref.WeakReference

// This file shows part 6 of 13 of the AlvaVexActivity class. This part holds the code that
// restores the previously open issue or content at start-up and the code that swaps the
// content fragments (grid, HTML, PDF) in and out of the fragment manager.
// Members used here and declared in other parts:
//   private fun deleteVerticalScreenshots()
//   private fun showDemoMIB(isSingleIssue: Boolean)
//   fun enableActionBackButton(enableBackButton: Boolean)
//   fun loadGridContent(fragmentType: String, gridContentPath: String?, type: String?)
//   fun onEvent(event: ScrubberEvent)
//   fun newContentFragmentFromMIB(s: String?, mibUrl: String?, isSingleIssue: Boolean, readMibBackwards: Boolean)
//   fun newContentFragmentFromMIB(s: String?, startPosition: Int, verticalId: String?, blockId: String?, isSingleIssue: Boolean, readMibBackwards: Boolean)
//   abstract fun switchVisibleFragment(name: String, index: Int)
@Suppress("LocalVariableName", "UNCHECKED_CAST")
abstract class AlvaVexActivity : AppCompatActivity(),
    AlvaVexShareActionProvider.OnShareTargetSelectedListener, FavoriteCallbacks,
    SwipeRefreshLayout.OnRefreshListener, SemblePageNavigator, ExternalLinkHandler {

	lateinit var mDrawerToggle: ActionBarDrawerToggle
	lateinit var mActionBarDrawable: ColorDrawable
	@JvmField var isSingleIssue = false
	@JvmField var mVerticalFragments: ArrayList<WeakReference<Fragment>>? = null
	@JvmField var mLoginPreferences: LoginPreferences? = null
	@JvmField var disableBackButton = false

	fun loadPreviousMib(allowDemo: Boolean, isSingleIssue: Boolean) {
		this.isSingleIssue = isSingleIssue
		val sharedPreferences = this.getSharedPreferences(ContentFragment.PREFERENCE_FILE, MODE_PRIVATE)

		val url = sharedPreferences.getString(ContentFragment.ISSUE_KEY, null)
		val contentType = sharedPreferences.getString(ContentFragment.CONTENT_TYPE, "mib")
		val contentName = sharedPreferences.getString(ContentFragment.ISSUE_NAME, "Issue")
        val pageNumber = sharedPreferences.getInt(ContentFragment.VERTICAL_KEY, 0)

        val userRole = sharedPreferences.getString(ContentFragment.USER_ROLE, null)
		val checkResource = this.resources.getBoolean(R.bool.app_enable_oauth)

		// The condition reduces to "contentType is not \"video\"": every listed branch already
		// implies that, and a null type also passes; only \"video\" reaches the MediaActivity
		// launch below.
		if (contentType != null && contentType.equals("pdf")
				|| contentType != null && contentType.equals("html") || contentType != null
				&& contentType.equals("grid") || contentType == null || !contentType.equals("video")) {

			// This local shadows the stored preference; from here on it is non-null only when
			// index.html was found.
			var contentType: String? = null
			var gridContentPath: String? = null
			var pdfContentPath: String? = null
			var zipContentPath: String? = null

			// A stored path under the bundled demo folder is treated as no saved content, so a
			// demo launch falls through to showDemoMIB when allowDemo is set.
			if (url != null && url.contains("/files/demo/demo")) {
				zipContentPath = null
			} else {
				zipContentPath = url
			}
			// A folder holding issue.xml is left untyped and opens only through
			// newContentFragmentFromMIB; otherwise the first of index.html, grid.json or a "0"
			// entry picks the type, and none of them clears the path.
			if (zipContentPath != null && !File(File(zipContentPath) ,"issue.xml").exists()) {
				val zipIndexHtmlPath = File(File(zipContentPath).path, "index.html")
				val gridIndexPath = File(File(zipContentPath).path, "grid.json")
				val pdfIndexPath = File(File(zipContentPath).path, "0")
				if (zipIndexHtmlPath.exists()) {
					contentType = "html"
				} else if (gridIndexPath.exists()) {
					gridContentPath = "grid"
				} else if (pdfIndexPath.exists()) {
					pdfContentPath = pdfIndexPath.parent
					gridContentPath = null
				} else {
					zipContentPath = null
					gridContentPath = null
				}
			}
			val nowReadingFragment = supportFragmentManager.findFragmentByTag(
					this.resources.getString(R.string.nowreading_title))
			val zipReaderFragment = supportFragmentManager.findFragmentByTag(
					this.resources.getString(R.string.non_mib_content_title))

			val mGridFragment = supportFragmentManager.findFragmentByTag(
					this.resources.getString(R.string.grid_content))

			val mPdfFragment = supportFragmentManager.findFragmentByTag(
					this.resources.getString(R.string.pdf_content))
            deleteVerticalScreenshots()
            // Any content fragment already in the fragment manager, such as after recreation,
            // means nothing is rebuilt; only the back button state is refreshed.
            if (nowReadingFragment != null || zipReaderFragment != null || mGridFragment != null || mPdfFragment != null) {
				if (!isSingleIssue) {
					if(disableBackButton)
					{
						enableActionBackButton(false)
					}
					else {
						enableActionBackButton(true)
					}
				}
			} else if (zipContentPath == null && allowDemo) {
                showDemoMIB(isSingleIssue)
			} else {
                // This runs for every restored path, including HTML, grid and PDF folders, before
                // the matching fragment below is added on top.
                newContentFragmentFromMIB(zipContentPath, sharedPreferences.getString(ContentFragment.URL_KEY,
                        null), isSingleIssue, sharedPreferences.getBoolean(ContentFragment.READ_MIB_BACKWARDS_KEY, false))
				if (contentType != null) {
					this.newContentFragmentFromHTML(zipContentPath)
				} else if (gridContentPath != null) {
					val gridAppContentSingleton = GridAppContentSingleton.getInstance()
					// A pending pull-to-refresh consumes the flag instead of rebuilding the grid,
					// so the next restore loads normally.
					if (gridAppContentSingleton.pullToRefresh) {
						val gridAppContentSingleton1 = GridAppContentSingleton.getInstance()
						gridAppContentSingleton1.pullToRefresh = false
					} else {
						this@AlvaVexActivity.newContentFragmentFromGrid(zipContentPath)
					}
				} else if (pdfContentPath != null) {
					this.newContentFragmentFromPDF(zipContentPath, contentName, pageNumber)
				}
			}
			if(checkResource)
			{
				// When the signed-in role ranks above the role the content was saved under, the
				// issues list is shown instead; the checks run from National Sales Director down
				// to Public, and a null saved role never switches.
				if(mLoginPreferences?.oauthUserRole != null && mLoginPreferences?.oauthUserRole == "National Sales Director"
						&& userRole != null && userRole != "National Sales Director" &&
						userRole != "Sales Director" && userRole != "IBC" && userRole != "Public")
				{
					val issueTitle = this.resources.getString(R.string.issues_title)
					switchVisibleFragment(issueTitle, 0)
				}
				else if(mLoginPreferences?.oauthUserRole != null && mLoginPreferences?.oauthUserRole == "Sales Director"
						&& userRole != null && userRole != "Sales Director" &&
						userRole != "IBC" && userRole != "Public")
				{
					val issueTitle = this.resources.getString(R.string.issues_title)
					switchVisibleFragment(issueTitle, 0)
				}
				else if(mLoginPreferences?.oauthUserRole != null && mLoginPreferences?.oauthUserRole == "IBC"
						&& userRole != null && userRole != "IBC" && userRole != "Public")
				{
					val issueTitle = this.resources.getString(R.string.issues_title)
					switchVisibleFragment(issueTitle, 0)
				}
				else if(mLoginPreferences?.oauthUserRole != null && mLoginPreferences?.oauthUserRole == "Public"
						&& userRole != null && userRole != "Public")
				{
					val issueTitle = this.resources.getString(R.string.issues_title)
					switchVisibleFragment(issueTitle, 0)
				}
			}
		} else {
			// Launch native MIB activity...
			val mibIntent = Intent(this,
					MediaActivity::class.java)
			// The new task replaces this activity's task, so back from the media screen does not
			// return here.
			mibIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
			mibIntent.putExtras(MediaActivity.createBundle("$url/data"))
			startActivity(mibIntent)
		}
	}

	fun newContentFragmentFromGrid(gridContentPath: String?) {
		val mSupportFragmentManager = supportFragmentManager
		var fragmentTransaction = mSupportFragmentManager.beginTransaction()
		val fragment = mSupportFragmentManager.findFragmentByTag(resources.getString(R.string.grid_content))
		if (fragment is BaseFragment) {
			fragmentTransaction.remove(fragment)
			// Tracked vertical fragments are removed in the same transaction as the old grid;
			// entries whose fragment is already collected are skipped, and the list is always
			// emptied.
			for (wr in mVerticalFragments!!) {
				val f = wr.get()
				f?.let {
					fragmentTransaction.remove(it)
				}
			}
			mVerticalFragments!!.clear()
			ImageLoader.getInstance().clearMemoryCache()
			fragmentTransaction.commit()

		}
        deleteVerticalScreenshots()
        mSupportFragmentManager.popBackStack(
				resources.getString(R.string.grid_content), FragmentManager.POP_BACK_STACK_INCLUSIVE)

		// The grid is loaded a second later, presumably so the removal commit and back-stack pop
		// above settle first; the activity is not checked when the callback fires.
		val future = Handler()
		future.postDelayed({
            val tag = resources.getString(R.string.grid_content)
            val title = resources.getString(R.string.nowreading_title)
            loadGridContent(tag, gridContentPath, title)
        }, 1000L)
		// The action bar colour changes only when a path is given, while the delayed load runs
		// even for null.
		if (gridContentPath != null) {
			mActionBarDrawable.setColor(resources.getColor(R.color.custom_actionbar_background_color))
		}
	}

	fun newContentFragmentFromHTML(contentPath: String?) {
		val mSupportFragmentManager = supportFragmentManager
		var fragmentTransaction = mSupportFragmentManager.beginTransaction()
		val zipReaderFragment = mSupportFragmentManager.findFragmentByTag(resources.getString(R.string.non_mib_content_title))
		if (zipReaderFragment is ZipReaderFragment) {
			fragmentTransaction.remove(zipReaderFragment)
			for (wr in mVerticalFragments!!) {
				val f = wr.get()
				f?.let {
					fragmentTransaction.remove(it)
				}
			}
			mVerticalFragments!!.clear()
			ImageLoader.getInstance().clearMemoryCache()
			fragmentTransaction.commit()
		}
        deleteVerticalScreenshots()
        mSupportFragmentManager.popBackStack(
				resources.getString(R.string.non_mib_content_title), FragmentManager.POP_BACK_STACK_INCLUSIVE)
		fragmentTransaction = mSupportFragmentManager.beginTransaction()
		// Throws when contentPath is null; loadPreviousMib only calls this after index.html was
		// found under a non-null path.
		val newFragment = ZipReaderFragment.newInstance(contentPath!!)
		fragmentTransaction.add(R.id.content_frame, newFragment,
				resources.getString(R.string.non_mib_content_title))
		fragmentTransaction.addToBackStack(resources.getString(R.string.non_mib_content_title))
		fragmentTransaction.commit()
		mActionBarDrawable.setColor(resources.getColor(R.color.custom_actionbar_background_color))

		// Start with the scrubber turned off.
		val event = ScrubberEvent()
		event.mAction = "off"
		onEvent(event)
	}

	/**
	 * A start position of -1 with no vertical or block id opens the MIB at its default position.
	 */
	fun newContentFragmentFromMIB(s: String?, isSingleIssue: Boolean, readMibBackwards: Boolean) {
		this.newContentFragmentFromMIB(s, -1, null, null, isSingleIssue, readMibBackwards)
	}

	fun newContentFragmentFromPDF(mibPath: String?, contentName: String?, pageNo: Int?) {
		val mSupportFragmentManager = supportFragmentManager
		var fragmentTransaction = mSupportFragmentManager.beginTransaction()
		val showPdfContentFragment = mSupportFragmentManager.findFragmentByTag(resources.getString(R.string.pdf_content))
		if (showPdfContentFragment is ShowPdfContentFragment) {
			fragmentTransaction.remove(showPdfContentFragment)
			for (wr in mVerticalFragments!!) {
				val f = wr.get()
				f?.let {
					fragmentTransaction.remove(it)
				}
			}
			mVerticalFragments!!.clear()
			ImageLoader.getInstance().clearMemoryCache()
			fragmentTransaction.commit()
		}
        deleteVerticalScreenshots()
        mSupportFragmentManager.popBackStack(resources.getString(R.string.pdf_content), FragmentManager.POP_BACK_STACK_INCLUSIVE)
		fragmentTransaction = mSupportFragmentManager.beginTransaction()
		// A null page number throws here; loadPreviousMib always passes the stored page,
		// defaulting to 0.
		val newFragment = ShowPdfContentFragment.newInstance(mibPath, contentName, pageNo!!)
		fragmentTransaction.add(R.id.content_frame, newFragment, resources.getString(R.string.pdf_content))
		fragmentTransaction.addToBackStack(resources.getString(R.string.pdf_content))
		fragmentTransaction.commit()
		if (mibPath != null) {
			mActionBarDrawable.setColor(resources.getColor(R.color.custom_actionbar_background_color))
		}
	}

	override fun onAttachFragment(fragment: Fragment) {
		super.onAttachFragment(fragment)
		// The list is created lazily because fragments can attach before any other code touches
		// it; weak references keep it from holding detached verticals alive.
		if (mVerticalFragments == null) {
			mVerticalFragments = ArrayList()
		}
		if (VerticalFragment::class.java.isInstance(fragment)) {
			mVerticalFragments!!.add(WeakReference(fragment))
		}
	}

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        mDrawerToggle.onConfigurationChanged(newConfig)
    }

	/**
	 * Back always finishes the activity rather than popping the fragment back stack, and clears
	 * the rater instance and the pull-to-refresh flag so a new launch starts fresh.
	 */
	override fun onBackPressed() {
		AppRater.mInstance = null
		PULLTOREFRESH_CALLED = false
		finish()
	}

	companion object {
		@JvmField var PULLTOREFRESH_CALLED = false
	}
}
