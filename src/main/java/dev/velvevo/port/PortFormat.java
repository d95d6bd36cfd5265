package dev.velvevo.port;

import java.util.Locale;

/**
 * Flow-rate formatting for fluid ports. Millibucket amounts are scaled to
 * mB, B (×1000), kB (×1,000,000) and MB (×1,000,000,000).
 */
public final class PortFormat {
    private PortFormat() {
    }

    /** Format a rate given in millibuckets as e.g. "1.5 B". */
    public static String mb(double millibuckets) {
        // Thresholds are checked largest first, so 2,500,000 mB becomes "2.5 kB", not "2500 B".
        if (millibuckets >= 999_500_000) {
            return trim(millibuckets / 1_000_000_000) + " MB";
        }
        if (millibuckets >= 999_500) {
            return trim(millibuckets / 1_000_000) + " kB";
        }
        if (millibuckets >= 999.5) {
            return trim(millibuckets / 1_000) + " B";
        }
        return trim(millibuckets) + " mB";
    }

    private static String trim(double v) {
        // Fewer decimals for larger values, trailing zeros/dot stripped (1.50→1.5, 2.00→2).
        String s = String.format(Locale.ROOT, v >= 100 ? "%.0f" : (v >= 10 ? "%.1f" : "%.2f"), v);
        // The dot check keeps whole numbers such as "100" from losing their zeros.
        if (s.contains(".")) s = s.replaceAll("0+$", "").replaceAll("[.]$", "");
        return s;
    }

    /**
     * Parse a user-typed amount. A trailing "mb" in any case is taken as plain
     * mB, a trailing "b" or "k" multiplies by 1000, an uppercase "M" by 1,000,000.
     * Returns the result, or -1 if unparsable / non-positive.
     */
    public static long parse(String s) {
        if (s == null) return -1;
        // A comma works as the decimal point and spaces are dropped, so "1,5 b" parses as 1.5 B =
        // 1500.
        String t = s.trim().replace(",", ".").replace(" ", "");
        if (t.isEmpty()) return -1;
        long mul = 1;
        String lower = t.toLowerCase(Locale.ROOT);
        // Checked before the single-letter suffixes; "mb" in any case, including "MB", means plain
        // mB.
        if (lower.endsWith("mb")) {
            t = t.substring(0, t.length() - 2);
        } else if (lower.endsWith("b") || lower.endsWith("k")) {
            mul = 1000;
            t = t.substring(0, t.length() - 1);
        } else if (t.endsWith("M")) { // uppercase only
            mul = 1_000_000;
            t = t.substring(0, t.length() - 1);
        }
        try {
            double v = Double.parseDouble(t);
            // Rounded to whole mB, e.g. "0.0004b" → 0.4 → 0. Zero and negatives return -1.
            return v <= 0 ? -1 : Math.round(v * mul);
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
