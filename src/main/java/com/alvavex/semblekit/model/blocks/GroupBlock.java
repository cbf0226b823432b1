/*
 * Block that groups others: content holds a list of Integers, and getView hands the block to
 * GroupView. In Block.compareTo it sorts ahead of other blocks that share its top.
 */
package com.alvavex.semblekit.model.blocks;

import android.content.Context;

import com.alvavex.semblekit.blockviews.BlockView;
import com.alvavex.semblekit.blockviews.GroupView;

import java.io.File;
import java.util.List;

public class GroupBlock extends Block {

    /**
     * Has no SerializedName, so Gson maps it from a JSON key named exactly "content".
     */
    public List<Integer> content;

    public List<Integer> getContent() {
        return content;
    }

    @Override
    public BlockView getView(Context context, File pagePath) {
        return new GroupView(context, this);
    }
}
