/*
 * Callback from block views to the host for each kind of activated link. The implementation
 * decides how to navigate to or open it.
 */
package com.alvavex.semblekit;

import com.alvavex.semblekit.blockviews.BlockView;
import com.alvavex.semblekit.model.blocks.Block;
import com.pkmmte.pkrss.Article;

/**
 * Receives the links a page's blocks activate: block links, internal:// links, RSS article rows
 * and web links (opened with the given page transition).
 */
public interface LinkHandler {

    void onLinkActivated(Block block, BlockView blockView);

    void onInternalLinkActivated(String link);

    void onRssLinkActivated(Block block, BlockView blockView, Article article);

    /**
     * transition is an int page transition code, like the one InternalLinkEvent carries.
     */
    void openWebLink(String url, int transition);
}
