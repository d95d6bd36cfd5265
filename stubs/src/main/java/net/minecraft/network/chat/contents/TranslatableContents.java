// Stand-in for Minecraft's net.minecraft.network.chat.contents.TranslatableContents: a translation key with arguments.
package net.minecraft.network.chat.contents;

import java.util.Arrays;
import java.util.Objects;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;

public final class TranslatableContents implements ComponentContents {
    public static final Object[] NO_ARGS = new Object[0];
    private final String key;
    private final String fallback;
    private final Object[] args;

    public TranslatableContents(String key, String fallback, Object[] args) {
        this.key = key;
        this.fallback = fallback;
        this.args = args == null ? NO_ARGS : args;
    }

    public String getKey() { return key; }

    public String getFallback() { return fallback; }

    public Object[] getArgs() { return args; }

    @Override public String resolve() {
        Language lang = Language.getInstance();
        String pattern = fallback != null ? lang.getOrDefault(key, fallback) : lang.getOrDefault(key);
        return format(pattern, args);
    }

    /** Substitutes %s, %d, %n$s, %n$d and %% (other text stays as is); a missing argument leaves the pattern unformatted. */
    public static String format(String pattern, Object[] args) {
        StringBuilder sb = new StringBuilder();
        int next = 0;
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c != '%' || i + 1 >= pattern.length()) {
                sb.append(c);
                continue;
            }
            int j = i + 1;
            if (pattern.charAt(j) == '%') {
                sb.append('%');
                i = j;
                continue;
            }
            int index = -1;
            int k = j;
            while (k < pattern.length() && Character.isDigit(pattern.charAt(k))) k++;
            if (k > j && k < pattern.length() && pattern.charAt(k) == '$') {
                index = Integer.parseInt(pattern.substring(j, k)) - 1;
                j = k + 1;
            }
            // Only s and d are substituted here. In Minecraft only s is supported, and %d, any
            // other specifier or a lone trailing % makes the whole translation show unformatted.
            // This stub instead keeps the % and the text after it as written.
            if (j < pattern.length() && (pattern.charAt(j) == 's' || pattern.charAt(j) == 'd')) {
                int argIndex = index >= 0 ? index : next++;
                // Like Minecraft: a missing argument makes the whole translation show unformatted.
                if (argIndex < 0 || argIndex >= args.length) return pattern;
                sb.append(argToString(args[argIndex]));
                i = j;
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private static String argToString(Object arg) {
        if (arg instanceof Component comp) return comp.getString();
        return String.valueOf(arg);
    }

    @Override public boolean equals(Object o) {
        return o instanceof TranslatableContents t && t.key.equals(key) && Objects.equals(t.fallback, fallback) && Arrays.equals(t.args, args);
    }

    @Override public int hashCode() { return Objects.hash(key, fallback, Arrays.hashCode(args)); }

    @Override public String toString() { return "translation{key='" + key + "', args=" + Arrays.toString(args) + "}"; }
}
