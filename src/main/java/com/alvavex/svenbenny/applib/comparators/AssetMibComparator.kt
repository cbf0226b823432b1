package com.alvavex.svenbenny.applib.comparators

import android.content.res.Configuration
import android.content.res.Resources
import com.alvavex.svenbenny.applib.R
import kotlin.math.abs
import kotlin.math.sqrt

/**
 * Orders asset file names so the best match for the current screen sorts first; negative means lhs
 * is preferred.
 */
class AssetMibComparator(val mRes: Resources) : Comparator<String> {

    /**
     * checks if the device has tablet screen sizes using existing dimen tag in resources
     *
     * @param height height of the screen in pixels
     * @param width width of the screen in pixels
     * @param dpi dpi of the screen
     * @return true if the screen has tablet screen dimensions, false otherwise
     */
    internal fun isMibTabletSize(height: Int, width: Int, dpi: Float): Boolean {
        // Pixels divided by dpi give inches, e.g. 1600 px at 320 dpi is 5.0.
        val screenHeight = height / dpi.toDouble()
        val screenWidth = width / dpi.toDouble()
        // Diagonal by Pythagoras: 6 by 8 inches gives 10 inches.
        val inches = sqrt(screenHeight * screenHeight + screenWidth * screenWidth)
        // The threshold comes from a dimen resource, so it can differ per resource configuration.
        return inches > mRes.getDimension(R.dimen.tablet_screen_size)
    }

    override fun compare(lhs: String, rhs: String): Int {
        // file names look like "<prefix>_<height>_<width>_<dpi>.<extension>"
        val splitMib1 = lhs.substring(0, lhs.indexOf(".")).split("_".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        val splitMib2 = rhs.substring(0, rhs.indexOf(".")).split("_".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        val displayMetrics = mRes.displayMetrics
        val orientation = mRes.configuration.orientation
        // In portrait the axes are swapped so widthPixels always holds the longer landscape side
        // to match the file numbers.
        val widthPixels = if (orientation == Configuration.ORIENTATION_LANDSCAPE) displayMetrics.widthPixels else displayMetrics.heightPixels
        val heightPixels = if (orientation == Configuration.ORIENTATION_LANDSCAPE) displayMetrics.heightPixels else displayMetrics.widthPixels
        // Uses the real screen and xdpi, not the swapped values; the diagonal is the same either
        // way.
        val imageIsBetterForTablet = isMibTabletSize(displayMetrics.heightPixels, displayMetrics.widthPixels, displayMetrics.xdpi)
        // comparing which MIB is the better - if the first number is closer to the screen width
        // resolution it is favoured - if its about the same value the second number is checked and
        // the closer value is promoted - if equal then the third number is tested in the same way
        // as second before
        val mFirstCompare: Int
        val mSecondCompare: Int
        val mThirdCompare: Int
        val mFourthCompare: Int
        val mFifthCompare: Int
        val mSixthCompare: Int
        mFirstCompare = splitMib1[1].toInt()
        mSecondCompare = splitMib1[2].toInt()
        mThirdCompare = splitMib1[3].toInt()
        mFourthCompare = splitMib2[1].toInt()
        mFifthCompare = splitMib2[2].toInt()
        mSixthCompare = splitMib2[3].toInt()
        // check which file fits better for tablets and return it if there is a preference
        val file1IsForTablet = isMibTabletSize(mFirstCompare, mSecondCompare, mThirdCompare.toFloat())
        val file2IsForTablet = isMibTabletSize(mFourthCompare, mFifthCompare, mSixthCompare.toFloat())
        // Tablet fit outranks both the default prefix and the pixel distances.
        if (file1IsForTablet != file2IsForTablet) {
            // first of all compare the files for their tablet suitability and return if they differ
            // (if both are equally fine for a tablet, the comparison is continued with the
            // other parameters)
            return if (imageIsBetterForTablet == file1IsForTablet) -1 else 1
        } else if (PREFIX_DEFAULT_MIB == splitMib1[0] && PREFIX_DEFAULT_MIB != splitMib2[0]) {
            // a MIB with the default prefix ranks behind a device specific MIB
            return 1 // favor rhs because lhs is the default MIB
        } else if (PREFIX_DEFAULT_MIB != splitMib1[0] && PREFIX_DEFAULT_MIB == splitMib2[0]) {
            return -1 // favor lhs because rhs is the default MIB
        } else {
            // compare the MIBs along the provided numbers
            val firstDifference = abs(widthPixels - mFirstCompare)
            val secondDifference = abs(widthPixels - mFourthCompare)
            if (firstDifference < secondDifference) {
                return -1
            } else if (firstDifference > secondDifference) {
                return 1
            } else {
                val thirdDifference = abs(heightPixels - mSecondCompare)
                val fourthDifference = abs(heightPixels - mFifthCompare)
                if (thirdDifference < fourthDifference) {
                    return -1
                } else if (thirdDifference > fourthDifference) {
                    return 1
                } else {
                    // xdpi is truncated to Int before comparing, so 320.9 counts as 320.
                    val fifthDifference = abs(displayMetrics.xdpi.toInt() - mThirdCompare)
                    val sixthDifference = abs(displayMetrics.xdpi.toInt() - mSixthCompare)
                    if (fifthDifference < sixthDifference) {
                        return -1
                    } else if (fifthDifference > sixthDifference) {
                        return 1
                    } else {
                        // the MIBs are even in every way
                        return 0
                    }
                }
            }
        }
    }

    companion object {
        const val PREFIX_DEFAULT_MIB = "default"
    }
}
