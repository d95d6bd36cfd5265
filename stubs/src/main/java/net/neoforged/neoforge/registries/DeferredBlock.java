// Stand-in for NeoForge's net.neoforged.neoforge.registries.DeferredBlock.
package net.neoforged.neoforge.registries;

public class DeferredBlock<T> {
}
