// Stand-in for Minecraft's net.minecraft.nbt.StringTag: an immutable string value.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class StringTag implements Tag {
    private final String value;

    private StringTag(String value) { this.value = value; }

    public static StringTag valueOf(String value) { return new StringTag(value); }

    @Override public byte getId() { return TAG_STRING; }
    @Override public Tag copy() { return this; }
    @Override public String getAsString() { return value; }
    @Override public void write(DataOutput out) throws IOException { out.writeUTF(value); }

    @Override public boolean equals(Object o) { return o instanceof StringTag s && value.equals(s.value); }
    @Override public int hashCode() { return value.hashCode(); }
    @Override public String toString() { return quote(value); }

    /** SNBT quoting of a string. */
    static String quote(String s) {
        // Always uses double quotes, where Minecraft's StringTag switches to single quotes when a
        // double quote comes first.
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\');
            b.append(c);
        }
        return b.append('"').toString();
    }
}
