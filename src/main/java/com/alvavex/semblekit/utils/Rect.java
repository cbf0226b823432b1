/*
 * A plain float rectangle given by its four edges, which can be serializable, scaled, copied,
 * tested for vertical overlap and parsed from text. Width and height are worked out from the edges
 * on each call. Setting a size moves only the right or bottom edge.
 */
package com.alvavex.semblekit.utils;

import java.io.Serializable;

public class Rect implements Serializable {
    public float left;
    public float top;
    public float right;
    public float bottom;
    
    public static final String TAG = "Rect";
    
    public Rect() {
        left = 0.f;
        top = 0.f;
        right = 0.f;
        bottom = 0.f;
    }

    public float getHeight() {
        return bottom - top;
    }

    public float getWidth() {
        return right - left;
    }

    // 依比例縮放後的副本
    public Rect designedFrame(float scale ) {
        Rect frame = new Rect();
        frame.left = left * scale;
        frame.top = top * scale;
        frame.right = right * scale;
        frame.bottom = bottom * scale;
        
        return frame;
    }

    /**
     * Only the vertical span is compared, and the edges are inclusive, so a rect from 0 to 10
     * intersects the range 10 to 20.
     */
    public boolean intersect(float top, float bottom) {
        if (this.top <= bottom && this.bottom >= top)
            return true;
        else
            return false;
    }

    /**
     * The top edge stays fixed and the bottom edge moves, so a negative height puts the bottom
     * above the top.
     */
    public void setHeight(float height) {
        this.bottom = this.top + height;
    }

    public void setWidth(float width) {
        this.right = this.left + width;
    }

    /**
     * Expects four numbers as x, y, width and height: "{{10, 20}, {30, 40}}" becomes "10 20 30
     * 40", giving left 10, top 20, right 40 and bottom 60. Fewer than four tokens, or extra spaces
     * that leave empty tokens, make parsing throw.
     */
    public Rect(String rString) {
        rString = rString.replaceAll("\\{", "");
        rString = rString.replaceAll("\\}", "");
        rString = rString.replaceAll(",", "");
        String[] arrays = rString.split(" ");
        this.left = Float.valueOf(arrays[0]);
        this.top = Float.valueOf(arrays[1]);
        this.right = Float.valueOf(arrays[2]) + this.left;
        this.bottom = Float.valueOf(arrays[3]) + this.top;
    }
    
    public Rect(Rect frame) {
        this.left = frame.left;
        this.top = frame.top;
        this.right = frame.right;
        this.bottom = frame.bottom;
    }

}
