/*
 * Edits the prerequisites of one task, meaning which other tasks of the same quest must be
 * finished first and which event ids must have fired, and hands the result back through a
 * callback. The constructor copies the gate's two lists into mutable lists, and every click in
 * renderContent edits only those copies. Done returns to the parent screen and passes a new
 * Quest.TaskGate to the callback, while Cancel closes without calling it. Scrolling is shared
 * between mouseScrolled, which only keeps the offset from going below zero, and renderContent,
 * which clamps the upper end using the content height measured on the previous frame. describe
 * turns a gate into text lines for display elsewhere.
 */
package dev.velvevo.client.screen;

import dev.velvevo.client.ClientQuestData;
import dev.velvevo.client.ClientText;
import dev.velvevo.quest.EventDef;
import dev.velvevo.quest.Quest;
import dev.velvevo.quest.task.Task;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

/**
 * Pick the requirements that lock one task: which other tasks must be finished first,
 * and which events must have fired.
 */
public class TaskGateDialog extends PanelScreen {
    private final Task task;
    private final List<Task> others;
    private final List<String> after;
    private final List<String> events;
    private final Consumer<Quest.TaskGate> onDone;
    private int scroll;
    private int contentH;

    public TaskGateDialog(Screen parent, Task task, List<Task> questTasks, Quest.TaskGate gate, Consumer<Quest.TaskGate> onDone) {
        super(Component.translatable("velvevo.gate.title"), parent, 380, 300);
        this.task = task;
        // The edited task is left out of the candidate list, so a task can never be made to wait
        // for itself.
        this.others = questTasks.stream().filter(t -> !t.id().equals(task.id())).toList();
        // Mutable copies, so toggles and removals do not touch the passed gate, and Cancel simply
        // discards them.
        this.after = new ArrayList<>(gate.after());
        this.events = new ArrayList<>(gate.events());
        this.onDone = onDone;
    }

    private int top() {
        return py + 26;
    }

    private int bottom() {
        return py + ph - 30;
    }

