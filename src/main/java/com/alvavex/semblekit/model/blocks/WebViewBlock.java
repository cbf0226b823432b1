/*
 * Holds a web block read from JSON: a remote URL or an HTML file name and folder, plus whether
 * links are followed. getView builds a SembleWebView and, unlike the text and video blocks, passes
 * it the issue root directory along with the block.
 */
package com.alvavex.semblekit.model.blocks;

import android.content.Context;

import com.google.gson.annotations.SerializedName;
import com.alvavex.semblekit.blockviews.BlockView;
import com.alvavex.semblekit.blockviews.SembleWebView;

import java.io.File;

public class WebViewBlock extends Block {
    @SerializedName("followLinks")
    public boolean mFollowLinks;
    @SerializedName("HTMLFilename")
    public String mHTMLFilename;
    @SerializedName("HTMLFolder")
    public String mHTMLFolder;
    @SerializedName("url")
    public String mWebUrl;

    public String getHTMLFilename() {
        return mHTMLFilename;
    }

    public String getHTMLFolder() {
        return mHTMLFolder;
    }

    @Override
    public BlockView getView(Context context, File issueRootFileDir) {
        return new SembleWebView(context, this, issueRootFileDir);
    }

    /**
     * Overwrites mWebUrl with the given string before delegating, so the parsed url is also gone
     * for any later call on this block.
     */
    @Override
    public BlockView getView(Context context, File issueRootFileDir, String url) {
        mWebUrl = url;
        return getView(context, issueRootFileDir);
    }

    public String getWebUrl() {
        return mWebUrl;
    }

    public boolean isFollowLinks() {
        return mFollowLinks;
    }

}
