// Stand-in for Minecraft's net.minecraft.world.item.FlintAndSteelItem.
package net.minecraft.world.item;

public class FlintAndSteelItem extends Item {
    public FlintAndSteelItem(Properties properties) {
        super(properties);
    }
}
