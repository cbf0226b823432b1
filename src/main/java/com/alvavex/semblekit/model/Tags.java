/*
 * Thin wrapper over a list of tag strings that offers membership checks, indexed access and size.
 * The list is exposed directly through a public field and a getter/setter pair.
 */
package com.alvavex.semblekit.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Tags {

    public List<String> mList;

    public Tags() {
        // Collections.emptyList() is immutable, so adding to mList after this constructor throws
        // UnsupportedOperationException.
        mList = Collections.emptyList();
    }

    public Tags(String[] strings) {
        mList = new ArrayList<>(strings.length);
        // Copies the array into a mutable list sized exactly to it; a null array throws
        // NullPointerException at strings.length.
        Collections.addAll(mList, strings);
    }

    public Tags(List<String> list) {
        // Stores the caller's list itself, so later changes to that list show through this object.
        mList = list;
    }

    @SuppressWarnings("unused")
    public boolean contains(String str) {
        return mList.contains(str);
    }

    public String get(int index) {
        return mList.get(index);
    }

    public List<String> getList() {
        return mList;
    }

    public int getSize() {
        return mList.size();
    }

    public void setList(List<String> list) {
        this.mList = list;
    }
}
