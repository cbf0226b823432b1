/*
 * Models one tappable region of an issue page and carries out the action its link describes. Link
 * URI, type, trigger, geometry, share targets and analytics identifiers sit in public fields with
 * accessors. getView builds a plain view; for Tap triggers it fades the highlight colour and calls
 * trigger 200 ms later. trigger first checks the shared trigger-action and help-state singletons,
 * then, from the URI's text and LinkUtil's verdict, opens a local PDF, downloads or shares a URL
 * or file, or shows a web or external viewer. Most paths record a database row through
 * saveAnalyticsEvents or checkAnalyticsEvent, and writeToParcel and readFromParcel must keep the
 * same field order.
 */
package com.alvavex.svenbenny.mibkit.model;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.alvavex.svenbenny.mibkit.activities.AlvaVexSharePreviewActivity;
import com.alvavex.svenbenny.mibkit.activities.WebViewActivity;
import com.alvavex.svenbenny.mibkit.db.tables.VerticalEvents;
import com.alvavex.svenbenny.mibkit.events.AnalyticsEvent;
import com.alvavex.svenbenny.mibkit.events.LongPressEvent;
import com.alvavex.svenbenny.mibkit.events.AlvaVexAnalyticsEvents;
import com.alvavex.svenbenny.mibkit.eventsTracker.IssueIdFromPath;
import com.alvavex.svenbenny.mibkit.eventsTracker.PushEventInDB;
import com.alvavex.svenbenny.mibkit.utils.CheckHelpMibStateSingleton;
import com.alvavex.svenbenny.mibkit.utils.ClickableAreaTriggerActionState;
import com.alvavex.svenbenny.mibkit.utils.LinkUtil;
import com.alvavex.svenbenny.mibkit.utils.LogUtils;
import com.alvavex.svenbenny.mibkit.utils.MIBUtils;
import com.alvavex.svenbenny.mibkit.utils.AlvaVexDownloadFile;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

/*
 * An area of the issue which has a link which can be followed when the user
 * taps in that area.
 */
public class ClickableAreaBlock extends AbstractBlockItem {

    /**
     * Chosen by getClickableAreaTypeFromString from a numeric string: 0 gives INTERNAL and any
     * other number EXTERNAL. In trigger, only INTERNAL sends remote links to the in-app
     * WebViewActivity; EXTERNAL or an unset null value hands them to an outside viewer.
     */
    public enum ClickableAreaType {
        INTERNAL, EXTERNAL;

        ClickableAreaType() {
        }
    }

    /**
     * Parsed case-insensitively by getClickableAreaTriggerFromString. Only Tap makes getView
     * attach click and long-press listeners; None, Visible, Hidden or null leave the returned view
     * without them.
     */
    public enum ClickableAreaTrigger {
        None, Tap, Visible, Hidden;
        ClickableAreaTrigger() {

        }

    }

    /**
     * Stays null until set; toString prints null as external, and the INTERNAL checks in trigger
     * treat null like EXTERNAL.
     */
    public ClickableAreaType mClickableAreaType = null;
    /**
     * Has no default, so a block built by the no-argument constructor has a null trigger and gets
     * no tap handling in getView.
     */
    public ClickableAreaTrigger mTrigger;
    /**
     * Passed into each WebViewActivity bundle built from a non-empty link or a share URL; the HTML
     * path at the end of trigger passes false instead.
     */
    public boolean mAllowExternalBrowser = false;
    /**
     * Picks preview screens over share sheets: true opens WebViewActivity,
     * AlvaVexSharePreviewActivity or the PDF download, false sends the link or file to the system
     * share chooser.
     */
    public boolean mPreview = false;

    /**
     * Scaled position and size sit beside their unscaled counterparts; nothing in this class
     * converts between the two sets, so whoever fills the block sets both. Within this class they
     * are read only by accessors, toString and the parcel methods.
     */
    public int mX = 0;
    public int mY = 0;
    public int mXWithoutScaling = 0;
    public int mYWithoutScaling = 0;
    public int mHeight = 0;
    public int mWidth = 0;
    public int mHeightWithoutScaling = 0;
    public int mWidthWithoutScaling = 0;
    /**
     * Zero means no tap feedback: onClick animates only a non-zero colour, fading it to 0 over
     * 2000 ms.
     */
    public int mHighlightColor = 0;
    public String mId = null;
    /**
     * Sent as the issue parameter of the EventBus AnalyticsEvent; the database rows use an id
     * derived from mMibPath instead.
     */
    public String mIssueGuid;
    /**
     * Read only for links whose LinkUtil type is 12: a valid URL ending in a .pdf segment is
     * downloaded, and any other value ending in .pdf is appended to the vertical asset path and
     * previewed.
     */
    public String mCustomSharePath = null;
    /**
     * Used as the link when the string form of mUri is empty, and stored as the url of every
     * analytics row while non-null.
     */
    public String mShareUrl = null;
    public String mVerticalId;
    /**
     * Source for the issue id that IssueIdFromPath derives for each database analytics row.
     */
    public String mMibPath;
    /**
     * Relative name joined to mVerticalAssetPath when mUri is empty and no share URL is set.
     */
    public String mShareFile;
    /**
     * Prefix joined to file names by plain string concatenation with no separator added, so
     * "/assets/" + "doc.pdf" gives "/assets/doc.pdf" but "/assets" + "doc.pdf" gives
     * "/assetsdoc.pdf". It is also passed to WebViewActivity for remote PDFs.
     */
    public String mVerticalAssetPath;

