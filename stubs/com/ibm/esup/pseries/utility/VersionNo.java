// Stand-in for the outside utility library com.ibm.esup.pseries.utility: only what this program calls.
package com.ibm.esup.pseries.utility;

/**
 * A dotted decimal version such as 5.2.0.0. Null, empty or a non-numeric part throws
 * NumberFormatException.
 */
public class VersionNo {
    private String[] parts;
    private int[] nums;

    public VersionNo(String ver) {
        if (ver == null) {
            throw new NumberFormatException("null version");
        }
        parts = ver.trim().split("\\.", -1);
        nums = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            nums[i] = Integer.parseInt(parts[i]);
        }
    }

    /**
     * Part by part as numbers; a missing part counts 0.
     */
    public int compareTo(VersionNo ver) {
        int n = Math.max(nums.length, ver.nums.length);
        for (int i = 0; i < n; i++) {
            int a = (i < nums.length) ? nums[i] : 0;
            int b = (i < ver.nums.length) ? ver.nums[i] : 0;
            if (a != b) {
                return (a < b) ? -1 : 1;
            }
        }
        return 0;
    }

    public int compareTo(String ver) {
        return compareTo(new VersionNo(ver));
    }

    public String toString() {
        return String.join(".", parts);
    }

    /**
     * Exactly n parts, padded with 0 or cut.
     */
    public String toString(int n) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < n; i++) {
            if (i > 0) {
                buf.append('.');
            }
            buf.append((i < parts.length) ? parts[i] : "0");
        }
        return buf.toString();
    }
}
