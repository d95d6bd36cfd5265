// Stand-in for NeoForge's net.neoforged.neoforge.items.VanillaInventoryCodeHooks.
package net.neoforged.neoforge.items;

public class VanillaInventoryCodeHooks {
}
