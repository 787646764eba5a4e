/*
 * Tries a fixed list of formats in order and returns the first one that consumes the whole text,
 * or null. Each attempt builds its own formatter, because SimpleDateFormat keeps parse state
 * between calls.
 */
package com.mivorio.dev459376.app855359;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/*
 * Parses the dates found in podcast feeds: RSS (RFC 822) dates such as
 * "Tue, 10 Jun 2003 04:00:00 GMT" and ISO 8601 dates such as "2003-06-10T04:00:00Z".
 */
public final class DateParser {

    /**
     * Z takes numeric offsets such as +0000, z takes zone names such as GMT, and XXX takes Z or
     * +01:00.
     */
    private static final String[] PATTERNS = {
            // RSS / RFC 822, with and without the day of the week and the seconds
            "EEE, d MMM yyyy HH:mm:ss Z",
            "EEE, d MMM yyyy HH:mm:ss z",
            "EEE, d MMM yyyy HH:mm Z",
            "EEE, d MMM yyyy HH:mm z",
            "d MMM yyyy HH:mm:ss Z",
            "d MMM yyyy HH:mm:ss z",
            "d MMM yyyy HH:mm Z",
            "d MMM yyyy HH:mm z",
            // ISO 8601
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mmXXX",
            "yyyy-MM-dd'T'HH:mm:ss.SSS",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd",
    };

    private DateParser() {
    }

    /**
     * Returns the date, or null when the text is null or matches none of the formats. A date
     * without a time zone is read as UTC.
     */
    public static Date parse(String text) {
        if (text == null) {
            return null;
        }
        String s = text.trim();
        for (String pattern : PATTERNS) {
            // Locale.US keeps English day and month names parseable on devices set to another
            // language.
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            // Strict mode rejects out-of-range fields such as 32 June instead of rolling them into
            // the next month.
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(s, position);
            // Requires the whole trimmed text to be consumed; for example "2003-06-10 extra" stops
            // at index 10 of 16 under "yyyy-MM-dd" and is rejected by every pattern.
            if (date != null && position.getIndex() == s.length()) {
                return date;
            }
        }
        return null;
    }
}
