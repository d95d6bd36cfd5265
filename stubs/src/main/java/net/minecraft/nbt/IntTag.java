// Stand-in for Minecraft's net.minecraft.nbt.IntTag: an immutable int value.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class IntTag extends NumericTag {
    private final int value;

    private IntTag(int value) { this.value = value; }

    /**
     * Always a new tag here; Minecraft caches -128 to 1024.
     */
    public static IntTag valueOf(int value) { return new IntTag(value); }

    @Override public Number getAsNumber() { return value; }
    @Override public byte getId() { return TAG_INT; }
    @Override public String getAsString() { return value + ""; }
    @Override public void write(DataOutput out) throws IOException { out.writeInt(value); }
}
