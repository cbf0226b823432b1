/*
 * Plays one video full screen in a WebView, either through an HTML5 video element or through an
 * embedded YouTube player, starting at a position given by the caller. onCreate decodes the
 * intent's combined type-and-URL extra, turns the start position from milliseconds into whole
 * seconds and loads generated HTML. On tablet-sized screens the pause and resume callbacks also
 * pause and resume the WebView by reflection, and leaving with back destroys it.
 */
package com.alvavex.semblekit.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.alvavex.semblekit.R;

import java.lang.reflect.InvocationTargetException;

public class FullscreenActivity extends Activity {

    public WebView webView;
    public String video_url, video_type;
    public String video_url_type;
    public String lYouTubeId;

    /**
     * Calls WebView.onPause by reflection and swallows every listed failure, so pausing never
     * crashes the activity; a null webView surfaces as a caught NullPointerException from invoke.
     */
    private void handleWebViewMedia() {
        try {
            Class.forName("android.webkit.WebView")
                    .getMethod("onPause").invoke(webView);
        } catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException
                | IllegalAccessException | NullPointerException ignored) {
        }
    }

    /**
     * Mirror of handleWebViewMedia for WebView.onResume, with the same swallowed failures.
     */
    private void handleWebViewMediaResume() {
        try {
            Class.forName("android.webkit.WebView")
                    .getMethod("onResume").invoke(webView);
        } catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException
                | IllegalAccessException | NullPointerException ignored) {
        }
    }

    /**
     * Masks out the screen-layout size bits and accepts either the value 4 or the large-size
     * constant, so any other size returns false.
     */
    public boolean isTablet(Context context) {
        boolean xlarge = ((context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) == 4);
        boolean large = ((context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                == Configuration.SCREENLAYOUT_SIZE_LARGE);
        return (xlarge || large);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // super has already started finishing the activity; destroying the WebView afterwards ends
        // tablet playback, and the null check covers a view that was not found.
        if (isTablet(FullscreenActivity.this) && webView != null) {
            webView.destroy();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fullscreen);

        Intent intent = getIntent();
        // The extra must be non-empty: "0/sdcard/clip.mp4" gives type "0" and URL
        // "/sdcard/clip.mp4", and any other first character takes the YouTube branch.
        video_url_type = intent.getStringExtra("MYVIDEO_URL");
        video_type = "" + video_url_type.charAt(0); // first character encodes the video type
        video_url = video_url_type.substring(1); // the rest is the video URL

        int current_position = intent.getIntExtra("current_position", 0);
        // Integer division drops the milliseconds: 65432 becomes 65.
        int seconds = current_position / 1000;

        webView = findViewById(R.id.fullscreen_video);

        WebSettings webSettings = webView.getSettings();
        // JavaScript runs the seek script and the embedded player, and file access lets a local
        // video path load.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);

        if (video_type.equals("0")) {
            //it Mp4 type
            String strHtml = new StringBuilder().append("<html>\n").append("<body>\n")
                    .append("<video id=\"vid1\" width=\"100%\" height=\"100%\" autobuffer controls >\n")
                    .append("  <source src=\"")
                    .append(TextUtils.htmlEncode(video_url))
                    .append("\">\n")
                    .append("  Your browser does not support the video\n")
                    .append("</video>\n").append(" <script>\n")
                    .append("  window.onload=function(){\n")
                    .append("                  document.getElementById('vid1').addEventListener('loadedmetadata', function() {\n")
                    .append("            this.currentTime = ")
                    .append(seconds)
                    .append(";\n")
                    .append("            }, false  );\n\n")
                    .append("       };\n")
                    .append("\n")
                    .append("$('video').bind('contextmenu', function(e) {\n")
                    .append("    return false;\n")
                    .append("});\n")
                    .append("</script>\n")
                    .append("</body> \n").append("</html>\n")
                    .toString();


            // The URL is HTML-encoded into the src attribute, and the script waits for
            // loadedmetadata before setting currentTime to the start second.
            webView.loadData(strHtml, "text/html", "utf-8");
        } else {
            //it  Youtube video Type
            lYouTubeId = video_url.substring(video_url.length() - 11);
            String strHtml = new StringBuilder()
                    .append("<html><body>" +
                            "<iframe width=\"100%\" height=\"100%\" scrolling=\"no\" frameborder=0  style=\"border:none;\"\n" +
                            "  src=\"https://www.youtube.com/embed/")
                    .append(TextUtils.htmlEncode(lYouTubeId))
                    .append("?start=")
                    .append(seconds)
                    .append("&autoplay=1&showinfo=0&rel=0&modestbranding=1&fs=0\"></iframe></body></html>")
                    .toString();
            webView.loadData(strHtml, "text/html", "utf-8");
        }
    }

    @Override
    public void onPause() {
        // On non-tablet screens this callback does nothing beyond the default pause.
        if (isTablet(FullscreenActivity.this)) {
            handleWebViewMedia();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        if (isTablet(FullscreenActivity.this)) {
            handleWebViewMediaResume();
        }
        super.onResume();
    }
}
