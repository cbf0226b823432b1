/*
 * Lets a group move its members as a unit. Member block views get their placement from the group's
 * renderRect, which applies the group's own offset from its designed position.
 */
package com.alvavex.semblekit.blockviews;

import android.content.Context;

import com.alvavex.semblekit.model.blocks.GroupBlock;
import com.alvavex.semblekit.utils.Rect;

/**
 * View of a group block. It draws nothing itself; the blocks of the group are laid out through
 * it, so that they follow the group when it is moved from its designed place (for example below
 * a feed that grew).
 */
public class GroupView extends BlockView {

    public final GroupBlock mGroupBlock;

    public GroupView(Context context, GroupBlock block) {
        super(context, block);
        mGroupBlock = block;
    }

    /**
     * Moves a member's designed rect by the distance the group moved from its own designed rect.
     */
    @Override
    public Rect renderRect(Rect rect, float width) {
        // Before the group has an actual rect there is no offset to apply, so members keep their
        // designed rect.
        Rect actual = getActualRect();
        if (actual == null) {
            return rect;
        }
        Rect designed = originalRect(width);
        float dx = actual.left - designed.left;
        float dy = actual.top - designed.top;
        // Example: a designed top of 100 and an actual top of 160 give a dy of 60, so a member
        // designed at top 120 is placed at 180. Only the copy changes, so the caller's rect stays
        // as designed.
        Rect newRect = new Rect(rect);
        newRect.left += dx;
        newRect.right += dx;
        newRect.top += dy;
        newRect.bottom += dy;
        return newRect;
    }
}
