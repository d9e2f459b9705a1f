// Stand-in for the outside utility library com.ibm.esup.pseries.utility: only what this program calls.
package com.ibm.esup.pseries.utility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Vector;

public class Files {
    public static Vector fileToVec(BufferedReader rdr) throws IOException {
        Vector lines = new Vector();
        String line;
        while ((line = rdr.readLine()) != null) {
            lines.addElement(line);
        }
        return lines;
    }

    public static Vector fileToVec(String path) throws IOException {
        BufferedReader rdr = new BufferedReader(new FileReader(path));
        try {
            return fileToVec(rdr);
        } finally {
            rdr.close();
        }
    }

    /**
     * The name after the last separator.
     */
    public static String getFilePart(String path) {
        int i = Math.max(path.lastIndexOf('/'), path.lastIndexOf(File.separatorChar));
        return path.substring(i + 1);
    }

    /**
     * Joins a and b with exactly one sep; a null or empty side gives the other.
     */
    public static String catPaths(String a, String b, char sep) {
        if (a == null || a.length() == 0) {
            return b;
        }
        if (b == null || b.length() == 0) {
            return a;
        }
        while (a.length() > 0 && a.charAt(a.length() - 1) == sep) {
            a = a.substring(0, a.length() - 1);
        }
        while (b.length() > 0 && b.charAt(0) == sep) {
            b = b.substring(1);
        }
        return a + sep + b;
    }

    public static String catUnixPaths(String a, String b) {
        return catPaths(a, b, '/');
    }
}
