/*
 * Reads and writes five preview-product settings in one private SharedPreferences file, with each
 * setter paired to a getter on the same key and type. Getters return 0 or false when a key was
 * never written, so that default cannot be told apart from a stored 0 or false. Setters save with
 * apply, while clearProductPrefs uses commit.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PreviewProductSharedPreferences {

    /**
     * Changing this file name or any key below makes earlier stored values unreachable.
     */
    public static final String PREFS_NAME = "product_prefs";
    public static final String PREFS_PRODUCT_ID = "product_id_prefs";
    public static final String PREFS_PRODUCT_VERTICAL_INDEX = "product_vertical_index_prefs";
    public static final String PREFS_PREVIEW_ENABLED = "preview_enabled_prefs";
    public static final String PREFS_PRODUCT_ENTITLED = "product_entitled_prefs";
    public static final String PREFS_PRODUCT_PREVIEW = "product_preview_prefs";

    public Context context;

    public PreviewProductSharedPreferences(Context context){
        this.context = context;
    }

    /**
     * commit writes to disk synchronously on the calling thread, so all five keys are gone by the
     * time this returns.
     */
    public void clearProductPrefs(){
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.commit();
    }

    /**
     * This key is written only by setProductId with putLong; reading it as another type would
     * throw ClassCastException.
     */
    public long getProductId(){
        SharedPreferences previewProductPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (previewProductPrefs.contains(PreviewProductSharedPreferences.PREFS_PRODUCT_ID)){
            return previewProductPrefs.getLong(PREFS_PRODUCT_ID, 0);
        }

        return 0;
    }

    /**
     * Returns 0 both when the stored index is 0 and when none was ever saved.
     */
    public int getProductVerticalIndex(){
        SharedPreferences previewProductPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(previewProductPrefs.contains(PreviewProductSharedPreferences.PREFS_PRODUCT_VERTICAL_INDEX)){
            return previewProductPrefs.getInt(PREFS_PRODUCT_VERTICAL_INDEX, 0);
        }

        return 0;
    }

    /**
     * A missing key reads as false, the same as a stored false.
     */
    public boolean getPreviewEnabled(){
        SharedPreferences previewProductPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(previewProductPrefs.contains(PreviewProductSharedPreferences.PREFS_PREVIEW_ENABLED)){
            return previewProductPrefs.getBoolean(PREFS_PREVIEW_ENABLED, false);
        }

        return false;
    }

    public boolean getProductEntitled(){
        SharedPreferences previewProductPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(previewProductPrefs.contains(PreviewProductSharedPreferences.PREFS_PRODUCT_ENTITLED)){
            return previewProductPrefs.getBoolean(PREFS_PRODUCT_ENTITLED, false);
        }

        return false;
    }

    public boolean getProductPreview(){
        SharedPreferences previewProductPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(previewProductPrefs.contains(PreviewProductSharedPreferences.PREFS_PRODUCT_PREVIEW)){
            return previewProductPrefs.getBoolean(PREFS_PRODUCT_PREVIEW, false);
        }

        return false;
    }

    /**
     * apply updates the in-memory values at once and writes to disk in the background, so a getter
     * called right after sees the new value.
     */
    public void setProductId(long productId){
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(PREFS_PRODUCT_ID, productId);
        editor.apply();
    }

    public void setProductVerticalIndex(int verticalIndex){
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(PREFS_PRODUCT_VERTICAL_INDEX, verticalIndex);
        editor.apply();
    }

    public void setPreviewEnabled(boolean previewEnabled){
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PREFS_PREVIEW_ENABLED, previewEnabled);
        editor.apply();
    }

    public void setProductEntitled(boolean productEntitled){
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PREFS_PRODUCT_ENTITLED, productEntitled);
        editor.apply();
    }

    /**
     * Each setter fetches the preferences again; the same file name yields the same shared
     * instance within the process, so all setters and getters see one set of values.
     */
    public void setProductPreview(boolean productPreview){
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PREFS_PRODUCT_PREVIEW, productPreview);
        editor.apply();
    }

}
