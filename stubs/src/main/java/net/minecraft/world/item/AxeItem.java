// Stand-in for Minecraft's net.minecraft.world.item.AxeItem.
package net.minecraft.world.item;

/**
 * No useOn override here, so these axes do not strip logs or scrape copper as vanilla's do.
 */
public class AxeItem extends DiggerItem {
    public AxeItem(Tier tier, Properties properties) {
        super(tier, mineable("axe"), properties);
    }
}
