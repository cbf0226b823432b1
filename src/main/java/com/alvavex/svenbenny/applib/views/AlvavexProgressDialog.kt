/*
 * Shows an alert dialog with a horizontal progress bar, a byte count written in megabytes and a
 * bold percentage. Each setter has two paths. Before onCreate inflates the layout, the value is
 * kept in a field, and onCreate later replays those fields onto the bar. After that, the setter
 * writes to the bar directly. Any change to the bar goes through onProgressChanged, which posts
 * one message to ViewUpdateHandler; the handler then reads the bar and rewrites both text views.
 */
package com.alvavex.svenbenny.applib.views

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.Spannable
import android.text.SpannableString
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.alvavex.svenbenny.applib.R
import java.lang.ref.WeakReference
import java.text.NumberFormat

/**
 * The type Alvavex progress dialog.
 */
class AlvavexProgressDialog : AlertDialog, DialogInterface {
    /**
     * Null until onCreate inflates the horizontal layout; every getter and setter uses this null
     * check to choose between the bar and the buffered fields below.
     */
    private var mProgress: ProgressBar? = null
    private var mMessageView: TextView? = null
    private var mProgressNumber: TextView? = null
    /**
     * String.format pattern that takes two floats, progress and max, each already divided by
     * 1048576.
     */
    private var mProgressNumberFormat: String? = null
    private var mProgressPercent: TextView? = null
    private var mProgressPercentFormat: NumberFormat? = null

    /**
     * mMax, mProgressVal, mSecondaryProgressVal, the two drawables, mMessage and mIndeterminate
     * are read only by the getters and by onCreate, and only while mProgress is null.
     */
    private var mMax: Int = 0
    private var mProgressVal: Int = 0
    private var mProgressDrawable: Drawable? = null
    private var mViewUpdateHandler: ViewUpdateHandler? = null
    private var mMessage: CharSequence? = null
    /**
     * Sums of the increments requested before the bar exists; they are kept apart from
     * mProgressVal, so getProgress leaves them out until onCreate applies them.
     */
    private var mIncrementBy: Int = 0
    private var mIncrementSecondaryBy: Int = 0
    private var mIndeterminateDrawable: Drawable? = null
    private var mIndeterminate: Boolean = false
    /**
     * True between onStart and onStop.
     */
    private var mHasStarted = false
    private var mSecondaryProgressVal: Int = 0
    /**
     * Read only in onCreate and onProgressChanged, so changing it after creation neither inflates
     * nor removes the layout.
     */
    private var mProgressStyle = STYLE_HORIZONTAL

    constructor(context: Context) : super(context) {
        initFormats()
    }

    /**
     * Instantiates a new Alvavex progress dialog.
     *
     * @param context   the context
     * @param themeResId the theme res id
     */
    constructor(context: Context, themeResId: Int):super(context, themeResId) {
        initFormats()
    }


    /**
     * Default text: with progress 5242880 and max 10485760, the handler divides each by 1048576
     * and this pattern gives "5.0 / 10.0 MB". The percent format drops fractions, so 0.5 shows as
     * 50% in an English locale.
     */
    private fun initFormats() {
        mProgressNumberFormat = "%.1f / %.1f MB"
        mProgressPercentFormat = NumberFormat.getPercentInstance()
        mProgressPercentFormat!!.maximumFractionDigits = 0

    }

    /**
     * Posts a what=0 message only when none is pending, so a burst of setter calls leads to one
     * refresh that reads the latest bar values. Does nothing before onCreate, while the handler is
     * null.
     */
    private fun onProgressChanged() {
        if (mProgressStyle == STYLE_HORIZONTAL) {
            if ((mViewUpdateHandler != null) && (!mViewUpdateHandler!!.hasMessages(0))) {
                mViewUpdateHandler!!.sendEmptyMessage(0)
            }
        }
    }

    /**
     * Gets max.
     *
     * @return the max
     */
    fun getMax(): Int {
        // Once the bar exists its value is returned; before that the buffered field is returned.
        return if (mProgress != null) {
            mProgress!!.max
        } else {
            mMax
        }
    }

    /**
     * Gets progress.
     *
     * @return the progress
     */
    fun getProgress(): Int {
        return if (mProgress != null) {
            mProgress!!.progress
        } else {
            mProgressVal
        }
    }

    /**
     * Gets secondary progress.
     *
     * @return the secondary progress
     */
    fun getSecondaryProgress(): Int {
        return if (mProgress != null) {
            mProgress!!.secondaryProgress
        } else {
            mSecondaryProgressVal
        }
    }

