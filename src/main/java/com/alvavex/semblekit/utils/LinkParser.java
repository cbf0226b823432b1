package com.alvavex.semblekit.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.alvavex.semblekit.InternalLinkEvent;
import com.alvavex.semblekit.activities.PageTransition;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LinkParser {
    /**
     * Returns null for any other scheme. The prefix checks are case-sensitive, so "SMS:" also
     * gives null.
     */
    public static Intent createIntent(String url) {
        Intent intent = null;
        Uri data = Uri.parse(url);

        if (url.startsWith("sms:")) {
            intent = new Intent(Intent.ACTION_SENDTO, data);
            String query = data.getQuery();
            if (query != null) {
                // The lazy group takes the body value up to the first & or the end of the query:
                // the query body=Hi&x=1 gives an sms_body of Hi.
                Matcher matcher = Pattern.compile("body=(.+?)(?:&|$)").matcher(query);
                if (matcher.find()) {
                    intent.putExtra("sms_body", matcher.group(1));
                }
            }
        } else if (url.startsWith("mailto:")) {
            intent = new Intent(Intent.ACTION_SENDTO, data);
        } else if (url.startsWith("tel:")) {
            intent = new Intent(Intent.ACTION_VIEW, data);
        }

        return intent;
    }


    public static InternalLinkEvent getInternalLinkEvent(String url, String issueRootFileName,Activity activity) {

        Uri data = Uri.parse(url);
        // Without a non-empty link parameter there is no target page, so the method returns null.
        // For a query of link=p2&transition=fade, the page id is p2 and fade is handed to
        // PageTransition.getTransition.
        String pageId = data.getQueryParameter("link");
        if (TextUtils.isEmpty(pageId)) {
            return null;
        }

        String transitionType = data.getQueryParameter("transition");
        int transition = PageTransition.getTransition(transitionType);

        return new InternalLinkEvent(pageId, transition, issueRootFileName, activity);
    }


    /**
     * The match is a case-sensitive prefix test, and a null url throws.
     */
    public static boolean isInternal(String url) {
        return  url.startsWith("internal://");
    }
}
