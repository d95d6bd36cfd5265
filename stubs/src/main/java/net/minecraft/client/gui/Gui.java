// Stand-in for Minecraft's net.minecraft.client.gui.Gui: the in-game HUD — registered layers, chat, action-bar overlay and toasts.
package net.minecraft.client.gui;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

public class Gui {
    private final Minecraft minecraft;
    private final ChatComponent chat = new ChatComponent();
    private final LayeredDraw layers = new LayeredDraw();
    @Nullable private Component overlayMessage;
    private int overlayMessageTime;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public ChatComponent getChat() {
        return chat;
    }

    /** The HUD layers (RegisterGuiLayersEvent adds to these). */
    public LayeredDraw layers() {
        return layers;
    }

    /** The action-bar line; printed as "[actionbar] text". */
    public void setOverlayMessage(Component message, boolean animateColor) {
        // animateColor is ignored and the text is always drawn white, whereas Minecraft cycles its
        // hue when the flag is set.
        overlayMessage = message;
        overlayMessageTime = 60;
        System.out.println("[actionbar] " + message.getString());
    }

    @Nullable
    public Component overlayMessage() {
        return overlayMessage;
    }

    public void tick() {
        if (overlayMessageTime > 0 && --overlayMessageTime == 0) overlayMessage = null;
    }

    public void render(GuiGraphics graphics, DeltaTracker deltaTracker) {
        if (minecraft.options.hideGui) return;
        layers.render(graphics, deltaTracker);
        if (overlayMessage != null)
            graphics.drawCenteredString(minecraft.font, overlayMessage, graphics.guiWidth() / 2, graphics.guiHeight() - 68, 0xFFFFFF);
    }
}
