/*
 * Asks for a new stage name and sends a DefineStage payload with the flag set to true to the
 * server. The text field copies each edit into name; Save or Enter then trims the text, turns
 * spaces into underscores, sends it and closes.
 */
package dev.velvevo.client.screen;

import dev.velvevo.network.Payloads;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Prompts for a new stage name and defines it on the server.
 */
public class StageNameDialog extends PanelScreen {

    /**
     * Kept outside the widget so a rebuilt field, as after a resize re-runs init(), reopens with
     * the typed text.
     */
    private String name = "";

    public StageNameDialog(Screen parent) {
        super(Component.translatable("velvevo.stages.new"), parent, 300, 140);
    }

    @Override
    protected void init() {
        super.init();
        Fields.Text t = new Fields.Text(font, px + 12, py + 44, pw - 24, 20, name, 64).hint(Component.translatable("velvevo.dialog.stage_hint"));
        // Only letters, digits, underscore, dot, plus, space and hyphen are accepted; an edit that
        // would add anything else is rejected whole.
        t.setFilter(s -> s.matches("[A-Za-z0-9_.+ -]*"));
        t.setResponder(s -> name = s);
        addRenderableWidget(t);
        setInitialFocus(t);
    }

    @Override
    protected void renderContent(GuiGraphics g, int mx, int my) {
        label(g, Component.translatable("velvevo.dialog.stage"), px + 12, py + 32);

        int hy = py + 70;
        // Wraps the hint to the panel width, advancing 10 pixels per line.
        for (FormattedCharSequence line : font.split(Component.translatable("velvevo.stages.new_hint"), pw - 24)) {
            g.drawString(font, line, px + 12, hy, Ui.TEXT_MUTED, false);
            hy += 10;
        }

        int by = py + ph - 24;
        button(g, px + pw - 12 - 80, by, 80, 16, Component.translatable("velvevo.edit.save"), mx, my,
                Ui.Style.SUCCESS, () -> {
                    // E.g. "  my stage " becomes "my_stage".
                    String stage = name.trim().replace(' ', '_');
                    // A blank name shows an error and leaves the dialog open.
                    if (stage.isEmpty()) { error(Component.translatable("velvevo.edit.error.stage")); return; }
                    PacketDistributor.sendToServer(new Payloads.DefineStage(stage, true));
                    onClose();
                });
        button(g, px + pw - 12 - 166, by, 80, 16, Component.translatable("gui.cancel"), mx, my,
                Ui.Style.NEUTRAL, this::onClose);
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        // Enter saves
        if (key == 257 && !name.isBlank()) {
            // Uses the same normalization as the Save button.
            PacketDistributor.sendToServer(new Payloads.DefineStage(name.trim().replace(' ', '_'), true));
            onClose();
            return true;
        }
        return super.keyPressed(key, scan, mods);
    }
}
