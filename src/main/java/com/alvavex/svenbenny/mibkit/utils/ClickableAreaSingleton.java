/*
 * Lazily created process-wide store of clickable area blocks keyed by Uri, held in two Guava
 * ArrayListMultimaps: one holds single blocks and one holds whole LinkedLists of blocks. Each Uri
 * can map to many values, kept in insertion order, and repeated puts of an equal value are kept as
 * duplicates.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.net.Uri;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.alvavex.svenbenny.mibkit.model.ClickableAreaBlock;

import java.util.LinkedList;

/**
 * Singleton welche clickable areas bloecke enthaelt.
 *
 */

public class ClickableAreaSingleton {

    public static ClickableAreaSingleton mInstance = null;
    public Multimap<Uri, ClickableAreaBlock> clickableAreaBlockMap;
    public Multimap<Uri, LinkedList<ClickableAreaBlock>> clickableAreaBlockListMap;


    public  ClickableAreaSingleton () {
        clickableAreaBlockMap =  ArrayListMultimap.create();
        clickableAreaBlockListMap =  ArrayListMultimap.create();
    }
    public static ClickableAreaSingleton getInstance () {
        if (mInstance == null) {
            mInstance = new ClickableAreaSingleton();
        }
        return mInstance;
    }

    public void addToBlock(Uri uri, ClickableAreaBlock ClickableAreaBlock) {
        clickableAreaBlockMap.put(uri, ClickableAreaBlock);
    }
    /**
     * Stores the list reference itself, so later changes to that LinkedList show through the map.
     */
    public void addToListBlock(Uri uri, LinkedList<ClickableAreaBlock> linkedList) { clickableAreaBlockListMap.put(uri, linkedList); }

    public void clearBlock () {
        if (clickableAreaBlockMap != null && clickableAreaBlockMap.size() > 0) {
            clickableAreaBlockMap.clear();
        }
    }
    public void clearBlockList() {
        if (clickableAreaBlockListMap != null && clickableAreaBlockListMap.size() > 0) {
            clickableAreaBlockListMap.clear();
        }
    }

    /**
     * Both getters return the live multimaps, so clearing through them also empties the
     * singleton's state.
     */
    public Multimap<Uri, ClickableAreaBlock> getBlock () { return clickableAreaBlockMap; }
    public Multimap<Uri, LinkedList<ClickableAreaBlock>> getListBlock() { return clickableAreaBlockListMap; }
}
