/*
 * Stand-in for the AdMarvel ad SDK (com.admarvel.android.ads), which no registry serves. Only the
 * members the app and the bundled AdMarvel parts call. It serves no ads: every request is answered
 * with a failure.
 */
package com.admarvel.android.ads.internal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/** One element of a parsed ad response: its attributes, text and children by name. */
public class AdMarvelXMLElement {
    private final String mName;
    private final Map<String, String> mAttributes = new HashMap<String, String>();
    private final Map<String, ArrayList<AdMarvelXMLElement>> mChildren = new HashMap<String, ArrayList<AdMarvelXMLElement>>();
    private String mData = "";

    public AdMarvelXMLElement(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    public Map<String, String> getAttributes() {
        return mAttributes;
    }

    public Map<String, ArrayList<AdMarvelXMLElement>> getChildren() {
        return mChildren;
    }

    public String getData() {
        return mData;
    }

    public void setData(String data) {
        mData = data;
    }

    public void addChild(AdMarvelXMLElement child) {
        ArrayList<AdMarvelXMLElement> list = mChildren.get(child.getName());
        if (list == null) {
            list = new ArrayList<AdMarvelXMLElement>();
            mChildren.put(child.getName(), list);
        }
        list.add(child);
    }
}
