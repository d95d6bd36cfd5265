// Stand-in for Minecraft's net.minecraft.client.gui.screens.inventory.EnchantmentScreen: the enchanting table's slots and its three offers (enchantment shown, cost), a click on one enchants.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.EnchantmentMenu;
import net.minecraft.world.item.enchantment.Enchantment;

public class EnchantmentScreen extends AbstractContainerScreen<EnchantmentMenu> {
    public EnchantmentScreen(EnchantmentMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
    }

    /**
     * Empty, so no background is drawn.
     */
    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
    }

    /** Offer i is a row of 108x19 at 60, 14 + 19i: the enchantment shown, then the cost. */
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        Registry<Enchantment> registry = minecraft.level.registryAccess().registryOrThrow(Registries.ENCHANTMENT);
        for (int i = 0; i < 3; i++) {
            if (menu.costs[i] <= 0) continue;
            int clue = menu.enchantClue[i];
            // Writes the clue's name; Minecraft shows random glyphs here, the clue only in a
            // tooltip.
            Component shown = clue < 0 ? Component.literal("-")
                    : Enchantment.getFullname(registry.getHolder(clue).orElseThrow(), menu.levelClue[i]);
            graphics.drawString(font, shown, leftPos + 62, topPos + 20 + 19 * i, 0x685E4A, false);
            graphics.drawString(font, String.valueOf(menu.costs[i]), leftPos + 158, topPos + 20 + 19 * i, 0x80FF20);
        }
        renderTooltip(graphics, mouseX, mouseY);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        for (int i = 0; i < 3; i++) {
            // Sends any hovered row without the client-side clickMenuButton check Minecraft's
            // screen makes.
            if (isHovering(60, 14 + 19 * i, 108, 19, mouseX, mouseY)) {
                minecraft.gameMode.handleInventoryButtonClick(menu.containerId, i);
                return true;
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }
}