    /**
     * Increment progress by.
     *
     * @param diff the diff
     */
    fun incrementProgressBy(diff: Int) {
        // Before creation, increments add up: calls with 3 and then 4 queue 7. onCreate applies
        // the sum only if it is positive.
        if (mProgress != null) {
            mProgress!!.incrementProgressBy(diff)
            onProgressChanged()
        } else {
            mIncrementBy += diff
        }
    }

    /**
     * Increment secondary progress by.
     *
     * @param diff the diff
     */
    fun incrementSecondaryProgressBy(diff: Int) {
        if (mProgress != null) {
            mProgress!!.incrementSecondaryProgressBy(diff)
            onProgressChanged()
        } else {
            mIncrementSecondaryBy += diff
        }
    }

    /**
     * Is indeterminate boolean.
     *
     * @return the boolean
     */
    fun isIndeterminate(): Boolean {
        return if (mProgress != null) {
            mProgress!!.isIndeterminate
        } else {
            mIndeterminate
        }
    }

    /**
     * @see android.app.Dialog.onCreate
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        // Only the horizontal style inflates a layout and creates the handler. With any other
        // style mProgress stays null, so every later setter keeps buffering.
        val inflater = LayoutInflater.from(context)
        if (mProgressStyle == STYLE_HORIZONTAL) {
            mViewUpdateHandler = ViewUpdateHandler(this)
            val view = inflater.inflate(
                R.layout.alvavex_dialog_progress, null
            )
            mProgress = view.findViewById<View>(R.id.progress) as ProgressBar
            mProgressNumber = view.findViewById<View>(R.id.progress_number) as TextView
            mProgressPercent = view.findViewById<View>(R.id.progress_percent) as TextView
            setView(view)
        }
        // Replays the buffered values; mProgress is now set, so each setter call here reaches the
        // bar. Max comes before progress because the bar clamps progress to its current max, which
        // defaults to 100: a buffered progress of 500 with max 1000 would otherwise end at 100.
        // Zero and negative values are skipped.
        if (mMax > 0) {
            setMax(mMax)
        }
        if (mProgressVal > 0) {
            setProgress(mProgressVal)
        }
        if (mSecondaryProgressVal > 0) {
            setSecondaryProgress(mSecondaryProgressVal)
        }
        if (mIncrementBy > 0) {
            incrementProgressBy(mIncrementBy)
        }
        if (mIncrementSecondaryBy > 0) {
            incrementSecondaryProgressBy(mIncrementSecondaryBy)
        }
        if (mProgressDrawable != null) {
            setProgressDrawable(mProgressDrawable!!)
        }
        if (mIndeterminateDrawable != null) {
            setIndeterminateDrawable(mIndeterminateDrawable!!)
        }
        if (mMessage != null) {
            setMessage(mMessage!!)
        }
        // Applied even when false, so the bar always gets the buffered mode.
        setIndeterminate(mIndeterminate)
        // Forces one text refresh even if none of the replayed setters posted one.
        onProgressChanged()
        // Called last, because AlertDialog builds its content here from the view given to setView
        // and the message given to super.setMessage.
        super.onCreate(savedInstanceState)
    }

    /**
     * @see android.app.Dialog.onStart
     */
    public override fun onStart() {
        super.onStart()
        mHasStarted = true
    }

    /**
     * @see android.app.Dialog.onStop
     */
    public override fun onStop() {
        super.onStop()
        mHasStarted = false
    }

    /**
     * Sets indeterminate.
     *
     * @param indeterminate sets the Progressionstyle
     */
    fun setIndeterminate(indeterminate: Boolean) {
        if (mProgress != null) {
            mProgress!!.isIndeterminate = indeterminate
        } else {
            mIndeterminate = indeterminate
        }
    }

    /**
     * Sets indeterminate drawable.
     *
     * @param d the d
     */
    fun setIndeterminateDrawable(d: Drawable) {
        if (mProgress != null) {
            mProgress!!.indeterminateDrawable = d
        } else {
            mIndeterminateDrawable = d
        }
    }

    /**
     * Sets max.
     *
     * @param max the max
     */
    fun setMax(max: Int) {
        if (mProgress != null) {
            mProgress!!.max = max
            onProgressChanged()
        } else {
            mMax = max
        }
    }

    /**
     * Sets message.
     *
     * @param message the message
     */
    override fun setMessage(message: CharSequence) {
        // After creation in horizontal style the text goes to the AlertDialog message area; before
        // creation it is buffered for onCreate.
        if (mProgress != null) {
            if (mProgressStyle == STYLE_HORIZONTAL) {
                super.setMessage(message)
            } else {
                mMessageView!!.text = message
            }
        } else {
            mMessage = message
        }
    }

