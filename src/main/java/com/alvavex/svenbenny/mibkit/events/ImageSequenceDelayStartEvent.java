/*
 * Carries either an image sequence block or a slide block type, depending on which constructor is
 * used. The other field keeps its default of null or 0, so a receiver can tell the two forms apart
 * by checking for a null block.
 */
package com.alvavex.svenbenny.mibkit.events;

import com.alvavex.svenbenny.mibkit.model.ImageSequenceBlock;

public class ImageSequenceDelayStartEvent {

    public ImageSequenceBlock imageSequenceBlock;

    public ImageSequenceBlock getImageSequenceBlock() {
        return imageSequenceBlock;
    }

    public int getSlideBlockType() {
        return blockType;
    }

    public int blockType = 0;

    public ImageSequenceDelayStartEvent(ImageSequenceBlock imageSequenceBlock) {
        this.imageSequenceBlock = imageSequenceBlock;
    }

    public ImageSequenceDelayStartEvent(int blockType) {
        this.blockType = blockType;
    }
}