    public String getMibPath() {
        return mMibPath;
    }

    public void setMibPath(String mibPath) {
        mMibPath = mibPath;
    }

    public void setVerticalId(String verticalId) {
        this.mVerticalId = verticalId;
    }

    public String getVerticalId() {
        return mVerticalId;
    }

    public ClickableAreaType getClickableAreaType() {
        return mClickableAreaType;
    }

    public void setClickableAreaType(ClickableAreaType ClickableAreaType) {
        this.mClickableAreaType = ClickableAreaType;
    }

    public int getX() {
        return mX;
    }

    public void setX(int x) {
        this.mX = x;
    }

    public int getY() {
        return mY;
    }

    public void setY(int y) {
        this.mY = y;
    }

    public int getHeight() {
        return mHeight;
    }

    public void setHeight(int height) {
        this.mHeight = height;
    }

    public int getWidth() {
        return mWidth;
    }

    public void setWidth(int width) {
        this.mWidth = width;
    }

    public int getHeightWithoutScaling() {
        return mHeightWithoutScaling;
    }

    public void setHeightWithoutScaling(int heightWithoutScaling) {
        this.mHeightWithoutScaling = heightWithoutScaling;
    }

    public int getWidthWithoutScaling() {
        return mWidthWithoutScaling;
    }

    public void setWidthWithoutScaling(int widthWithoutScaling) {
        this.mWidthWithoutScaling = widthWithoutScaling;
    }

    public int getHighlightColor() {
        return mHighlightColor;
    }

    public void setHighlightColor(int color) {
        this.mHighlightColor = color;
    }

    public int getXWithoutScaling() {
        return mXWithoutScaling;
    }

    public void setXWithoutScaling(int xWithoutScaling) {
        this.mXWithoutScaling = xWithoutScaling;
    }

    public int getYWithoutScaling() {
        return mYWithoutScaling;
    }

    public void setYWithoutScaling(int yWithoutScaling) {
        this.mYWithoutScaling = yWithoutScaling;
    }

    public ClickableAreaTrigger getTrigger() {
        return mTrigger;
    }

    public void setTrigger(ClickableAreaTrigger trigger) {
        this.mTrigger = trigger;
    }

    public boolean isAllowExternalBrowser() {
        return mAllowExternalBrowser;
    }

    public void setAllowExternalBrowser(boolean allowExternalBrowser) {
        this.mAllowExternalBrowser = allowExternalBrowser;
    }

    public boolean isPreview() {
        return mPreview;
    }

    public void setPreview(boolean preview) {
        this.mPreview = preview;
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        this.mId = id;
    }

    public String getCustomSharePath() {
        return mCustomSharePath;
    }

    public void setCustomSharePath(String customSharePath) {
        this.mCustomSharePath = customSharePath;
    }

    public void setIssueGuid(String issueGuid) {
        mIssueGuid = issueGuid;
    }

    public String getShareUrl() {
        return mShareUrl;
    }

    public void setShareUrl(String url) {
        mShareUrl = url;
    }

    /**
     * Wraps the intent in a system chooser with the given title. setFlags replaces the chooser's
     * flags with FLAG_ACTIVITY_NEW_TASK, which Android requires when the context starting it is
     * not an Activity.
     */
    private Intent intentInfo(Intent intent, String title){

        Intent chooser = Intent.createChooser(intent, title);
        chooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return chooser;
    }

    public String getPathToVerticalAssets() {
        return mVerticalAssetPath;
    }

    public void setPathToVerticalAssets(String path) {
        mVerticalAssetPath = path;
    }

    public String getShareFile(){
        return mShareFile;
    }

    public void setShareFile(String file) {
        mShareFile = file;
    }

    // Convert from a filesystem file to a secured URI so that starting activities with the URI works
    private Uri getFileUri(Context context, Uri fileUri, File theFile){

        if (Build.VERSION.SDK_INT >= 24) {
            return FileProvider.getUriForFile(context, context.getPackageName() + ".provider", theFile);
        } else
            return fileUri;
    }

