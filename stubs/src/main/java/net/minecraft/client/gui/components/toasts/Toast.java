// Stand-in for Minecraft's net.minecraft.client.gui.components.toasts.Toast: a popup drawn by the ToastComponent until it reports HIDE.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.client.gui.GuiGraphics;

public interface Toast {
    Visibility render(GuiGraphics graphics, ToastComponent toastComponent, long timeSinceLastVisible);

    default int width() {
        return 160;
    }

    default int height() {
        return 32;
    }

    enum Visibility {
        SHOW, HIDE
    }
}
