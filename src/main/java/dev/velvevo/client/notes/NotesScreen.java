/*
 * Edits the notes kept in ClientNotes. A scrollable list of notes is drawn each frame in
 * renderContent, and the editor fields for the current note are built in init. The fields'
 * listeners write straight into the Note object, so edits are only written to disk when
 * ClientNotes.save runs: on selecting another note and when the screen is removed. The selected
 * index is static and is clamped by current() on every use. Selecting a note calls rebuildWidgets,
 * and after a delete the screen is set again, so the fields are rebuilt to match the new current
 * note.
 */
package dev.velvevo.client.notes;

import dev.velvevo.client.screen.ConfirmDialog;
import dev.velvevo.client.screen.Fields;
import dev.velvevo.client.screen.Icon;
import dev.velvevo.client.screen.PanelScreen;
import dev.velvevo.client.screen.Ui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * Two cards: your notes on the left, the open one on the right.
 *
 * Notes are saved when switching to another note and when the screen closes.
 */
public class NotesScreen extends PanelScreen {

    private static final int ROW_H = 20;
    private static final int LIST_W = 150;

    /** Which note you last had open; remembered across opens for the session. */
    private static int selected;

    private int scroll;

    public NotesScreen(@Nullable Screen parent) {
        super(Component.translatable("velvevo.notes.title"), parent, 540, 330);
    }

    /**
     * Clamps the static index to the present list, so it stays valid after a delete or a world
     * change. Returns null only when there are no notes.
     */
    private @Nullable ClientNotes.Note current() {
        List<ClientNotes.Note> list = ClientNotes.notes();
        if (list.isEmpty()) return null;
        selected = Math.max(0, Math.min(selected, list.size() - 1));
        return list.get(selected);
    }

    @Override
    protected void init() {
        super.init();
        var n = current();
        if (n == null) return;

        // The editor column sits 10 px to the right of the list. The same formula appears in
        // renderContent, and the two must stay in step.
        int rx = px + 12 + LIST_W + 10, rw = pw - 24 - LIST_W - 10;

        Fields.Text title = addRenderableWidget(new Fields.Text(font, rx, py + 46, rw, 18, n.title, 40)
                .hint(Component.translatable("velvevo.notes.title_hint")));
        // The title is edited in place on the note. Nothing is saved here.
        title.setResponder(s -> n.title = s);

        // The text area ends 96 px above the panel bottom, which leaves room for the pin and
        // delete row at ph - 62.
        Fields.Area area = addRenderableWidget(new Fields.Area(font, rx, py + 72, rw, ph - 72 - 96,
                Component.translatable("velvevo.notes.text_hint"), n.text));
        // The character limit matches the length ClientNotes clips to when loading, so typed text
        // is never cut on the next load.
        area.setCharacterLimit(ClientNotes.MAX_TEXT);
        area.setValueListener(s -> n.text = s);
    }

    @Override
    public void removed() {
        // Saving here covers edits made to the note that was open when the screen closes.
        ClientNotes.save();
        super.removed();
    }

    private void select(int i) {
        // The old note is saved before switching, and the widgets are then rebuilt so the fields
        // are bound to the newly selected note.
        ClientNotes.save();
        selected = i;
        rebuildWidgets();
    }

