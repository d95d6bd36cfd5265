// Stand-in for NeoForge's net.neoforged.neoforge.registries.DeferredItem.
package net.neoforged.neoforge.registries;

public class DeferredItem<T> {
}
