/*
 * Splits and joins caret-delimited strings and cuts text to a maximum length. For any non-null
 * string s, concat(split(s)) gives back s, because split keeps empty parts. The reverse round trip
 * holds only when no part is null or contains a caret.
 */
package com.dalvelia.ihe.util;

public class NameUtil {

    public static final String[] split(String name) {
        if (name == null) return null;

        char[] chars = name.toCharArray();

        // Counting carets first sizes the array exactly: n carets give n+1 parts, so "A^B^" yields
        // {"A","B",""} with the trailing empty part kept.
        int elementCount = 1;
        for (int i = 0; i < chars.length; i++) {
            if ('^' == chars[i]) {
                elementCount++;
            }
        }

        if (elementCount == 1) {
            return new String[] {name};
        }

        String[] parts = new String[elementCount];

        int nameIndex = 0;
        int prev = 0;
        for (int i = 0; i < chars.length; i++) {
            if ('^' == chars[i]) {
                parts[nameIndex++] = new String(chars, prev, i - prev);
                prev = i+1;
            }
        }

        // The text after the last caret becomes the final part, and it is empty when the string
        // ends with a caret.
        parts[nameIndex++] = new String(chars, prev, chars.length - prev);

        return parts;

    }

    public static final String concat(String... parts) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i];
            if (part == null) {
                part = "";
            }
            // A caret goes only between parts, so concat("A", null, "C") gives "A^^C" and a call
            // with no arguments gives an empty string.
            if (i > 0) {
                sb.append('^');
            }
            sb.append(part);
        }
        return sb.toString();
    }

    public static final String ensureMaxLength(String text, int maxLength, String cutOffText) {
        String textToReturn = text;
        // Null or empty text, or a maxLength of zero or less, is returned unchanged.
        if (text != null && !text.isEmpty() && maxLength > 0) {
            if (text.length() > maxLength) {
                // Room for the suffix is taken from maxLength only when the suffix is shorter than
                // it. For example, "abcdefghij" with 6 and "..." gives "abc...", while a suffix of
                // 6 or more characters is dropped and the text is just cut to 6.
                int maxLengthWithCutOffText = maxLength;
                boolean appendCutOffText = false;
                if (cutOffText != null && !cutOffText.isEmpty()) {
                    int cutOffTextLength = cutOffText.length();
                    if (maxLength > cutOffTextLength) {
                        maxLengthWithCutOffText = maxLength - cutOffTextLength;
                        appendCutOffText = true;
                    }
                }
                textToReturn = text.substring(0, maxLengthWithCutOffText);
                if (appendCutOffText) {
                    textToReturn = textToReturn + cutOffText;
                }
            }
        }
        return textToReturn;
    }

    public static final String ensureMaxLength(String text, int maxLength) {
        return ensureMaxLength(text, maxLength, null);
    }



}
