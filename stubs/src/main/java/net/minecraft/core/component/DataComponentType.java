// Stand-in for Minecraft's net.minecraft.core.component.DataComponentType: a typed component key with optional
// persistent codec and network stream codec; types are registered in BuiltInRegistries.DATA_COMPONENT_TYPE.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;

public interface DataComponentType<T> {
    /** Persistent codec, or null for transient components. */
    Codec<T> codec();

    StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec();

    default Codec<T> codecOrThrow() {
        Codec<T> c = codec();
        if (c == null) throw new IllegalStateException(this + " is not a persistent component");
        return c;
    }

    default boolean isTransient() { return codec() == null; }

    static <T> Builder<T> builder() { return new Builder<>(); }

    final class Builder<T> {
        private Codec<T> codec;
        private StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec;

        public Builder<T> persistent(Codec<T> codec) {
            this.codec = codec;
            return this;
        }

        public Builder<T> networkSynchronized(StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec) {
            this.streamCodec = streamCodec;
            return this;
        }

        public DataComponentType<T> build() { return new Simple<>(codec, streamCodec); }
    }

    final class Simple<T> implements DataComponentType<T> {
        private final Codec<T> codec;
        private final StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec;

        Simple(Codec<T> codec, StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec) {
            this.codec = codec;
            this.streamCodec = streamCodec;
        }

        @Override public Codec<T> codec() { return codec; }

        @Override public StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec() {
            if (streamCodec != null) return streamCodec;
            // Not network-synchronized in Minecraft; here fall back to the persistent codec so stacks still travel.
            if (codec != null) return net.minecraft.network.codec.ByteBufCodecs.fromCodecWithRegistries(codec);
            // A type with neither codec is built here without complaint and fails only when its
            // stream codec is asked for, whereas Minecraft's builder already rejects such a type
            // in build().
            throw new IllegalStateException(this + " has no stream codec");
        }

        @Override public String toString() {
            ResourceLocation id = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(this);
            // Minecraft names an unregistered type just "[unregistered]".
            return id != null ? id.toString() : "DataComponentType[unregistered]";
        }
    }
}
