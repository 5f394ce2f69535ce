/*
 * Turns a Date into a day-only string; each call builds its own SimpleDateFormat, because that
 * class is not thread-safe.
 */
package com.dravevel.jx_check_new.jmg;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

    /**
     * The date part only, as yyyy-MM-dd.
     */
    public static String convertDateToStringOnlyYMD(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(date);
    }
}
