package com.alvavex.designd.license

/**
 * The license_template value must be a key in the templates map, or binding this license fails.
 */
data class License(
    val title: String,
    val url: String,
    val license_template: String,
    val template_copyright: String
)