    /**
     * Sets progress.
     *
     * @param value sets the Progressionvalue
     */
    fun setProgress(value: Int) {
        // This depends on the bar existing. Until it does, the value is only stored and is
        // applied in onCreate.
        if (mProgress != null) {
            mProgress!!.progress = value
            onProgressChanged()
        } else {
            mProgressVal = value
        }
    }

    /**
     * Sets progress drawable.
     *
     * @param d the d
     */
    fun setProgressDrawable(d: Drawable) {
        if (mProgress != null) {
            mProgress!!.progressDrawable = d
        } else {
            mProgressDrawable = d
        }
    }

    /**
     * Format the progressnumber in a certain format
     *
     * @param format the format
     */
    fun setProgressNumberFormat(format: String) {
        // The pattern must accept two float arguments. Once the bar exists, this call also
        // triggers the refresh that shows it.
        mProgressNumberFormat = format
        onProgressChanged()
    }

    /**
     * Format the progresspercentage in a certain format
     *
     * @param format the format
     */
    fun setProgressPercentFormat(format: NumberFormat) {
        mProgressPercentFormat = format
        onProgressChanged()
    }

    /**
     * Sets progress style.
     *
     * @param style the style
     */
    fun setProgressStyle(style: Int) {
        // Only takes effect when called before onCreate.
        mProgressStyle = style
    }

    /**
     * Sets secondary progress.
     *
     * @param secondaryProgress the secondary progress
     */
    fun setSecondaryProgress(secondaryProgress: Int) {
        if (mProgress != null) {
            mProgress!!.secondaryProgress = secondaryProgress
            onProgressChanged()
        } else {
            mSecondaryProgressVal = secondaryProgress
        }
    }

    /**
     * Handler() binds to the Looper of the thread that runs onCreate, so the text views are
     * updated on that thread. The weak reference keeps a queued message from holding the dialog
     * reachable; if the dialog has been collected, the message is ignored.
     */
    private class ViewUpdateHandler(dialog: AlvavexProgressDialog) : Handler() {
        private var dialogRef: WeakReference<AlvavexProgressDialog>

        init {
            dialogRef = WeakReference(dialog)
        }

        override fun handleMessage(msg: Message) {
            val dialog = dialogRef.get()

            if (dialog != null) {
                super.handleMessage(msg)
                val progress = dialog.mProgress!!.progress
                val max = dialog.mProgress!!.max

                if (dialog.mProgressNumberFormat != null) {
                    val text = String.format(
                        dialog.mProgressNumberFormat!!,
                        (progress.toFloat() / 1048576), (max.toFloat() / 1048576)
                    )
                    dialog.mProgressNumber!!.text = text
                } else {
                    dialog.mProgressNumber!!.text = ""
                }
                if (dialog.mProgressPercentFormat != null) {
                    // Fraction of max: 250 of 1000 gives 0.25, which the percent format prints as
                    // 25%.
                    val percent =
                            (progress.toDouble() / max.toDouble())
                    val tmp = SpannableString(dialog.mProgressPercentFormat!!.format(percent))
                    // The span covers the whole string, so the entire percentage is bold.
                    tmp.setSpan(
                        StyleSpan(Typeface.BOLD), 0, tmp.length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    dialog.mProgressPercent!!.text = tmp
                } else {
                    dialog.mProgressPercent!!.text = ""
                }
            }
        }
    }

    companion object {

        /**
         * The constant STYLE_HORIZONTAL.
         */
        val STYLE_HORIZONTAL = 1

        /**
         * Gives Java callers overloads that leave out the trailing parameters that have defaults.
         */
        @JvmOverloads
        /**
         * Create a bar progress
         * @param context - ctx
         * @param title - dialog title
         * @param message - dialog message
         * @param indeterminate - if bar is indeterminate or not
         * @param cancelable - if user can cancel dialog
         * @param cancelListener - listener for cancel dialog
         **/
        fun show(
            context: Context, title: CharSequence,
            message: CharSequence, indeterminate: Boolean = false, cancelable: Boolean = false,
            cancelListener: DialogInterface.OnCancelListener? = null
        ): AlvavexProgressDialog {
            // These setters run before show, so they buffer into fields. show then runs the first
            // onCreate, which applies them.
            val dialog = AlvavexProgressDialog(context)
            dialog.setTitle(title)
            dialog.setMessage(message)
            dialog.setIndeterminate(indeterminate)
            dialog.setCancelable(cancelable)
            dialog.setOnCancelListener(cancelListener)
            dialog.show()
            return dialog
        }


    }

}
