/*
 * Shows the block's URI in a transparent WebView with JavaScript, DOM storage and pinch zoom.
 * After each zoom change it resets the page body width to the visible window width. Only the URI
 * is parceled.
 */
package com.alvavex.svenbenny.mibkit.model;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class HtmlTextBlock extends AbstractBlockItem {

	public static final Parcelable.Creator<HtmlTextBlock> CREATOR = new Parcelable.Creator() {

		@Override
		public Object createFromParcel(Parcel source) {
			return new HtmlTextBlock(source);
		}

		@Override
		public Object[] newArray(int size) {
			return new HtmlTextBlock[size];
		}
	};

	/**
	 * Creates a new {@link HtmlTextBlock} object.
	 */
	public HtmlTextBlock() {
		super();
	}

	/**
	 * Creates a new {@link HtmlTextBlock} object, from the given {@link Parcel}.
	 * 
	 * @param source
	 *            The {@link Parcel} to read the object's data from.
	 */
	public HtmlTextBlock(Parcel source) {
		super();
		readFromParcel(source);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View getView(Context context) {
		WebView webView = new WebView(context);
		WebSettings webSettings = webView.getSettings();
		webSettings.setAllowFileAccess(true);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setDisplayZoomControls(false);
		// File URLs loaded here cannot read other files or other origins.
		webSettings.setAllowFileAccessFromFileURLs(false);
		webSettings.setAllowUniversalAccessFromFileURLs(false);

		webView.setWebChromeClient(new WebChromeClient());
		webView.setWebViewClient(new ScaleChangeClient());
		// Clearing color, drawable and resource leaves the WebView see-through, so whatever lies
		// behind it shows under the page.
		webView.setBackgroundColor(0x00000000);
		webView.setBackground(null);
		webView.setBackgroundResource(0);
		webView.loadUrl(mUri.toString());
		return webView;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(mUri, flags);
	}

	private void readFromParcel(Parcel in) {
		mUri = in.readParcelable(Uri.class.getClassLoader());

	}

	public class ScaleChangeClient extends WebViewClient {
		public float lastScale = 0;
		public boolean scalePending = false;

		@Override
		public void onScaleChanged(final WebView view, final float oldScale,
				final float newScale) {
			// Reacts only while the view is shown and on API 19 or later, where evaluateJavascript
			// exists.
			if (view.isShown() && Build.VERSION.SDK_INT >= 19) {
				// While one resize is queued, further scale changes are dropped.
				if (scalePending)
					return;

				// Changes of 0.01 or less are ignored: after 1.0, a new scale of 1.005 does
				// nothing, while 1.5 schedules the resize 100 ms later. lastScale starts at 0, so
				// the first real scale change always schedules.
				if (Math.abs(lastScale - newScale) > 0.01f) {
					// postDelayed returns true only when the runnable was queued, so the pending
					// flag is set only then.
					scalePending = view.postDelayed(new Runnable() {
						@TargetApi(19)
						@Override
						public void run() {
							// Records the scale captured when the resize was scheduled, not any
							// later one.
							lastScale = newScale;
							view.evaluateJavascript(
									"javascript:document.body.style.width=window.innerWidth+'px';",
									null);
							scalePending = false;
						}
					}, 100);
				}
			}
		}
	}
}
