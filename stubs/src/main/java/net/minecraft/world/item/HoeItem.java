// Stand-in for Minecraft's net.minecraft.world.item.HoeItem.
package net.minecraft.world.item;

/**
 * Has no tilling here, while Minecraft's hoe turns dirt and grass into farmland when used on them.
 */
public class HoeItem extends DiggerItem {
    public HoeItem(Tier tier, Properties properties) {
        super(tier, mineable("hoe"), properties);
    }
}
