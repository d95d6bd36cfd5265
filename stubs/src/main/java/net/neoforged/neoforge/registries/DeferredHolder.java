// Stand-in for NeoForge's net.neoforged.neoforge.registries.DeferredHolder.
package net.neoforged.neoforge.registries;

public class DeferredHolder<T, U> {
}
