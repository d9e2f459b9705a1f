// Stand-in for the outside utility library com.ibm.esup.pseries.utility: only what this program calls.
package com.ibm.esup.pseries.utility;

/**
 * White space separates tokens and is dropped; each character of delims is a token of its own;
 * text between two quote characters is one token without the quotes. An unclosed quote takes the
 * rest of the line. Past the last token nextToken gives null.
 */
public class QuoteStrTokenizer {
    private String str;
    private char quote;
    private String delims;
    private int pos = 0;

    public QuoteStrTokenizer(String s, int quote, String delims) {
        this.str = s;
        this.quote = (char)quote;
        this.delims = delims;
    }

    public boolean hasMoreTokens() {
        while (pos < str.length() && Character.isWhitespace(str.charAt(pos))) {
            pos++;
        }
        return pos < str.length();
    }

    public String nextToken() {
        if (!hasMoreTokens()) {
            return null;
        }
        char c = str.charAt(pos);
        if (c == quote) {
            int end = str.indexOf(quote, pos + 1);
            if (end < 0) {
                end = str.length();
            }
            String tok = str.substring(pos + 1, end);
            pos = Math.min(end + 1, str.length());
            return tok;
        }
        if (delims.indexOf(c) >= 0) {
            pos++;
            return String.valueOf(c);
        }
        int start = pos;
        while (pos < str.length() && !Character.isWhitespace(str.charAt(pos))
                && str.charAt(pos) != quote && delims.indexOf(str.charAt(pos)) < 0) {
            pos++;
        }
        return str.substring(start, pos);
    }
}
