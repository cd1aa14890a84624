/*
 * Holds one span's character range and style. start is fixed at construction, while end and style
 * are set later, when LinkedTextBuilder closes the segment.
 */
package com.bravetro.android.utils;

import android.text.style.CharacterStyle;

public class SpanRange {
    private int start;
    private int end;
    private CharacterStyle style;

    public SpanRange(int start) {
        this.start = start;
    }

    public CharacterStyle getStyle() {
        return style;
    }

    public int getEnd() {
        return end;
    }

    public int getStart() {
        return start;
    }

    public void setStyle(CharacterStyle style) {
        this.style = style;
    }

    public void setEnd(int end) {
        this.end = end;
    }
}
