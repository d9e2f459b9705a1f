// Stand-in for the outside utility library com.ibm.esup.pseries.utility: only what this program calls.
package com.ibm.esup.pseries.utility;

public class Strings {
    /**
     * Replaces every occurrence of from.
     */
    public static String replace(String s, String from, String to) {
        return s.replace(from, to);
    }
}
