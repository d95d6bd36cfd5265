// Stand-in for NeoForge's net.neoforged.neoforge.event.AnvilUpdateEvent: the anvil inputs changed (cancellable: no output).
package net.neoforged.neoforge.event;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/**
 * Carries no name, output or cost, which NeoForge's event lets listeners read and set.
 */
public class AnvilUpdateEvent extends Event implements ICancellableEvent {
    private final ItemStack left;
    private final ItemStack right;
    private final Player player;

    public AnvilUpdateEvent(ItemStack left, ItemStack right, Player player) {
        this.left = left;
        this.right = right;
        this.player = player;
    }

    public ItemStack getLeft() {
        return left;
    }

    public ItemStack getRight() {
        return right;
    }

    public Player getPlayer() {
        return player;
    }
}
