/*
 * Keeps one lazily created, process-wide instance holding a single vertical id, null until
 * setVerticalId is called and reset to null by clear.
 */
package com.alvavex.svenbenny.mibkit.utils;

public class SlideShowObjectStateHandler {

    public static SlideShowObjectStateHandler instance;
    public String verticalId = null;

    public static SlideShowObjectStateHandler getInstance(){
        if(instance == null){
            instance = new SlideShowObjectStateHandler();
        }
        return instance;
    }

    public String getVerticalId() {
        return verticalId;
    }

    public void setVerticalId(String verticalId) {
        this.verticalId = verticalId;
    }

    public void clear(){
        verticalId = null;
    }
}
