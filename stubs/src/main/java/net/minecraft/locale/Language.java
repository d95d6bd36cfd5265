// Stand-in for Minecraft's net.minecraft.locale.Language: en_us translations read from every assets/*/lang/en_us.json
// on the class path (plus a few built-in vanilla strings); unknown keys resolve to themselves.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Language {
    private static final Pattern LANG_PATH = Pattern.compile("assets/([a-z0-9_.-]+)/lang/en_us\\.json");
    private static final Pattern VANILLA_NAME = Pattern.compile("(?:item|block|entity|effect|enchantment|biome|fluid|fluid_type)\\.minecraft\\.([a-z0-9_./]+)");
    private static volatile Language instance;

    private final Map<String, String> storage;

    protected Language(Map<String, String> storage) {
        this.storage = storage;
    }

    public static Language getInstance() {
        Language l = instance;
        if (l == null) {
            synchronized (Language.class) {
                if (instance == null) instance = loadDefault();
                l = instance;
            }
        }
        return l;
    }

    /**
     * A key missing from the table gets a made-up name in this stub: title-cased words for vanilla
     * item, block and similar keys, and Roman numerals for enchantment.level.N. Minecraft's
     * getOrDefault(key) gives the key itself.
     */
    public String getOrDefault(String key) { return getOrDefault(key, fallbackFor(key)); }

    public String getOrDefault(String key, String fallback) {
        String v = storage.get(key);
        return v != null ? v : fallback;
    }

    public boolean has(String key) { return storage.containsKey(key); }

    public Map<String, String> entries() { return storage; }

    /** Vanilla names are not on the class path: "item.minecraft.diamond_sword" -> "Diamond Sword"; else the key. */
    private static String fallbackFor(String key) {
        Matcher m = VANILLA_NAME.matcher(key);
        if (m.matches()) {
            String path = m.group(1);
            path = path.substring(path.lastIndexOf('/') + 1);
            StringBuilder sb = new StringBuilder();
            for (String w : path.replace('.', '_').split("_")) {
                if (w.isEmpty()) continue;
                if (!sb.isEmpty()) sb.append(' ');
                sb.append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
            }
            return sb.toString();
        }
        if (key.startsWith("enchantment.level.")) {
            try {
                return roman(Integer.parseInt(key.substring("enchantment.level.".length())));
            } catch (NumberFormatException ignored) {
                return key;
            }
        }
        return key;
    }

    private static String roman(int n) {
        if (n <= 0 || n > 3999) return String.valueOf(n);
        int[] v = {1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1};
        String[] s = {"M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX", "V", "IV", "I"};
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < v.length; i++) while (n >= v[i]) { sb.append(s[i]); n -= v[i]; }
        return sb.toString();
    }

    /** Reads the built-in strings, then every assets/<ns>/lang/en_us.json found on the class path. */
    public static Language loadDefault() {
        Map<String, String> map = new HashMap<>(builtIn());
        for (URL url : findLangFiles()) {
            try (InputStream in = url.openStream()) {
                JsonObject o = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                for (Map.Entry<String, JsonElement> e : o.entrySet())
                    if (e.getValue().isJsonPrimitive()) map.put(e.getKey(), e.getValue().getAsString());
            } catch (IOException | RuntimeException e) {
                System.err.println("[Language] Failed to read " + url + ": " + e);
            }
        }
        return new Language(map);
    }

    private static Map<String, String> builtIn() {
        Map<String, String> m = new HashMap<>();
        m.put("gui.done", "Done");
        m.put("gui.cancel", "Cancel");
        m.put("gui.back", "Back");
        m.put("gui.yes", "Yes");
        m.put("gui.no", "No");
        m.put("gui.ok", "Ok");
        m.put("gui.proceed", "Proceed");
        m.put("options.on", "ON");
        m.put("options.off", "OFF");
        m.put("entity.minecraft.wandering_trader", "Wandering Trader");
        m.put("container.enchant", "Enchant");
        m.put("container.repair", "Repair & Name");
        m.put("container.crafting", "Crafting");
        m.put("container.furnace", "Furnace");
        return m;
    }

    /** Every assets/<ns>/lang/en_us.json (per path, the first one on the class path). */
    private static java.util.Collection<URL> findLangFiles() {
        return net.minecraft.resources.ClasspathResources.find("assets", LANG_PATH).values();
    }
}