    @Override
    protected void renderContent(GuiGraphics g, int mx, int my) {
        int x = px + 12, w = pw - 24;
        List<ClientNotes.Note> list = new ArrayList<>(ClientNotes.notes());

        // ── List ────────────────────────────────────────────────────────────
        int top = py + 46, bottom = py + ph - 40;
        iconButton(g, x, py + 26, LIST_W, 16, Icon.PLUS, Component.translatable("velvevo.notes.new"), mx, my,
                Ui.Style.SUCCESS, 0xFFB8FFD9, () -> {
                    // add returns null once MAX_NOTES is reached. Otherwise the note is appended,
                    // so the last index selects it.
                    ClientNotes.Note created = ClientNotes.add(Component.translatable("velvevo.notes.untitled").getString());
                    if (created == null) error(Component.translatable("velvevo.notes.full", ClientNotes.MAX_NOTES));
                    else select(ClientNotes.notes().size() - 1);
                });

        Ui.inset(g, x, top, LIST_W, bottom - top, Ui.DEEP);
        int total = list.size() * ROW_H + 4;
        // Clamped every frame, as in the material list, so deleting notes never leaves the list
        // scrolled past its end.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, total - (bottom - top))));
        g.enableScissor(x + 1, top + 1, x + LIST_W - 1, bottom - 1);
        clipHits(top, bottom);

        int y = top + 2 - scroll;
        for (int i = 0; i < list.size(); i++) {
            ClientNotes.Note n = list.get(i);
            boolean sel = i == selected;
            boolean hover = mx >= x && mx < x + LIST_W && my >= y && my < y + ROW_H - 2 && my >= top && my < bottom;
            Ui.fill(g, x + 2, y, LIST_W - 8, ROW_H - 2, sel ? Ui.withAlpha(Ui.ACCENT, 0x30) : hover ? Ui.ROW_HOVER : Ui.ROW);
            // The side bar uses the accent colour for the selected note, gold for a pinned one,
            // and purple otherwise.
            Ui.fill(g, x + 2, y, 3, ROW_H - 2, sel ? Ui.ACCENT : n.pinned ? Ui.GOLD : Ui.PURPLE);

            g.drawString(font, Ui.ellipsize(font, n.title.isBlank()
                            ? Component.translatable("velvevo.notes.untitled").getString() : n.title, LIST_W - 36),
                    x + 10, y + 6, sel ? Ui.TEXT : Ui.TEXT_DIM, false);
            if (n.pinned)
                Icon.PIN.draw(g, x + LIST_W - 20, y + 5, 1, Ui.GOLD);
            int idx = i;
            // The index is copied into idx because the lambda needs an effectively final value.
            hit(x + 2, y, LIST_W - 8, ROW_H - 2, () -> select(idx));
            y += ROW_H;
        }

        g.disableScissor();
        clearClip();
        if (total > bottom - top)
            Ui.scrollbar(g, x + LIST_W - 5, top + 2, bottom - top - 4, scroll, total - (bottom - top), bottom - top, total);

        // ── Editor ──────────────────────────────────────────────────────────
        var n = current();
        int rx = x + LIST_W + 10, rw = w - LIST_W - 10;
        if (n == null) {
            g.drawCenteredString(font, Component.translatable("velvevo.notes.empty"),
                    rx + rw / 2, py + 100, Ui.TEXT_MUTED);
            g.drawCenteredString(font, Component.translatable("velvevo.notes.empty2"),
                    rx + rw / 2, py + 114, Ui.TEXT_MUTED);
        } else {
            label(g, Component.translatable("velvevo.notes.title_label"), rx, py + 30);

            // Pin / delete ride the action row under the text.
            int by = py + ph - 62;
            toggle(g, rx, by + 6, n.pinned, Component.translatable("velvevo.notes.pin"), mx, my,
                    () -> {
                        // togglePin refuses only when the pin limit is reached and this note is
                        // not yet pinned, and that refusal shows the limit message.
                        if (!ClientNotes.togglePin(n))
                            error(Component.translatable("velvevo.notes.pin_limit", ClientNotes.MAX_PINNED));
                    });
            iconButton(g, rx + rw - 100, by + 2, 100, 16, Icon.TRASH,
                    Component.translatable("velvevo.notes.delete"), mx, my, Ui.Style.DANGER, 0xFFFFB3BA,
                    () -> minecraft.setScreen(new ConfirmDialog(yes -> {
                        if (yes) {
                            ClientNotes.remove(n);
                            // After a delete, the selection moves one note up, and current()
                            // clamps it again. For example, deleting note 0 keeps index 0, which
                            // is now the next note.
                            selected = Math.max(0, selected - 1);
                        }
                        minecraft.setScreen(this);
                    }, Component.translatable("velvevo.notes.delete_confirm"), Component.literal(n.title))));
        }

        int fy = py + ph - 24;
        Ui.fill(g, x, fy - 6, w, 1, Ui.FRAME_LO);
        g.drawString(font, Ui.ellipsize(font,
                        Component.translatable("velvevo.notes.help").getString(), w - 100),
                x, fy + 4, Ui.TEXT_MUTED, false);
        button(g, px + pw - 12 - 80, fy, 80, 16, Component.translatable("velvevo.waypoint.close"),
                mx, my, Ui.Style.NEUTRAL, this::onClose);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        if (dropdownOpen()) return super.mouseScrolled(mx, my, sx, sy);
        // The wheel scrolls the list 20 px (one row) per notch when the pointer is over the list
        // column. Elsewhere the event goes to super.
        if (mx < px + 12 + LIST_W) {
            scroll = Math.max(0, scroll - (int) (sy * ROW_H));
            return true;
        }
        return super.mouseScrolled(mx, my, sx, sy);
    }
}
