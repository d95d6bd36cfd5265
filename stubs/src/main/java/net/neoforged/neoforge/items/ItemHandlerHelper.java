// Stand-in for NeoForge's net.neoforged.neoforge.items.ItemHandlerHelper.
package net.neoforged.neoforge.items;

public class ItemHandlerHelper {
}