    @Override
    protected void renderContent(GuiGraphics g, int mx, int my) {
        int x = px + 12, w = pw - 24 - 8;
        int t = top(), b = bottom();
        // contentH comes from the previous frame, so the clamp lags one frame; with the 300-high
        // panel the viewport is 244 px, so a contentH of 400 caps scroll at 156.
        scroll = Mth.clamp(scroll, 0, Math.max(0, contentH - (b - t)));
        g.enableScissor(x, t, x + w + 8, b);
        clipHits(t, b);
        // Outside the clipped viewport the mouse becomes (-1, -1), so rows scrolled out of view
        // under the pointer show no hover highlight.
        boolean inside = my >= t && my < b;
        int imx = inside ? mx : -1;
        int imy = inside ? my : -1;
        int y = t + 2 - scroll;
        int y0 = y;

        // The task being edited.
        Ui.fill(g, x, y, w, 20, Ui.ROW_SELECTED);
        g.renderItem(ClientText.taskIcon(task), x + 2, y + 2);
        g.drawString(font, Ui.ellipsize(font, ClientText.task(task).getString(), w - 26), x + 22, y + 6, Ui.TEXT, false);
        y += 28;

        Ui.header(g, font, Component.translatable("velvevo.gate.after"), x, y, Ui.ACCENT);
        y += 12;
        y += hint(g, Component.translatable("velvevo.gate.after_hint"), x, y, w);
        if (others.isEmpty()) {
            g.drawString(font, Component.translatable("velvevo.gate.no_others"), x + 2, y + 2, Ui.TEXT_MUTED, false);
            y += 14;
        }
        for (Task o : others) {
            boolean on = after.contains(o.id());
            boolean hover = imx >= x && imx < x + w && imy >= y && imy < y + 19;
            Ui.fill(g, x, y, w, 19, hover ? Ui.ROW_HOVER : Ui.ROW);
            Ui.inset(g, x + 4, y + 4, 11, 11, on ? Ui.withAlpha(Ui.GREEN, 0x60) : Ui.DEEPER);
            if (on) Icon.CHECK.draw(g, x + 6, y + 6, 1, Ui.GREEN);
            g.renderItem(ClientText.taskIcon(o), x + 20, y + 1);
            g.drawString(font, Ui.ellipsize(font, ClientText.task(o).getString(), w - 46), x + 40, y + 6, on ? Ui.TEXT : Ui.TEXT_DIM, false);
            hit(x, y, w, 19, () -> {
                // remove returns false when the id was absent, so one click toggles the task in or
                // out of the list.
                if (!after.remove(o.id())) after.add(o.id());
            });
            y += 20;
        }
        y += 10;

        Ui.header(g, font, Component.translatable("velvevo.gate.events"), x, y, Ui.GOLD);
        Component add = Component.translatable("velvevo.npc.editor.add");
        int aw = font.width(add) + 22;
        iconButton(g, x + w - aw, y - 2, aw, 13, Icon.PLUS, add, imx, imy, Ui.Style.NEUTRAL, Ui.GREEN,
                () -> Pickers.events(this, null, e -> {
                    // Picking an event that is already listed adds nothing, which keeps the id
                    // list free of duplicates.
                    if (!events.contains(e.id())) events.add(e.id());
                }));
        y += 13;
        y += hint(g, Component.translatable("velvevo.gate.events_hint"), x, y, w);
        if (events.isEmpty()) {
            g.drawString(font, Component.translatable("velvevo.gate.no_events"), x + 2, y + 2, Ui.TEXT_MUTED, false);
            y += 14;
        }
        int cx = x;
        for (int i = 0; i < events.size(); i++) {
            EventDef ev = ClientQuestData.book.event(events.get(i));
            String text = Ui.ellipsize(font, ev == null ? events.get(i) : ev.name(), w - 40);
            int chipW = font.width(text) + 32;
            // A chip wraps to a new line only when it would overflow and is not already first on
            // its line, so a chip wider than the area is still placed rather than wrapping
            // forever.
            if (cx > x && cx + chipW > x + w) {
                cx = x;
                y += 20;
            }
            boolean hover = imx >= cx && imx < cx + chipW && imy >= y && imy < y + 18;
            Ui.fill(g, cx, y, chipW, 18, hover ? Ui.withAlpha(Ui.RED, 0x40) : Ui.withAlpha(Ui.GOLD, 0x26));
            Ui.fill(g, cx, y, 1, 18, hover ? Ui.RED : Ui.GOLD);
            if (ev != null) g.renderItem(EventEditorScreen.iconOf(ev), cx + 2, y + 1);
            g.drawString(font, text, cx + 20, y + 5, Ui.TEXT, false);
            Icon.CROSS.draw(g, cx + chipW - 9, y + 6, 1, hover ? Ui.RED : Ui.TEXT_MUTED);
            // The index is captured for the click action; removing one chip shifts the later ones,
            // but the next frame rebuilds every hit area from the new list.
            int idx = i;
            hit(cx, y, chipW, 18, () -> events.remove(idx));
            cx += chipW + 4;
        }
        if (!events.isEmpty()) y += 22;

        // Measured from y0, which already includes the scroll offset, so the height stays the same
        // whatever the scroll position.
        contentH = y - y0 + 4;
        clearClip();
        g.disableScissor();
        if (contentH > b - t) Ui.scrollbar(g, x + w + 3, t, b - t, scroll, contentH - (b - t), b - t, contentH);

        int by = py + ph - 22;
        button(g, px + pw - 12 - 80, by, 80, 16, Component.translatable("gui.done"), mx, my, Ui.Style.SUCCESS, () -> {
            minecraft.setScreen(parent);
            onDone.accept(new Quest.TaskGate(after, events));
        });
        button(g, px + pw - 12 - 166, by, 80, 16, Component.translatable("gui.cancel"), mx, my, Ui.Style.NEUTRAL, this::onClose);
        iconButton(g, px + 12, by, 90, 16, Icon.CROSS, Component.translatable("velvevo.gate.clear"), mx, my,
                Ui.Style.NEUTRAL, Ui.TEXT_DIM, () -> { after.clear(); events.clear(); });
    }

    /**
     * Wraps the hint to the width and returns the height it used: 10 px per line plus 4, so a
     * two-line hint advances y by 24.
     */
    private int hint(GuiGraphics g, Component text, int x, int y, int w) {
        List<FormattedCharSequence> lines = font.split(text, w);
        for (int i = 0; i < lines.size(); i++)
            g.drawString(font, lines.get(i), x, y + i * 10, Ui.TEXT_MUTED, false);
        return lines.size() * 10 + 4;
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // Each wheel notch moves 14 px, and only the sign of the delta counts; the upper limit is
        // applied by the clamp in the next render.
        scroll = Math.max(0, scroll - (int) Math.signum(sy) * 14);
        return true;
    }

    /** Human summary of a gate. */
    public static List<Component> describe(Quest.TaskGate gate, List<Task> questTasks) {
        // Prerequisite ids with no matching task in questTasks are skipped, while event ids with
        // no definition are shown raw; all events go into one comma-joined line.
        List<Component> out = new ArrayList<>();
        for (String id : gate.after()) {
            questTasks.stream().filter(t -> t.id().equals(id)).findFirst()
                    .ifPresent(t -> out.add(Component.translatable("velvevo.gate.line_after", ClientText.task(t))));
        }
        if (!gate.events().isEmpty()) {
            List<String> names = gate.events().stream().map(e -> {
                EventDef ev = ClientQuestData.book.event(e);
                return ev == null ? e : ev.name();
            }).toList();
            out.add(Component.translatable("velvevo.gate.line_events", String.join(", ", names)));
        }
        return out;
    }
}
