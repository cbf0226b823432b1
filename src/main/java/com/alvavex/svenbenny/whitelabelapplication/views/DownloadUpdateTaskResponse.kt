/*
 * Callback through which a task reports, for each product, that it failed, finished or should be
 * scheduled again.
 */
package com.alvavex.svenbenny.whitelabelapplication.views

import com.alvavex.svenbenny.whitelabelapplication.ProductInfo

interface DownloadUpdateTaskResponse {
    fun fail(productInfo: ProductInfo)
    fun finish(productInfo: ProductInfo)
    fun reschedule(productInfo: ProductInfo)
}
