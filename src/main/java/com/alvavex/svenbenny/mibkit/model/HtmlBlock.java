/*
 * Builds a configured WebView for one content block and chooses what it loads. A local PDF opens
 * in a bundled pdf.js viewer and a remote PDF is handed to a download helper. A URL cached in a
 * shared singleton under "blockId-position" replaces the block's own URI, and with additional
 * parameters on, a saved search URL or the session-token URL is used instead. getView sets
 * mWebView and the preference fields, so the lifecycle, notify and refresh methods act only after
 * it has run. Touches pass through a GestureDetector that posts EventBus tap events, then a
 * listener decides whether the parent may intercept.
 */
package com.alvavex.svenbenny.mibkit.model;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.alvavex.svenbenny.mibkit.events.LongPressEvent;
import com.alvavex.svenbenny.mibkit.events.SingleTapEvent;
import com.alvavex.svenbenny.mibkit.utils.ChromeClient;
import com.alvavex.svenbenny.mibkit.utils.LoginPreferences;
import com.alvavex.svenbenny.mibkit.utils.MIBUtils;
import com.alvavex.svenbenny.mibkit.utils.AlvaVexDownloadFileUtils;
import com.alvavex.svenbenny.mibkit.utils.AlvaVexSingletonManager;
import com.alvavex.svenbenny.mibkit.utils.AlvavexWebViewClient;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.Map;

/**
 * {@link AbstractBlockItem} implementation for displaying a web resource inside
 * a {@link WebView}.
 * 
 */
public class HtmlBlock extends AbstractBlockItem {

	/**
	 * Bit flag to set transparent background.
	 */
	public static final int TRANSPARENCY_FLAG_BACKGROUND = 0x1;

	/**
	 * No special {@link HtmlBlock} configuration
	 */
	public static final int TRANSPARENCY_FLAG_NONE = 0x0;

	/**
	 * Loading a javascript: URL runs the call inside the current page instead of navigating away
	 * from it.
	 */
	public static final String JS_INSIDE = "javascript:onViewEnteredInside(true)";
	public static final String JS_OUTSIDE = "javascript:onViewEnteredOutside(true)";
	public static final String JS_SAFEZONE = "javascript:onViewEnteredSafeZone(true)";
	/**
	 * getView compares this with == against TRANSPARENCY_FLAG_BACKGROUND, so the background is
	 * cleared only when the value is exactly 0x1.
	 */
	public int mTransparencyFlag = 0;
	/**
	 * When 1, getView and refreshView load a saved search URL or the URI with the session token
	 * instead of the normal routing. The value is also passed on to the WebViewClient.
	 */
	public int mAllowAdditionalParameters = 0;
	/**
	 * Recreated on every getView call; the touch listener asks it before doing any other handling.
	 */
	public GestureDetector mGestureDetector;
	/**
	 * Read on every touch, so changing it through setBlockTouch takes effect without rebuilding
	 * the view.
	 */
	public boolean mBlockTouch = false;
	public WebView mWebView = null;
	// Sharedpreference for searched file
	public static final String PREFS_PAN_AMERICANO_SEARCH_FILE = "search_file";
	/**
	 * Key whose stored string, when non-empty, getView loads in place of the session-token URL.
	 */
	public static final String PREFS_PAN_AMERICANO_SEARCHED_DATA = "searched_data";
	public SharedPreferences mSharedPreferences;
	/**
	 * Set in getView only when the key exists; otherwise it keeps its previous value, initially
	 * null.
	 */
	public String mSearchedValue = null;
	public LoginPreferences mLoginPreferences;
	/**
	 * When set, used instead of the getView context to create the WebView, and passed as-is to
	 * ChromeClient even when null.
	 */
	public Activity mActivity = null;
	/**
	 * Download destination for remote PDFs; while null, a remote PDF URI loads nothing at all.
	 */
	public String mMibAssetsPath = null;
	/**
	 * -1 means unset and skips the cached-URL lookup; together with mBlockId it forms the
	 * singleton key, e.g. block "b7" at position 3 gives "b7-3".
	 */
	public int mPosition = -1;
	public String mBlockId = null;
	/**
	 * Turns on wide viewport with overview mode and, like mResizeOnRotate, makes getView wrap the
	 * WebView in a display-sized, centered layout.
	 */
	public boolean mScalePageToFit = false;
	public boolean mResizeOnRotate = false;

