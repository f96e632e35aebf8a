/*
 * Formats the current time or a given Date with a SimpleDateFormat pattern, either one of the
 * public pattern constants or any other pattern.
 */
package com.rallavio.lib.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PGDate {
    public static String DATE_FORMAT_YY_MM_DD = "yyyy-MM-dd";

    public static String DATE_FORMAT_HH_MM_SS = "HH:mm:ss";

    public static String DATE_FORMAT_MM_SS_SSS = "mm:ss.SSS";

    public static String DATE_FORMAT_1 = "yyyy-MM-dd_HH:mm:ss";
    public static String DATE_FORMAT_2 = " a hh:mm yyyy-MM-dd";
    public static String DATE_FORMAT_4 = "HH:mm:ss.SSS";
    public static String DATE_FORMAT_3 = "yyMMdd";

    public static String getDate(String format) {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe.
        // Locale.US keeps digits and the AM/PM marker of DATE_FORMAT_2 the same whatever the
        // device locale.
        SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.US);
        return formatter.format(new Date(System.currentTimeMillis()));
    }

    public static String getDate(String format, Date date) {
        SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.US);
        return formatter.format(date);
    }
}
