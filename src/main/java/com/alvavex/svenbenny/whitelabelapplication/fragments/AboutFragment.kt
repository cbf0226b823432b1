/*
 * Builds the About screen. It sets the action-bar title, opens the license dialog from a button,
 * and fills in the app's version code, the fulfillment service's device id and an HTML title with
 * tappable links. The root view consumes every touch. Pull-to-refresh is turned off through the
 * host activity once the activity is created.
 */
package com.alvavex.svenbenny.whitelabelapplication.fragments

import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.applib.fragments.BaseFragment
import com.alvavex.svenbenny.applib.fragments.LicenseDialogFragment
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.alvavex.svenbenny.whitelabelapplication.R

class AboutFragment : BaseFragment() {

    /**
     * onTouch returns true, so every touch on the fragment's background is handled here and not
     * passed on to views behind it.
     */
    private class TouchConsumer private constructor() : View.OnTouchListener {

        override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
            // Consume every touch event
            return true
        }

        companion object {
            // Ensure singleton behavior
            val instance = TouchConsumer()
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        showPullToRefresh(false)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        changeActionBar(R.string.about_title)

        // container must be non-null here; a null container throws.
        val v = inflateView(R.layout.about_fragment, container!!, false)

        // One shared listener instance serves every AboutFragment view, since it keeps no state.
        v.setOnTouchListener(TouchConsumer.instance)

        val licenseButton = v.findViewById<Button>(R.id.license_button)

        licenseButton.setOnClickListener {
            val dialog = LicenseDialogFragment.newInstance()
            dialog.show(fragmentManager!!, "licenseDialogFragment")
        }

        val buildNo = v.findViewById<TextView>(R.id.build_no)

        var packageInfo: PackageInfo? = null
        try {
            // Looks up this app's own package; flags 0 asks for only the basic package fields.
            packageInfo = activity!!.packageManager.getPackageInfo(activity!!.packageName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        // If the label string is "Build" and versionCode is 42, the text reads "Build 42".
        buildNo.text = resources.getString(R.string.about_build_no_string) + " " + packageInfo!!.versionCode

        val deviceId = v.findViewById<TextView>(R.id.device_id)

        // When FulfillmentService.service is null, the text is set to null and the view shows
        // nothing.
        deviceId.text = FulfillmentService.service?.deviceId

        val logButtonTitle = v.findViewById<TextView>(R.id.logButtonTitle)

        // The overload that takes flags exists from Android N on; older versions use the
        // deprecated one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            logButtonTitle.text = Html.fromHtml(resources.getString(R.string.about_alvavex_title), Html.FROM_HTML_MODE_COMPACT)
        } else {
            @Suppress("DEPRECATION")
            logButtonTitle.text = Html.fromHtml(resources.getString(R.string.about_alvavex_title))
        }
        // Without LinkMovementMethod, links in the HTML would be drawn but would not respond to
        // taps.
        logButtonTitle.movementMethod = LinkMovementMethod.getInstance()

        return v
    }

    /**
     * The host activity must be a AlvaVexActivity, or this cast throws.
     */
    override fun showPullToRefresh(show: Boolean) {
        (activity as AlvaVexActivity).enablePullTORefresh(show)
    }

}
