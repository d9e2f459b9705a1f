// Stand-in for the outside utility library com.ibm.esup.pseries.utility: only what this program calls.
package com.ibm.esup.pseries.utility;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * A date given as the digits yyyyMMdd, optionally followed by HHmmss; '-', '.', ':' and blanks
 * between them are skipped. Anything else throws NumberFormatException.
 */
public class IBMCal {
    private Date time;
    private TimeZone zone;

    public IBMCal(String date, String zoneId) {
        if (date == null) {
            throw new NumberFormatException("null date");
        }
        zone = (zoneId == null || zoneId.length() == 0)
                ? TimeZone.getDefault() : TimeZone.getTimeZone(zoneId);
        String digits = date.replaceAll("[-.: ]", "");
        if (!digits.matches("\\d{8}(\\d{6})?")) {
            throw new NumberFormatException("invalid date: '" + date + "'");
        }
        if (digits.length() == 8) {
            digits = digits + "000000";
        }
        try {
            time = format("yyyyMMddHHmmss").parse(digits);
        } catch (java.text.ParseException e) {
            throw new NumberFormatException("invalid date: '" + date + "'");
        }
    }

    private SimpleDateFormat format(String pattern) {
        SimpleDateFormat fmt = new SimpleDateFormat(pattern);
        fmt.setLenient(false);
        fmt.setTimeZone(zone);
        return fmt;
    }

    public Date getTime() {
        return time;
    }

    public String toTimestamp() {
        return format("yyyy-MM-dd HH:mm:ss").format(time);
    }
}
