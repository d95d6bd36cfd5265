// Stand-in for Minecraft's net.minecraft.client.multiplayer.MultiPlayerGameMode: container clicks/buttons, applied to the server player's open menu.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;

public class MultiPlayerGameMode {
    private final Minecraft minecraft;

    public MultiPlayerGameMode(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    private Player serverSide(Player player) {
        return player instanceof LocalPlayer local && local.source() != null ? local.source() : player;
    }

    /** A slot click: runs {@code clicked} on the (server player's) open menu when the id matches. */
    public void handleInventoryMouseClick(int containerId, int slotId, int mouseButton, ClickType clickType, Player player) {
        Player p = serverSide(player);
        AbstractContainerMenu menu = p.containerMenu;
        if (menu.containerId != containerId) return;
        menu.clicked(slotId, mouseButton, clickType, p);
        menu.broadcastChanges();
    }

    /** A menu button: runs {@code clickMenuButton} on the server player's open menu when the id matches. */
    public void handleInventoryButtonClick(int containerId, int buttonId) {
        LocalPlayer local = minecraft.player;
        if (local == null) return;
        Player p = serverSide(local);
        AbstractContainerMenu menu = p.containerMenu;
        if (menu.containerId == containerId && menu.stillValid(p) && menu.clickMenuButton(p, buttonId)) menu.broadcastChanges();
    }

    public boolean isDestroying() {
        return false;
    }
}
