package dev.velvevo.client.config;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;

/** One entry in a config tree: either a group (a section) or a value. */
public final class ConfigNode {
    public enum Kind { GROUP, BOOL, INT, DOUBLE, STRING, LIST, COMPLEX }

    public final String key;
    public final Kind kind;
    public @Nullable ConfigNode parent;
    public final List<ConfigNode> children = new ArrayList<>();

    /** UI state, not persisted. */
    public boolean expanded = true;

    /** Comment text collected from the file (docs, Range, Allowed Values). */
    public String comment = "";

    /** Current edited value. For LIST, a List; for GROUP, null. */
    public Object value;

    /** Value as read, for change detection. Copied for lists. */
    public Object original;

    /** Default parsed out of a "Default: x" comment line, when present. */
    public @Nullable Object defaultValue;

    public @Nullable Double min;
    public @Nullable Double max;
    /** Allowed values, when the comment lists a concrete set. */
    public @Nullable List<String> allowed;

    /** Writes an edited value back into the loaded document (format dependent). */
    public @Nullable Consumer<Object> setter;

    public ConfigNode(String key, Kind kind, @Nullable Object value) {
        this.key = key;
        this.kind = kind;
        this.value = value;
        // Lists are copied, so edits made to the value list in place do not change original.
        this.original = copy(value);
    }

    private static Object copy(Object v) {
        return v instanceof List<?> l ? new ArrayList<>(l) : v;
    }

    public ConfigNode add(ConfigNode child) {
        // path() depends on parent being set here.
        child.parent = this;
        children.add(child);
        return child;
    }

    public boolean isGroup() {
        return kind == Kind.GROUP;
    }

    public boolean editable() {
        return kind != Kind.GROUP && kind != Kind.COMPLEX;
    }

    public void set(Object v) {
        value = v;
        // The value is updated even without a setter, so the change is tracked but nothing is
        // written to the document.
        if (setter != null) setter.accept(v);
    }

    /** True if this node (or anything under it, for groups) differs from the loaded value. */
    public boolean modified() {
        if (isGroup()) {
            for (ConfigNode c : children) if (c.modified()) return true;
            return false;
        }
        return !same(value, original);
    }

    /** How many values under this node changed (groups sum their children). */
    public int modifiedCount() {
        if (isGroup()) {
            int n = 0;
            for (ConfigNode c : children) n += c.modifiedCount();
            return n;
        }
        // A leaf counts 1 when changed.
        return modified() ? 1 : 0;
    }

    private static boolean same(Object a, Object b) {
        // Lists compare element-wise by string form, so [1, 2] equals ["1", "2"].
        if (a instanceof List<?> la && b instanceof List<?> lb) {
            if (la.size() != lb.size()) return false;
            for (int i = 0; i < la.size(); i++) {
                if (!String.valueOf(la.get(i)).equals(String.valueOf(lb.get(i)))) return false;
            }
            return true;
        }
        // Numbers compare by value across Int/Long/Double differences.
        if (a instanceof Number na && b instanceof Number nb) return na.doubleValue() == nb.doubleValue();
        return Objects.equals(a, b);
    }

    /** True if the current value is at its default (or no default is known). */
    public boolean atDefault() {
        // With no known default, the value always counts as at default.
        return defaultValue == null || same(defaultValue, value);
    }

    /** Dot separated path from the top of the file. */
    public String path() {
        // The root's empty key is skipped, so a child of section a is "a.b", not ".a.b".
        return parent != null && !parent.key.isEmpty() ? parent.path() + "." + key : key;
    }

    /** Compact display of the current value. */
    public String display() {
        // Lists show a count, such as "1 item" or "3 items".
        if (value instanceof List<?> l) return l.size() + (l.size() == 1 ? " item" : " items");
        return String.valueOf(value);
    }
}
