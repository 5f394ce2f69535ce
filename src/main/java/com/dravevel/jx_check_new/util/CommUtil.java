package com.dravevel.jx_check_new.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CommUtil {

    /**
     * Formats a time given as epoch milliseconds in text with the pattern, e.g. "yyyy-MM-dd".
     */
    public static String formatTime(String time, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(Long.parseLong(time)));
    }
}
