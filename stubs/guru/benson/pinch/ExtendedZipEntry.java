/*
 * Stand-in for guru.benson.pinch.ExtendedZipEntry (the Pinch library is not served by the
 * registry): a ZipEntry read from a remote archive's central directory, which also knows where
 * its local header starts and how long the central record's extra field was.
 */
package guru.benson.pinch;

import java.util.zip.ZipEntry;

public class ExtendedZipEntry extends ZipEntry {

    private long mOffset;
    private int mExtraLength;
    private int mCompressionMethod;

    public ExtendedZipEntry(String name) {
        super(name);
    }

    /** Offset of the entry's local file header from the start of the archive. */
    public long getOffset() {
        return mOffset;
    }

    public void setOffset(long offset) {
        mOffset = offset;
    }

    /** Length of the extra field in the central directory record. */
    public int getExtraLength() {
        return mExtraLength;
    }

    public void setExtraLength(int extraLength) {
        mExtraLength = extraLength;
    }

    /** Compression method as written in the archive (0 stored, 8 deflated, anything else). */
    public int getCompressionMethod() {
        return mCompressionMethod;
    }

    public void setCompressionMethod(int method) {
        mCompressionMethod = method;
        if (method == STORED || method == DEFLATED) {
            setMethod(method);
        }
    }
}
