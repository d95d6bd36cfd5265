// Stand-in for Minecraft's net.minecraft.client.gui.screens.ConfirmScreen: title, wrapped message and Yes/No buttons that call back with the answer.
package net.minecraft.client.gui.screens;

import it.unimi.dsi.fastutil.booleans.BooleanConsumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class ConfirmScreen extends Screen {
    protected final BooleanConsumer callback;
    private final Component message;

    public ConfirmScreen(BooleanConsumer callback, Component title, Component message) {
        super(title);
        this.callback = callback;
        this.message = message;
    }

    @Override
    protected void init() {
        // Button row is height / 6 + 96, capped at height - 24, ignoring message length;
        // Minecraft's ConfirmScreen puts it below the wrapped message, clamped to that range.
        int y = Math.min(height / 6 + 96, height - 24);
        addRenderableWidget(new Button(width / 2 - 155, y, 150, 20, Component.translatableWithFallback("gui.yes", "Yes"), b -> callback.accept(true)));
        addRenderableWidget(new Button(width / 2 + 5, y, 150, 20, Component.translatableWithFallback("gui.no", "No"), b -> callback.accept(false)));
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.drawCenteredString(font, title, width / 2, 70, 0xFFFFFF);
        int y = 90;
        for (String line : font.wrapPlain(message.getString(), width - 50)) {
            graphics.drawCenteredString(font, line, width / 2, y, 0xFFFFFF);
            y += font.lineHeight;
        }
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256) {
            callback.accept(false);
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }
}
