/*
 * Describes a career level by a nullable Code and Title plus an integer Value.
 */
package com.alvavex.fulfillmentkit.apicontrol.model

data class CareerLevel(
    val Code:String?,
    val Title:String?,
    val Value:Int
)
