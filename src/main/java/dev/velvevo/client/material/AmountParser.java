package dev.velvevo.client.material;

import java.util.Locale;

/**
 * Parses an amount goal.
 *
 * {@code 5} is a concrete amount. An {@code s} suffix multiplies by the
 * stack size, so {@code 5s} is five stacks. Parts joined with {@code +}
 * are summed, e.g. {@code 2s+10}.
 */
public final class AmountParser {

    /** Upper bound; larger totals are clamped to it. */
    public static final int MAX = 1_000_000;

    private AmountParser() {}

    /**
     * @return the amount, clamped to {@link #MAX}, or -1 when the text is
     *         invalid or does not add up to a positive amount.
     */
    public static int parse(String text, int stackSize) {
        if (text == null) return -1;
        String t = text.replace(" ", "").toLowerCase(Locale.ROOT);
        if (t.isEmpty()) return -1;
        long total = 0;
        // Each '+'-separated part is added to the total.
        for (String part : t.split("\\+", -1)) {
            if (part.isEmpty()) return -1;
            boolean stacks = part.endsWith("s");
            String digits = stacks ? part.substring(0, part.length() - 1) : part;
            // Eight digits keep v below 10^8, so the long product with the stack size cannot
            // overflow.
            if (digits.isEmpty() || digits.length() > 8
                    || !digits.chars().allMatch(Character::isDigit)) return -1;
            long v = Long.parseLong(digits);
            total += stacks ? v * Math.max(1, stackSize) : v;
            // Checked after every part, so the running total never grows far past MAX.
            if (total > MAX) total = MAX;
        }
        // "0" and "0s+0" add up to zero and are rejected.
        return total <= 0 ? -1 : (int) total;
    }

    /** Stacks with the remainder spelled out: 325 with a stack size of 64 -> "5s+5". */
    public static String describe(int count, int stackSize) {
        // Example: 325 with 64 gives 5 stacks and a remainder of 5. A stack size of 1 or less, or
        // a count below one stack, stays a plain number.
        if (stackSize <= 1 || count < stackSize) return String.valueOf(count);
        int s = count / stackSize;
        int rest = count % stackSize;
        return rest == 0 ? s + "s" : s + "s+" + rest;
    }
}
