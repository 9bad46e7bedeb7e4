/*
 * Estimates how tall a TextView's text will be at a given width. It simulates word wrapping with
 * the view's own paint and multiplies the resulting line count by the font's line height.
 */
package com.priraro.articles.template;

import android.text.TextPaint;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class LineCounter {

    public int getTextHeight(TextView textView, int columnWidth) {
        int numberOfLines = countLines(textView.getText().toString(), textView.getPaint(), columnWidth);
        // ascent is negative, so descent − ascent is the height of one line.
        float textHeight = (textView.getPaint().getFontMetrics().descent - textView.getPaint().getFontMetrics().ascent);

        return (int) Math.ceil(new Double(numberOfLines * textHeight));
    }

    /**
     * Measures the current line repeatedly: while it is too wide, words move from its end into
     * overflow; once it fits, it is recorded and the overflow becomes the next line. Because
     * overflow starts as "" and not null, text that fits without wrapping records a trailing empty
     * entry. Traced: "aa bb" where only "aa" fits gives ["aa", "bb"] and returns 4; empty text
     * gives ["", ""] and returns 1.
     */
    private int countLines(String text, TextPaint textPaint, int columnWidth) {
        Line line = new Line();
        line.currentLine = text;
        List<String> list = new ArrayList<>();
        for (; ; ) {

            if (textPaint.measureText(line.currentLine) > columnWidth) {

                line = removeLastWord(line);

            } else {
                list.add(line.currentLine.trim());
                if (line.overflow == null) {
                    break;
                }
                line = switchToOverFlow(line);
            }
        }

        ListIterator<String> stringListIterator = list.listIterator();
        if (stringListIterator.hasNext() && stringListIterator.next().isEmpty()) {

            return list.size() - 1; // first line is blank
        }
        return list.size() + 2; // workaround to count first line as line even though it is in one line
    }

    private Line switchToOverFlow(Line line) {
        line.currentLine = line.overflow;
        line.overflow = null;
        return line;
    }

    private Line removeLastWord(Line line) {
        line.currentLine = line.currentLine.trim();

        int position = line.currentLine.lastIndexOf(" ");
        if (position == -1) {
            // A line with no space is split at its midpoint instead.
            position = line.currentLine.length() / 2;
        }
        line = addToOverFlow(line, position);
        line.currentLine = line.currentLine.substring(0, position);

        return line;
    }

    private Line addToOverFlow(Line line, int position) {
        if (line.overflow == null) {
            line.overflow = line.currentLine.substring(position);
        } else {

            line.overflow = line.currentLine.substring(position) + line.overflow;
        }

        return line;
    }

    static class Line {
        String currentLine = "";
        String overflow = "";
    }
}
