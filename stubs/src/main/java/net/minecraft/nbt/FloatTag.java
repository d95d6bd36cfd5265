// Stand-in for Minecraft's net.minecraft.nbt.FloatTag: an immutable float value.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class FloatTag extends NumericTag {
    private final float value;

    private FloatTag(float value) { this.value = value; }

    /**
     * Always a new tag here; Minecraft gives a shared ZERO for 0.0f.
     */
    public static FloatTag valueOf(float value) { return new FloatTag(value); }

    @Override public Number getAsNumber() { return value; }
    @Override public byte getId() { return TAG_FLOAT; }
    @Override public String getAsString() { return value + "f"; }
    @Override public void write(DataOutput out) throws IOException { out.writeFloat(value); }
}