	/**
	 * Static <code>CREATOR</code> used for {@link HtmlBlock}, See
	 * {@link Parcelable}.
	 */
	public static final Parcelable.Creator<HtmlBlock> CREATOR = new Parcelable.Creator() {
		@Override
		public Object createFromParcel(Parcel source) {
			// Delegates to the Parcel constructor, which reads the fields in the same order
			// writeToParcel wrote them.
			return new HtmlBlock(source);
		}

		@Override
		public Object[] newArray(int size) {
			return new HtmlBlock[size];
		}
	};

	/**
	 * Creates a new {@link HtmlBlock} object.
	 */
	public HtmlBlock() {
		super();
	}

	/**
	 * Creates a new {@link HtmlBlock} object, from the given {@link Parcel}.
	 * 
	 * @param source
	 *            The {@link Parcel} to read the object's data from.
	 */
	public HtmlBlock(Parcel source) {
		super();
		readFromParcel(source);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * @return The {@link HtmlBlock}'s flag for {@link WebView} transparency,
	 *         corresponding to one of the following constants:
	 *         <ul>
	 *         <li>{@link #TRANSPARENCY_FLAG_BACKGROUND}: Transparent background
	 *         set.</li>
	 *         <li>{@link #TRANSPARENCY_FLAG_NONE}: No special
	 *         {@link HtmlBlock} configuration.</li>
	 *         </ul>
	 */
	public int getTransparencyFlag() {
		return mTransparencyFlag;
	}

	public int getAllowAdditionalParameters() {
		return mAllowAdditionalParameters;
	}

	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	@Override
	public View getView(Context context) {
		if (mActivity != null) {
			mWebView = new WebView(this.mActivity);
		} else {
			mWebView = new WebView(context);
		}
		// mUri must be non-null before getView, because its string, path and scheme are read
		// throughout this method.
		final String originUrl = mUri.toString();
		// Mode 0 is a private preferences file; a value stored there under
		// PREFS_PAN_AMERICANO_SEARCHED_DATA overrides the normal URL.
		mSharedPreferences = context.getSharedPreferences(
				PREFS_PAN_AMERICANO_SEARCH_FILE, 0);
		mLoginPreferences = new LoginPreferences(context);
		if (mSharedPreferences.contains(PREFS_PAN_AMERICANO_SEARCHED_DATA)) {
			mSearchedValue = mSharedPreferences.getString(
					PREFS_PAN_AMERICANO_SEARCHED_DATA, null);
		}
		
		// JavaScript, DOM storage and pinch zoom without on-screen buttons are enabled for every
		// block, whatever it loads.
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setAllowFileAccess(true);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setDisplayZoomControls(false);
		webSettings.setSupportZoom(true);
		webSettings.setPluginState(WebSettings.PluginState.ON);
		webSettings.setDomStorageEnabled(true);
		if (mUri.toString().substring(mUri.toString().lastIndexOf(".") + 1)
				.equals("pdf")
				&& (!mUri.getScheme().equals("http")
						&& !mUri.getScheme().equals("https") && !mUri
						.getScheme().equals("www"))) {
			webSettings.setAllowFileAccessFromFileURLs(true);
			webSettings.setAllowUniversalAccessFromFileURLs(true);
			mWebView.addJavascriptInterface(new WebAppInterface(context),
					"AndroidPDF");
		} else {
			// Every other URI keeps file URLs from reading other files or origins.
			webSettings.setAllowFileAccessFromFileURLs(false);
			webSettings.setAllowUniversalAccessFromFileURLs(false);
		}
		webSettings.setSupportMultipleWindows(true);
		mWebView.setWebChromeClient(new ChromeClient(this.mActivity, mWebView));
		// The WebViewClient gets the parameter flag, position and block ID, the same values that
		// drive the URL choice below.
		mWebView.setWebViewClient(new AlvavexWebViewClient(context,
				mAllowAdditionalParameters, mPosition, mBlockId));
		if (mTransparencyFlag == TRANSPARENCY_FLAG_BACKGROUND) {
			mWebView.setBackgroundColor(0x00000000);
			mWebView.setBackground(null);
			mWebView.setBackgroundResource(0);
		}
		mGestureDetector = new GestureDetector(context, new GestureListener());
		// Decides whether the parent may intercept touches (e.g. for paging).
		mWebView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The detector consumes every double tap and single tap-ups on remote PDFs; a
				// consumed event returns here and never reaches the WebView.
				if (mGestureDetector.onTouchEvent(event)) {
					return true;
				}
				// When blocked, the WebView still receives the event, but the listener returns
				// false and the parent is allowed to intercept.
				if (mBlockTouch)
				{
					mWebView.requestDisallowInterceptTouchEvent(false);
					v.onTouchEvent(event);
					return false;
				}
				else
				{
					// Otherwise the parent may not intercept on pages whose original URL contains
					// either marker string, on drags over an image, or on any PDF URI. All other
					// content lets the parent intercept. The WebView always handles the event
					// itself.
					WebView.HitTestResult hr = ((WebView) v).getHitTestResult();
					if(((mWebView.getOriginalUrl() != null))
							&& ((mWebView.getOriginalUrl().contains("get_user_specific_issue.panamericano")) 
							|| (mWebView.getOriginalUrl().contains("fromMIB"))))
					{
						mWebView.requestDisallowInterceptTouchEvent(true);
					}
					else if ((event.getActionMasked()==MotionEvent.ACTION_MOVE) && (hr.getType() == WebView.HitTestResult.IMAGE_TYPE)) { 
						mWebView.requestDisallowInterceptTouchEvent(true);
						} 
					else if ((mUri.toString().substring(mUri.toString().lastIndexOf(".") + 1)
						.equals("pdf"))) {
						mWebView.requestDisallowInterceptTouchEvent(true); 
					} 
					else {
						mWebView.requestDisallowInterceptTouchEvent(false);
						}
					return v.onTouchEvent(event);
				}
			}
		});

		// Lays the page out at its full width and loads it zoomed out so that width fits the view.
		if (mScalePageToFit) {
			webSettings.setUseWideViewPort(true);
			webSettings.setLoadWithOverviewMode(true);
		}
		// With additional parameters, a non-empty saved search URL wins. Otherwise the URI is
		// loaded with the stored token under its stored key name. If either the key or the token
		// is missing or empty, nothing is loaded.
		if (mAllowAdditionalParameters == 1) {
			if (mSearchedValue != null
					&& !TextUtils.isEmpty(mSearchedValue)
					&& mSearchedValue.length() > 0) {
				mWebView.loadUrl(mSearchedValue);
			}else{
				if (mLoginPreferences.getSessionTokenKey() != null
						&& mLoginPreferences.getSessionTokenKey().length() > 0
						&& mLoginPreferences.getSessionToken() != null
						&& mLoginPreferences.getSessionToken().length() > 0) {
					HashMap<String, String> postEntries = new HashMap<String, String>();
					postEntries.put(mLoginPreferences.getSessionTokenKey(),
							mLoginPreferences.getSessionToken());
					mWebView.loadUrl(MIBUtils.addPostEntriesToUrl(originUrl,
							postEntries));
				}
			}
		}else {
			if (mUri.toString()
					.substring(mUri.toString().lastIndexOf(".") + 1)
					.equals("pdf")
					&& (!mUri.getScheme().equals("http")
							&& !mUri.getScheme().equals("https") && !mUri
							.getScheme().equals("www"))) {
				mWebView.loadUrl("file:///android_asset/pdfjs/web/viewer.html?file="
						+ mUri.getPath());
			}else if (mUri.toString()
					.substring(mUri.toString().lastIndexOf(".") + 1)
					.equals("pdf")
					&& (mUri.getScheme().equals("http")
							|| mUri.getScheme().equals("https") || mUri
							.getScheme().equals("www"))) {
				// Nothing is loaded here directly; the downloader receives the remote URL, the
				// assets folder and this WebView.
				if (mMibAssetsPath != null)
					AlvaVexDownloadFileUtils.getInstance().downloadFile(
							mUri.toString(), mMibAssetsPath, mWebView);
			} else if (!AlvaVexSingletonManager.getInstance().getUrlList()
					.isEmpty() && mPosition != -1 && mBlockId != null) {
				// The singleton map may hold an override URL keyed "blockId-position"; when this
				// block's key is present that URL is loaded, otherwise originUrl.
				if (AlvaVexSingletonManager.getInstance().getUrlList()
						.containsKey(mBlockId + "-" + mPosition)) {
					for (Map.Entry<String, String> entry : AlvaVexSingletonManager
							.getInstance().getUrlList().entrySet()) {
						// Each key is split on "-" and its two parts are compared with the block
						// ID and position; the first match is loaded.
						String[] splittedValue = entry.getKey().split("-");
						if (mPosition == Integer.parseInt(splittedValue[1])
								&& mBlockId.equals(splittedValue[0])) {
							mWebView.loadUrl(entry.getValue());
							break;
						}
					}
				} else {
					mWebView.loadUrl(originUrl);
				}
			} else {
				mWebView.loadUrl(originUrl);
			}
		}

		// The WebView is sized to the whole display in pixels as measured now, e.g. 1080x1920 on
		// such a screen, and centered in a wrap-content parent.
		if (mScalePageToFit || isResizeOnRotate()) {
			RelativeLayout parentLayout = new RelativeLayout(context);
			RelativeLayout.LayoutParams parentLayoutParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			parentLayout.setLayoutParams(parentLayoutParams);
			
			DisplayMetrics display = new DisplayMetrics();
			((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
					.getDefaultDisplay().getMetrics(display);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					display.widthPixels, display.heightPixels);
			layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			mWebView.setLayoutParams(layoutParams);
			parentLayout.addView(mWebView);
			return parentLayout;
		} else {
			return mWebView;
		}
	}

	public void setBlockTouch(boolean pBlockTouch) {
		mBlockTouch = pBlockTouch;
	}

	public void setTransparencyFlag(int pTransparencyFlag) {
		mTransparencyFlag = pTransparencyFlag;
	}

	public void setAllowAdditionalParameters(int pAllowAdditionalParameters) {
		mAllowAdditionalParameters = pAllowAdditionalParameters;
	}

	public boolean isScalePageToFit() {
		return mScalePageToFit;
	}

	public void setScalePageToFit(boolean pScalePageToFit) {
		mScalePageToFit = pScalePageToFit;
	}

	public boolean isResizeOnRotate() {
		return mResizeOnRotate;
	}

	public void setResizeOnRotate(boolean pResizeOnRotate) {
		mResizeOnRotate = pResizeOnRotate;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order must match readFromParcel exactly. Position, block ID, activity and assets
		// path are not written, so a recreated block gets -1 and nulls: it skips the cached-URL
		// lookup and loads nothing for a remote PDF.
		dest.writeParcelable(mUri, flags);
		dest.writeByte((byte) (mScalePageToFit ? 1 : 0));
		dest.writeByte((byte) (mResizeOnRotate ? 1 : 0));
		dest.writeInt(mTransparencyFlag);
		dest.writeInt(mAllowAdditionalParameters);
	}

	private void readFromParcel(Parcel in) {
		mUri = in.readParcelable(Uri.class.getClassLoader());
		mScalePageToFit = in.readByte() > 0;
		mResizeOnRotate = in.readByte() > 0;
		mTransparencyFlag = in.readInt();
		mAllowAdditionalParameters = in.readInt();
	}

	/**
	 * Its return values decide whether the touch listener consumes the event before the WebView
	 * sees it.
	 */
	public class GestureListener extends
			GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			// Returning true swallows double taps, so the WebView never receives them.
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			// Only web-scheme PDFs consume single taps here; for local PDFs the same event comes
			// from the AndroidPDF bridge, which is registered only in that case.
			if (mUri.toString()
					.substring(mUri.toString().lastIndexOf(".") + 1)
					.equals("pdf")
					&& (mUri.getScheme().equals("http") || mUri.getScheme()
							.equals("https")
					|| mUri.getScheme().equals("www"))) {
				EventBus.getDefault().post(new SingleTapEvent());
				return true;
			}
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			// Posted for every URI type, regardless of what the page shows.
			EventBus.getDefault().post(new LongPressEvent());
		}
	}

	public void onPause() {
		// Does nothing before getView has created the WebView.
		if (mWebView != null) {
			mWebView.onPause();
		}
	}

	public void onResume() {
		if (mWebView != null) {
			mWebView.onResume();
		}
	}

	/**
	 * true runs the inside script and false the safe-zone script; each call loads a javascript:
	 * URL into the current page.
	 */
	public void notifyInView (boolean pInside)
	{
		if (mWebView != null)
		{
			if (pInside)
			{
				mWebView.loadUrl(JS_INSIDE);
			}
			else
			{
				mWebView.loadUrl(JS_SAFEZONE);
			}
		}
	}

	/**
	 * Reloads mUri with the session token, ignoring any saved search URL or cached override. It
	 * needs getView to have run, since mLoginPreferences and mWebView are set there, and does
	 * nothing when the flag is not 1 or the token is missing.
	 */
	public void refreshView() {

		if (mAllowAdditionalParameters == 1) {
			if (mLoginPreferences != null
					&& mLoginPreferences.getSessionTokenKey() != null
					&& mLoginPreferences.getSessionTokenKey().length() > 0
					&& mLoginPreferences.getSessionToken() != null
					&& mLoginPreferences.getSessionToken().length() > 0) {
				if (mWebView != null) {
					{
						HashMap<String, String> postEntries = new HashMap<String, String>();
						postEntries.put(mLoginPreferences.getSessionTokenKey(),
								mLoginPreferences.getSessionToken());
						mWebView.loadUrl(MIBUtils.addPostEntriesToUrl(
								mUri.toString(), postEntries));
					}
				}
			}
		}
	}
	public class WebAppInterface {
		public Context mContext;

		/** Instantiate the interface and set the context */
		public WebAppInterface(Context c) {
			mContext = c;
		}

		@JavascriptInterface
		public void getAction(final String action) {
			if (action.equals("singletap")) {
				// JavaScript interface methods are called on a WebView thread, so the event is
				// posted from the main looper. Action strings other than "singletap" are ignored.
				Handler mHandler = new Handler(Looper.getMainLooper());
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						EventBus.getDefault().post(new SingleTapEvent());
					}
				});
			}

		}

	}
	/**
	 * These four setters only affect views built by later getView calls.
	 */
	public void setActivity(Activity activity) {
		this.mActivity = activity;
	}

	public void setMibAssetsPath(String mibAssetsPath) {
		this.mMibAssetsPath = mibAssetsPath;
	}

	public void setPosition(int position) {
		this.mPosition = position;
	}

	public void setBlockId(String blockId) {
		this.mBlockId = blockId;
	}

}
