/*
 * Passes its caller code and product to ItemViewHelper through static fields, then calls
 * performClickListeners on each button click.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.content.DialogInterface

class SelectClickListener(private val callingFrom: Int, private val product: ProductInfo) : DialogInterface.OnClickListener {

    override fun onClick(di: DialogInterface, id: Int) {
        ItemViewHelper.callingFrom = callingFrom
        ItemViewHelper.mproduct = product
        ItemViewHelper.performClickListeners()
    }
}
