// Stand-in for NeoForge's net.neoforged.neoforge.registries.RegisterEvent: one registry is being populated (mod bus, one event per registry).
package net.neoforged.neoforge.registries;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterEvent extends Event implements IModBusEvent {
    private final ResourceKey<? extends Registry<?>> registryKey;
    private final Registry<?> registry;

    public RegisterEvent(ResourceKey<? extends Registry<?>> registryKey, Registry<?> registry) {
        this.registryKey = registryKey;
        this.registry = registry;
    }

    /** Runs the consumer only if this event is for the given registry. */
    @SuppressWarnings("unchecked")
    public <T> void register(ResourceKey<? extends Registry<T>> key, Consumer<RegisterHelper<T>> consumer) {
        if (!key.location().equals(registryKey.location())) return;
        Registry<T> target = (Registry<T>) registry;
        consumer.accept((id, value) -> Registry.register(target, id, value));
    }

    /** Adds entries to the registry of the event. */
    @FunctionalInterface
    public interface RegisterHelper<T> {
        void register(ResourceLocation id, T value);
    }

    /**
     * Host side: posts one RegisterEvent per registry on the mod bus: blocks first, then items,
     * then every other registry of BuiltInRegistries.REGISTRY (including those of DeferredRegisters
     * and NeoForgeRegistries).
     */
    public static void postAll(IEventBus modBus) {
        NeoForgeRegistries.ATTACHMENT_TYPES.size(); // makes sure NeoForge's registries exist
        for (DeferredRegister<?> dr : DeferredRegister.ALL) BuiltInRegistries.getOrCreate(dr.getRegistryKey());
        List<Registry<?>> order = new ArrayList<>();
        order.add(BuiltInRegistries.BLOCK);
        order.add(BuiltInRegistries.ITEM);
        for (Registry<?> r : List.copyOf(BuiltInRegistries.REGISTRY.stream().toList())) {
            if (!order.contains(r)) order.add(r);
        }
        for (Registry<?> r : order) modBus.post(new RegisterEvent(r.key(), r));
    }
}
