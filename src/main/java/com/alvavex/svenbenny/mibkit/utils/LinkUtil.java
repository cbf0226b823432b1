/*
 * Classifies a link by its scheme and acts on it: getType maps the scheme to a TYPE constant, and
 * handle switches on that constant to either post an event object on the default EventBus or start
 * an Android activity. Jump, popup, media, internal and trigger links become events whose fields
 * are cut from the link text. Mail, YouTube, phone and SMS links open activities instead. Scheme
 * matching ignores case.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.alvavex.svenbenny.mibkit.events.InternalLinkEvent;
import com.alvavex.svenbenny.mibkit.events.JumpEvent;
import com.alvavex.svenbenny.mibkit.events.MediaEvent;
import com.alvavex.svenbenny.mibkit.events.PopupEvent;
import com.alvavex.svenbenny.mibkit.events.TriggerEvent;

import de.greenrobot.event.EventBus;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses and handles incoming links (defined as {@link Uri}s) depending on the
 * link scheme.
 * 
 */
public class LinkUtil {

  // Link schemes
  public static final String SCHEME_JUMP = "jump";
  public static final String SCHEME_POPUP = "popup";
  public static final String SCHEME_MEDIA = "media";
  public static final String SCHEME_INTERNAL = "internal";
  public static final String SCHEME_MAILTO = "mailto";
  public static final String SCHEME_HTTP = "http";
  public static final String SCHEME_HTTPS = "https";
  public static final String SCHEME_TRIGGER = "trigger";
  public static final String SCHEME_YOUTUBE = "youtube";
  public static final String SCHEME_TEL = "tel";
  public static final String SCHEME_SMS = "sms";
  public static final String SCHEME_SHARE = "share";

  // Scheme types
  public static final int TYPE_UNKNOWN = 0;
  public static final int TYPE_JUMP = 1;
  public static final int TYPE_POPUP = 2;
  public static final int TYPE_MEDIA = 3;
  public static final int TYPE_INTERNAL = 4;
  public static final int TYPE_MAILTO = 5;
  public static final int TYPE_HTTP = 6;
  public static final int TYPE_HTTPS = 7;
  public static final int TYPE_TRIGGER = 8;
  public static final int TYPE_YOUTUBE = 9;
  public static final int TYPE_TEL = 10;
  public static final int TYPE_SMS = 11;
  public static final int TYPE_SHARE = 12;

  /**
   * Determine link type from the scheme.
   * 
   * @param uri link URI
   * @return scheme type.
   */
  public static int getType(String uri) {
    // Uri.parse does not validate its input, so any string yields a Uri and the same scheme rules
    // apply.
    return getType(Uri.parse(uri));
  }

  /**
   * Determine link type from the scheme.
   * 
   * @param uri link URI
   * @return Scheme type.
   */
  public static int getType(Uri uri) {
    // A link with no scheme gives null here, so every equalsIgnoreCase test fails and the link is
    // unknown unless it starts with a slash.
    String scheme = uri.getScheme();
    // A link starting with "/" is treated as a jump as well
    if (SCHEME_JUMP.equalsIgnoreCase(scheme) || (uri.toString().startsWith("/"))) {
      return TYPE_JUMP;
    } else if (SCHEME_POPUP.equalsIgnoreCase(scheme)) {
      return TYPE_POPUP;
    } else if (SCHEME_MEDIA.equalsIgnoreCase(scheme)) {
      return TYPE_MEDIA;
    } else if (SCHEME_INTERNAL.equalsIgnoreCase(scheme)) {
      return TYPE_INTERNAL;
    } else if (SCHEME_MAILTO.equalsIgnoreCase(scheme)) {
     
      return TYPE_MAILTO;
      
    } else if (SCHEME_HTTP.equalsIgnoreCase(scheme)) {
      return TYPE_HTTP;
    } else if (SCHEME_HTTPS.equalsIgnoreCase(scheme)) {
      return TYPE_HTTPS;
    } else if (SCHEME_TRIGGER.equalsIgnoreCase(scheme)) {
      return TYPE_TRIGGER;
    } else if (SCHEME_YOUTUBE.equalsIgnoreCase(scheme)) {
      return TYPE_YOUTUBE;
    } else if (SCHEME_TEL.equalsIgnoreCase(scheme)) {
      return TYPE_TEL;
    } else if (SCHEME_SMS.equalsIgnoreCase(scheme)) {
      return TYPE_SMS;
    } else if (SCHEME_SHARE.equalsIgnoreCase(scheme)) {
      return TYPE_SHARE;
    }
    return TYPE_UNKNOWN;
  }

