/*
 * Builds the views of a grid page whose blocks can be filled from an RSS article passed in the
 * fragment arguments. newInstance stores the page id, content directory, transition type and
 * article in a Bundle. createBlockViews later reads the article back and, for each block with
 * tags, renders the article's value for the block's first tag when that value is present. Each
 * view is added both to the inherited mBlockViews list and to mContentView.
 */
package com.alvavex.svenbenny.applib.gridfragments;

import android.os.Bundle;
import android.text.TextUtils;

import com.alvavex.semblekit.blockviews.BlockView;
import com.alvavex.semblekit.model.Tags;
import com.alvavex.semblekit.model.blocks.Block;
import com.pkmmte.pkrss.Article;

import java.io.File;
import java.util.ArrayList;

public class ArticleGridPageFragment extends GridPageFragment {
    public static final String RSS_FEED_ELEMENT = "RSS_FEED_ELEMENT_KEY";

    public static ArticleGridPageFragment newInstance(final String pageId, final String contentDir, final int transitionType, final Article rssFeedElement) {
        ArticleGridPageFragment fragment = new ArticleGridPageFragment();
        // Arguments travel in a Bundle so that they survive when the fragment is recreated, which
        // is why the article is stored as a Parcelable.
        Bundle args = new Bundle();
        args.putString("page-id", pageId);
        args.putString("content-dir", contentDir);
        args.putInt("transition-type", transitionType);
        args.putParcelable(RSS_FEED_ELEMENT, rssFeedElement);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public ArrayList<BlockView> createBlockViews(File contentDir) {
        // Block assets are resolved from an "assets" folder under the given content directory.
        File assetsDir = new File(contentDir, "assets");
        // Null when the fragment was not created through newInstance; it is only used for blocks
        // that have tags.
        final Article article = getArguments().getParcelable(RSS_FEED_ELEMENT);
        mBlockViews.ensureCapacity(mPage.getBlocks().size());
        for(Block block : mPage.getBlocks()) {
            if (block == null) {
                continue;
            }
            BlockView blockView = null;
            final Tags tags = block.getTags();
            // Blocks without tags get their default view, and for tagged blocks only the first tag
            // is looked up.
            if(tags == null || tags.getSize() <= 0) {
                blockView = block.getView(getActivity(), assetsDir);
            }
            else {
                //Obtain the article's value for the first tag
                String dataValue = article.getExtraString(tags.get(0));
                // An empty or missing article value falls back to the default view instead of
                // rendering an empty value.
                if(!TextUtils.isEmpty(dataValue)) {
                    blockView = block.getView(getActivity(), assetsDir, dataValue);
                }
                else {
                    blockView = block.getView(getActivity(), assetsDir);
                }
            }
            // Blocks that produce no view are skipped, so positions in mBlockViews need not match
            // positions in the page's block list.
            if(blockView != null) {
                mBlockViews.add(blockView);
                mContentView.addView(blockView);
            }
        }
        return mBlockViews;
    }
}
