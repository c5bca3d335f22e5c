package com.mirotix.elearning.util;

import android.content.Context;
import android.text.format.DateUtils;
import android.text.format.Formatter;

import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.time.temporal.ChronoUnit;

/** Display formats for server dates, durations and sizes. Null or unparsable input gives "—". */
public final class Formatters {

    private static final String NONE = "—";

    private Formatters() {}

    /** Now as ISO-8601 UTC, e.g. 2024-05-01T09:30:00Z. */
    public static String isoNow() {
        return Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
    }

    /** Date and time of an ISO-8601 timestamp, in the device's locale and 12/24-hour setting. */
    public static String dateTime(Context c, String iso) {
        Instant i = instant(iso);
        return i == null ? NONE : DateUtils.formatDateTime(c, i.toEpochMilli(), DateUtils.FORMAT_SHOW_DATE
                | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_TIME);
    }

    /** A yyyy-MM-dd day in the locale's medium date format. */
    public static String day(String ymd) {
        try {
            return LocalDate.parse(ymd).format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM));
        } catch (RuntimeException e) {
            return NONE;
        }
    }

    /** Local time of day of an ISO-8601 timestamp. */
    public static String time(String iso) {
        Instant i = instant(iso);
        return i == null ? NONE : DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT)
                .withZone(ZoneId.systemDefault()).format(i);
    }

    /** Milliseconds as MM:SS, or H:MM:SS from an hour. */
    public static String duration(long ms) {
        return DateUtils.formatElapsedTime(Math.max(0, ms) / DateUtils.SECOND_IN_MILLIS);
    }

    public static String size(Context c, long bytes) {
        return Formatter.formatShortFileSize(c, bytes);
    }

    /** "5 minutes ago" style time of an ISO-8601 timestamp. */
    public static String relative(Context c, String iso) {
        Instant i = instant(iso);
        return i == null ? NONE : DateUtils.getRelativeTimeSpanString(i.toEpochMilli(),
                System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString();
    }

    /** ISO-8601 with offset or Z (fractional seconds allowed); null when absent or unparsable. */
    private static Instant instant(String iso) {
        try {
            return OffsetDateTime.parse(iso).toInstant();
        } catch (RuntimeException e) {
            return null;
        }
    }
}
