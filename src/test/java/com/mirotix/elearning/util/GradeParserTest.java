/*
 * Checks GradeParser in three parts. It normalizes Arabic-Indic and Persian digits, the Arabic
 * decimal separator, commas and spaces to plain ASCII. It parses a grade against a maximum, with
 * an error constant for each rejection. It formats grades with or without trailing zeros.
 */
package com.mirotix.elearning.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GradeParserTest {

    /**
     * A rejected grade must have ok false and a null value, and must carry the given error; raw
     * labels the assertion.
     */
    static void bad(String raw, double max, String error) {
        GradeParser.Result r = GradeParser.parse(raw, max);
        assertTrue(raw, !r.ok && r.value == null);
        assertEquals(raw, error, r.error);
    }

    @Test
    public void normalizesArabicDigitsSeparatorsAndSpaces() {
        assertEquals("50", GradeParser.normalize("٥٠"));
        assertEquals("72.5", GradeParser.normalize("۷۲٫۵"));
        // A comma becomes a point and the trailing no-break space is trimmed along with ordinary
        // spaces.
        assertEquals("7.25", GradeParser.normalize(" 7,25\u00A0"));
        assertEquals("", GradeParser.normalize(null));
        assertEquals(95.5, GradeParser.parse("٩٥٫٥", 100).value, 0);
    }

    @Test
    public void reportsEveryError() {
        bad("-5", 100, GradeParser.ERR_NEGATIVE);
        bad("1.234", 100, GradeParser.ERR_DECIMALS);
        // With no integer part, three decimals give the invalid error, while 1.234 gives the
        // decimals error.
        bad(".123", 100, GradeParser.ERR_INVALID);
        // Five integer digits are expected to be invalid even when the maximum of 100000 would
        // allow them.
        bad("12345", 100000, GradeParser.ERR_INVALID);
        bad("abc", 100, GradeParser.ERR_INVALID);
        bad("100.01", 100, GradeParser.ERR_ABOVE_MAX);
    }

    @Test
    public void acceptsEmptyMaxAndTwoDecimalsRounded() {
        // Blank input counts as a valid empty grade: ok, with neither a value nor an error.
        GradeParser.Result empty = GradeParser.parse("  ", 20);
        assertTrue(empty.ok);
        assertNull(empty.value);
        assertNull(empty.error);
        assertEquals(100.0, GradeParser.parse("100", 100).value, 0);
        assertEquals(0.5, GradeParser.parse(".5", 100).value, 0);
        assertEquals(0.29, GradeParser.parse("0.29", 20).value, 0);
    }

    @Test
    public void formatsWithAndWithoutTrailingZeros() {
        assertEquals("50", GradeParser.format(50.0));
        assertEquals("10.5", GradeParser.format(10.50));
        assertEquals("7.25", GradeParser.format(7.25));
        assertEquals("0", GradeParser.format(0.0));
        assertEquals("", GradeParser.format(null));
        // format2 always gives two decimals, and null gives "-" where format gives an empty
        // string.
        assertEquals("50.00", GradeParser.format2(50.0));
        assertEquals("-", GradeParser.format2(null));
    }
}
