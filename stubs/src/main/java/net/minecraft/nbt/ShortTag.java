// Stand-in for Minecraft's net.minecraft.nbt.ShortTag: an immutable short value.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class ShortTag extends NumericTag {
    private final short value;

    private ShortTag(short value) { this.value = value; }

    /**
     * Allocates on every call, where Minecraft's ShortTag hands out cached instances for small
     * values.
     */
    public static ShortTag valueOf(short value) { return new ShortTag(value); }

    @Override public Number getAsNumber() { return value; }
    @Override public byte getId() { return TAG_SHORT; }
    @Override public String getAsString() { return value + "s"; }
    @Override public void write(DataOutput out) throws IOException { out.writeShort(value); }
}
