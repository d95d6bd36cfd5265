// Stand-in for NeoForge's net.neoforged.neoforge.items.ItemHandlerHelper: item handler utilities (giving items to players).
package net.neoforged.neoforge.items;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class ItemHandlerHelper {
    /** Puts the stack into the player's inventory; whatever does not fit is dropped at the player. */
    public static void giveItemToPlayer(Player player, ItemStack stack) {
        if (stack.isEmpty()) return;
        player.getInventory().add(stack); // shrinks the stack by what it stored
        if (!stack.isEmpty()) player.drop(stack, false);
    }
}
