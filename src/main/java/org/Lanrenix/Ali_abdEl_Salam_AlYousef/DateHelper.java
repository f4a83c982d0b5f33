package org.Lanrenix.Ali_abdEl_Salam_AlYousef;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Parses the dates of feeds: RSS pubDates (RFC 822) and ISO 8601 dates.
 */
public class DateHelper {
    private static final String[] FORMATS = {
            "EEE, d MMM yyyy HH:mm:ss z", "d MMM yyyy HH:mm:ss z",
            "EEE, d MMM yyyy HH:mm z", "d MMM yyyy HH:mm z",
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ss.SSSZ",
            "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ssZ",
            "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd'T'HH:mm", "yyyy-MM-dd"
    };

    /**
     * The date the whole text stands for, or null when no format reads all of it.
     */
    public static Date parseDate(String text) {
        if (text == null) {
            return null;
        }
        String trimmed = text.trim();
        for (String format : FORMATS) {
            SimpleDateFormat parser = new SimpleDateFormat(format, Locale.US);
            parser.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = parser.parse(trimmed, position);
            if (date != null && position.getIndex() == trimmed.length()) {
                return date;
            }
        }
        return null;
    }
}
