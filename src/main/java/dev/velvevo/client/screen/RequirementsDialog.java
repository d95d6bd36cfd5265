/*
 * Edits a list of requirement strings in kind:value form (quest:, chapter: or stage:), each
 * optionally negated by a leading "!". It works on a copy of the caller's list. Done returns to
 * the parent and passes an immutable copy to the callback; Cancel discards the edits. Each frame,
 * renderContent clamps the scroll offset, draws the visible rows with a negate toggle and a delete
 * button, and offers three pickers that append entries; mouseScrolled only shifts the offset by
 * one row.
 */
package dev.velvevo.client.screen;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

/**
 * Editor for a list of requirements (quests, chapters, stages), each of which can be negated
 * with a leading "!".
 */
public class RequirementsDialog extends PanelScreen {

    private static final int ROW = 16;

    private final List<String> reqs;
    private final Consumer<List<String>> onDone;
    private final Component hint;
    /** First requirement shown, in rows. */
    private int scroll;

    public RequirementsDialog(Screen parent, Component title, Component hint, List<String> current,
                              Consumer<List<String>> onDone) {
        super(title, parent, 360, 260);
        this.reqs = new ArrayList<>(current);
        this.onDone = onDone;
        this.hint = hint;
    }

    /**
     * Only exact duplicates are skipped, so "quest:a" and "!quest:a" can both be present.
     */
    private void add(String r) {
        if (!reqs.contains(r)) reqs.add(r);
    }

    @Override
    protected void renderContent(GuiGraphics g, int mx, int my) {
        int x = px + 12;
        int w = pw - 24;

        int hy = py + 28;
        for (FormattedCharSequence line : font.split(hint, w)) {
            g.drawString(font, line, x, hy, Ui.TEXT_MUTED, false);
            hy += 10;
        }

        int ly = hy + 4;
        int lh = py + ph - 52 - ly;
        Ui.inset(g, x, ly, w, lh);
        // Only rows that fit are drawn; the wheel scrolls to the rest. There is always at least 1 row.
        int rows = Math.max(1, (lh - 2) / ROW);
        // Clamped here because the visible row count is only known while drawing; this also pulls
        // the offset back after deletions. With 12 entries and 9 rows, the offset stays within 0
        // to 3.
        scroll = Mth.clamp(scroll, 0, Math.max(0, reqs.size() - rows));
        for (int i = scroll; i < reqs.size() && i < scroll + rows; i++) {
            String r = reqs.get(i);
            boolean not = r.startsWith("!");
            int ry = ly + 1 + (i - scroll) * ROW;
            Ui.fill(g, x + 1, ry, w - 2, ROW - 1, Ui.ROW);

            int bw = 46;
            int idx = i;
            // Toggling strips or adds the "!" in place, so the entry keeps its position.
            iconButton(g, x + 3, ry + 1, bw, ROW - 3, not ? Icon.CROSS : Icon.CHECK,
                    Component.translatable(not ? "velvevo.req.toggle_not" : "velvevo.req.toggle_is"), mx, my,
                    not ? Ui.Style.DANGER : Ui.Style.SUCCESS, not ? 0xFFFFB3BA : Ui.GREEN,
                    () -> reqs.set(idx, not ? r.substring(1) : "!" + r));

            // The description is built from the entry without its "!"; the toggle button alone
            // shows the negation.
            String text = ChapterEditScreen.describeRequirement(not ? r.substring(1) : r).getString();
            g.drawString(font, Ui.ellipsize(font, text, w - bw - 30), x + bw + 8, ry + 4, Ui.TEXT, false);

            iconButton(g, x + w - 15, ry + 1, 13, 13, Icon.CROSS, Component.empty(), mx, my, Ui.Style.DANGER, Ui.RED,
                    () -> reqs.remove(idx));
        }
        if (reqs.isEmpty()) {
            g.drawString(font, Component.translatable("velvevo.req.none"), x + 6, ly + 5, Ui.TEXT_MUTED, false);
        }

        int rowY = py + ph - 46;
        // Three equal buttons across the width, with 4 px gaps between them.
        int btnW = (w - 8) / 3;
        iconButton(g, x, rowY, btnW, 16, Icon.PLUS, Component.translatable("velvevo.chapter.req_quest"), mx, my,
                Ui.Style.NEUTRAL, Ui.ACCENT, () -> Pickers.quests(this, Set.of(), q -> add("quest:" + q.id())));
        iconButton(g, x + btnW + 4, rowY, btnW, 16, Icon.PLUS, Component.translatable("velvevo.chapter.req_chapter"), mx, my,
                Ui.Style.NEUTRAL, Ui.GOLD, () -> Pickers.chapters(this, Set.of(), c -> add("chapter:" + c.id)));
        iconButton(g, x + 2 * (btnW + 4), rowY, btnW, 16, Icon.PLUS, Component.translatable("velvevo.chapter.req_stage"),
                mx, my, Ui.Style.NEUTRAL, Ui.PURPLE, () -> Pickers.stages(this, s -> add("stage:" + s)));

        int by = py + ph - 24;
        button(g, px + pw - 12 - 80, by, 80, 16, Component.translatable("gui.done"), mx, my, Ui.Style.SUCCESS, () -> {
            // The parent is shown before the callback runs, so the callback sees the parent as the
            // current screen.
            minecraft.setScreen(parent);
            onDone.accept(List.copyOf(reqs));
        });
        button(g, px + pw - 12 - 166, by, 80, 16, Component.translatable("gui.cancel"), mx, my, Ui.Style.NEUTRAL, this::onClose);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // Each wheel step moves one row, and a positive sy moves toward the top. Only the lower
        // bound is applied here; the next render enforces the upper bound. Returning true consumes
        // the event.
        scroll = Math.max(0, scroll - (int) Math.signum(sy));
        return true;
    }
}
