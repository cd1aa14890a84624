package com.bravetro.android;

import com.bravetro.android.activities.StringPair;

import java.util.ArrayList;

public class ServerInfo {

    private int index;
    private String label;
    /**
     * code stays null until setCode is called. getCode then returns null.
     */
    private Integer code;
    /**
     * items starts empty. setItems stores the given list itself, not a copy.
     */
    private ArrayList<StringPair> items = new ArrayList<>();

    public Integer getCode() {
        return code;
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

    public void setCode(int code) {
        this.code = code;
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