    /**
     * Runs the block's action, and the order of the tests matters. A mailto link goes to LinkUtil
     * first. An existing local file ending in .pdf opens in a viewer. An empty URI string falls
     * back to the share URL, then the share file. Any other URI goes to LinkUtil and, if
     * unhandled, is dispatched by LinkUtil.getType. A null mUri, inherited from the parent block,
     * does nothing.
     */
    public void trigger(final Context context) {
        LogUtils.d("ClickableArea", "I was triggered! " + toString());

        // Runs before the gate below reads the shared name, value and read flag.
        ClickableAreaTriggerActionState.init(context);

        // Nothing happens while a trigger name/value pair is set and not yet read, unless the help MIB state is active
        if (ClickableAreaTriggerActionState.getName() == null
                || TextUtils.isEmpty(ClickableAreaTriggerActionState.getName())
                || ClickableAreaTriggerActionState.getName().length() <= 0
                || ClickableAreaTriggerActionState.getValue() == null
                || TextUtils.isEmpty(ClickableAreaTriggerActionState.getValue())
                || ClickableAreaTriggerActionState.getValue().length() <= 0
                || ClickableAreaTriggerActionState.getName().equals(ClickableAreaTriggerActionState.getValue())
                || ClickableAreaTriggerActionState.getReadValue() == 1
                || CheckHelpMibStateSingleton.Instance().getState() == 1) {
            //Verify Uri Contents
            if (mUri != null) {
                // Handled before the File check below: LinkUtil opens it and checkAnalyticsEvent
                // logs an external row for the mailto scheme, with no EventBus post.
                if (mUri.toString().startsWith("mailto")) {
                    LinkUtil.handle(mUri, context);
                    checkAnalyticsEvent(context);
                } else {
                    // f stays null when the URI has no path, so the PDF test fails and the code
                    // moves on.
                    File f = null;

                    if (mUri.getPath() != null) {
                        f = new File(mUri.getPath());
                    }

                    //If Internal Open PDF
                    if (mUri.toString().endsWith(".pdf") && !mUri.toString().startsWith("http") && (f != null && f.exists())) {
                        try {
                            Intent intentOpenSharedFile = new Intent(Intent.ACTION_VIEW);
                            Uri shareFileUri;

                            shareFileUri = getFileUri(context, Uri.fromFile(f), f);

                            intentOpenSharedFile.setDataAndType(shareFileUri, "application/pdf");
                            intentOpenSharedFile.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            intentOpenSharedFile.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
                            // The read grant on the inner intent lets the chosen viewer open the
                            // FileProvider URI, and the chooser itself gets NEW_TASK.
                            Intent intent = Intent.createChooser(intentOpenSharedFile, "Open File");
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            // Caught when no activity accepts the chooser intent; the user sees a
                            // toast and nothing else happens.
                            Toast.makeText(context, "Please install PDF reader.", Toast.LENGTH_LONG).show();
                        }
                    } else if (TextUtils.isEmpty(mUri.toString())) {
                        // These three tests come down to a non-empty share URL; without one, the
                        // share file is tried.
                        if (getShareUrl() != null && !TextUtils.isEmpty(getShareUrl()) && getShareUrl().length() > 0) {
                            //Verify 'mShareUrl' Contents
                            if (URLUtil.isValidUrl(getShareUrl())) {
                                String getExtension = getShareUrl().substring(getShareUrl().lastIndexOf(".") + 1);

                                //If Share Link points to a PDF
                                if (getExtension.equals("pdf")) {
                                    if (isPreview() || mUri.toString().startsWith("http")) {
                                        // Takes the last path segment, e.g. report.pdf, and places
                                        // it in share_pdf under the app's external Downloads
                                        // folder.
                                        String fileName = getShareUrl().substring(getShareUrl().lastIndexOf('/') + 1, getShareUrl().length());
                                        File mSaveFilePdf = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/share_pdf/" + fileName);

                                        // An earlier copy causes the whole share_pdf folder to be
                                        // removed, not just that file; a failed delete is only
                                        // logged and the download still starts.
                                        if (mSaveFilePdf.exists()) {
                                            String pdfDirectory = FilenameUtils.getPath(mSaveFilePdf.getPath());
                                            File deleteFileDirectory = new File(pdfDirectory);
                                            if (deleteFileDirectory.exists()) {
                                                try {
                                                    FileUtils.deleteDirectory(deleteFileDirectory);
                                                } catch (IOException e) {
                                                    e.printStackTrace();
                                                    LogUtils.e("ClickableArea", e.getMessage());
                                                }
                                            }
                                        }

                                        // AlvaVexDownloadFile is started as an activity with the
                                        // target path and source URL, and the action is recorded
                                        // as an internal clickable-area row.
                                        Intent intentDownload = new Intent(context, AlvaVexDownloadFile.class);
                                        intentDownload.putExtras(AlvaVexDownloadFile.createBundle(mSaveFilePdf.getPath(), getShareUrl()));
                                        intentDownload.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        context.startActivity(intentDownload);
                                        saveAnalyticsEvents(context, false, true);
                                    } else {
                                        // Outside preview, the URL itself is shared as plain text
                                        // through a chooser and logged as external.
                                        Intent sendIntent = new Intent(Intent.ACTION_SEND);
                                        sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        sendIntent.setType("text/plain");
                                        sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Sharing Pdf Link");
                                        sendIntent.putExtra(Intent.EXTRA_TEXT, mShareUrl);
                                        Intent ext_chooser = intentInfo(sendIntent, "Share URL using...");
                                        ext_chooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        context.startActivity(ext_chooser);
                                        saveAnalyticsEvents(context, true, false);
                                    }
                                } else {
                                    // For non-PDF share URLs, preview opens the URL in
                                    // WebViewActivity; otherwise it is shared as text, as in the
                                    // PDF case above.
                                    if (isPreview()) {
                                        Intent intentWebViewActivity = new Intent(context, WebViewActivity.class);
                                        intentWebViewActivity.putExtras(WebViewActivity.createBundle(getShareUrl(), mAllowExternalBrowser, true));
                                        intentWebViewActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        context.startActivity(intentWebViewActivity);
                                        saveAnalyticsEvents(context, false, true);
                                    } else {
                                        Intent sendIntent = new Intent(Intent.ACTION_SEND);
                                        sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        sendIntent.setType("text/plain");
                                        sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Sharing Link");
                                        sendIntent.putExtra(Intent.EXTRA_TEXT, mShareUrl);
                                        Intent ext_chooser = intentInfo(sendIntent, "Share URL using...");
                                        ext_chooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        context.startActivity(ext_chooser);
                                        saveAnalyticsEvents(context, true, false);
                                    }
                                }
                            }

                            //Analytics Push Event
                            final AnalyticsEvent analyticsEvent = new AnalyticsEvent();
                            // Posted whenever the share URL is non-empty, even when isValidUrl
                            // rejected it and no activity started; the link parameter is the share
                            // URL.
                            analyticsEvent.mEventDescription = "Link Area";
                            analyticsEvent.mParameters.put("issue", mIssueGuid);
                            analyticsEvent.mParameters.put("link", getShareUrl());
                            EventBus.getDefault().post(analyticsEvent);
                        } else if (getShareFile() != null && !TextUtils.isEmpty(getShareFile()) && getShareFile().length() > 0) {
                            // Plain concatenation; see mVerticalAssetPath for how the separator
                            // must be supplied.
                            final String sharePdfPath = getPathToVerticalAssets() + getShareFile();

                            // Preview passes the path with a null second argument to
                            // AlvaVexSharePreviewActivity; otherwise shareFile picks a MIME type
                            // from the name. No EventBus event is posted on this path.
                            if (isPreview()) {
                                Intent intentAlvaVexSharePreviewActivity = new Intent(context, AlvaVexSharePreviewActivity.class);
                                intentAlvaVexSharePreviewActivity.putExtras(AlvaVexSharePreviewActivity.createBundle(sharePdfPath, null));
                                intentAlvaVexSharePreviewActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(intentAlvaVexSharePreviewActivity);
                                saveAnalyticsEvents(context, false, true);
                            } else {
                                shareFile(context, sharePdfPath);
                                saveAnalyticsEvents(context, true, false);
                            }
                        }
                    } else {
                        // LinkUtil tries the URI first, and its boolean result decides between the
                        // type-based dispatch below and the HTML fallback in the else branch.
                        boolean isHandled = LinkUtil.handle(mUri, context);

                        // Runs whether or not LinkUtil handled the link; the paths below call
                        // saveAnalyticsEvents separately.
                        checkAnalyticsEvent(context);

                        if (!isHandled) {
                            // Only types 6, 7 and 12 can lead to an action below; other types
                            // reach the final EventBus post with nothing opened.
                            int typeUri = LinkUtil.getType(mUri);

                            if (typeUri == 6 || typeUri == 7) {
                                //If remote pdf
                                if (mUri.toString().endsWith(".pdf") && mUri.toString().startsWith("http")) {
                                    // packageName is set only on the type 7 external path, and
                                    // only then is startActivity wrapped in the fallback retry.
                                    Intent Gmail = null;
                                    String packageName = null;

                                    //If Internal
                                    if (mClickableAreaType == ClickableAreaType.INTERNAL) {
                                        // INTERNAL remote PDFs open in WebViewActivity with the
                                        // longer bundle, which also receives the vertical asset
                                        // path.
                                        Gmail = new Intent(context, WebViewActivity.class);
                                        Gmail.putExtras(WebViewActivity.createBundle(mUri.toString(), mAllowExternalBrowser, false, true, true, getPathToVerticalAssets()));
                                        saveAnalyticsEvents(context, false, true);

                                        //If External
                                    } else {
                                        //Prefer the Google Docs PDF viewer when installed
                                        if (typeUri == 6) {
                                            // Without that package installed, the VIEW intent is
                                            // left for Android to resolve to any handler.
                                            Gmail = new Intent(Intent.ACTION_VIEW, mUri);

                                            if (isAppInstalled(context, "com.google.android.apps.docs")) {
                                                Gmail.setComponent(ComponentName.unflattenFromString("com.google.android.apps.docs/" + "com.google.android.apps.viewer.PdfViewerActivity"));
                                            }
                                            Gmail.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
                                            saveAnalyticsEvents(context, true, false);
                                        } else {
                                            // Type 7 is pinned to one browser package and records
                                            // packageName, so a missing browser leads to the retry
                                            // below.
                                            Gmail = new Intent(Intent.ACTION_VIEW, mUri);
                                            Gmail.setPackage("com.android.chrome");
                                            Gmail.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
                                            saveAnalyticsEvents(context, true, false);
                                            packageName = "com.android.chrome";
                                        }
                                    }

                                    // Added after the branches so every variant, including the
                                    // WebViewActivity one, can start from a non-Activity context.
                                    Gmail.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    if (packageName != null) {
                                        try {
                                            context.startActivity(Gmail);
                                        } catch (ActivityNotFoundException ex) {
                                            // check for any alternative option that can handle it
                                            if (MIBUtils.isKindle()) {
                                                // On ActivityNotFoundException the intent is retried
                                                // once: with another package on devices that
                                                // MIBUtils.isKindle reports, otherwise with no
                                                // package so any app that views the URI can take it.
                                                Gmail.setPackage("com.amazon.cloud9");
                                                context.startActivity(Gmail);
                                            } else {
                                                Gmail.setPackage(null);
                                                context.startActivity(Gmail);
                                            }
                                        }
                                    } else {
                                        context.startActivity(Gmail);
                                    }

                                    //Any other link
                                } else {
                                    // Covers type 6 or 7 links that are not http PDFs: INTERNAL
                                    // opens WebViewActivity with the short bundle, and anything
                                    // else gets an ACTION_VIEW intent.
                                    Intent Gmail= null;

                                    //If Internal
                                    if (mClickableAreaType == ClickableAreaType.INTERNAL) {
                                        Gmail = new Intent(context, WebViewActivity.class);
                                        Gmail.putExtras(WebViewActivity.createBundle(mUri.toString(), mAllowExternalBrowser, false));
                                        saveAnalyticsEvents(context, false, true);

                                        //If External = Link
                                    } else {
                                        Gmail = new Intent(Intent.ACTION_VIEW, mUri);
                                        Gmail.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
                                        saveAnalyticsEvents(context, true, false);
                                    }

                                    Gmail.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    context.startActivity(Gmail);
                                }
                            }

                            // IF Sharing PDF
                            if (typeUri == 12
                                    && !TextUtils.isEmpty(getCustomSharePath())
                                    && getCustomSharePath().length() > 0
                                    && getCustomSharePath() != null) {

                                //IF Sharing = External
                                if (URLUtil.isValidUrl(getCustomSharePath())) {
                                    String CmPath = getCustomSharePath();
                                    String filename = CmPath.substring(CmPath.lastIndexOf('/') + 1, CmPath.length());
                                    String getExtension = filename.substring(filename.lastIndexOf(".") + 1);

                                    if (getExtension.equals("pdf")) {
                                        // Same clear-then-download sequence as the share URL path:
                                        // an existing copy removes the whole share_pdf folder
                                        // first.
                                        File mSaveFilePdf = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/share_pdf/" + filename);
                                        if (mSaveFilePdf.exists()) {

                                            String pdfDirectory = FilenameUtils.getPath(mSaveFilePdf.getPath());
                                            File deleteFileDirectory = new File(pdfDirectory);

                                            if (deleteFileDirectory.exists()) {
                                                try {
                                                    FileUtils.deleteDirectory(deleteFileDirectory);
                                                } catch (IOException e) {
                                                    e.printStackTrace();
                                                    LogUtils.e("ClickableArea", e.getMessage());
                                                }
                                            }
                                        }

                                        Intent intent = new Intent(context, AlvaVexDownloadFile.class);
                                        intent.putExtras(AlvaVexDownloadFile.createBundle(mSaveFilePdf.getPath(), getCustomSharePath()));
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        context.startActivity(intent);
                                        saveAnalyticsEvents(context, false, true);
                                    }

                                    //IF Sharing PDF = 'Internal'
                                } else {
                                    // A custom path that is not a URL is treated as a relative
                                    // asset file; only a pdf extension opens the preview screen,
                                    // and other extensions do nothing.
                                    String getExtension = getCustomSharePath().substring(getCustomSharePath().lastIndexOf(".") + 1);
                                    if (getExtension.equals("pdf")) {

                                        Intent intentAlvaVexSharePreviewActivity = new Intent(context, AlvaVexSharePreviewActivity.class);
                                        intentAlvaVexSharePreviewActivity.putExtras(AlvaVexSharePreviewActivity.createBundle(getPathToVerticalAssets() + getCustomSharePath(), null));
                                        intentAlvaVexSharePreviewActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        context.startActivity(intentAlvaVexSharePreviewActivity);
                                        saveAnalyticsEvents(context, false, true);
                                    }
                                }
                            }
                        } else {
                            // Reached when LinkUtil reported the link handled; .html and .htm
                            // links are then also opened in WebViewActivity with external browsing
                            // disabled.
                            if (mUri.toString().endsWith(".html") || mUri.toString().endsWith(".htm")) {
                                Intent intentWebViewActivity = new Intent(context, WebViewActivity.class);
                                intentWebViewActivity.putExtras(WebViewActivity.createBundle(mUri.toString(), false, false, true));
                                intentWebViewActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(intentWebViewActivity);
                                saveAnalyticsEvents(context, false, true);
                            }
                        }

                        //Analytics Push Event
                        final AnalyticsEvent analyticsEvent = new AnalyticsEvent();
                        // Posted for every URI reaching this branch, handled or not and whatever
                        // was opened, with the URI text as the link.
                        analyticsEvent.mEventDescription = "Link Area";
                        analyticsEvent.mParameters.put("issue", mIssueGuid);
                        analyticsEvent.mParameters.put("link", mUri.toString());
                        EventBus.getDefault().post(analyticsEvent);
                    }
                }
            }
        }
    }

