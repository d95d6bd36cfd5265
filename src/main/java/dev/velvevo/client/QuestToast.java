/*
 * Draws a quest completion toast with a gold header line, a white title line and an item icon over
 * the vanilla advancement toast sprite. The quest constructor keeps the default completed header,
 * while the three-argument constructor replaces it with any header.
 */
package dev.velvevo.client;

import dev.velvevo.client.screen.Ui;
import dev.velvevo.quest.Quest;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.toasts.Toast;
import net.minecraft.client.gui.components.toasts.ToastComponent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/** Toast shown when a quest is completed. */
public class QuestToast implements Toast {

    private static final ResourceLocation BACKGROUND =
            ResourceLocation.withDefaultNamespace("toast/advancement");

    private final Component title;
    private final ItemStack icon;
    /**
     * The initializer runs before either constructor body, so only the quest constructor keeps
     * this default.
     */
    private Component header = Component.translatable("velvevo.toast.completed");

    /** Generic constructor with a custom header. */
    public QuestToast(Component header, Component title, ItemStack icon) {
        this.header = header;
        this.title = title;
        this.icon = icon;
    }

    public QuestToast(Quest quest) {
        this.title = Component.literal(quest.title());
        this.icon = quest.displayIcon();
    }

    @Override
    public Visibility render(GuiGraphics g, ToastComponent toasts, long time) {
        g.blitSprite(BACKGROUND, 0, 0, width(), height());
        g.drawString(toasts.getMinecraft().font, header, 30, 7, 0xFFFFC23D, false);
        g.drawString(toasts.getMinecraft().font, title, 30, 18, 0xFFFFFFFF, false);
        Ui.item(g, icon, 16f, 16f, 16f);
        // The toast hides once 5000 ms scaled by the notification time multiplier have passed;
        // with a multiplier of 2 it stays visible for 10000 ms.
        return time >= 5000.0 * toasts.getNotificationDisplayTimeMultiplier()
                ? Visibility.HIDE : Visibility.SHOW;
    }
}
