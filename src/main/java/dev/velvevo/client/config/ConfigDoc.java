/*
 * Turns config file text into a ConfigNode tree for editing and writes edits back, choosing TOML,
 * JSON, Java properties or Forge .cfg handling from the file extension. Each format keeps the
 * loaded file in its own form: a night-config CommentedConfig, a Gson element tree, or the list of
 * raw lines. Editable leaves get a setter closure that writes a new value into that form.
 * ConfigNode.set stores the value and runs the setter, and serialize then renders the form back to
 * text. TOML, properties and .cfg entries also pass their comments through applyComment to get
 * bounds, allowed values and defaults.
 */
package dev.velvevo.client.config;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.io.ParsingMode;
import com.electronwill.nightconfig.toml.TomlFormat;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.stream.JsonReader;

import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;

/**
 * A config file loaded for editing. Subclasses parse a format into a
 * {@link ConfigNode} tree and write edits back into the loaded document.
 */
public abstract class ConfigDoc {
    /**
     * Unnamed top group. Its empty key keeps it out of the dotted paths that ConfigNode.path
     * builds.
     */
    public final ConfigNode root = new ConfigNode("", ConfigNode.Kind.GROUP, null);

    /** The document text with edits applied. */
    public abstract String serialize();

    /**
     * True when any value anywhere in the tree differs from what was loaded.
     */
    public boolean modified() { return root.modified(); }

    public int entryCount() { return count(root); }

    private static int count(ConfigNode n) {
        // Counts value leaves, COMPLEX ones included. Groups count only through their children, so
        // an empty group adds 0.
        if (!n.isGroup()) return 1;
        int c = 0;
        for (ConfigNode ch : n.children) c += count(ch);
        return c;
    }

