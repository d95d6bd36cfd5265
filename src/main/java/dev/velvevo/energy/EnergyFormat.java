/*
 * Formats FE amounts with k/M/G/T/P suffixes and parses abbreviated player input back to FE.
 * Formatting divides by 1000 until the value fits. Parsing strips an "fe" unit, maps a trailing
 * letter to a multiplier and reports every rejected input as -1.
 */
package dev.velvevo.energy;

import java.util.Locale;

/**
 * FE-Formatierung + abkuerzbare Eingaben: Suffixe k/M/G/T, Komma erlaubt.
 * "1.5M" → 1 500 000, "64k" → 64 000, "800000" → 800 000.
 */
public final class EnergyFormat {

    private EnergyFormat() {}

    public static String fe(long fe) {
        return number(fe) + " FE";
    }

    /**
     * Scales by 1000 while the rounded value would reach 1000. 999.4 stays "999", but 999.5
     * becomes 0.9995 k, prints as "1.0" and is trimmed to "1k". 1 500 000 gives "1.5M", and 123
     * 456 gives "123k" because values of 100 or more get no decimal.
     */
    public static String number(double value) {
        String[] units = {"", "k", "M", "G", "T", "P"};
        int idx = 0;
        double v = value;
        while (Math.abs(v) >= 999.5 && idx < units.length - 1) {
            v /= 1000;
            idx++;
        }
        String s = idx == 0 || v >= 100
                ? String.format(Locale.ROOT, "%.0f", v)
                : String.format(Locale.ROOT, "%.1f", v).replace(".0", "");
        return s + units[idx];
    }

    /** Parst "1.5M" / "64k" / "800000" → FE-Wert, -1 bei Fehler. */
    public static long parse(String input) {
        // Lower-casing makes "M" and "m" equal, and the comma becomes a decimal point, so "64,5k"
        // reads as 64.5 × 1000 = 64 500.
        String s = input.trim().toLowerCase(Locale.ROOT).replace(",", ".").replace("fe", "").trim();
        if (s.isEmpty()) return -1;
        long mul = switch (s.charAt(s.length() - 1)) {
            case 'k' -> 1_000L;
            case 'm' -> 1_000_000L;
            case 'g' -> 1_000_000_000L;
            case 't' -> 1_000_000_000_000L;
            default -> 1L;
        };
        if (mul > 1) s = s.substring(0, s.length() - 1);
        try {
            double v = Double.parseDouble(s) * mul;
            // Rejects negatives and anything above half of Long.MAX_VALUE, so the rounded result
            // always fits in a long.
            if (v < 0 || v > Long.MAX_VALUE / 2.0) return -1;
            return Math.round(v);
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