    /**
     * Returns true when the package manager knows the package; NameNotFoundException is the only
     * failure mapped to false.
     */
    public boolean isAppInstalled (Context context, String packageName) {
        try {
            context.getPackageManager().getApplicationInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Writes one analytics row. Each caller passes exactly one flag as true. If both were set, the
     * internal id would win because it is assigned second; with neither, setAnalytics_event_id is
     * never called.
     */
    private void saveAnalyticsEvents(Context context, boolean isExternal, boolean isInternal) {
        VerticalEvents verticalEvents = new VerticalEvents();
        AlvaVexAnalyticsEvents eventIds = new AlvaVexAnalyticsEvents();

        if (isExternal) {
            verticalEvents.setAnalytics_event_id(eventIds.getEventId("External clickable area"));
        }

        if (isInternal) {
            verticalEvents.setAnalytics_event_id(eventIds.getEventId("Internal clickable area"));
        }

        if (mShareUrl != null) {
            verticalEvents.setUrl(mShareUrl);
        }

        // The issue id comes from the MIB path, not mIssueGuid, and the vertical id is copied as
        // is.
        verticalEvents.setIssue_id(IssueIdFromPath.getIssueID(getMibPath()));
        verticalEvents.setVertical_id(getVerticalId());

        PushEventInDB.getInstance().insertInDB(context, verticalEvents);
    }

    /**
     * Logs by URI scheme alone, case-insensitively: internal gives an internal row, and the six
     * listed schemes give an external row. Other schemes such as http or file, a null scheme and a
     * null mUri record nothing.
     */
    private void checkAnalyticsEvent(Context context) {
        if (mUri != null && mUri.getScheme() != null) {
            if (mUri.getScheme().equalsIgnoreCase("internal")) {
                VerticalEvents verticalEvent = new VerticalEvents();
                AlvaVexAnalyticsEvents eventIds = new AlvaVexAnalyticsEvents();
                verticalEvent.setAnalytics_event_id(eventIds.getEventId("Internal clickable area"));
                if (mShareUrl != null) {
                    verticalEvent.setUrl(mShareUrl);
                }
                verticalEvent.setIssue_id(IssueIdFromPath.getIssueID(getMibPath()));
                verticalEvent.setVertical_id(getVerticalId());
                PushEventInDB.getInstance().insertInDB(context, verticalEvent);
            } else if (mUri.getScheme().equalsIgnoreCase("mailto")
                    || mUri.getScheme().equalsIgnoreCase("youtube")
                    || mUri.getScheme().equalsIgnoreCase("tel")
                    || mUri.getScheme().equalsIgnoreCase("sms")
                    || mUri.getScheme().equalsIgnoreCase("share")
                    || mUri.getScheme().equalsIgnoreCase("trigger")) {
                VerticalEvents verticalEvent = new VerticalEvents();
                AlvaVexAnalyticsEvents eventIds = new AlvaVexAnalyticsEvents();
                verticalEvent.setAnalytics_event_id(eventIds.getEventId("External clickable area"));
                if (mShareUrl != null) {
                    verticalEvent.setUrl(mShareUrl);
                }
                verticalEvent.setIssue_id(IssueIdFromPath.getIssueID(getMibPath()));
                verticalEvent.setVertical_id(getVerticalId());
                PushEventInDB.getInstance().insertInDB(context, verticalEvent);
            }
        }
    }

    /**
     * Shares a local file through the system chooser. The MIME family is guessed from the file
     * name, and every branch converts the path with getFileUri and grants read access before
     * starting.
     */
    private void shareFile(Context context, String filename) {
        File f = new File(filename);

        Uri filePath;
        Uri shareFileUri;

        filePath = Uri.fromFile(f);
        // Null when the extension is unknown, which makes all four flags false and sends the file
        // down the generic branch. For report.pdf the guess is application/pdf, so isPdf is true.
        String ext = URLConnection.guessContentTypeFromName(filename);
        boolean isImage = (ext != null && ext.startsWith("image"));
        boolean isVideo = (ext != null && ext.startsWith("video"));
        boolean isAudio = (ext != null && ext.startsWith("audio"));
        boolean isPdf   = (ext != null && ext.endsWith("pdf"));

        Intent imageIntent = new Intent(Intent.ACTION_SEND);
        imageIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        imageIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        String title = "Share ";
        // Checked in this order, so a type matching more than one test takes the first: PDF,
        // video, audio, image, then anything else.
        if (isPdf) {
            // Share PDF
            imageIntent.setType("application/pdf");
            shareFileUri = getFileUri(context, filePath, f);
            imageIntent.putExtra(Intent.EXTRA_SUBJECT, "Sharing Pdf Content");
            imageIntent.putExtra(Intent.EXTRA_STREAM, shareFileUri);
            title += "Pdf using...";
            context.startActivity(intentInfo(imageIntent, title));
        } else if (isVideo) {
            // Share Video
            imageIntent.setType("video/*");
            shareFileUri = getFileUri(context, filePath, f);
            imageIntent.putExtra(Intent.EXTRA_STREAM, shareFileUri);
            title += "Video using...";
            context.startActivity(intentInfo(imageIntent, title));
        } else if (isAudio) {
            // Share Audio
            imageIntent.setType("audio/*");
            shareFileUri = getFileUri(context, filePath, f);
            imageIntent.putExtra(Intent.EXTRA_STREAM, shareFileUri);
            title += "Audio using...";
            context.startActivity(intentInfo(imageIntent, title));
        } else if (isImage) {
            // Share Image
            imageIntent.setType("image/jpeg");
            // Every image subtype is announced as image/jpeg, so a .png file is shared with that
            // type too.
            shareFileUri = getFileUri(context, filePath, f);
            imageIntent.putExtra(Intent.EXTRA_STREAM, shareFileUri);
            title += "Image using...";
            context.startActivity(intentInfo(imageIntent, title));
        } else {
            // Share any other file
            imageIntent.setType("file/*");
            // The generic fallback also carries EXTRA_STREAM, with a "Share File using..." title.
            shareFileUri = getFileUri(context, filePath, f);
            imageIntent.putExtra(Intent.EXTRA_STREAM, shareFileUri);
            title += "File using...";
            context.startActivity(intentInfo(imageIntent, title));
        }
    }

    /**
     * Builds a fresh ClickableAreaView on each call; the listeners close over this block, so the
     * delayed trigger uses the block's field values at the time it runs.
     */
    @Override
    public View getView(final Context context) {

        final ClickableAreaView v = new ClickableAreaView(context);

        if (LogUtils.LOG) {
            // Tint the area so it is visible while logging is enabled
            v.setBackgroundColor(0x22ff0000);
        }

        // Only Tap areas react to touch; other triggers return a bare view.
        if (mTrigger == ClickableAreaTrigger.Tap) {
            v.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    //Animate Color
                    if (getHighlightColor() != 0){
                        // The highlight starts at the stored colour and fades to 0, fully
                        // transparent, over 2000 ms.
                        int colorStart = getHighlightColor();
                        int endColor = 0;
                        animateBetweenColors(view, colorStart, endColor, 2000);
                    }

                    // The action runs 200 ms after the tap, while the fade is still going. The
                    // Handler is created on the thread running onClick, the main thread for view
                    // clicks, so trigger runs there too.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Prefers a context set on the view through setContext; the context
                            // given to getView is the fallback when none was set.
                            if (v.getViewContext() != null) {
                                trigger(v.getViewContext());
                            } else {
                                trigger(context);
                            }
                        }
                    }, 200);
                }
            });

            //Long Press Listener
            v.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Posts a LongPressEvent for other subscribers; returning true consumes the
                    // press, so no click, and hence no trigger, follows it.
                    EventBus.getDefault().post(new LongPressEvent());
                    return true;
                }
            });
        }

        return v;
    }

    //Animate Color
    public static void animateBetweenColors (final View view, int colorStart, int endColor, int duration) {
        // ArgbEvaluator interpolates alpha, red, green and blue separately between the two
        // colours, and each frame writes the result into one reused ColorDrawable set as the
        // background.
        ValueAnimator colorAnim = ValueAnimator.ofObject(new ArgbEvaluator(), colorStart, endColor);

        colorAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            // Created once per animation and recoloured on every update instead of allocating a
            // drawable per frame.
            private ColorDrawable drawable = new ColorDrawable(colorStart);

            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                drawable.setColor((int) animator.getAnimatedValue());
                view.setBackgroundDrawable(drawable);
            }
        });
        // A negative duration keeps ValueAnimator's default length; zero is passed through.
        if (duration >= 0) {
            colorAnim.setDuration(duration);
        }
        colorAnim.start();
    }

    /**
     * Null input gives null. Otherwise the string must parse as an int: "0" gives INTERNAL, "1" or
     * "-2" gives EXTERNAL, and text such as "tap" makes Integer.valueOf throw
     * NumberFormatException to the caller.
     */
    public static ClickableAreaType getClickableAreaTypeFromString(String clickableAreaTypeString) {
        ClickableAreaType clickableAreaType = null;

        if (null != clickableAreaTypeString) {
            int typeValue = Integer.valueOf(clickableAreaTypeString).intValue();

            if (0 == typeValue) {
                clickableAreaType = ClickableAreaType.INTERNAL;
            } else {
                clickableAreaType = ClickableAreaType.EXTERNAL;
            }
        }

        return clickableAreaType;
    }

    /**
     * Matches none, tap, visible and hidden in any case, so "TAP" gives Tap. Null or any other
     * text yields null, which getView treats like a non-Tap trigger.
     */
    public static ClickableAreaTrigger getClickableAreaTriggerFromString(String clickableAreaTriggerString) {
        ClickableAreaTrigger clickableAreaTrigger = null;

        if (null != clickableAreaTriggerString) {
            if (clickableAreaTriggerString.equalsIgnoreCase("none")) {
                clickableAreaTrigger = ClickableAreaTrigger.None;
            } else if (clickableAreaTriggerString.equalsIgnoreCase("tap")) {
                clickableAreaTrigger = ClickableAreaTrigger.Tap;
            } else if (clickableAreaTriggerString.equalsIgnoreCase("visible")) {
                clickableAreaTrigger = ClickableAreaTrigger.Visible;
            } else if (clickableAreaTriggerString.equalsIgnoreCase("hidden")) {
                clickableAreaTrigger = ClickableAreaTrigger.Hidden;
            }
        }

        return clickableAreaTrigger;
    }

    @Override
    public String toString() {
        // Debug text logged at the start of trigger; fields print as stored, with null strings
        // shown as null.
        String result = "[type: ";

        // Any type other than INTERNAL, null included, is printed as external.
        result = result.concat((mClickableAreaType == ClickableAreaType.INTERNAL ? "internal" : "external"));
        result = result.concat("], ");

        result = result.concat("allowExternalBrowser: " + mAllowExternalBrowser + ", ");

        result = result.concat("preview: " + mPreview + ", ");

        result = result.concat("shareUrl: " + mShareUrl + ", ");

        result = result.concat("x: " + mX + ", y: " + mY + ", height: " + mHeight + ", width: " + mWidth + ", ");

        result = result.concat("xWithoutScaling: " + mXWithoutScaling + ", yWithoutScaling: " + mYWithoutScaling + ", heightWithoutScaling: " + mHeightWithoutScaling  + ", widthWithoutScaling: " + mWidthWithoutScaling + ", ");

        result = result.concat("uri: " + mUri + ", trigger: " + mTrigger + ", highlightColor: " + mHighlightColor);

        return result;
    }


    /**
     * No file descriptors are written, so no special content flags are reported.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the fields in a fixed order that readFromParcel replays exactly; inserting, removing
     * or reordering a write needs the same change there. Only the fields written here survive the
     * round trip.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(mUri, flags);
        // readFromParcel expects each enum as a presence byte, followed by its constant name when
        // that byte is positive.
        MIBUtils.checkAndWriteEnum(mClickableAreaType, dest);
        MIBUtils.checkAndWriteEnum(mTrigger, dest);
        // Booleans travel as one byte, 1 or 0, and the read side tests for a value above zero.
        dest.writeByte((byte) (mAllowExternalBrowser ? 1 : 0));
        dest.writeByte((byte) (mPreview ? 1 : 0));
        dest.writeInt(mX);
        dest.writeInt(mY);
        dest.writeInt(mXWithoutScaling);
        dest.writeInt(mYWithoutScaling);
        dest.writeInt(mHeight);
        dest.writeInt(mWidth);
        dest.writeInt(mHeightWithoutScaling);
        dest.writeInt(mWidthWithoutScaling);
        dest.writeString(mId);
        dest.writeInt(mHighlightColor);
        dest.writeString(mIssueGuid);
        dest.writeString(mCustomSharePath);
        dest.writeString(mShareUrl);
    }

    public ClickableAreaBlock() {
        super();
    }

    /**
     * Used by CREATOR to rebuild a block: the parent is built with no arguments, and then every
     * written field comes from the parcel.
     */
    public ClickableAreaBlock(Parcel in) {
        super();
        readFromParcel(in);
    }

    private void readFromParcel(Parcel in) {
        // Uri's class loader is supplied so the parcelled Uri can be instantiated.
        mUri = in.readParcelable(Uri.class.getClassLoader());

        // valueOf needs the exact constant name, such as "INTERNAL" or "Tap"; a name not in the
        // enum throws IllegalArgumentException.
        mClickableAreaType = in.readByte() > 0 ? ClickableAreaType.valueOf(in.readString()) : null;
        mTrigger = in.readByte() > 0 ? ClickableAreaTrigger.valueOf(in.readString()) : null;
        mAllowExternalBrowser = in.readByte() > 0 ? true : false;
        mPreview = in.readByte() > 0 ? true : false;
        mX = in.readInt();
        mY = in.readInt();
        mXWithoutScaling = in.readInt();
        mYWithoutScaling = in.readInt();
        mHeight = in.readInt();
        mWidth = in.readInt();
        mHeightWithoutScaling = in.readInt();
        mWidthWithoutScaling = in.readInt();
        mId = in.readString();
        mHighlightColor = in.readInt();
        mIssueGuid = in.readString();
        mCustomSharePath = in.readString();
        mShareUrl = in.readString();
    }

    /**
     * Required by Parcelable so Android can recreate blocks, and arrays of them, from parcels.
     */
    public static final Parcelable.Creator<ClickableAreaBlock> CREATOR = new Parcelable.Creator<ClickableAreaBlock>() {
        @Override
        public ClickableAreaBlock createFromParcel(Parcel source) {
            return new ClickableAreaBlock(source);
        }

        @Override
        public ClickableAreaBlock[] newArray(int size) {
            return new ClickableAreaBlock[size];
        }
    };

    //A clickable area view that can carry its own context.
    public class ClickableAreaView extends View {

        /**
         * Separate from View.getContext(). It stays null until setContext is called, and while it
         * is null the tap handler falls back to the context given to getView.
         */
        public Context context;

        public ClickableAreaView(Context context) {
            this(context, null);
        }

        public ClickableAreaView(Context context, AttributeSet attrs) {
            this(context, attrs, 0);
        }

        public ClickableAreaView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }

        /**
         * Delegates unchanged to View.callOnClick, which runs the click listener that getView sets
         * for Tap areas.
         */
        @Override
        public boolean callOnClick() {
            return super.callOnClick();
        }

        public Context getViewContext() {
            return context;
        }

        public void setContext(Context context) {
            this.context = context;
        }
    }
}
