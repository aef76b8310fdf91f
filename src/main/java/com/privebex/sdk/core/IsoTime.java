/*
 * Turns epoch milliseconds into a fixed-width UTC text of the form
 * year-month-dayThour:minute:second.millisZ by reading GregorianCalendar fields and zero-padding
 * each one, and now() formats the current clock.
 */
package com.privebex.sdk.core;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/** Formats SDK event timestamps as UTC ISO-8601 strings. */
public final class IsoTime {
    public static String format(long timestampMillis) {
        // A new calendar is made on each call, so no state is shared between threads.
        Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        calendar.setTimeInMillis(timestampMillis);
        StringBuilder out = new StringBuilder(24);
        appendPadded(out, calendar.get(Calendar.YEAR), 4).append('-');
        // Calendar.MONTH counts from zero, hence the +1; for example, 0 millis formats as
        // 1970-01-01T00:00:00.000Z.
        appendPadded(out, calendar.get(Calendar.MONTH) + 1, 2).append('-');
        appendPadded(out, calendar.get(Calendar.DAY_OF_MONTH), 2).append('T');
        appendPadded(out, calendar.get(Calendar.HOUR_OF_DAY), 2).append(':');
        appendPadded(out, calendar.get(Calendar.MINUTE), 2).append(':');
        appendPadded(out, calendar.get(Calendar.SECOND), 2).append('.');
        appendPadded(out, calendar.get(Calendar.MILLISECOND), 3).append('Z');
        return out.toString();
    }

    private static StringBuilder appendPadded(StringBuilder out, int value, int width) {
        String text = Integer.toString(value);
        // Adds zeros until the width is reached but never cuts digits, so 7 with width 3 becomes
        // "007" and a five-digit year stays five digits.
        for (int i = text.length(); i < width; i++) out.append('0');
        return out.append(text);
    }

    public static String now() {
        return format(System.currentTimeMillis());
    }
}