    /** Parses by extension; null for an unknown extension. */
    public static @Nullable ConfigDoc parse(String name, String content) throws Exception {
        // Takes the text after the last dot, lowercased: "Mod.TOML" gives "toml". A name with no
        // dot, or one ending in a dot, gives "" and so null.
        String ext = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT) : "";
        // Constructors parse eagerly, so malformed TOML or JSON content can throw from here rather
        // than return null.
        return switch (ext) {
            case "toml" -> new Toml(content);
            case "json" -> new Json(content);
            case "properties" -> new Props(content);
            case "cfg" -> new Forge(content);
            default -> null;
        };
    }

    // ---- comment metadata ----

    private static final Pattern RANGE = Pattern.compile("Range:\\s*(-?[0-9.]+(?:E[+-]?[0-9]+)?)\\s*~\\s*(-?[0-9.]+(?:E[+-]?[0-9]+)?)");
    /**
     * Used only when the two-sided "Range: a ~ b" form is absent, for example "Range: > 0" sets
     * min to 0.0. These one-sided forms take no exponent, while the two-sided one accepts an
     * uppercase E.
     */
    private static final Pattern RANGE_MIN = Pattern.compile("Range:\\s*>=?\\s*(-?[0-9.]+)");
    private static final Pattern RANGE_MAX = Pattern.compile("Range:\\s*<=?\\s*(-?[0-9.]+)");
    /**
     * Takes only the rest of that line, because . does not cross line breaks.
     */
    private static final Pattern ALLOWED = Pattern.compile("Allowed Values:\\s*(.+)");
    /**
     * Like ALLOWED, this reads to the end of its own line only.
     */
    private static final Pattern DEFAULT = Pattern.compile("Default:\\s*(.+)");

    /** Reads bounds, allowed values and defaults out of the comment above an entry. */
    static void applyComment(ConfigNode node, String comment) {
        // A null comment leaves the node untouched. The line-based parsers pass an empty string
        // instead, which sets an empty comment and matches no pattern.
        if (comment == null) return;
        node.comment = comment.strip();
        Matcher m = RANGE.matcher(comment);
        // "Range: 0 ~ 100" gives min 0.0 and max 100.0. A number the pattern admits but Java
        // cannot parse, such as "1.2.3", leaves that bound null.
        if (m.find()) { node.min = parseDouble(m.group(1)); node.max = parseDouble(m.group(2)); }
        else {
            Matcher mn = RANGE_MIN.matcher(comment);
            if (mn.find()) node.min = parseDouble(mn.group(1));
            Matcher mx = RANGE_MAX.matcher(comment);
            if (mx.find()) node.max = parseDouble(mx.group(1));
        }
        Matcher a = ALLOWED.matcher(comment);
        if (a.find()) {
            List<String> vals = new ArrayList<>();
            for (String v : a.group(1).split(",")) {
                String t = v.strip();
                if (!t.isEmpty()) vals.add(t);
            }
            // A single listed value is not treated as a choice set, so allowed stays null.
            if (vals.size() > 1) node.allowed = vals;
        }
        Matcher d = DEFAULT.matcher(comment);
        // The default is converted to the node's kind. Text that does not convert gives null,
        // which ConfigNode.atDefault reads as being at default.
        if (d.find()) node.defaultValue = convertDefault(node, d.group(1).strip());
    }

    /** Number text with a decimal point or an exponent, such as "1.5" or "1e3". */
    private static boolean decimalText(String raw) {
        // Decides integer versus floating point: "7" is integral, while "7.0" and "1e3" are not.
        return raw.contains(".") || raw.toLowerCase(Locale.ROOT).contains("e");
    }

    private static @Nullable Double parseDouble(String s) {
        // Returns null instead of throwing for text the loose number patterns let through.
        try { return Double.parseDouble(s); } catch (NumberFormatException e) { return null; }
    }

    private static @Nullable Object convertDefault(ConfigNode node, String raw) {
        try {
            return switch (node.kind) {
                // Any text other than true or false, in any case, yields null.
                case BOOL -> raw.equalsIgnoreCase("true") ? Boolean.TRUE
                        : raw.equalsIgnoreCase("false") ? Boolean.FALSE : null;
                // Parsed as a Long when the loaded value is a Long, otherwise as an Integer. An
                // out-of-int-range default on an Integer entry therefore fails and gives null.
                case INT -> node.value instanceof Long ? Long.parseLong(raw) : (Object) Integer.parseInt(raw);
                case DOUBLE -> Double.parseDouble(raw);
                // One pair of surrounding double quotes is removed, so a default written as "abc"
                // becomes abc.
                case STRING -> raw.length() >= 2 && raw.startsWith("\"") && raw.endsWith("\"")
                        ? raw.substring(1, raw.length() - 1) : raw;
                // LIST, GROUP and COMPLEX nodes get no default.
                default -> null;
            };
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // ===== TOML =====

    static final class Toml extends ConfigDoc {
        /**
         * LinkedHashMap keeps entries in file order, so the tree and the written output follow the
         * original order.
         */
        private final CommentedConfig config = CommentedConfig.of(LinkedHashMap::new, TomlFormat.instance());

        Toml(String content) {
            // Parsed straight into config, which is both the source of the tree and the target of
            // every setter.
            TomlFormat.instance().createParser().parse(new StringReader(content), config, ParsingMode.MERGE);
            build(config, root);
        }

        /**
         * Element types allowed in an editable LIST. Any other element, such as a nested table,
         * makes the whole value COMPLEX, while an empty list counts as a LIST.
         */
        private static boolean simple(Object v) {
            return v instanceof Boolean || v instanceof Number || v instanceof String;
        }

        private void build(CommentedConfig cfg, ConfigNode parent) {
            for (CommentedConfig.Entry e : cfg.entrySet()) {
                String key = e.getKey();
                Object v = e.getValue();
                // Tables become groups and are walked recursively.
                if (v instanceof CommentedConfig sub) {
                    ConfigNode g = new ConfigNode(key, ConfigNode.Kind.GROUP, null);
                    parent.add(g);
                    applyComment(g, e.getComment());
                    build(sub, g);
                } else {
                    ConfigNode n;
                    // Float and Double become DOUBLE as a double. Other numbers stay Integer or
                    // Long, so convert can restore the loaded width.
                    if (v instanceof Boolean) n = new ConfigNode(key, ConfigNode.Kind.BOOL, v);
                    else if (v instanceof Double || v instanceof Float)
                        n = new ConfigNode(key, ConfigNode.Kind.DOUBLE, ((Number) v).doubleValue());
                    else if (v instanceof Number) n = new ConfigNode(key, ConfigNode.Kind.INT, v);
                    else if (v instanceof String) n = new ConfigNode(key, ConfigNode.Kind.STRING, v);
                    else if (v instanceof List<?> l && l.stream().allMatch(ConfigDoc.Toml::simple))
                        n = new ConfigNode(key, ConfigNode.Kind.LIST, new ArrayList<>(l));
                    else n = new ConfigNode(key, ConfigNode.Kind.COMPLEX, v);
                    parent.add(n);
                    applyComment(n, e.getComment());
                    // The first loaded element fixes the element type for every later write. An
                    // empty list gives null, so its edited elements are written back as strings.
                    Object firstElem = n.value instanceof List<?> l && !l.isEmpty() ? l.get(0) : null;
                    // The setter writes through the night-config entry, so serialize sees the
                    // change. COMPLEX nodes get one too, but ConfigNode.editable excludes them.
                    n.setter = nv -> e.setValue(convert(n, nv, firstElem));
                }
            }
        }

        private static Object convert(ConfigNode n, Object nv, @Nullable Object firstElem) {
            // Keeps the loaded integer width. A Long stays a Long; otherwise the value becomes an
            // Integer when it fits and a Long when not, so 3000000000 on an Integer entry is
            // stored as a Long.
            if (n.kind == ConfigNode.Kind.INT && nv instanceof Number num)
                return n.original instanceof Long ? num.longValue()
                        : (num.longValue() <= Integer.MAX_VALUE && num.longValue() >= Integer.MIN_VALUE
                            ? (Object) num.intValue() : num.longValue());
            // Each element goes through its text, so an edited list ["1", "2"] on an int list
            // becomes [1, 2].
            if (n.kind == ConfigNode.Kind.LIST && nv instanceof List<?> l) {
                List<Object> out = new ArrayList<>();
                for (Object o : l) out.add(convertElement(String.valueOf(o), firstElem));
                return out;
            }
            return nv;
        }

        /** Parses a list element to the list's element type, so it round-trips to TOML. */
        private static Object convertElement(String raw, @Nullable Object like) {
            // An element that fails to parse is kept as a String, so the list can end up with
            // mixed types. Boolean.parseBoolean does not throw: anything other than "true" (any
            // case) becomes false. A decimal element of an integer list stays a Double.
            try {
                // Whitespace around each element is stripped before parsing, so " 7 " becomes 7.
                if (like instanceof Boolean) return Boolean.parseBoolean(raw.strip());
                if ((like instanceof Integer || like instanceof Long) && decimalText(raw))
                    return Double.parseDouble(raw.strip());
                if (like instanceof Integer) return Integer.parseInt(raw.strip());
                if (like instanceof Long) return Long.parseLong(raw.strip());
                // Float lists also come back as Double.
                if (like instanceof Double || like instanceof Float) return Double.parseDouble(raw.strip());
            } catch (NumberFormatException e) { /* fall through */ }
            // Strings, elements of an empty list and failed parses keep the raw text.
            return raw;
        }

        @Override
        public String serialize() {
            // Text is produced from config by the TOML writer, not by editing the original text,
            // so its layout can differ from the file's.
            return TomlFormat.instance().createWriter().writeToString(config);
        }
    }

    // ===== JSON =====

    static final class Json extends ConfigDoc {
        /**
         * The parsed tree. Setters change it in place, and serialize writes it out whole.
         */
        private final JsonElement rootElement;

        Json(String content) {
            JsonReader r = new JsonReader(new StringReader(content));
            // Lenient mode accepts non-standard JSON such as comments and unquoted names.
            r.setLenient(true);
            rootElement = JsonParser.parseReader(r);
            // A scalar or null document has nothing to edit and is rejected with an exception.
            if (rootElement.isJsonObject()) buildObject(rootElement.getAsJsonObject(), root);
            else if (rootElement.isJsonArray()) buildArray(rootElement.getAsJsonArray(), root);
            else throw new IllegalArgumentException("Not an object or array");
        }

        private void buildObject(JsonObject obj, ConfigNode parent) {
            for (String key : new ArrayList<>(obj.keySet())) {
                JsonElement el = obj.get(key);
                // The setter replaces the value under the same key in this object.
                member(parent, key, el, nv -> obj.add(key, nv));
            }
        }

        private void buildArray(JsonArray arr, ConfigNode parent) {
            for (int i = 0; i < arr.size(); i++) {
                final int idx = i;
                // Array items are keyed "[0]", "[1]" and so on. The index is captured so the
                // setter replaces that slot.
                member(parent, "[" + i + "]", arr.get(i), nv -> arr.set(idx, nv));
            }
        }

        private void member(ConfigNode parent, String key, JsonElement el, Consumer<JsonElement> put) {
            if (el.isJsonObject()) {
                // Objects become groups with no setter. Their members carry their own.
                ConfigNode g = parent.add(new ConfigNode(key, ConfigNode.Kind.GROUP, null));
                buildObject(el.getAsJsonObject(), g);
            } else if (el.isJsonArray()) {
                JsonArray arr = el.getAsJsonArray();
                boolean simple = true;
                // JSON null is not a primitive, so an array holding a null, an object or an array
                // is shown as a group of indexed items instead of a list.
                for (var x : arr) if (!x.isJsonPrimitive()) simple = false;
                if (simple) {
                    List<Object> items = new ArrayList<>();
                    // Numbers stay as Gson numbers, and every other non-boolean primitive is read
                    // as a string.
                    for (var x : arr) items.add(x.getAsJsonPrimitive().isBoolean() ? Boolean.valueOf(x.getAsBoolean())
                            : x.getAsJsonPrimitive().isNumber() ? x.getAsNumber() : x.getAsString());
                    ConfigNode n = parent.add(new ConfigNode(key, ConfigNode.Kind.LIST, items));
                    // The first element decides how edited elements are typed. An empty array has
                    // none, so its edited elements are written as strings.
                    Object proto = items.isEmpty() ? null : items.get(0);
                    n.setter = nv -> {
                        JsonArray out = new JsonArray();
                        // The whole array is rebuilt and swapped into its parent through put,
                        // rather than edited in place.
                        for (Object o : (List<?>) nv) out.add(toPrimitive(String.valueOf(o), proto));
                        put.accept(out);
                    };
                } else {
                    ConfigNode g = parent.add(new ConfigNode(key, ConfigNode.Kind.GROUP, null));
                    buildArray(arr, g);
                }
            } else if (el.isJsonPrimitive()) {
                JsonPrimitive p = el.getAsJsonPrimitive();
                if (p.isBoolean()) {
                    ConfigNode n = parent.add(new ConfigNode(key, ConfigNode.Kind.BOOL, p.getAsBoolean()));
                    n.setter = nv -> put.accept(new JsonPrimitive((Boolean) nv));
                } else if (p.isNumber()) {
                    String raw = p.getAsString();
                    // "10" becomes an INT held as a long, while "10.0" or "1e2" becomes a DOUBLE.
                    boolean asInt = !decimalText(raw);
                    if (asInt) {
                        ConfigNode n = parent.add(new ConfigNode(key, ConfigNode.Kind.INT, p.getAsLong()));
                        // Edits to an INT are truncated to a long, so 2.7 is written as 2.
                        n.setter = nv -> put.accept(new JsonPrimitive(((Number) nv).longValue()));
                    } else {
                        ConfigNode n = parent.add(new ConfigNode(key, ConfigNode.Kind.DOUBLE, p.getAsDouble()));
                        n.setter = nv -> put.accept(new JsonPrimitive(((Number) nv).doubleValue()));
                    }
                } else {
                    ConfigNode n = parent.add(new ConfigNode(key, ConfigNode.Kind.STRING, p.getAsString()));
                    // Any value is written as a JSON string.
                    n.setter = nv -> put.accept(new JsonPrimitive(String.valueOf(nv)));
                }
            } else {
                // Only JSON null reaches here. It shows as the text null with no setter, so it
                // cannot be edited.
                parent.add(new ConfigNode(key, ConfigNode.Kind.COMPLEX, "null"));
            }
        }

        /** A primitive parsed to match a list's element type, so it serializes as JSON of that type. */
        private static JsonPrimitive toPrimitive(String raw, @Nullable Object proto) {
            try {
                // Any element text other than true, in any case, becomes false.
                if (proto instanceof Boolean) return new JsonPrimitive(Boolean.parseBoolean(raw.strip()));
                if (proto instanceof Number) {
                    // The element type is judged from the prototype's text and the element's own:
                    // 2.5 in either writes a double, otherwise 7 writes a long.
                    if (decimalText(proto.toString()) || decimalText(raw))
                        return new JsonPrimitive(Double.parseDouble(raw.strip()));
                    return new JsonPrimitive(Long.parseLong(raw.strip()));
                }
            } catch (NumberFormatException e) { /* fall through to string */ }
            // Non-numeric text and numbers that fail to parse are written as JSON strings, for
            // example abc in a number list.
            return new JsonPrimitive(raw);
        }

        @Override
        public String serialize() {
            // Without HTML escaping, characters such as < and = stay literal. serializeNulls keeps
            // null members, and a trailing newline is added. Comments from a lenient source are
            // not kept, since the tree holds none.
            return new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().serializeNulls().create()
                    .toJson(rootElement) + "\n";
        }
    }

    // ===== Java .properties =====

    static final class Props extends ConfigDoc {
        private final List<String> lines = new ArrayList<>();

        Props(String content) {
            // A limit of -1 keeps trailing empty strings, so a final newline survives the join in
            // serialize. CRLF endings are written back as LF.
            lines.addAll(Arrays.asList(content.split("\r?\n", -1)));
            StringBuilder comment = new StringBuilder();
            for (int i = 0; i < lines.size(); i++) {
                String line = lines.get(i);
                String trimmed = line.strip();
                // Comment lines starting with # or ! accumulate, each stripped of its marker,
                // until the next entry takes them.
                if (trimmed.startsWith("#") || trimmed.startsWith("!")) { comment.append(trimmed.substring(1).strip()).append('\n'); continue; }
                int eq = line.indexOf('=');
                // A blank line, or one without '=', drops the collected comment so it does not
                // attach to a later entry.
                if (trimmed.isEmpty() || eq < 0) { comment = new StringBuilder(); continue; }
                String key = line.substring(0, eq).strip();
                String raw = line.substring(eq + 1).strip();
                ConfigNode n;
                // true or false in any case is BOOL. One to 18 digits with an optional minus is
                // INT as a Long, so it always fits. Digits with a fraction, such as .5 or -1.25,
                // are DOUBLE. Anything else, including 1e3 or a 19-digit number, is STRING.
                if (raw.equalsIgnoreCase("true") || raw.equalsIgnoreCase("false")) n = new ConfigNode(key, ConfigNode.Kind.BOOL, Boolean.parseBoolean(raw));
                else if (raw.matches("-?[0-9]{1,18}")) n = new ConfigNode(key, ConfigNode.Kind.INT, Long.parseLong(raw));
                else if (raw.matches("-?[0-9]*\\.[0-9]+")) n = new ConfigNode(key, ConfigNode.Kind.DOUBLE, Double.parseDouble(raw));
                else n = new ConfigNode(key, ConfigNode.Kind.STRING, raw);
                // Properties have no sections, so every entry hangs directly off root.
                root.add(n);
                applyComment(n, comment.toString());
                comment = new StringBuilder();
                final int idx = i;
                // The key text through the first '=' is kept verbatim, and the setter appends the
                // new value after it.
                final String prefix = line.substring(0, eq + 1);
                // Replaces only this line, so other lines, comments and order stay as they were.
                n.setter = nv -> lines.set(idx, prefix + nv);
            }
        }

        @Override
        public String serialize() { return String.join("\n", lines); }
    }

    // ===== Forge .cfg (line based, preserves layout) =====

    static final class Forge extends ConfigDoc {
        private final List<String> lines = new ArrayList<>();

        Forge(String content) {
            // Split the same way as Props: trailing empty lines are kept, and line endings become
            // LF on output.
            lines.addAll(Arrays.asList(content.split("\r?\n", -1)));
            // The top of the stack is the section that new entries and sections go into. Root
            // stays at the bottom.
            ArrayDeque<ConfigNode> stack = new ArrayDeque<>();
            stack.push(root);
            StringBuilder comment = new StringBuilder();
            // Matches a type letter, a colon, a bare or quoted key, then the value to the end of
            // the line without surrounding whitespace, for example I:count=5.
            Pattern entry = Pattern.compile("^\\s*([BIDSL]):(\"[^\"]*\"|[^=\\s<]+)\\s*=\\s*(.*?)\\s*$");
            // A section header is a bare or quoted name followed by '{' at the end of the line.
            Pattern section = Pattern.compile("^\\s*(\"[^\"]*\"|[^\\s{#]+)\\s*\\{\\s*$");
            boolean inList = false;
            for (int i = 0; i < lines.size(); i++) {
                String line = lines.get(i);
                String trimmed = line.strip();
                // Lines of a multi-line list are skipped up to a line that is only >, so list
                // entries never appear in the tree.
                if (inList) {
                    if (trimmed.equals(">")) inList = false;
                    continue;
                }
                // Unlike properties, blank lines do not clear an accumulated comment.
                if (trimmed.startsWith("#")) { comment.append(trimmed.substring(1).strip()).append('\n'); continue; }
                if (trimmed.isEmpty()) continue;
                Matcher sm = section.matcher(line);
                if (sm.matches()) {
                    ConfigNode g = new ConfigNode(unquote(sm.group(1)), ConfigNode.Kind.GROUP, null);
                    // Only sections directly under root start expanded. Nested ones start
                    // collapsed.
                    g.expanded = stack.size() < 2;
                    stack.peek().add(g);
                    applyComment(g, comment.toString());
                    comment = new StringBuilder();
                    stack.push(g);
                    continue;
                }
                // Root is never popped, so an unmatched } leaves later entries at the top level.
                if (trimmed.equals("}")) { if (stack.size() > 1) stack.pop(); comment = new StringBuilder(); continue; }
                // A line such as S:names < opens a list.
                if (trimmed.matches("^[BIDSL]:.*<\\s*$")) { inList = true; comment = new StringBuilder(); continue; }
                Matcher m = entry.matcher(line);
                // Unrecognised lines drop the pending comment.
                if (!m.matches()) { comment = new StringBuilder(); continue; }
                String type = m.group(1);
                String key = unquote(m.group(2));
                String raw = m.group(3);
                ConfigNode n;
                try {
                    n = switch (type) {
                        case "B" -> new ConfigNode(key, ConfigNode.Kind.BOOL, Boolean.parseBoolean(raw));
                        case "I" -> new ConfigNode(key, ConfigNode.Kind.INT, Integer.parseInt(raw));
                        case "L" -> new ConfigNode(key, ConfigNode.Kind.INT, Long.parseLong(raw));
                        case "D" -> new ConfigNode(key, ConfigNode.Kind.DOUBLE, Double.parseDouble(raw));
                        default -> new ConfigNode(key, ConfigNode.Kind.STRING, raw);
                    };
                } catch (NumberFormatException e) {
                    // A value that does not parse for its type letter, such as I:x=3000000000, is
                    // left out of the tree, and its line is never rewritten.
                    comment = new StringBuilder();
                    continue;
                }
                stack.peek().add(n);
                applyComment(n, comment.toString());
                comment = new StringBuilder();
                final int idx = i;
                // Keeps the original text of the line up to and including the '='.
                final String prefix = line.substring(0, line.indexOf('=', line.indexOf(':')) + 1);
                // Overwrites the whole line with the kept prefix plus the value, so I:count=5 set
                // to 7 becomes I:count=7 with its indentation kept.
                n.setter = nv -> lines.set(idx, prefix + nv);
            }
        }

        private static String unquote(String s) {
            // Removes one pair of surrounding quotes, so "my key" gives my key. A lone quote is
            // left as is.
            return s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"") ? s.substring(1, s.length() - 1) : s;
        }

        /**
         * Lines are joined back with LF, including the trailing empty entry that restores a final
         * newline.
         */
        @Override
        public String serialize() { return String.join("\n", lines); }
    }
}
