// Stand-in for Minecraft's net.minecraft.commands.arguments.item.ItemInput: the item named by an item argument.
package net.minecraft.commands.arguments.item;

import net.minecraft.world.item.Item;

public class ItemInput {
    private final Item item;

    public ItemInput(Item item) {
        this.item = item;
    }

    public Item getItem() {
        return item;
    }
}
