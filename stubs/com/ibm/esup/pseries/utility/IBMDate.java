// Stand-in for the outside utility library com.ibm.esup.pseries.utility: only what this program calls.
package com.ibm.esup.pseries.utility;

import java.text.SimpleDateFormat;
import java.util.Date;

public class IBMDate {
    public static String toYMD(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }
}
