package com.alvavex.svenbenny.applib

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import com.alvavex.semblekit.ExternalLinkHandler
import com.alvavex.semblekit.SemblePageNavigator
import com.alvavex.svenbenny.applib.events.LoadNewMIBEvent
import com.alvavex.svenbenny.applib.fragments.ContentFragment
import com.alvavex.svenbenny.applib.hacks.AlvaVexShareActionProvider
import com.alvavex.svenbenny.applib.util.SystemUiHider
import com.alvavex.svenbenny.mibkit.events.JumpEvent
import com.alvavex.svenbenny.mibkit.events.LongPressEvent
import com.alvavex.svenbenny.mibkit.events.ScrubberEvent
import com.alvavex.svenbenny.mibkit.interfaces.FavoriteCallbacks
import com.alvavex.svenbenny.mibkit.model.Vertical
import com.alvavex.svenbenny.mibkit.parsers.VerticalParser
import com.alvavex.svenbenny.mibkit.utils.IssueSize
import com.alvavex.svenbenny.mibkit.utils.LogUtils
import com.alvavex.svenbenny.mibkit.utils.MIBUtils
import com.alvavex.svenbenny.mibkit.utils.RenderUtils
import com.alvavex.svenbenny.mibkit.views.ScrubberDrawer
import com.alvavex.svenbenny.mibkit.views.ScrubberView
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.nostra13.universalimageloader.core.ImageLoader
import de.greenrobot.event.EventBus
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.lang.ref.WeakReference
import org.xml.sax.SAXException

abstract class AlvaVexActivity : AppCompatActivity(), AlvaVexShareActionProvider.OnShareTargetSelectedListener, FavoriteCallbacks, SwipeRefreshLayout.OnRefreshListener, SemblePageNavigator, ExternalLinkHandler {

  lateinit var mActionBarDrawable: ColorDrawable
  var mFiles: ArrayList<File>? = null
  open var mFulfillmentBinder: FulfillmentService.FulfillmentBinder? = null
  var mShareIntent: Intent? = null
  var mSystemUiHider: SystemUiHider? = null
  var mUris: ArrayList<Uri>? = null
  var mVerticalFragments: ArrayList<WeakReference<Fragment>>? = null
  var mCurrentVertical: Int = -1

  fun toggleScrubberActionBar() {
    val actionBar = supportActionBar
    val scrubberDrawer = findViewById<View>(R.id.scrubber_drawer) as? ScrubberDrawer
    if (scrubberDrawer != null) {
      // The chrome is hidden only when both the action bar is showing and the drawer is open; any
      // other mix opens everything, keeping the two in step.
      if (actionBar!!.isShowing() && scrubberDrawer.isOpened) {
        actionBar.hide()

        scrubberDrawer.animateClose()
        mSystemUiHider!!.hide()
      } else {
        actionBar.show()

        scrubberDrawer.animateOpen()
        mSystemUiHider!!.show()

        // Make sure scrubber is at correct position when showing again
        val pager = findViewById<View>(R.id.pager) as ViewPager
        val scrubberView = findViewById<View>(R.id.scrubber) as ScrubberView

        // The scrubber is set to the pager's current page so it matches the page being read.
        scrubberView.setSelection(pager.currentItem)
      }
    } else {
      if (actionBar!!.isShowing()) {
        actionBar.hide()
        mSystemUiHider!!.hide()
      } else {
        actionBar.show()
        mSystemUiHider!!.show()
      }
    }
  }


  var mReadMibBackwards: Boolean = false

