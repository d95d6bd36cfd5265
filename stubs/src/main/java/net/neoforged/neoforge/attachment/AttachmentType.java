// Stand-in for NeoForge's net.neoforged.neoforge.attachment.AttachmentType: a kind of data attached to chunks/entities (default value, optional codec).
package net.neoforged.neoforge.attachment;

import com.mojang.serialization.Codec;
import java.util.function.Supplier;
import org.jetbrains.annotations.Nullable;

public final class AttachmentType<T> {
    private final Supplier<T> defaultValue;
    @Nullable
    private final Codec<T> codec;

    private AttachmentType(Supplier<T> defaultValue, @Nullable Codec<T> codec) {
        this.defaultValue = defaultValue;
        this.codec = codec;
    }

    public static <T> Builder<T> builder(Supplier<T> defaultValue) {
        return new Builder<>(defaultValue);
    }

    /** A fresh default value (what getData creates when nothing is attached yet). */
    public T createDefault() {
        return defaultValue.get();
    }

    /** The codec to save the data with, or null if it is not saved. */
    @Nullable
    public Codec<T> codec() {
        return codec;
    }

    public static final class Builder<T> {
        private final Supplier<T> defaultValue;
        @Nullable
        private Codec<T> codec;

        private Builder(Supplier<T> defaultValue) {
            this.defaultValue = defaultValue;
        }

        /** The data is saved with its holder using this codec. */
        public Builder<T> serialize(Codec<T> codec) {
            this.codec = codec;
            return this;
        }

        public AttachmentType<T> build() {
            return new AttachmentType<>(defaultValue, codec);
        }
    }
}
