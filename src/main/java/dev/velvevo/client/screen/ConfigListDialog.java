/*
 * Shows a list of config values as editable text, one value per line, and passes the edited lines
 * back through the save callback. The constructor turns the items into text, init loads that text
 * into a focused text area, and Save splits it back into a list.
 */
package dev.velvevo.client.screen;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Edits a config list, one entry per line. */
public class ConfigListDialog extends PanelScreen {

    private final String key;
    private final String initial;
    private final Consumer<List<String>> onSave;
    private Fields.Area area;

    public ConfigListDialog(Screen parent, String key, List<?> items,
                             Consumer<List<String>> onSave) {
        super(Component.translatable("velvevo.config.list_title", key), parent, 420, 300);
        this.key = key;
        StringBuilder sb = new StringBuilder();
        // Each item, whatever its type, is written in its string form followed by a newline, e.g.
        // [3, "a"] becomes "3\na\n".
        for (Object o : items) sb.append(o).append('\n');
        this.initial = sb.toString();
        this.onSave = onSave;
    }

    @Override
    protected void init() {
        super.init();
        area = new Fields.Area(font, px + 12, py + 44, pw - 24, ph - 44 - 40,
                Component.translatable("velvevo.config.list_hint"), initial);
        addRenderableWidget(area);
        setFocused(area);
    }

    @Override
    protected void renderContent(GuiGraphics g, int mx, int my) {
        label(g, Component.translatable("velvevo.config.list_help"), px + 12, py + 29);

        int by = py + ph - 24;
        button(g, px + pw - 12 - 80, by, 80, 16, Component.translatable("velvevo.edit.save"), mx, my,
                Ui.Style.SUCCESS, () -> {
                    List<String> out = new ArrayList<>();
                    // Accepts both \n and \r\n line ends; blank lines are dropped and the rest are
                    // stripped, so all-blank text saves an empty list.
                    for (String line : area.getValue().split("\r?\n")) if (!line.isBlank()) out.add(line.strip());
                    // The callback runs before the dialog closes; Cancel closes without calling
                    // it.
                    onSave.accept(out);
                    onClose();
                });
        button(g, px + pw - 12 - 166, by, 80, 16, Component.translatable("gui.cancel"), mx, my,
                Ui.Style.NEUTRAL, this::onClose);
    }
}
