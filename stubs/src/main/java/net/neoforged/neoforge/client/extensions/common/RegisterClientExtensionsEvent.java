// Stand-in for NeoForge's net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent: mod-bus event to attach client extensions to items.
package net.neoforged.neoforge.client.extensions.common;

import net.minecraft.world.item.Item;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterClientExtensionsEvent extends Event implements IModBusEvent {
    public void registerItem(IClientItemExtensions extensions, Item... items) {
        for (Item item : items) IClientItemExtensions.REGISTERED.put(item, extensions);
    }
}
