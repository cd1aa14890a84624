/*
 * Mutable holder for one server entry: an index, a label, an optional icon resource and a list of
 * string pairs.
 */
package com.bravetro.android;

import com.bravetro.android.activities.StringPair;

import java.util.ArrayList;

public class ServerInfo {

    private int index;
    private String label;
    /**
     * iconResId stays null until setIconResId is called. getIconResId then returns null.
     */
    private Integer iconResId;
    /**
     * Starts as an empty list, so getItems returns null only after setItems(null); getItems and
     * setItems share the list itself, not a copy.
     */
    private ArrayList<StringPair> items = new ArrayList<>();

    public Integer getIconResId() {
        return iconResId;
    }

    public int getIndex() {
        return index;
    }

    public String getLabel() {
        return label;
    }

    public ArrayList<StringPair> getItems() {
        return items;
    }

    public void setIconResId(int iconResId) {
        this.iconResId = iconResId;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setItems(ArrayList<StringPair> items) {
        this.items = items;
    }
}
