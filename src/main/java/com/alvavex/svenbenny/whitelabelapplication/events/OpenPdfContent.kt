/*
 * Bundles a fragment string, a path, a name, an Int page position and a Boolean, all set at
 * construction and mutable.
 */
package com.alvavex.svenbenny.whitelabelapplication.events

class OpenPdfContent(var fragment: String, var pdfPath: String, var pdfName: String, var pagePosition: Int, var isUpdated: Boolean)
