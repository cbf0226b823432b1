package com.alvavex.svenbenny.whitelabelapplication

/**
 * A Comparator class that compares two object of ProductInfo by there type and
 * then id.
 */
class ProductTypeIdComparator
/**
 * Private constructor to enforce singleton use of this class.
 */
private constructor() : Comparator<ProductInfo> {
    override fun compare(rhs: ProductInfo, lhs: ProductInfo): Int {
        var rhsType = rhs.type
        val lhsType = lhs.type

        if (rhsType != lhsType) {
            // When the types differ, type 1 sorts before everything else. Any other pair of
            // different types orders by ascending type.
            if (rhs.type == 1) {
                rhsType = -1
            } else if (lhs.type == 1) {
                rhsType = 1
            } else if (rhs.type < lhs.type) {
                rhsType = -1
            } else {
                rhsType = 1
            }
        } else {
            // Within one type, products sort by ascending id, and an equal id counts as the same
            // element.
            if (rhs.id < lhs.id)
                rhsType = -1
            else if (rhs.id == lhs.id)
                rhsType = 0
            else
                rhsType = 1
        }

        return rhsType
    }

    companion object {

        val instance = ProductTypeIdComparator()
    }
}
