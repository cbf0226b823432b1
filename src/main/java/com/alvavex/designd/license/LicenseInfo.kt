/*
 * Pairs the license list with the templates that their license_template keys look up.
 */
package com.alvavex.designd.license

public class LicenseInfo(var templates: Map<String, LicenseTemplate>, var licenses: List<License>)
