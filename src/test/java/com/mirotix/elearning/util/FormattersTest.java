/*
 * Checks Formatters under the en-US locale: server timestamps with an offset or fractional
 * seconds, plain dates, relative times, durations and byte sizes. Null, empty or unparseable input
 * is expected to give a dash.
 */
package com.mirotix.elearning.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Instant;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-rUS")
public class FormattersTest {
    private final Context c = RuntimeEnvironment.getApplication();

    @Test
    public void parsesServerTimestampsAndDays() {
        TimeZone zone = TimeZone.getDefault();
        // In UTC, 11:07+02:00 and 09:07:00.123Z are the same minute, so both show 9:07 AM. The
        // finally restores the zone for other tests.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            assertEquals("9:07 AM", Formatters.time("2024-03-05T11:07:00+02:00"));
            assertEquals("9:07 AM", Formatters.time("2024-03-05T09:07:00.123Z"));
        } finally {
            TimeZone.setDefault(zone);
        }
        assertEquals("Mar 5, 2024", Formatters.day("2024-03-05"));
        assertTrue(Formatters.dateTime(c, "2024-03-05T09:07:00Z").contains("2024"));
        String now = Formatters.isoNow();
        // isoNow must parse as an ISO instant within 5 seconds of the system clock.
        assertTrue(Math.abs(Instant.parse(now).toEpochMilli() - System.currentTimeMillis()) < 5000);
        assertNotEquals("—", Formatters.relative(c, now));
    }

    @Test
    public void nullOrGarbageGivesDash() {
        // A space in place of the T and an impossible month or day are both expected to be
        // rejected like plain text.
        for (String bad : new String[] {null, "", "yesterday", "2024-13-45", "2024-03-05 09:07"}) {
            assertEquals("—", Formatters.day(bad));
            assertEquals("—", Formatters.time(bad));
            assertEquals("—", Formatters.dateTime(c, bad));
            assertEquals("—", Formatters.relative(c, bad));
        }
    }

    @Test
    public void formatsDurationsAndSizes() {
        // 5,400 ms shows as 00:05, so seconds are truncated, not rounded. 3,725,000 ms is 1 h 2
        // min 5 s, so 1:02:05. Negatives clamp to 00:00.
        assertEquals("00:05", Formatters.duration(5_400));
        assertEquals("1:02:05", Formatters.duration(3_725_000));
        assertEquals("00:00", Formatters.duration(-10));
        // 1,500,000 bytes shown as 1.5 MB means 1000-based units.
        assertEquals("1.5 MB", Formatters.size(c, 1_500_000));
    }
}
