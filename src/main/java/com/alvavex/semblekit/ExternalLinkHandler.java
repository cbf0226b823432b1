package com.alvavex.semblekit;

import android.content.Intent;

/**
 * Lets the host screen take an outgoing intent (phone, e-mail, sms) before the page starts it.
 */
public interface ExternalLinkHandler {

    /**
     * @return true when the host handled the intent and the page must not start it.
     */
    boolean onExternalIntent(Intent intent);
}