  /**
   * Handle link by posting an event or starting an activity that identifies
   * the action needed.
   * 
   * @param uri the URI to handle.
   * @param context current context.
   * @return true if the link was handled.
   */
  public static boolean handle(Uri uri, Context context) {
    int type = getType(uri);
    String[] elements;

    String path;
    switch (type) {
      case TYPE_JUMP:
        path = uri.toString();
        String tempPath;
        if (uri.getScheme() != null) {
          tempPath = uri.toString().substring(path.indexOf("/")+1, path.length());
        } else {
          tempPath = path;
        }
        
        JumpEvent jumpEvent = new JumpEvent();
        jumpEvent.mPath = tempPath;
        EventBus.getDefault().post(jumpEvent);
        break;
      case TYPE_POPUP:
        // The scheme-specific part is expected to begin with //; a part shorter than two
        // characters makes substring(2) throw.
        path = uri.getSchemeSpecificPart().substring(2); // trim leading //
        elements = path.split("/"); // id/action
        PopupEvent popupEvent = new PopupEvent();
        popupEvent.mPopup = elements[0];
        if (elements.length > 1 && elements[1] != null) {
          popupEvent.mAction = elements[1];
        }
        EventBus.getDefault().post(popupEvent);
        break;
      case TYPE_MEDIA:
        path = uri.getSchemeSpecificPart().substring(2); // trim leading //
        elements = path.split("/"); // id/action
        MediaEvent mediaEvent = new MediaEvent();
        mediaEvent.mMediaId = elements[0];
        if (elements.length > 1 && elements[1] != null) {
          mediaEvent.mAction = elements[1];
        }
        EventBus.getDefault().post(mediaEvent);
        break;
      case TYPE_INTERNAL:
        path = uri.getSchemeSpecificPart().substring(2);
        InternalLinkEvent internalLinkEvent = new InternalLinkEvent();
        // The whole remainder after //, slashes included, becomes the destination.
        internalLinkEvent.mDestination = path;
        EventBus.getDefault().post(internalLinkEvent);
        break;
        
      case TYPE_MAILTO:
        Uri emailUri = uri;
        if (uri.getSchemeSpecificPart().startsWith("//")) {
          // Remove leading slashes after "mailto:"
          emailUri = Uri.parse(uri.getScheme() + ":" + uri.toString().substring(9));
        }
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(emailUri);
        Intent chooserIntent = Intent.createChooser(emailIntent, "Send mail...");
        // NEW_TASK is needed when the context is not an activity, and every activity started here
        // sets it.
        chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooserIntent);

        break;
      case TYPE_TRIGGER:
        path = uri.getSchemeSpecificPart().substring(2);
        TriggerEvent triggerEvent = new TriggerEvent();
        // As with internal links, everything after // becomes the trigger id.
        triggerEvent.mTriggerId = path;
        EventBus.getDefault().post(triggerEvent);
        break;
      // The first eight characters, the length of youtube:, are dropped and the rest is parsed as
      // the URI to view.
      case TYPE_YOUTUBE:
        // Don't try to handle, just call
        Intent youtubeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri.toString().substring(8)));
        youtubeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(youtubeIntent);
        break;
      case TYPE_TEL:
        // Don't try to handle, just call
        Intent telIntent = new Intent(Intent.ACTION_VIEW, uri);
        telIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(telIntent);
        break;
      case TYPE_SMS:
        // Don't try to handle, just call
        Intent smsIntent = new Intent(Intent.ACTION_SENDTO, uri);
        smsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Add pre-filled text
        String query = uri.getQuery();
        // For example, a query of body=hello puts hello in the sms_body extra; without a query or
        // a body parameter the SMS opens with no prefilled text.
        if (query != null) {
          Pattern p = Pattern.compile("body=(.+)(?:&|$)");
          Matcher matcher = p.matcher(query);
          if (matcher.find()) {
            smsIntent.putExtra("sms_body", matcher.group(1));
          }
        }
        context.startActivity(smsIntent);
        break;
      default:
        // Reached for HTTP, HTTPS, SHARE and unknown links, which have no case above; nothing is
        // posted or started.
        return false;
    }
    // Every handled case, whether it posted an event or started an activity, reports true.
    return true;
  }
  
}
