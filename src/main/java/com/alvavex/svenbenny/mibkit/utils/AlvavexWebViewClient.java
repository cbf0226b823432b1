/*
 * Intercepts every navigation in a WebView and routes it by URL scheme or prefix. Custom schemes
 * become EventBus events or external intents. Two login redirect URLs are parsed into
 * LoginPreferences, and other URLs are loaded in the same view. Because shouldOverrideUrlLoading
 * always returns true, the WebView never navigates on its own, and only the final branches call
 * loadUrl. The constructor's checkAdditionalUrl flag, position and block id decide whether a
 * loaded URL is saved to the search preferences or recorded in the shared AlvaVexSingletonManager
 * URL list under a "blockId-position" key.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alvavex.svenbenny.mibkit.events.InternalLinkEvent;
import com.alvavex.svenbenny.mibkit.events.JumpEvent;
import com.alvavex.svenbenny.mibkit.events.MediaEvent;
import com.alvavex.svenbenny.mibkit.events.PopupEvent;
import com.alvavex.svenbenny.mibkit.events.TriggerEvent;
import com.alvavex.svenbenny.mibkit.model.LogOutEvent;

import de.greenrobot.event.EventBus;

public class AlvavexWebViewClient extends WebViewClient {

    /**
     * Not known to be an Activity, so every intent started from it carries FLAG_ACTIVITY_NEW_TASK,
     * which Android requires when starting an activity from a non-Activity context.
     */
    public final Context mContext;
    /**
     * This prefix is matched with startsWith rather than equality, so any scheme beginning with
     * this text takes the external-viewer branch; the other prefixes are compared
     * case-insensitively against the whole scheme.
     */
    public static final String PREFIX_OPENWINDOW = "openwindow";
    public static final String PREFIX_POPUP = "popup";
    public static final String PREFIX_MEDIA = "media";
    public static final String PREFIX_INTERNAL = "internal";
    public static final String PREFIX_JUMP = "jump";
    public static final String PREFIX_TRIGGER = "trigger";
    public static final String PREFIX_MAIL_TO = "mailto";
    public static final String PREFS_PAN_AMERICANO_SEARCH_FILE = "search_file";//filename for shared preferences
    public static final String PREFS_PAN_AMERICANO_SEARCHED_DATA = "searched_data";//tag name in this file
    /**
     * Created once in the constructor and reused; only the mCheckAdditionalUrl branch writes
     * through it.
     */
    public SharedPreferences.Editor mEditor;
    public SharedPreferences mSharedPreferences;
    /**
     * Only the value 1 enables the branch that saves URLs to the search preferences and checks for
     * a revoke request; any other value sends ordinary URLs to the default branch.
     */
    public int mCheckAdditionalUrl = 0;
    /**
     * Position half of the URL-list key; -1 means the position held by AlvaVexSingletonManager is
     * used instead.
     */
    public int mPosition = 0;
    /**
     * Block half of the URL-list key; a null id is concatenated as the text "null".
     */
    public String mBlockId = null;
    /**
     * The login and OAuth prefixes are compared with startsWith on the raw URL, and only after
     * every scheme check has failed.
     */
    public static final String LOGIN_PAGE_REDIRECT_URL = "mibapp://initialpage/login/";
    public static final String LOGIN_PAGE_REDIRECT_URL_ACCESS_REVOKED = "https://test-login.vendor.example/";
    public static final String OAUTH_LOGIN_PAGE_REDIRECT_URL = "com.example.catalog://auth";
    public LoginPreferences mLoginPreferences;

    /**
     * Opens the private search preferences file and builds the login preference store once, so
     * every URL handled by this instance shares them.
     */
    public AlvavexWebViewClient(Context context, int checkAdditionalUrl, int position, String blockId) {
        mContext = context;
        mSharedPreferences = context.getSharedPreferences(PREFS_PAN_AMERICANO_SEARCH_FILE,
                Context.MODE_PRIVATE);
        mEditor = mSharedPreferences.edit();
        mLoginPreferences = new LoginPreferences(mContext);
        mCheckAdditionalUrl = checkAdditionalUrl;
        mPosition = position;
        mBlockId = blockId;
    }

    @Override
    public void onPageFinished(final WebView view, String url) {
        // Calls onViewEnteredSafeZone(true) in the page after every finished load, including pages
        // loaded by the fallback branches below; the page itself must define that function.
        view.loadUrl("javascript:onViewEnteredSafeZone(true)");
        super.onPageFinished(view, url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // For a URL without a scheme, getScheme() returns null. Every scheme branch checks for
        // null before comparing, so such URLs fall through to the string-prefix branches.
        Uri uri = Uri.parse(url);
        if (uri.getScheme() != null && uri.getScheme().startsWith(PREFIX_OPENWINDOW)) {
            // Everything from the first occurrence of "http" onward is treated as the real address
            // and handed to an external viewer; if that text never appears, the URL is swallowed
            // with no action.
            if (url.indexOf("http") < 0) {
                return true;
            }
            String URL = url.substring(url.indexOf("http"));
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(URL));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        } else if (uri.getScheme() != null && uri.getScheme().equalsIgnoreCase(PREFIX_POPUP)) {
            String path = uri.getSchemeSpecificPart().substring(2);
            String[] pathSplit = path.split("/");
            PopupEvent event = new PopupEvent();
            event.mPopup = pathSplit[0];
            if (pathSplit.length > 1 && pathSplit[1] != null) {
                event.mAction = pathSplit[1];
            }
            EventBus.getDefault().post(event);
        } else if (uri.getScheme() != null && uri.getScheme().equalsIgnoreCase(PREFIX_MEDIA)) {
            // Same layout as popup: the first path segment is the media id and an optional second
            // segment is the action; further segments are ignored.
            String path = uri.getSchemeSpecificPart().substring(2);
            String[] pathSplit = path.split("/");
            MediaEvent event = new MediaEvent();
            event.mMediaId = pathSplit[0];
            if(pathSplit.length > 1 && pathSplit[1] != null) {
                event.mAction = pathSplit[1];
            }
            EventBus.getDefault().post(event);
        } else if (uri.getScheme() != null && uri.getScheme().equalsIgnoreCase(PREFIX_INTERNAL)) {
            // Everything after the leading "//" becomes the destination, including any further
            // slashes.
            String path = uri.getSchemeSpecificPart().substring(2);
            InternalLinkEvent event = new InternalLinkEvent();
            event.mDestination = path;
            EventBus.getDefault().post(event);
        } else if (uri.getScheme() != null && uri.getScheme().equalsIgnoreCase(PREFIX_JUMP)) {
            String url2 = uri.toString();
            String path = uri.toString().substring(url2.indexOf("/") + 1, url2.length());
            JumpEvent event = new JumpEvent();
            event.mPath = path;
            EventBus.getDefault().post(event);
        } else if (uri.getScheme() != null && uri.getScheme().equalsIgnoreCase(PREFIX_TRIGGER)) {
            // The trigger id is all text after the leading "//", unsplit.
            String triggerId = uri.getSchemeSpecificPart().substring(2);
            TriggerEvent event = new TriggerEvent();
            event.mTriggerId = triggerId;
            EventBus.getDefault().post(event);
        } else if (uri.getScheme() != null && uri.getScheme().equalsIgnoreCase(PREFIX_MAIL_TO)) {
            Uri emailUri = uri;
            String adressUrlPrefix= "//";
            // A mailto written with "//" after the colon is rebuilt as scheme, colon and address,
            // so ACTION_SENDTO gets the plain form; other mailto URLs pass through unchanged.
            if (uri.getSchemeSpecificPart().startsWith(adressUrlPrefix)){
                emailUri = Uri.parse(uri.getScheme() + ":" + uri.getSchemeSpecificPart().substring(2));    
            }
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
            emailIntent.setData(emailUri);
            // The chooser lets the user pick a mail app; the NEW_TASK flag goes on the chooser
            // because that is the intent actually started.
            Intent intent = Intent.createChooser(emailIntent, "Send mail...");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        } else if (url.startsWith(LOGIN_PAGE_REDIRECT_URL)) {
            // Without a "?", indexOf returns -1 and the whole URL becomes the parameter string.
            // Parameters are read by position, not by name, and an empty query stores nothing.
            String urlParamSubstr = url.substring(url.indexOf("?") + 1);
            if(!urlParamSubstr.isEmpty()) {
                String[] urlParamSubstrList = urlParamSubstr.split("&");
                //session token
                if(urlParamSubstrList.length > 0) {
                    // A first parameter lacking "=" is skipped, but the later parameters are still
                    // read.
                    String[] sessionTokenStringArr = urlParamSubstrList[0].split("=");
                    if (sessionTokenStringArr.length > 1) {
                        String key = sessionTokenStringArr[0];
                        String sessionToken = sessionTokenStringArr[1];
                        mLoginPreferences.saveSessionTokenKey(key);
                        mLoginPreferences.saveSessionToken(sessionToken);
                    }
                    //user role
                    if (urlParamSubstrList.length > 1) {
                        String[] userRoleStringArr = urlParamSubstrList[1].split("=");
                        if (userRoleStringArr.length > 1) {
                            String key = userRoleStringArr[0];
                            String role = userRoleStringArr[1];
                            mLoginPreferences.saveUserRole(role);
                        }
                    }
                    //mib count
                    if(3 < urlParamSubstrList.length ) {
                        String[] mibCountTokenStringArr = urlParamSubstrList[3].split("=");
                        if (mibCountTokenStringArr.length > 0) {
                            String key = mibCountTokenStringArr[0];
                            if (1 < mibCountTokenStringArr.length) {
                                String mibCount = mibCountTokenStringArr[1];
                                if (mibCount.length() > 0) {
                                    mLoginPreferences.saveMibCount(Integer.parseInt(mibCount));
                                }
                            }
                        }
                    }

                    //vertical count
                    if(4 < urlParamSubstrList.length ) {
                        String[] verticalCountTokenStringArr = urlParamSubstrList[4].split("=");
                        if (verticalCountTokenStringArr.length > 0) {
                            String key = verticalCountTokenStringArr[0];
                            if (1 < verticalCountTokenStringArr.length) {
                                String verticalCount = verticalCountTokenStringArr[1];
                                if (verticalCount.length() > 0) {
                                    mLoginPreferences.saveVerticalCount(Integer.parseInt(verticalCount));
                                }
                            }
                        }
                    }

                    //mibPushesLeft
                    if(5 < urlParamSubstrList.length ) {
                        String[] mibLeftCountTokenStringArr = urlParamSubstrList[5].split("=");
                        if (mibLeftCountTokenStringArr.length > 0) {
                            String key = mibLeftCountTokenStringArr[0];
                            if (1 < mibLeftCountTokenStringArr.length) {
                                String mibLeftCount = mibLeftCountTokenStringArr[1];
                                if (mibLeftCount.length() > 0) {
                                    mLoginPreferences.saveMibPushesLeft(Integer.parseInt(mibLeftCount));
                                }
                            }
                        }
                    }

                    // expiry date
                    if(6 < urlParamSubstrList.length ) {
                        String[] expiryTokenStringArr = urlParamSubstrList[6].split("=");
                        if (expiryTokenStringArr.length > 0) {
                            String key = expiryTokenStringArr[0];
                            if (1 < expiryTokenStringArr.length) {
                                String expiryDate = expiryTokenStringArr[1];
                                if (expiryDate.length() > 0) {
                                    // The expiry is parsed as a long, while the other counts are
                                    // parsed as int.
                                    mLoginPreferences.saveTrialExpiryDate(Long.parseLong(expiryDate));
                                }
                            }
                        }
                    }

                    // ad frequency count
                    if(7 < urlParamSubstrList.length ) {
                        String[] adFrequencyTokenStringArr = urlParamSubstrList[7].split("=");
                        if (adFrequencyTokenStringArr.length > 0) {
                            String key = adFrequencyTokenStringArr[0];
                            if (1 < adFrequencyTokenStringArr.length) {
                                String adFrequency = adFrequencyTokenStringArr[1];
                                if (adFrequency != null && adFrequency.length() > 0) {
                                    mLoginPreferences.saveAdFrequencyCount(Integer.parseInt(adFrequency));
                                }
                            }
                        }
                    }
                }

                // Set whenever the query string is non-empty, even if no individual value was
                // saved.
                mLoginPreferences.saveExitLogin(true);
            }
        } else if (url.startsWith(OAUTH_LOGIN_PAGE_REDIRECT_URL)) {
            // Only the first parameter is used, whatever its name: "code=xyz&state=1" saves "xyz"
            // as the OAuth code and then raises the OAuth exit flag.
            String urlParamSubstr = url.substring(url.indexOf("?") + 1);
            if(!urlParamSubstr.isEmpty()) {
                String[] urlParamSubstrList = urlParamSubstr.split("&");
                //auth code
                if (urlParamSubstrList.length > 0) {
                    String[] authCodeStringArr = urlParamSubstrList[0].split("=");
                    if (authCodeStringArr.length > 1) {
                        String key = authCodeStringArr[0];
                        String authCode = authCodeStringArr[1];
                        // save auth code to preferences
                        mLoginPreferences.saveOauthCode(authCode);
                        // set the flag to true
                        mLoginPreferences.saveOauthExitLogin(true);
                    }
                }
            }
        } else if(mCheckAdditionalUrl == 1){//if url needs to be open in webview
            // Written before the revoke check, so the preference holds the last URL seen here even
            // when it triggers a logout; commit() writes synchronously.
            mEditor.putString(PREFS_PAN_AMERICANO_SEARCHED_DATA, url);//save post url to search
            mEditor.commit();

            String toDeleteKey = "deleted";
            Uri parsedUrl = Uri.parse(url);
            String deletedStr = parsedUrl.getQueryParameter(toDeleteKey);

            // getQueryParameter decodes the value, and only the exact lowercase text "true" counts
            // as a revoke request.
            if(deletedStr != null && deletedStr.length() > 0 &&  deletedStr.equals("true")){//to check if user requsted a revoke
                //remove all session credentials
                mLoginPreferences.removeSessionToken();
                mLoginPreferences.removeSessionTokenKey();

                // On a revoke both session token entries are cleared first, then LogOutEvent is
                // posted; the URL itself is not loaded.
                LogOutEvent event = new LogOutEvent();
                event.enable = true;
                EventBus.getDefault().post(event);
            } else {
                view.loadUrl(url);
            }

        } else {
            // A URL containing this text anywhere raises the revoke-issues flag and posts the
            // plain string "revokeIssues" on the bus; the URL is still loaded afterwards.
            if (url.contains("contact_brand_admin")) {
                mLoginPreferences.saveRevokeIssues(true);
                EventBus.getDefault().post("revokeIssues");
            }

            view.loadUrl(url);//use same webview and load the url

            // Records the URL under a key such as "b7-2" for block "b7" at position 2, removing
            // any earlier entry for that key first. If both this position and the singleton's are
            // -1, the URL is loaded but not recorded.
            if (mPosition != -1) {
                // Remove existing same key from map
                if (!AlvaVexSingletonManager.getInstance().getUrlList().isEmpty()) {
                    AlvaVexSingletonManager.getInstance().getUrlList().remove(mBlockId + "-" + mPosition);
                }

                // Add URL into the url list
                AlvaVexSingletonManager.getInstance().addToUrlList(mBlockId + "-" + mPosition, url);
            } else {
                // Fall back to the position stored in the singleton
                if (AlvaVexSingletonManager.getInstance().getPosition() != -1) {
                    // Remove existing same key from map
                    if (!AlvaVexSingletonManager.getInstance().getUrlList().isEmpty()) {
                        // The singleton's position is read again for both the remove and the add,
                        // so both calls use the same key only if it does not change in between.
                        AlvaVexSingletonManager.getInstance().getUrlList().remove(mBlockId + "-" + AlvaVexSingletonManager.getInstance().getPosition());
                    }

                    // Add URL into the url list
                    AlvaVexSingletonManager.getInstance().addToUrlList(mBlockId + "-" + AlvaVexSingletonManager.getInstance().getPosition(), url);
                }
            }
        }

        // Returning true for every URL keeps the WebView from navigating by itself; only the
        // explicit loadUrl calls above show a new page.
        return true;
    }
}
