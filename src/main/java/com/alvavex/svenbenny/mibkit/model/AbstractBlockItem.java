/*
 * Base for parcelable content blocks that each build their own View and may carry a Uri;
 * handleAction does nothing unless a subclass overrides it.
 */
package com.alvavex.svenbenny.mibkit.model;

import android.content.Context;
import android.net.Uri;
import android.os.Parcelable;
import android.view.View;

public abstract class AbstractBlockItem implements Parcelable {

    public Uri mUri= null;


    public abstract View getView(Context context);

    public Uri getUri(){
        return mUri;
    }

    public void setUri(Uri uri){
        mUri = uri;
    }
    public void handleAction(String actionId){

    }

}
