/*
 * String helpers that never fail on null: HTML to plain text, and cutting text out of a string by
 * marker strings. Null input gives an empty string.
 */
package utils;

import android.text.Html;

// String helpers for feed text: HTML entity decoding and cutting substrings out of raw text.
public class HtmlUtils {
    public static String decode(String text) {
        return text == null ? "" : Html.fromHtml(text).toString();
    }

    /**
     * Returns the text after the first start marker up to the next end marker; "a[b]c" with "["
     * and "]" gives "b". A missing start gives "", and a missing end gives the rest of the string.
     */
    public static String extractBetween(String source, String start, String end) {
        if (source == null) {
            return "";
        }
        int from = source.indexOf(start);
        if (from < 0) {
            return "";
        }
        from += start.length();
        int to = source.indexOf(end, from);
        return to < 0 ? source.substring(from) : source.substring(from, to);
    }

    public static String substringAfter(String source, String separator) {
        if (source == null) {
            return "";
        }
        int index = source.indexOf(separator);
        // Without the separator the whole source comes back, unlike extractBetween, which returns
        // "" when its marker is missing.
        return index < 0 ? source : source.substring(index + separator.length());
    }
}
