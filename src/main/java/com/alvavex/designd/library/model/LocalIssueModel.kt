/*
 * Describes a locally stored issue folder as a parcelable library item and builds one from a
 * directory on disk. modelFromPath checks the folder, asks getContentType for its kind, and
 * derives the title from the folder name and the date from its modification time. For pdf, html,
 * video and grid folders it returns at once. For any other kind it reads issue.xml for a
 * description and a verticals link, then uses ThumbnailFileFilter to pick a cover image.
 * writeToParcel and the Parcel constructor must keep the same field order, since CREATOR rebuilds
 * instances through that constructor.
 */
package com.alvavex.designd.library.model

import android.os.Parcel
import android.os.Parcelable
import android.util.Log
import com.alvavex.designd.library.R
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.util.Date
import kotlin.jvm.internal.Ref
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory

data class LocalIssueModel(
    val path: String?,
    val title: String?,
    val description: String?,
    val dateAdded: String?,
    val coverPath: String?,
    val coverFallback: Int = R.drawable.cover_fallback,
    val selected: Boolean = false,
    val layout: Int = 1
) : LibraryItem {

    override val layoutType: Int
        get() = layout

    /**
     * Every local issue reports the same id, -1, and the same type, 0.
     */
    override val id: Long
        get() = (-1L)
    override val type: Long
        get() = 0L

    /**
     * Reads the fields in exactly the order writeToParcel writes them, so reordering either side
     * mixes up the values. The readValue cast matches writeValue(selected).
     */
    constructor(source: Parcel) : this(
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readInt(),
        source.readValue(null) as Boolean,
        source.readInt()
    )

    /**
     * Writes path, title, description, dateAdded, coverPath, coverFallback, selected and layout
     * in this fixed order.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(path)
        writeString(title)
        writeString(description)
        writeString(dateAdded)
        writeString(coverPath)
        writeInt(coverFallback)
        writeValue(selected)
        writeInt(layout)
    }

    override fun describeContents() = 0

    companion object {
        const val TAG = "LocalIssueModel"

        /**
         * @param path File path to the issue content directory
         * @param fallbackTitle Title to use if the folder name doesn't carry one after its numeric prefix.
         * @return null if path is invalid or has no issue.xml, parsed issue otherwise
         */
        fun modelFromPath(
            path: File,
            fallbackTitle: String = "",
            layout: Int = 1
        ): LocalIssueModel? {
            // Missing paths and plain files yield null rather than an empty model.
            if (!path.exists() || !path.isDirectory) {
                return null
            }
            val title: String
            val dateAdded: String
            var coverPath: String? = null
            val contentType: String
            // A folder without content_type.txt gets "mib", which matches none of the early
            // returns and falls through to parsing issue.xml.
            contentType = getContentType(path.path)
            // The folder "12_Spring" gives "Spring". The folders "Spring" and "12_" give
            // fallbackTitle, because the pattern needs digits, an underscore and at least one more
            // character.
            title = "^\\d+_(.+)$"
                .toRegex()
                .matchEntire(path.name)
                ?.groups
                ?.get(1)
                ?.value
                ?: fallbackTitle
            dateAdded = Date(path.lastModified()).toString()
            if (contentType == "pdf") {
                // The pdf cover is expected at thumbnails/0 inside the folder, and its existence
                // is not checked. The content type doubles as the description here and in the
                // branches below.
                val thumbsDir = path.path + "/thumbnails/"
                val coverImage = File(thumbsDir, "0")
                return LocalIssueModel(
                    path.path,
                    title,
                    "pdf",
                    dateAdded,
                    coverImage.path,
                    layout = layout
                )
            }
            if (contentType == "html") {
                return LocalIssueModel(
                    path.path,
                    title,
                    "html",
                    dateAdded,
                    "",
                    layout = layout
                )
            }
            if (contentType == "video") {
                return LocalIssueModel(
                    path.path,
                    title,
                    "video",
                    dateAdded,
                    "",
                    layout = layout
                )
            }
            if (contentType == "grid") {
                return LocalIssueModel(
                    path.path,
                    title,
                    "grid",
                    dateAdded,
                    "",
                    layout = layout
                )
            }
            var tmpCoverPath: String? = null

            val issueFile = File(path, "issue.xml")
            var inStream: FileInputStream? = null
            // The link is kept in a shared holder so that the same object can be handed to
            // ThumbnailFileFilter, which reads element while filtering.
            val vLink = Ref.ObjectRef<String>()
            vLink.element = null
            var description = ""
            try {
                // Without issue.xml the method returns null. The finally block still runs, but
                // inStream is still null at that point.
                if (!issueFile.exists()) {
                    return null
                }
                inStream = FileInputStream(issueFile)
                val pullParserFactory = XmlPullParserFactory.newInstance()
                val parser = pullParserFactory.newPullParser()
                parser.setInput(inStream, null)
                var eventType = parser.eventType
                // Every event is visited, and only verticals and description start tags are acted
                // on. A later occurrence of either tag overwrites the value from an earlier one.
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if (eventType == XmlPullParser.START_TAG) {
                        when (parser.name) {
                            "verticals" -> {
                                // Advance to the first child tag, or stop at the closing tag if there is none
                                control@ while (true) {
                                    // Text and whitespace events are skipped, so the loop stops
                                    // only at the first child start tag or at the verticals
                                    // closing tag.
                                    var nextEvent = parser.next()
                                    if (nextEvent == XmlPullParser.END_TAG && parser.name == "verticals") {
                                        break@control
                                    } else if (nextEvent == XmlPullParser.START_TAG) {
                                        break@control
                                    }
                                }
                                if (parser.eventType == 3) {
                                    // verticals closing tag
                                } else {
                                    // The link comes from the first child element of verticals. It
                                    // stays null if that child has no link attribute.
                                    vLink.element = parser.getAttributeValue(null, "link")
                                }
                            }

                            "description" -> {
                                try {
                                    // nextText throws when the element contains child tags, which
                                    // leaves description at its previous value.
                                    description = parser.nextText()
                                } catch (e: XmlPullParserException) {
                                    // no text
                                }
                            }
                        }
                    }
                    eventType = parser.next()
                }
            } catch (e: XmlPullParserException) {
                // After a parse or IO error the values gathered so far are still used below, so a
                // broken issue.xml produces a model rather than null.
                Log.e(TAG, "xml error: $e", e)
            } catch (e: FileNotFoundException) {
                Log.e(TAG, "file not found: $e", e)
            } catch (e: IOException) {
                Log.e(TAG, "io error: $e", e)
            } finally {
                if (inStream != null)
                    try {
                        inStream.close()
                    } catch (ignored: IOException) {
                    }
            }
            // For link "a1", this lists path/verticals/a1/thumbnails and keeps files whose names
            // start with "a1_stwt_00". If that directory is missing, listFiles returns null and
            // coverPath stays null.
            if (vLink.element != null) {
                val verticalsDirFiles = File(
                    path,
                    "verticals" + File.separator + vLink.element + File.separator + "thumbnails"
                ).listFiles(ThumbnailFileFilter(path, vLink))

                // listFiles gives no ordering, so the chosen file depends on the file system when
                // several files match.
                tmpCoverPath = verticalsDirFiles?.firstOrNull()?.path
                if (tmpCoverPath != null) {
                    coverPath = "file://" + tmpCoverPath
                }
            }

            return LocalIssueModel(
                path.path, title, description, dateAdded, coverPath,
                layout = layout
            )
        }

        /**
         * The whole file content is returned as it is, with no trimming. The callers' equality
         * checks therefore match only exact content such as "pdf".
         */
        fun getContentType(path: String): String {
            val contentTypeTxt = File(path, "content_type.txt")
            if (contentTypeTxt.exists()) {
                // The buffer is sized from the file length, and String(buffer) decodes it with the
                // platform default charset.
                val buffer = ByteArray(contentTypeTxt.length().toInt())
                val fis = FileInputStream(contentTypeTxt)
                try {
                    fis.read(buffer)
                } finally {
                    fis.close()
                }
                return String(buffer)
            }
            return "mib"
        }

        /**
         * JvmField exposes CREATOR as a static field, which the Android Parcelable mechanism looks
         * up by name.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<LocalIssueModel> =
            object : Parcelable.Creator<LocalIssueModel> {
                override fun createFromParcel(source: Parcel): LocalIssueModel =
                    LocalIssueModel(source)

                override fun newArray(size: Int): Array<LocalIssueModel?> = arrayOfNulls(size)

            }
    }
}
