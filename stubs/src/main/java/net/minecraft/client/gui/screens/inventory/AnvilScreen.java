// Stand-in for Minecraft's net.minecraft.client.gui.screens.inventory.AnvilScreen: the anvil's slots, with the result's name above them.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AnvilMenu;

public class AnvilScreen extends AbstractContainerScreen<AnvilMenu> {
    public AnvilScreen(AnvilMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
    }

    /**
     * Empty, so no background is drawn, unlike Minecraft.
     */
    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        // Plain name text in place of Minecraft's rename box.
        if (menu.getSlot(2).hasItem()) graphics.drawString(font, menu.getSlot(2).getItem().getHoverName(), leftPos + 62, topPos + 24, 0xFFFFFF);
        renderTooltip(graphics, mouseX, mouseY);
    }
}