  fun updateShareIntent() {
    val frag = getSupportFragmentManager().findFragmentByTag(getResources().getString(R.string.nowreading_title))
    val mibIssue = (frag as ContentFragment).getMibIssue()

    if (mPdfContent) {
      pdfContentShareIntent()
      return
    }

    // mCurrentVertical must be a valid index into the vertical list; -1 means no vertical is
    // current and the share extras are left unchanged.
    if ((mCurrentVertical >= 0) && (mCurrentVertical <= mibIssue!!.getVerticalList().size - 1)) {
      // Look if we already created a file for sharing
      val fScreenshotDestinationFile = java.io.File("${this.getExternalCacheDir()}" + File.separator + "vertical_" + mCurrentVertical + ".jpg")

      // Add any additional share params
      val addExtras = Bundle()

      // Add a screenshot of the current Vertical if there isn't alread one available
      if (!fScreenshotDestinationFile.exists()) {
        var out: FileOutputStream? = null

        try {
          // Do not save screenshot if frame no longer exists
          val frame = findViewById<View>(R.id.issueViewFrame) ?: return

          // A frame with zero width or height makes createBitmap throw IllegalArgumentException,
          // which ends the share below.
          val bitmap = Bitmap.createBitmap(frame.getWidth(), frame.getHeight(), Bitmap.Config.ARGB_8888)
          val canvas = Canvas(bitmap)
          // The frame is laid out at its own size before drawing so the canvas captures the
          // current layout; requestLayout and invalidate afterwards hand it back to the normal
          // layout pass.
          frame.layout(0, 0, frame.getWidth(), frame.getHeight())
          frame.draw(canvas)

          out = FileOutputStream(fScreenshotDestinationFile)
          // JPEG at quality 70 keeps the shared file small; the bitmap size alone is width ×
          // height × 4 bytes, e.g. 1080 × 1920 is about 8 MB.
          bitmap.compress(Bitmap.CompressFormat.JPEG, 70, out)
          frame.requestLayout()
          frame.invalidate()
        } catch (iae: IllegalArgumentException) {
          // Unable to share
          return
        } catch (fnf: FileNotFoundException) {
          // Share without a screenshot
          mShareIntent!!.setType("plain/text")
        } catch (oom: OutOfMemoryError) {
          // Unable to share
          return
        } finally {
          if (out != null) {
            try {
              out.flush()
              out.close()
            } catch (e: IOException) {
              // Fall back to a plain text share
              mShareIntent!!.setType("plain/text")
            }
          }
        }
      }
      // Check whether we already provide a different share image
      // if not, add a share image to the intent
      val size = IssueSize(mibIssue.getIssueHeight(), mibIssue.getIssueWidth())

      val scaleFactor = RenderUtils.calcScaleFactor(this.getResources().getDisplayMetrics(), size)
      var vert = mibIssue.getVerticalList()[mCurrentVertical]
      val mibRoot = mibIssue.getMIBPath()
      val verticalPath = mibRoot + "/verticals/" + vert.getLink()
      var loadVertical: Vertical? = null
      try {
        loadVertical = VerticalParser.parse(verticalPath + "/" + "vertical.xml",
            this.getResources().getConfiguration().orientation, true, scaleFactor, mibIssue.getMIBPath(), mibIssue.getIssueGUID())
      } catch (e1: SAXException) {
        LogUtils.d(LOG_TAG, e1.message)
      }

      // This throws if parsing failed with a SAXException above, since loadVertical then stays
      // null.
      val vertical = loadVertical!!

      // A custom sharing file takes priority; the screenshot is only attached alongside it when
      // one was written.
      if (vertical.getVerticalCustomSharingURL() != null && !TextUtils.isEmpty(vertical.getVerticalCustomSharingURL()) && vertical.getVerticalCustomSharingURL().length > 0) {

        // Share the vertical's custom sharing file
        val vertCustomShareFile = java.io.File(vertical.getVerticalCustomSharingURL())

        mFiles = ArrayList()
        mFiles!!.add(vertCustomShareFile)
        if (fScreenshotDestinationFile.exists()) {
          // Also share the screenshot of the vertical if there is one
          mFiles!!.add(fScreenshotDestinationFile)
        }

        mUris = java.util.ArrayList()
        for (fi in mFiles!!) {

          val u: Uri
          if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            // The authority must match the FileProvider declared for "<packageName>.provider"; a
            // mismatch makes getUriForFile throw.
            u = FileProvider.getUriForFile(this, packageName + ".provider", fi)
          } else {
            u = Uri.fromFile(fi)
          }
          mUris!!.add(u)
        }
        addExtras.putParcelableArrayList(Intent.EXTRA_STREAM, mUris)

      } else if (fScreenshotDestinationFile.exists()) {

        mUris = java.util.ArrayList()

        val u: Uri
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
          u = FileProvider.getUriForFile(this, packageName + ".provider", fScreenshotDestinationFile)
        } else {
          u = Uri.fromFile(fScreenshotDestinationFile)
        }
        mUris!!.add(u)
        addExtras.putParcelableArrayList(Intent.EXTRA_STREAM, mUris)
      }


      vert = mibIssue.getVerticalList()[mCurrentVertical]

