package com.mirotix.elearning.util;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Client-side grade validation, so the teacher gets instant feedback before a save.
 *
 * <h3>Allowed format</h3>
 * <ul>
 *   <li>whole numbers of up to four digits: {@code 0, 1, 10, 99, 100}</li>
 *   <li>one decimal: {@code 60.5}, {@code 7.5}</li>
 *   <li>two decimals: {@code 10.25}, {@code 77.50}</li>
 *   <li>leading-dot numbers: {@code .5}</li>
 * </ul>
 *
 * <h3>Not allowed</h3>
 * three-plus decimals, negative numbers, values above the maximum, arbitrary text.
 * Arabic-Indic digits are normalised to ASCII first, so {@code ٥٠} is read as {@code 50};
 * the Arabic decimal separator and the comma are read as {@code '.'}.
 *
 * <p>Values are rounded to two decimals.
 */
public final class GradeParser {

    public static final String ERR_NEGATIVE = "grade_negative";
    public static final String ERR_INVALID = "grade_invalid";
    public static final String ERR_ABOVE_MAX = "grade_above_max";
    public static final String ERR_DECIMALS = "grade_decimals";

    /**
     * Negatives are checked before NUMBER so "-5" reports ERR_NEGATIVE instead of ERR_INVALID. A
     * space after the minus is allowed.
     */
    private static final Pattern NEGATIVE = Pattern.compile("^-\\s*\\d+(\\.\\d+)?$");
    /**
     * "1.234" reports ERR_DECIMALS. ".123" has no leading digit, so it falls through to
     * ERR_INVALID.
     */
    private static final Pattern TOO_MANY_DECIMALS = Pattern.compile("^\\d+\\.\\d{3,}$");
    /**
     * "12345" (five digits) and "5." (dot without decimals) both fail as invalid.
     */
    private static final Pattern NUMBER = Pattern.compile("^(\\d{1,4}(\\.\\d{1,2})?|\\.\\d{1,2})$");

    private GradeParser() {}

    /** Arabic-Indic digits to Latin, Arabic decimal separator and comma to '.', non-breaking spaces removed. */
    public static String normalize(String raw) {
        if (raw == null) return "";
        StringBuilder out = new StringBuilder(raw.length());
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (c >= '\u0660' && c <= '\u0669')       out.append((char) (c - '\u0660' + '0'));
            else if (c >= '\u06F0' && c <= '\u06F9')   out.append((char) (c - '\u06F0' + '0'));
            else if (c == '\u066B' || c == ',')        out.append('.'); // Arabic decimal separator or comma -> '.'
            else if (c != '\u00A0')                    out.append(c);
        }
        return out.toString().trim();
    }

    public static final class Result {
        public final boolean ok;
        /** Parsed value, or null when the field is empty or invalid. */
        public final Double value;
        public final String error;
        Result(boolean ok, Double value, String error) {
            this.ok = ok; this.value = value; this.error = error;
        }
    }

    public static Result parse(String raw, double maxGrade) {
        String s = normalize(raw);
        // Empty means "no grade". It is valid, with a null value and no error.
        if (s.isEmpty()) return new Result(true, null, null); // empty is valid, with no value
        if (NEGATIVE.matcher(s).matches()) return new Result(false, null, ERR_NEGATIVE);
        if (TOO_MANY_DECIMALS.matcher(s).matches()) return new Result(false, null, ERR_DECIMALS);
        if (!NUMBER.matcher(s).matches()) return new Result(false, null, ERR_INVALID);

        double v = Math.round(Double.parseDouble(s) * 100.0) / 100.0;
        // The small tolerance keeps a value equal to the maximum from being rejected by
        // floating-point noise.
        if (v > maxGrade + 1e-6) return new Result(false, null, ERR_ABOVE_MAX);
        return new Result(true, v, null);
    }

    /** Removes trailing zeros: 50.00 -> "50", 10.50 -> "10.5", 7.25 -> "7.25". Null -> "". */
    public static String format(Double value) {
        if (value == null) return "";
        String s = String.format(Locale.US, "%.2f", value);
        // "%.2f" always produces a dot. "50.00" becomes "50." and then "50".
        if (s.contains(".")) s = s.replaceAll("0+$", "").replaceAll("\\.$", "");
        return s;
    }

    /** Two decimals always (50.00, 10.50). Null -> "-". */
    public static String format2(Double value) {
        return value == null ? "-" : String.format(Locale.US, "%.2f", value);
    }
}
