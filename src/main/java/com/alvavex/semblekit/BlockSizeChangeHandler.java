/*
 * Callback interface whose single method receives the new width and height together with the block
 * and the view that shows it.
 */
package com.alvavex.semblekit;

import com.alvavex.semblekit.blockviews.BlockView;
import com.alvavex.semblekit.model.blocks.Block;

/**
 * Told when a block's size changes after layout (a feed that loaded its rows), so the page can be
 * laid out again; -1 means the size is not known to the caller.
 */
public interface BlockSizeChangeHandler {

    void onBlockSizeChange(float width, float height, BlockView blockView, Block block);
}
