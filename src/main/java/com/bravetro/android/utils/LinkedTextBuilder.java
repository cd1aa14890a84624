/*
 * Turns a string resource into text with clickable parts. Words between a pair of separator words
 * are joined into a link segment, and the n-th segment opens actions[n] through AppUtils.openUrl.
 * Plain words and link words are rejoined with single spaces, each segment's bounds are kept in a
 * SpanRange, and all spans are applied once the full text is known.
 */
package com.bravetro.android.utils;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class LinkedTextBuilder {
    public static Spannable buildLinkedText(final Context context, int resId, final String[] actions) {
        final String tmplString = context.getString(resId);
        // Because the split is on a single space, a separator is recognised only when it stands
        // alone between spaces.
        String[] words = tmplString.split(" ");

        String rsString = "";
        String hlString = "";

        List<SpanRange> spanRanges = new ArrayList<>();
        SpanRange range = null;

        int i = 0, j = 0;
        int hlStart = 0;
        // Words between two separators form a clickable segment
        final String separator = "!_!";
        boolean hlTextMode = false;

        for (j = 0; j < words.length; j++) {

            switch (words[j]) {
                case separator:
                    if (!hlTextMode) {
                        if (!rsString.isEmpty()) {
                            // The segment starts after the space that will join it to the text so
                            // far. For example, with "Read our !_! terms of use !_! now", rsString
                            // is "Read our" (8 chars), so hlStart is 9.
                            hlStart = rsString.length() + 1;
                        } else {
                            hlStart = 0;
                        }

                        range = new SpanRange(hlStart);

                        hlTextMode = true;
                    } else {
                        // Copies the segment counter so that the click opens this segment's
                        // action. actions must have at least as many entries as the template has
                        // segments.
                        final int index = i;

                        ClickableSpan clickableSpan = new ClickableSpan() {
                            @Override
                            public void onClick(View textView) {
                                AppUtils.openUrl(context, actions[index]);
                            }

                            @Override
                            public void updateDrawState(TextPaint ds) {
                                super.updateDrawState(ds);
                                ds.setColor(Color.BLACK);
                            }
                        };
                        rsString = String.format("%s %s", rsString, hlString);
                        // Continuing the example, rsString becomes "Read our terms of use" (21
                        // chars), so the span runs from 9 to 21 and covers just "terms of use".
                        range.setEnd(rsString.length());
                        range.setStyle(clickableSpan);
                        spanRanges.add(range);
                        hlString = "";
                        i++;

                        hlTextMode = false;
                    }

                    break;
                default:
                    if (!hlTextMode) {
                        if (rsString.isEmpty()) {
                            rsString = words[j];
                        } else {
                            rsString = String.format("%s %s", rsString, words[j]);
                        }
                    } else {
                        if (!hlString.isEmpty()) {
                            hlString = String.format("%s %s", hlString, words[j]);
                        } else {
                            hlString = words[j];
                        }
                    }
            }
        }

        SpannableString spanText = new SpannableString(rsString);

        for (SpanRange sr : spanRanges) {
            spanText.setSpan(sr.getStyle(), sr.getStart(), sr.getEnd(), 0);
        }
        return spanText;
    }
}
