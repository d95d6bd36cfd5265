// Stand-in for Minecraft's net.minecraft.world.item.FireChargeItem.
package net.minecraft.world.item;

/**
 * Has no useOn here, so using it on a block passes, while Minecraft's fire charge lights fire and
 * is used up.
 */
public class FireChargeItem extends Item {
    public FireChargeItem(Properties properties) {
        super(properties);
    }
}
