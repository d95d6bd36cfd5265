// Stand-in for Minecraft's net.minecraft.network.chat.ComponentSerialization: codecs for Component (as its JSON text).
package net.minecraft.network.chat;

import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import io.netty.buffer.ByteBuf;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public final class ComponentSerialization {
    private ComponentSerialization() {}

    /** Component stored as its JSON string. */
    public static final Codec<Component> CODEC = Codec.STRING.comapFlatMap(ComponentSerialization::parse,
            c -> Component.Serializer.toJson(c, null));
    public static final Codec<Component> FLAT_CODEC = CODEC;

    /**
     * Components travel as their JSON text in a UTF string of at most Integer.MAX_VALUE / 4 here,
     * whereas Minecraft sends them as NBT through its component codec.
     */
    public static final StreamCodec<ByteBuf, Component> BYTE_STREAM_CODEC = StreamCodec.of(
            (buf, c) -> FriendlyByteBuf.writeUtf(buf, Component.Serializer.toJson(c, null), Integer.MAX_VALUE / 4),
            buf -> Component.Serializer.fromJson(FriendlyByteBuf.readUtf(buf, Integer.MAX_VALUE / 4), null));
    public static final StreamCodec<RegistryFriendlyByteBuf, Component> STREAM_CODEC = BYTE_STREAM_CODEC.cast();
    public static final StreamCodec<RegistryFriendlyByteBuf, Component> TRUSTED_STREAM_CODEC = STREAM_CODEC;

    private static DataResult<Component> parse(String json) {
        try {
            return DataResult.success(Component.Serializer.deserialize(JsonParser.parseString(json)));
        } catch (RuntimeException e) {
            return DataResult.error(() -> "Not a text component: " + json + " (" + e.getMessage() + ")");
        }
    }
}
