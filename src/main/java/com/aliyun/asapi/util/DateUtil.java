/*
 * Formats dates as second-precision UTC timestamps with a literal Z suffix.
 */
package com.aliyun.asapi.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtil {

    private static final String ISO8601_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    /**
     * UTC 时间，如 2019-05-10T08:00:00Z
     */
    public static String formatIso8601Date(Date date) {
        // SimpleDateFormat keeps mutable state, so a fresh one per call avoids sharing it between
        // threads. Locale.US keeps the digits ASCII.
        SimpleDateFormat format = new SimpleDateFormat(ISO8601_DATE_FORMAT, Locale.US);
        // The 'Z' in the pattern is a fixed character, so the output is correct only because the
        // zone is set to UTC before formatting.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }
}
