/*
 * Wraps exactly one non-null CareerLevel, which is this type's only field.
 */
package com.alvavex.fulfillmentkit.apicontrol.model

data class OAuthUser(val CareerLevel: CareerLevel)
