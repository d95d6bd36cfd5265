// Stand-in for Minecraft's net.minecraft.nbt.LongTag: an immutable long value.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class LongTag extends NumericTag {
    private final long value;

    private LongTag(long value) { this.value = value; }

    /**
     * Always a new tag here; Minecraft caches -128 to 1024.
     */
    public static LongTag valueOf(long value) { return new LongTag(value); }

    @Override public Number getAsNumber() { return value; }
    @Override public byte getId() { return TAG_LONG; }
    @Override public String getAsString() { return value + "L"; }
    @Override public void write(DataOutput out) throws IOException { out.writeLong(value); }
}
