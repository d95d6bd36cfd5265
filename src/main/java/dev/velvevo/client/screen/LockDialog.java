/*
 * Picks the lock string for an entry: "quest:" plus a quest id, "stage:" plus a stage name, or
 * empty for no lock. The stage field starts with the name from a current stage lock. Each of the
 * three actions goes through finish, which shows the parent screen again and then passes the new
 * string to onDone.
 */
package dev.velvevo.client.screen;

import dev.velvevo.client.ClientRecipeStatus;

import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Lock picker: lock by quest or by stage, or clear the lock.
 */
public class LockDialog extends PanelScreen {

    private final String current;
    private final Consumer<String> onDone;
    private String stage;

    public LockDialog(Screen parent, String current, Consumer<String> onDone) {
        super(Component.translatable("velvevo.lock.title"), parent, 300, 190);
        this.current = current;
        this.onDone = onDone;
        // Drops the six-character "stage:" prefix, e.g. "stage:nether" gives "nether"; other locks
        // start the field empty.
        this.stage = current.startsWith("stage:") ? current.substring(6) : "";
    }

    @Override
    protected void init() {
        super.init();
        Fields.Text s = new Fields.Text(font, px + 12, py + 112, pw - 24 - 90, 20, stage, 128)
                .hint(Component.translatable("velvevo.dialog.stage_hint"));
        s.setResponder(v -> stage = v);
        addRenderableWidget(s);
    }

    @Override
    protected void renderContent(GuiGraphics g, int mx, int my) {
        int x = px + 12, w = pw - 24;
        label(g, Component.translatable("velvevo.lock.current"), x, py + 31);
        g.drawString(font, current.isEmpty() ? Component.translatable("velvevo.lock.none")
                : ClientRecipeStatus.describe(current), x, py + 43,
                current.isEmpty() ? Ui.TEXT_MUTED : Ui.GOLD, false);

        label(g, Component.translatable("velvevo.lock.by_quest"), x, py + 60);
        iconButton(g, x, py + 71, w, 20, Icon.BOOK, Component.translatable("velvevo.lock.choose_quest"),
                mx, my, Ui.Style.PRIMARY, -1,
                () -> Pickers.quests(this, Set.of(), q -> finish("quest:" + q.id())));

        label(g, Component.translatable("velvevo.lock.by_stage"), x, py + 100);
        button(g, x + w - 84, py + 114, 84, 16, Component.translatable("velvevo.lock.apply_stage"),
                mx, my, Ui.Style.WARNING, () -> {
                    // A blank name shows an error; otherwise it is trimmed and spaces become
                    // underscores, e.g. " deep dark " gives "stage:deep_dark".
                    if (stage.isBlank()) error(Component.translatable("velvevo.edit.error.stage"));
                    else finish("stage:" + stage.trim().replace(' ', '_'));
                });

        int by = py + ph - 24;
        button(g, px + pw - 12 - 80, by, 80, 16, Component.translatable("gui.cancel"), mx, my,
                Ui.Style.NEUTRAL, this::onClose);
        // Removing the lock sends an empty string.
        iconButton(g, x, by, 100, 16, Icon.CROSS, Component.translatable("velvevo.lock.remove"),
                mx, my, Ui.Style.DANGER, Ui.RED, () -> finish(""));
    }

    /**
     * The parent screen is restored before the callback runs, so onDone acts with the parent
     * already showing.
     */
    private void finish(String lock) {
        minecraft.setScreen(parent);
        onDone.accept(lock);
    }
}
