// Stand-in for Minecraft's net.minecraft.nbt.ByteTag: an immutable byte value.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class ByteTag extends NumericTag {
    private final byte value;

    private ByteTag(byte value) { this.value = value; }

    /**
     * Each call makes a new tag here, whereas Minecraft hands out cached instances for all 256
     * byte values.
     */
    public static ByteTag valueOf(byte value) { return new ByteTag(value); }

    public static final ByteTag ZERO = new ByteTag((byte) 0);
    public static final ByteTag ONE = new ByteTag((byte) 1);

    public static ByteTag valueOf(boolean value) { return value ? ONE : ZERO; }

    @Override public Number getAsNumber() { return value; }
    @Override public byte getId() { return TAG_BYTE; }
    @Override public String getAsString() { return value + "b"; }
    @Override public void write(DataOutput out) throws IOException { out.writeByte(value); }
}
