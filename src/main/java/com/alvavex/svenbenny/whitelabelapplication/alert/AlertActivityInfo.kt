/*
 * Parcelable description of an alert: string resource ids for the title, message and two buttons,
 * plus a Bundle of extras. The nested Builder collects these values, and show puts the built
 * object into an intent under AlertActivity.MESSAGE_NAME and starts the given AlertActivity
 * subclass. The receiving activity rebuilds it through CREATOR, and its onClick reads extras with
 * getExtra or getParcelableExtra. writeToParcel and readFromParcel must keep the same field order:
 * title, message, positive, negative, extras.
 */
package com.alvavex.svenbenny.whitelabelapplication.alert

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import kotlin.jvm.JvmField

class AlertActivityInfo : Parcelable {


     /**
      * Each id stays 0 when its Builder setter is not called; the private setters leave the
      * Builder and the parcel as the only sources.
      */
     var negativeButton:Int = 0
         private set
     var positiveButton:Int = 0
         private set
      var title:Int = 0
          private set
      var message:Int = 0
          private set
     /**
      * build hands over the Builder's own Bundle, so later add calls on that Builder also change
      * infos already built.
      */
     private var mExtra: Bundle? = null
    private constructor(){}

    private constructor(`in`: Parcel) {
        this.readFromParcel(`in`)
    }




















 /**
  * Order must match writeToParcel exactly, or resource ids end up in the wrong fields.
  */
 private fun readFromParcel(`in`: Parcel) {
        this.title = `in`.readInt()
        this.message = `in`.readInt()
        this.positiveButton = `in`.readInt()
        this.negativeButton = `in`.readInt()
        this.mExtra = `in`.readBundle()
    }

  fun <T> getExtra(key: String): T {
        // Unchecked cast: a wrong T fails only where the caller uses the value, and a missing key
        // yields null.
        return this.mExtra!!.get(key) as T
    }


    fun <T:Parcelable> getParcelableExtra(key: String, loader: ClassLoader): T? {
        // The loader is set before getParcelable so the Bundle can unparcel app types such as
        // ProductInfo after passing through an intent.
        this.mExtra!!.classLoader = loader
        return this.mExtra!!.getParcelable(key)
    }


  override  fun describeContents(): Int {
        return 0
    }


    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(this.title)
        dest.writeInt(this.message)
        dest.writeInt(this.positiveButton)
        dest.writeInt(this.negativeButton)
        dest.writeBundle(this.mExtra)
    }

    class Builder {
        private var mTitle: Int = 0
        private var mMessage: Int = 0
        private var mPositiveButton: Int = 0
        private var mNegativeButton: Int = 0
        private val mExtra: Bundle = Bundle()

        fun setTitle(title: Int): Builder {
            this.mTitle = title
            return this
        }

        fun setMessage(message: Int): Builder {
            this.mMessage = message
            return this
        }

        fun setPositiveButton(positiveButton: Int): Builder {
            this.mPositiveButton = positiveButton
            return this
        }

        fun setNegativeButton(negativeButton: Int): Builder {
            this.mNegativeButton = negativeButton
            return this
        }

        fun addExtraLong(key: String, extra: Long): Builder {
            this.mExtra.putLong(key, extra)
            return this
        }

        fun addParcelableExtra(key: String, `object`: Parcelable): Builder {
            this.mExtra.putParcelable(key, `object`)
            return this
        }

        fun build(): AlertActivityInfo {
            val info = AlertActivityInfo()
            info.title = this.mTitle
            info.message = this.mMessage
            info.positiveButton = this.mPositiveButton
            info.negativeButton = this.mNegativeButton
            info.mExtra = this.mExtra
            return info
        }

        fun show(c: Context, clazz: Class<out AlertActivity>) {
            // Application context with FLAG_ACTIVITY_NEW_TASK lets this start the alert from any
            // Context, not only an activity.
            val intent = Intent(c.applicationContext, clazz)
            intent.putExtra(AlertActivity.MESSAGE_NAME, build())
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            c.applicationContext.startActivity(intent)
        }
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<AlertActivityInfo> = object : Parcelable.Creator<AlertActivityInfo> {
            override fun createFromParcel(source: Parcel): AlertActivityInfo {
                return AlertActivityInfo(source)
            }

            override fun newArray(size: Int): Array<AlertActivityInfo?> {
                return arrayOfNulls(size)
            }
        }
    }
}
