/*
 * Carries one flag on the logout event; enable starts false.
 */
package com.alvavex.svenbenny.mibkit.model;

/**
 * The session was revoked from the web; enable true makes the activity restart without it.
 */
public class LogOutEvent {

    public boolean enable = false;
}