      // Set share subject
      val subject = vert.getName()
      val brand = mibIssue.getBrand()
      val reldate = mibIssue.getReleasedAt()
      // For example a vertical "Cover" from brand "Mag" released "Spring" gives "Cover from Mag,
      // Spring"; without a release date the comma part is dropped.
      addExtras.putString(Intent.EXTRA_SUBJECT, "$subject from $brand" + (if (reldate != null) ", " + reldate else ""))

      val config = mFulfillmentBinder!!.getService().getMAppConfig()
      // Prefer the vertical's sharing URL, then the one from the app config
      if (vertical.getSharingURL() != null && vertical.getSharingURL().toString().length > 0) {
        addExtras.putString(Intent.EXTRA_TEXT, vertical.getSharingURL().toString())
      } else if (config != null && !TextUtils.isEmpty(config.getSharingUrl()) && config.getSharingUrl()!!.length > 0) {
        addExtras.putString(Intent.EXTRA_TEXT, config.getSharingUrl())
      } else {
        // Fall back to the app's store link
        if (MIBUtils.isKindle) {
          addExtras.putString(Intent.EXTRA_TEXT, "http://www.amazon.com/gp/mas/dl/android?p=" + packageName)
        } else {
          addExtras.putString(Intent.EXTRA_TEXT, "http://play.google.com/store/apps/details?id=" + packageName)
        }
      }
      // Create intent from screenshot and subject title
      mShareIntent!!.replaceExtras(addExtras)
    }

  }

  /**
   * Creates a new Content fragment from a local MIB issue
   *
   * @param mibPath       Absolute path to local MIB
   * @param mibUrl        URL the MIB was requested from, if any
   * @param isSingleIssue Only read this one MIB
   */
  fun newContentFragmentFromMIB(mibPath: String?, mibUrl: String?, isSingleIssue: Boolean, readMibBackwards: Boolean) {
    // Start position -1 means no stored start position is written.
    newContentFragmentFromMIB(mibPath, -1, null, null, mibUrl, isSingleIssue, readMibBackwards)
  }


  override fun newContentFragmentFromMIB(mibPath: String?, startPosition: Int, isSingleIssue: Boolean, readMibBackwards: Boolean) {
    newContentFragmentFromMIB(mibPath, startPosition, null, null, isSingleIssue, readMibBackwards)
  }


  fun newContentFragmentFromMIB(mibPath: String?, startPosition: Int, mibUrl: String?, isSingleIssue: Boolean, readMibBackwards: Boolean) {
    // isSingleIssue is not passed on here; false is always forwarded.
    newContentFragmentFromMIB(mibPath, startPosition, null, null, mibUrl, false, readMibBackwards)

  }


  /**
   * Creates a new Content fragment from a local MIB issue and a Vertical to start reading
   *
   * @param mibPath       Absolute path to local MIB
   * @param startPosition Position to start reading at, or -1
   * @param verticalId    ID of a vertical to directly start with
   * @param blockId       ID of a block to directly start with
   */
  fun newContentFragmentFromMIB(mibPath: String?, startPosition: Int, verticalId: String?, blockId: String?, isSingleIssue: Boolean, readMibBackwards: Boolean) {
    // No MIB URL is passed, so the action bar colour is left as it is.
    newContentFragmentFromMIB(mibPath, startPosition, verticalId, blockId, null, false, readMibBackwards)
  }


  fun newContentFragmentFromMIB(mibPath: String?, startPosition: Int, verticalId: String?, blockId: String?, mibUrl: String?,
                                isSingleIssue: Boolean, readMibBackwards: Boolean) {
    val fragment: Fragment?
    val transaction = getSupportFragmentManager().beginTransaction()

    fragment = getSupportFragmentManager().findFragmentByTag(getResources().getString(R.string.nowreading_title))
    val cf = fragment as? ContentFragment
    // The old reader and every still-alive vertical fragment are removed together, and the image
    // memory cache is cleared, before the new issue is added.
    if (cf != null) {
      transaction.remove(cf)
      for (w in mVerticalFragments!!) {
        val wf = w.get()
        if (wf != null) {
          transaction.remove(wf)
        }
      }
      mVerticalFragments!!.clear()

      ImageLoader.getInstance().clearMemoryCache()

      transaction.commit()
    }

    // Clear all cached vertical screenshots
    deleteVerticalScreenshots()

    // Popping inclusively removes the earlier reader entry from the back stack so only one reader
    // is stacked.
    getSupportFragmentManager().popBackStack(getResources().getString(R.string.nowreading_title), FragmentManager.POP_BACK_STACK_INCLUSIVE)

    val newtransaction = getSupportFragmentManager().beginTransaction()

    if (startPosition != -1)
      // The start position is stored per MIB path in preferences for the new ContentFragment; -1
      // leaves any stored value alone.
      getSharedPreferences(ContentFragment.Companion.START_POSITION_PREFERENCE, MODE_PRIVATE)
          .edit()
          .putInt(mibPath, startPosition)
          .apply()


    val newFragment = ContentFragment.Companion.newInstance(mibPath, mibUrl, readMibBackwards)
    newtransaction.add(R.id.content_frame, newFragment, getResources().getString(R.string.nowreading_title))
    newtransaction.addToBackStack(getResources().getString(R.string.nowreading_title))
    newtransaction.commit()

    // Set Actionbar Background for MIBURL Vendors
    if (mibUrl != null) {
      mActionBarDrawable.setColor(getResources().getColor(R.color.custom_actionbar_background_color))
    }

    // Turn scrubber off every time a new MIB is loaded
    val sEvent = ScrubberEvent()
    sEvent.mAction = "off"
    // Only "on" is handled by onEvent, so this "off" event changes nothing there.
    onEvent(sEvent)

    if (verticalId != null) {
      val jumpEvent = JumpEvent()
      // The jump path has the form "/<verticalId>" or "/<verticalId>/<blockId>".
      jumpEvent.mPath = "/" + verticalId

      if (blockId != null) {
        jumpEvent.mPath = jumpEvent.mPath + "/" + blockId
      }

      // The event is posted sticky so a subscriber registering later, such as the new fragment
      // once it is created, still receives it.
      EventBus.getDefault().postSticky(jumpEvent)
    }

    // Back button
    if (mibPath != null) {
      enableActionBackButton(true)
    }
    // The back button is only turned off when every argument is empty and the start position is 0.
    if (mibPath == null && startPosition == 0 && verticalId == null && blockId == null && mibUrl == null) {
      enableActionBackButton(false)
    }
  }

  /**
   * Callback for Scrubber events; "on" shows the scrubber and the chrome
   *
   * @param event The Scrubber Event
   */
  fun onEvent(event: ScrubberEvent) {

    val actionBar = getSupportActionBar()
    val scrubberDrawer = findViewById<View>(R.id.scrubber_drawer) as? ScrubberDrawer
    // The scrubber, action bar and system UI are each shown only when currently hidden, so
    // repeated "on" events do nothing more.
    if (event.mAction.equals("on", ignoreCase = true)) {
      if (scrubberDrawer != null && !scrubberDrawer.isOpened) {
        scrubberDrawer.animateOpen()
      }
      if (actionBar != null && !actionBar.isShowing()) {
        actionBar.show()
      }
      if (!mSystemUiHider!!.isVisible()) {
        mSystemUiHider!!.show()
      }
    }
  }

  /**
   * Callback for {@link LongPressEvent} events
   *
   * @param event The LongPress Event
   */
  fun onEvent(event: LongPressEvent) {
    // Ignore long press when the chrome should stay hidden,
    // except for long presses on PDF images.
    if (!event.isPdfImageLongPress) {
      // PDF image long presses toggle the chrome even when it should otherwise stay hidden.
      if (shouldHideChrome()) {
        return
      }
    }

    toggleScrubberActionBar()
  }

  /**
   * Callback function for LoadNewMIB Events
   *
   * @param event The LoadNewMIB Event naming the MIB to open
   */

  fun onEventMainThread(event: LoadNewMIBEvent) {

    if (event.getMMIBPath() != null) {
      // A false flag in the event never resets mReadMibBackwards; only true is carried over.
      if (event.getMReadMibBackwards() != false) {
        mReadMibBackwards = event.getMReadMibBackwards()
      }

      disableLayoutBehaviour()

      // A non-zero start vertical takes precedence over the start vertical and block IDs, which
      // are then ignored.
      if (event.getMStartVertical() != 0) {
        newContentFragmentFromMIB(event.getMMIBPath()!!, event.getMStartVertical(), event.getMUrl(), isSingleIssue, mReadMibBackwards)
      } else
        newContentFragmentFromMIB(event.getMMIBPath(), -1, event.getMStartVerticalId(), event.getMStartBlockId(), event.getMUrl(), isSingleIssue, false)

    }
  }


  var mPdfContent: Boolean = false

  companion object {
    @JvmField
    val LOG_TAG: String = AlvaVexActivity::class.java.simpleName
  }
  var isSingleIssue: Boolean = false
}
