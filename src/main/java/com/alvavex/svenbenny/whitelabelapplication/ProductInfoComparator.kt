/*
 * Orders products for display: type -1 first, then type 1 before type 0, then by release date or
 * position. Position order is used only while the network is reachable. Offline it falls back to
 * the newest release date first, so the same pair can sort differently as connectivity changes.
 */
package com.alvavex.svenbenny.whitelabelapplication

import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.mibkit.utils.AlvaVexDownloadFile

import java.util.Comparator

class ProductInfoComparator : Comparator<ProductInfo> {
    internal fun compareIds(lhs: ProductInfo, rhs: ProductInfo): Int {
        return if (lhs.id < rhs.id) {
            -1
        } else {
            if (lhs.id == rhs.id) {
                0
            } else {
                1
            }
        }
    }

    /**
     * Arguments come in (rhs, lhs) order, so higher positions sort first. For example, lhs at 2
     * and rhs at 5 gives 1, placing lhs after rhs.
     */
    internal fun comparePositions(rhsPosition: Int, lhsPosition: Int): Int {
        return if (rhsPosition > lhsPosition) {
            1
        } else {
            if (rhsPosition == lhsPosition) {
                0
            } else {
                -1
            }
        }
    }

    override fun compare(lhs: ProductInfo, rhs: ProductInfo): Int {
        val mLhsType = lhs.type
        val mRhsType = rhs.type

        if (mLhsType != -1 && mRhsType != -1) {
            if (mLhsType == 1 && mRhsType == 0) {
                return -1
            } else if (mLhsType == 0 && mRhsType == 1) {
                return 1
            }
            val lhsDate = lhs.releaseDate
            val rhsDate = rhs.releaseDate
            // With both dates missing, equal types order by id. Any other pair of types, such as 2
            // and 3, counts as equal.
            if (lhsDate == null && rhsDate == null) {
                return if (mLhsType == mRhsType) compareIds(lhs, rhs) else 0
            } else if (lhsDate == null) {
                return -1
            } else if (rhsDate == null) {
                return 1
            } else {
                val mLhsPosition = lhs.position
                val mRhsPosition = rhs.position
                return if (AlvaVexDownloadFile.isNetworkAvailable(AlvaVexActivity.mContext))
                    comparePositions(mRhsPosition, mLhsPosition)
                else
                    rhsDate.compareTo(lhsDate)
            }
        } else {
            // products without a type (-1) sort first
            return if (mLhsType == mRhsType)
                compareIds(lhs, rhs)
            else if (mLhsType == -1)
                -1
            else
                1
        }
    }
}
