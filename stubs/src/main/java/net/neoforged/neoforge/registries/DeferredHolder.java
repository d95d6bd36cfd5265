// Stand-in for NeoForge's net.neoforged.neoforge.registries.DeferredHolder: a registry entry that is filled in when its registry is populated.
package net.neoforged.neoforge.registries;

import java.util.function.Supplier;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * Unlike NeoForge's DeferredHolder, which is also a Holder of its registry, this one is only a
 * Supplier.
 */
public class DeferredHolder<R, T extends R> implements Supplier<T> {
    private final ResourceKey<R> key;
    private T value;

    protected DeferredHolder(ResourceKey<R> key) {
        this.key = key;
    }

    /** The registered value; throws before its RegisterEvent was posted. */
    @Override
    @SuppressWarnings("unchecked")
    public T get() {
        if (value == null) {
            Registry<R> registry = BuiltInRegistries.getOrCreate(ResourceKey.createRegistryKey(key.registry()));
            if (!registry.containsKey(key.location())) {
                throw new IllegalStateException("Registry entry not present yet: " + key);
            }
            value = (T) registry.get(key.location());
        }
        return value;
    }

    public ResourceLocation getId() {
        return key.location();
    }

    void bind(T value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "DeferredHolder{" + key + "}";
    }
}
