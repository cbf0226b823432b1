/*
 * Drives the navigation drawer's effect on the action bar. It recolors the shared ColorDrawable as
 * the drawer slides and again when it closes, and it posts IssueSelectedEvent on the default
 * EventBus. The color depends on how deep the fragment back stack is and on which fragment is
 * visible, with fragments looked up by string resource tags. Every callback changes the same
 * drawable, so slide frames and the close handler overwrite each other's color. Only
 * onDrawerClosed installs the drawable on the support action bar again.
 */
package com.alvavex.svenbenny.applib

import android.animation.IntEvaluator
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.view.View
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import com.alvavex.svenbenny.applib.fragments.BaseFragment
import com.alvavex.svenbenny.applib.fragments.ContentFragment
import com.alvavex.svenbenny.applib.fragments.ShowPdfContentFragment
import com.alvavex.svenbenny.applib.fragments.ZipReaderFragment
import com.alvavex.svenbenny.mibkit.events.IssueSelectedEvent
import de.greenrobot.event.EventBus

open class AlvaVexDrawerToggle(
    private val mActivity: AlvaVexActivity,
    private val mDrawerLayout: DrawerLayout,
    drawerImageRes: Toolbar,
    openDrawerContentDescRes: Int,
    closeDrawerContentDescRes: Int,
    private val mActionBarDrawable: ColorDrawable
) : ActionBarDrawerToggle(mActivity, mDrawerLayout, drawerImageRes, openDrawerContentDescRes, closeDrawerContentDescRes) {

    /**
     * Keeps no state and is reused by every onDrawerSlide call to interpolate one color channel at
     * a time.
     */
    private val evaluator: IntEvaluator = IntEvaluator()

    override fun onDrawerClosed(drawerView: View) {
        super.onDrawerClosed(drawerView)

        // Refresh the options menu, then pick the action bar color from the fragment
        // that is visible on the back stack.
        // If the now reading fragment is on top, its issue is announced again.
        mActivity.invalidateOptionsMenu()
        // With one back stack entry or none, the action bar takes the custom color directly; only
        // deeper stacks check which fragment is showing.
        val backstackCount = mActivity.getSupportFragmentManager().getBackStackEntryCount()
        if (backstackCount > 1) {
            val zipReaderFragment = mActivity.getSupportFragmentManager()
                .findFragmentByTag(mActivity.getResources().getString(R.string.non_mib_content_title))
            // A missing tag or a fragment of another type becomes null and counts as not visible,
            // which gives the grey color.
            val zipFragment = if (zipReaderFragment is ZipReaderFragment) zipReaderFragment else null
            if (zipFragment != null && zipFragment.isVisible()) {
                mActionBarDrawable.setColor(mActivity.getResources().getColor(R.color.custom_actionbar_background_color))
            } else {
                mActionBarDrawable.setColor(mActivity.getResources().getColor(R.color.solid_grey_40))
            }
            val showPdfContentFragment = mActivity.getSupportFragmentManager().findFragmentByTag(
                    mActivity.getResources().getString(R.string.pdf_content))
            val showPdf = if (showPdfContentFragment is ShowPdfContentFragment) showPdfContentFragment else null
            if (showPdf != null && showPdf.isVisible()) {
                mActionBarDrawable.setColor(mActivity.getResources().getColor(R.color.custom_actionbar_background_color))
            } else {
                mActionBarDrawable.setColor(mActivity.getResources().getColor(R.color.solid_grey_40))
            }
            // This check runs last and overwrites the color set by the two checks above, so with
            // more than one back stack entry the grid fragment's visibility alone decides the
            // final color.
            val baseFragment = mActivity.getSupportFragmentManager().findFragmentByTag(
                mActivity.getResources().getString(
                    R.string.grid_content)
            )
            val gridFragment = if (baseFragment is BaseFragment) baseFragment else null
            if (gridFragment != null && gridFragment.isVisible) {
                mActionBarDrawable.setColor(mActivity.getResources().getColor(R.color.custom_actionbar_background_color))
            } else {
                mActionBarDrawable.setColor(mActivity.getResources().getColor(R.color.solid_grey_40))
            }
        } else {
            mActionBarDrawable.setColor(mActivity.getResources().getColor(R.color.custom_actionbar_background_color))
        }
        // Setting the drawable again applies the chosen color; the !! requires the activity to
        // have a support action bar, otherwise it throws.
        mActivity.getSupportActionBar()!!.setBackgroundDrawable(mActionBarDrawable)
        // The call expects at least one entry, so an empty back stack gives no top entry.
        val top = if (backstackCount > 0) mActivity.getSupportFragmentManager().getBackStackEntryAt(backstackCount - 1) else null
        if (top != null && mActivity.getResources().getString(R.string.nowreading_title)
                .equals(top.getName())
        ) {
            val frag = mActivity.getSupportFragmentManager()
                .findFragmentByTag(mActivity.getResources().getString(R.string.nowreading_title))
            // Requires the fragment tagged with the now reading title to be a ContentFragment; a
            // null or different fragment makes this cast throw.
            val contentFragment = frag as ContentFragment
            val currentIssue = contentFragment.mibIssue
            // The event is posted only when both the issue and its GUID are present.
            if (currentIssue != null && currentIssue.issueGUID != null) {
                val event = IssueSelectedEvent()
                event.mIssueGUID = currentIssue.issueGUID
                EventBus.getDefault().post(event)
            }
        }
    }

    override fun onDrawerOpened(drawerView: View) {
        super.onDrawerOpened(drawerView)
        // We need to invalidate the options menu so that the correct options
        // will be displayed while the drawer is open.
        mActivity.invalidateOptionsMenu()
        // Unlike onDrawerClosed, this event is posted without setting its issue GUID.
        val event = IssueSelectedEvent()
        EventBus.getDefault().post(event)
    }

    override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
        super.onDrawerSlide(drawerView, slideOffset)

        // Blend the action bar color from the current fragment's color toward opaque
        // black as the drawer slides open (slideOffset runs from 0 to 1).
        // evaluate() calculates each argb component for the current offset.
        var startColor: Int
        // The start color matches the close handler's default: the custom color for a back stack
        // of one entry or none, and grey for deeper stacks, whichever fragment is visible.
        startColor = mActivity.getResources().getColor(R.color.custom_actionbar_background_color)
        val backstackCount = mActivity.getSupportFragmentManager().getBackStackEntryCount()
        if (backstackCount > 1) {
            startColor = mActivity.getResources().getColor(R.color.solid_grey_40)
        }
        val endColor = Color.argb(255, 0, 0, 0)
        // evaluate returns start + fraction * (end - start) as an int; for a red channel of 200 at
        // slideOffset 0.5 that gives 200 + 0.5 * (0 - 200) = 100, while alpha moves toward 255.
        val newAlpha = evaluator.evaluate(slideOffset, Color.alpha(startColor), Color.alpha(endColor))
        val newRed = evaluator.evaluate(slideOffset, Color.red(startColor), Color.red(endColor))
        val newGreen = evaluator.evaluate(slideOffset, Color.green(startColor), Color.green(endColor))
        val newBlue = evaluator.evaluate(slideOffset, Color.blue(startColor), Color.blue(endColor))
        val newColor = Color.argb(newAlpha, newRed, newGreen, newBlue)
        mActionBarDrawable.setColor(newColor)
        // Below API 17 the title is toggled on and off to refresh the action bar.
        if (Build.VERSION.SDK_INT < 17) {
            mActivity.getSupportActionBar()!!.setDisplayShowTitleEnabled(true)
            mActivity.getSupportActionBar()!!.setDisplayShowTitleEnabled(false)
        }
    }
}
