// Stand-in for Minecraft's net.minecraft.world.item.ShovelItem.
package net.minecraft.world.item;

/**
 * Has no useOn override, so unlike Minecraft's shovel it never flattens grass into paths or puts
 * out campfires.
 */
public class ShovelItem extends DiggerItem {
    public ShovelItem(Tier tier, Properties properties) {
        super(tier, mineable("shovel"), properties);
    }
}
