package com.alvavex.svenbenny.applib

import android.os.Parcel
import android.os.Parcelable
import android.text.format.Time
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import org.apache.commons.io.IOUtils
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory

/**
 * An item in the digital library
 */
class LibraryItemInfo : Parcelable {
    /** file path to issue  */
    var issuePath: String? = null
        private set

    /** title of issue from issue.xml  */
    var issueName: String? = null
        private set

    /** file path to the thumbnail image  */
    var thumbNailPath: String? = null
        private set

    /** Upload Date of MIB  */
    private var mUploadDate : Time

    constructor() {
        mUploadDate = Time()
    }

    constructor(source: Parcel) {
        this.mUploadDate = Time()
        this.readFromParcel(source)
    }

    /**
     * A helper method to read the fields from a Parcel.
     *
     * @param source Parcel in which the object data is stored
     */
    private fun readFromParcel(source: Parcel) {
        // Fields are read in the same order writeToParcel wrote them: path, name, thumbnail path,
        // then upload time as epoch millis.
        this.issuePath = source.readString()
        this.issueName = source.readString()
        this.thumbNailPath = source.readString()
        // A fresh Time replaces the one made in the constructor, so the upload date holds only the
        // parcelled millis.
        mUploadDate = Time()
        mUploadDate.set(source.readLong())
    }

    /**
     * Fill the info fields, getting all of these things from the path, and a
     * XMLPullParser.
     *
     * @param path path to issue data
     */
    fun fillFromPath(path: String) {
        this.issuePath = path
        // The issue descriptor is expected at "<issuePath>/issue.xml", e.g.
        // "/sdcard/mib/1/issue.xml".
        val issueFile = File("${this.issuePath}${File.separator}issue.xml")
        // lastModified() returns 0 when the file is missing, so the upload date becomes the epoch
        // in that case.
        mUploadDate.set(issueFile.lastModified())
        var fileInputStream: FileInputStream? = null
        try {
            fileInputStream = FileInputStream(issueFile)
            // The first vertical's link from issue.xml drives the thumbnail lookup; a null link
            // leaves thumbNailPath unchanged.
            parseThumbNailPath(populateIssueName(fileInputStream))

        } catch (e: FileNotFoundException) {
            // No issue.xml: leave the fields as they are.
        } finally {
            // Runs even when the stream was never opened; closeQuietly accepts null and swallows
            // close errors.
            IOUtils.closeQuietly(fileInputStream)
        }
    }

    internal fun parseThumbNailPath(firstVerticalPath: String?) {
        if (firstVerticalPath == null) {
            return
        }
        // For link "v1" the base is "<issuePath>/verticals/v1/thumbnails/v1", to which the suffix
        // is appended.
        val thumbnailBase = "$issuePath${File.separator}verticals${File.separator}$firstVerticalPath" +
            "${File.separator}thumbnails${File.separator}$firstVerticalPath"
        val file =
            File("$thumbnailBase$THUMBNAIL_SUFFIX_JPG")
        // The JPG is preferred; the PNG path is chosen without checking that it exists.
        this.thumbNailPath = if (!file.exists()) {
            "$thumbnailBase$THUMBNAIL_SUFFIX_PNG"
        } else {
            "$thumbnailBase$THUMBNAIL_SUFFIX_JPG"
        }
    }

    /**
     * Get issue name from an xml file.
     *
     * @param issueFd The xml file to read
     */
    internal fun populateIssueName(issueFd: InputStream): String? {
        var verticalPath: String? = null
        try {
            val pullParserFactory = XmlPullParserFactory.newInstance()
            val parser = pullParserFactory.newPullParser()
            // A null encoding lets the parser detect it from the document.
            parser.setInput(issueFd, null)
            var eventType = parser.eventType
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    // Tag names match case-insensitively; nextText() moves the parser to the brand
                    // end tag.
                    if (parser.name.equals("brand", true)) {
                        this.issueName = parser.nextText()
                    } else if (parser.name.equals("verticals", true)) {
                        // Skip ahead to the first start tag inside verticals and take its link.
                        var verticalsEventType: Int = parser.next()
                        // This loop also stops at END_DOCUMENT, in which case no link is read.
                        while (verticalsEventType != XmlPullParser.START_TAG &&
                            verticalsEventType != XmlPullParser.END_DOCUMENT) {
                            verticalsEventType = parser.next()
                        }
                        // Only the first vertical is read; the loop then ends, so a brand tag
                        // after verticals is never seen.
                        if (verticalsEventType == XmlPullParser.START_TAG) {
                            verticalPath = parser.getAttributeValue(null, "link")
                        }
                        break
                    }
                }
                eventType = parser.next()
            }
        } catch (ex: XmlPullParserException) {
            // On any parse or read failure the name shows "Error!" and the vertical path found so
            // far is returned (usually null).
            this.issueName = "Error!"
        }
        catch (e: FileNotFoundException) {
            this.issueName = "Error!"
        }
        catch (e1: IOException) {
            this.issueName = "Error!"
        }
        return verticalPath
    }

    /**
     * A helper method to write the fields into a Parcel.
     *
     * @param dest Parcel to put the object data into
     * @param flags Additional flags about how the object should be written
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(this.issuePath)
        dest.writeString(this.issueName)
        dest.writeString(this.thumbNailPath)
        // Writes epoch millis so readFromParcel can restore the date with Time.set(long); field
        // order must match readFromParcel.
        dest.writeLong(this.mUploadDate.toMillis(false))
    }

    /**
     * Implement describeContents to return 0.
     *
     * @see android.os.Parcelable.describeContents
     * @see Parcelable.describeContents
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object {
        /**
         * Appended to the thumbnail base path built in parseThumbNailPath.
         */
        const val THUMBNAIL_SUFFIX_JPG = "_stwt_00.jpg"
        const val THUMBNAIL_SUFFIX_PNG = "_stwt_00.png"

        /**
         * Implementation of CREATOR that satisfies the Parcelable Protocol.
         * See [android.os.Parcelable]
         */
        @JvmField
        val CREATOR: Parcelable.Creator<LibraryItemInfo> = object : Parcelable.Creator<LibraryItemInfo> {
            override fun createFromParcel(source: Parcel): LibraryItemInfo {
                return LibraryItemInfo(source)
            }

            override fun newArray(size: Int): Array<LibraryItemInfo?> {
                return arrayOfNulls(size)
            }
        }
    }
}
