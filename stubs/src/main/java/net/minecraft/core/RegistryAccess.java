// Stand-in for Minecraft's net.minecraft.core.RegistryAccess: access to all registries (built-in and data-driven).
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

public interface RegistryAccess extends HolderLookup.Provider {
    <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key);

    default <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        return this.<E>registry(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key));
    }

    @Override default <T> Optional<HolderLookup.RegistryLookup<T>> lookup(ResourceKey<? extends Registry<? extends T>> key) {
        return this.<T>registry(key).map(Registry::asLookup);
    }

    /**
     * The process-wide access used by the single-threaded host: every registry in {@link BuiltInRegistries#REGISTRY};
     * data-driven registries (enchantments, biomes, structures, ...) are created there on first request.
     * Server, levels and client all hand out this instance.
     */
    static Frozen shared() { return Shared.INSTANCE; }

    interface Frozen extends RegistryAccess {}

    final class Shared implements Frozen {
        static final Shared INSTANCE = new Shared();

        private Shared() {}

        @SuppressWarnings({"unchecked", "rawtypes"})
        @Override public <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key) {
            return Optional.of((Registry<E>) BuiltInRegistries.getOrCreate((ResourceKey) key));
        }
    }
}
