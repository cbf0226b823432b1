/*
 * Builds a page's block views the same way as the base page screen, except that an RSS article
 * passed in the intent can replace block text. For each block with tags, the first tag is used as
 * a key into the article's extra strings. A non-empty match goes to the getView overload that
 * takes text; otherwise the plain overload is used.
 */
package com.alvavex.semblekit.activities;

import android.content.Intent;
import android.text.TextUtils;

import com.alvavex.semblekit.blockviews.BlockView;
import com.alvavex.semblekit.model.Tags;
import com.alvavex.semblekit.model.blocks.Block;
import com.pkmmte.pkrss.Article;

import java.io.File;
import java.util.ArrayList;

public class ArticlePageActivity extends PageActivity {

    // Key to receive ArticlePageActivity's Intent extra
    public static final String RSS_FEED_ELEMENT = "RSS_FEED_ELEMENT_KEY";

    @Override
    public ArrayList<BlockView> createBlockViews(File contentDirectory) {

        // block assets live in the "assets" subdirectory
        File assetsDirectory = new File(contentDirectory, "assets");
        Intent intent = getIntent();
        Article feedElement = intent.getParcelableExtra(RSS_FEED_ELEMENT);

        //create block view for blocks
        mBlockViews.ensureCapacity(mPage.getBlocks().size());
        for (final Block block : mPage.getBlocks()) {
            if (block == null) {
                continue;
            }
            Tags tags = block.getTags();
            BlockView blockView;
            // Only the first tag counts: with tags [headline, body] and an article extra
            // headline="Breaking", the view is built with "Breaking".
            if (tags != null && tags.getSize() > 0) {
                String tag = tags.get(0);
                String newText = feedElement.getExtraString(tag);
                if (!TextUtils.isEmpty(newText)) {
                    blockView = block.getView(this, assetsDirectory, newText);
                } else {
                    blockView = block.getView(this, assetsDirectory);
                }
            } else {
                blockView = block.getView(this, assetsDirectory);
            }
            // Unlike the base version, a block that yields no view is skipped, so mBlockViews and
            // the content view hold only real views.
            if (blockView == null) {
                continue;
            }
            mBlockViews.add(blockView);
            mContentView.addView(blockView);
        }

        return mBlockViews;
    }
}
