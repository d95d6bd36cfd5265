// Stand-in for Minecraft's net.minecraft.util.StringRepresentable: things with a serialized name (mostly enums).
package net.minecraft.util;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import java.util.function.Supplier;

public interface StringRepresentable {
    String getSerializedName();

    /** A codec for an enum, by its serialized names. */
    static <E extends Enum<E> & StringRepresentable> Codec<E> fromEnum(Supplier<E[]> values) {
        E[] all = values.get();
        return Codec.STRING.comapFlatMap(s -> {
            for (E e : all) if (e.getSerializedName().equals(s)) return DataResult.success(e);
            return DataResult.error(() -> "Unknown element name: " + s);
        }, StringRepresentable::getSerializedName);
    }
}
