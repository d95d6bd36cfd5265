/*
 * Asks for one line of text and returns it through onDone. The box writes every edit into value.
 * The done button and Enter both switch back to parent first and then pass value, trimmed, to
 * onDone. Cancel leaves through onClose without calling onDone.
 */
package dev.velvevo.client.content;

import dev.velvevo.client.screen.Fields;
import dev.velvevo.client.screen.PanelScreen;
import dev.velvevo.client.screen.Ui;

import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * 通用文本输入小窗：一个输入框 + 完成 + 取消。
 * 确认（按钮或回车）时回到上级界面，并把去掉首尾空白的文本交给 {@code onDone}。
 */
public class TextPromptScreen extends PanelScreen {

    private final Component hint;
    private final Consumer<String> onDone;
    /**
     * Starts as the supplied text and is kept current by the box's responder.
     */
    private String value;

    public TextPromptScreen(Screen parent, Component title, Component hint, String value,
                            Consumer<String> onDone) {
        super(title, parent, 380, 140);
        this.hint = hint;
        this.value = value;
        this.onDone = onDone;
    }

    @Override
    protected void init() {
        super.init();
        var box = new Fields.Text(font, px + 12, py + 30, pw - 24, 18, value, 1000);
        box.setResponder(s -> value = s);
        addRenderableWidget(box);
        // Focused on open so typing goes straight into the box.
        setInitialFocus(box);
    }

    @Override
    protected void renderContent(GuiGraphics g, int mx, int my) {
        int y = py + 54;
        // The hint is wrapped to the panel's inner width and drawn 10 pixels per line below the
        // box.
        for (var line : font.split(hint, pw - 24)) {
            g.drawString(font, line, px + 12, y, Ui.TEXT_MUTED, false);
            y += 10;
        }
        int by = py + ph - 24;
        button(g, px + pw - 12 - 80, by, 80, 16, Component.translatable("gui.done"),
                mx, my, Ui.Style.SUCCESS, () -> { minecraft.setScreen(parent); onDone.accept(value.trim()); });
        button(g, px + pw - 12 - 166, by, 80, 16, Component.translatable("gui.cancel"),
                mx, my, Ui.Style.NEUTRAL, this::onClose);
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        if (key == 257 || key == 335) { // Enter
            minecraft.setScreen(parent);
            onDone.accept(value.trim());
            // The key is consumed so the base screen does not also handle Enter.
            return true;
        }
        return super.keyPressed(key, scan, mods);
    }
}
