/*
 * Edits the book's timed stages, with a scrollable list on the left and an editor for one stage on
 * the right. The selection is kept as an id plus working copies of the stage name and the
 * from/until conditions; clicking a row copies a stage into them, and "new" sets a fresh random id
 * with empty values. Condition boxes open TimeConditionDialog with a callback that writes back
 * into from or until. Apply sends an EditTimedStage payload built from the working copies, and
 * delete sends the id in a TimeSettings payload. The list is read from ClientQuestData.book on
 * every render, not copied.
 */
package dev.velvevo.client.screen;

import dev.velvevo.client.ClientQuestData;
import dev.velvevo.client.ClientText;
import dev.velvevo.network.Payloads;
import dev.velvevo.quest.Ids;
import dev.velvevo.quest.TimeCondition;
import dev.velvevo.quest.TimeContext;
import dev.velvevo.quest.TimedStage;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Manage timed stages. List timed stages on the left; on the right, a time window and
 * the stage that becomes active in it.
 */
public class TimedStageScreen extends PanelScreen {
    /**
     * Row height; rows are filled ROW - 1 tall, leaving a 1-pixel gap between them.
     */
    private static final int ROW = 24;
    private static final int LIST_W = 170;

    /** Selected stage, tracked by id so it survives widget rebuilds. */
    @Nullable
    private String selectedId;

    /**
     * Working copy of the selected stage; edits stay local until Apply sends them.
     */
    private String stage = "";
    private TimeCondition from = TimeCondition.ALWAYS;
    private TimeCondition until = TimeCondition.ALWAYS;

    /**
     * Index of the first visible row, clamped against the list size on each render.
     */
    private int scroll;
    private Component message = Component.empty();

    public TimedStageScreen(@Nullable Screen parent) {
        super(Component.translatable("velvevo.timed.title"), parent, 520, 270);
        if (!ClientQuestData.book.timedStages.isEmpty()) select(ClientQuestData.book.timedStages.getFirst());
    }

    /** Jump straight to a stage, or start a new one. */
    public TimedStageScreen(@Nullable Screen parent, @Nullable String selectId, boolean newStage) {
        this(parent);
        // A match replaces the first-stage selection from this(parent); if no id matches,
        // including a null selectId, that selection stays.
        for (TimedStage t : ClientQuestData.book.timedStages) if (t.id().equals(selectId)) select(t);
        // A new stage overrides any selection with an id not yet in the book, so the delete button
        // stays hidden for it.
        if (newStage) {
            selectedId = Ids.random(); stage = "";
            from = TimeCondition.ALWAYS; until = TimeCondition.ALWAYS;
        }
    }

    private void select(TimedStage t) {
        selectedId = t.id(); stage = t.stage(); from = t.from(); until = t.until();
        message = Component.empty();
    }

    private int editX() {
        return px + 12 + LIST_W + 12;
    }

    @Override
    protected void init() {
        super.init();
        // The name field exists only while something is selected; init reruns on each rebuild, so
        // the field reloads stage.
        if (selectedId != null) {
            Fields.Text st = new Fields.Text(font, editX(), py + 42, pw - 24 - LIST_W - 12, 18, stage, 64)
                .hint(Component.translatable("velvevo.dialog.stage_hint"));
            st.setResponder(s -> stage = s);
            addRenderableWidget(st);
        }
    }

    @Override
    protected void renderContent(GuiGraphics g, int mx, int my) {
        TimeContext ctx = ClientQuestData.timeContext();

        /* ---- list ---- */
        int lx = px + 12, ly = py + 28, lh = ph - 28 - 32;
        Ui.inset(g, lx, ly, LIST_W, lh);
        List<TimedStage> list = ClientQuestData.book.timedStages;
        // Rows that fit the inset; with ph 270, lh is 210 and vis is (210 - 2) / 24 = 8.
        int vis = (lh - 2) / ROW;
        // Stops scrolling past the last full page; 10 stages with vis 8 allow a scroll of at most
        // 2.
        scroll = Mth.clamp(scroll, 0, Math.max(0, list.size() - vis));
        for (int i = 0; i < vis && i + scroll < list.size(); i++) {
            TimedStage t = list.get(i + scroll);
            int ry = ly + 1 + i * ROW;
            boolean sel = t.id().equals(selectedId);
            // The hover bounds leave out the 1-pixel gap below each row.
            boolean hover = mx >= lx && mx < lx + LIST_W && my >= ry && my < ry + ROW - 1;
            Ui.fill(g, lx + 1, ry, LIST_W - 2, ROW - 1, sel ? Ui.ROW_SELECTED : hover ? Ui.ROW_HOVER : Ui.ROW);
            boolean active = t.active(ctx);
            Ui.round(g, lx + 6, ry + 9, 5, 5, 2, active ? Ui.GREEN : Ui.TEXT_MUTED);
            g.drawString(font, Ui.ellipsize(font, t.stage(), LIST_W - 22), lx + 16, ry + 3, Ui.TEXT, false);
            g.drawString(font, Ui.ellipsize(font, summary(t).getString(), LIST_W - 22), lx + 16, ry + 13, Ui.TEXT_MUTED, false);
            // Click areas are registered during drawing; rebuilding after select recreates the
            // name field with the row's stage name.
            hit(lx + 1, ry, LIST_W - 2, ROW - 1, () -> {
                select(t);
                rebuildWidgets();
            });
        }
        if (list.isEmpty()) {
            g.drawString(font, Component.translatable("velvevo.timed.none"), lx + 6, ly + 6, Ui.TEXT_MUTED, false);
        }
        iconButton(g, lx, py + ph - 28, LIST_W, 16, Icon.PLUS, Component.translatable("velvevo.timed.new"), mx, my,
            Ui.Style.PRIMARY, Ui.ACCENT, () -> {
                selectedId = Ids.random(); stage = "";
                from = TimeCondition.ALWAYS; until = TimeCondition.ALWAYS;
                rebuildWidgets();
            });

        /* ---- editor ---- */
        int x = editX(), w = pw - 24 - LIST_W - 12;
        // The editor stays empty until something is selected; deleting sets the id back to null.
        if (selectedId == null) {
            g.drawCenteredString(font, Component.translatable("velvevo.timed.select"),
                x + w / 2, py + ph / 2 - 10, Ui.TEXT_MUTED);
            return;
        }
        label(g, Component.translatable("velvevo.dialog.stage"), x, py + 31);
        label(g, Component.translatable("velvevo.timed.from"), x, py + 70);
        // The dialog's callback assigns from, so the box shows the picked value once this screen
        // is drawn again.
        conditionBox(g, x, py + 81, w, from, "velvevo.time.immediately", mx, my, c -> from = c);
        label(g, Component.translatable("velvevo.timed.until"), x, py + 110);
        conditionBox(g, x, py + 121, w, until, "velvevo.time.forever", mx, my, c -> until = c);

        // Built from the unsaved working values, so the status reflects edits before Apply.
        TimedStage preview = new TimedStage(selectedId, stage, from, until);
        boolean active = preview.active(ctx);
        // If the stage is not active but its start has already been reached, it is shown as
        // expired; otherwise it counts down to from.
        Component state = active ? Component.translatable("velvevo.timed.active_now")
            : from.reached(ctx) ? Component.translatable("velvevo.timed.expired")
                : Component.translatable("velvevo.timed.starts", ClientText.countdown(from, ctx));
        g.drawString(font, state, x, py + 152, active ? Ui.GREEN : Ui.GOLD, false);
        // An ellipsis stands in while the name is blank.
        g.drawString(font, Ui.ellipsize(font,
            Component.translatable("velvevo.timed.use_hint", stage.isBlank() ? "\u2026" : stage.trim()).getString(), w),
            x, py + 166, Ui.TEXT_MUTED, false);

        // Right-aligned so the message ends at the panel's right margin.
        g.drawString(font, message, px + pw - 12 - font.width(message), py + ph - 40, Ui.TEXT, false);
        int by = py + ph - 24;
        button(g, px + pw - 12 - 96, by, 96, 16, Component.translatable("velvevo.treasure.apply"), mx, my, Ui.Style.SUCCESS, () -> {
            // Blank names are rejected here, and nothing is sent.
            if (stage.isBlank()) {
                message = Component.translatable("velvevo.error.name_required").withStyle(s -> s.withColor(Ui.RED));
                return;
            }
            // The sent name is trimmed and has spaces replaced with underscores, so " night time "
            // is sent as "night_time"; the local stage text is left as typed. Reusing selectedId
            // makes repeated Applies target the same entry.
            PacketDistributor.sendToServer(new Payloads.EditTimedStage(new TimedStage(selectedId, stage.trim().replace(' ', '_'), from, until)), new CustomPacketPayload[0]);
            message = Component.translatable("velvevo.treasure.applied").withStyle(s -> s.withColor(Ui.GREEN));
        });
        button(g, px + pw - 12 - 182, by, 84, 16, Component.translatable("gui.back"), mx, my, Ui.Style.NEUTRAL, this::onClose);
        // Delete is offered only for ids already in the book, since a new, unapplied stage has
        // nothing to remove.
        if (ClientQuestData.book.timedStages.stream().anyMatch(t -> t.id().equals(selectedId))) {
            iconButton(g, x, by, 84, 16, Icon.TRASH, Component.translatable("velvevo.edit.delete"), mx, my,
                Ui.Style.DANGER, 0xFFFFB3BA, () -> {
                    PacketDistributor.sendToServer(new Payloads.TimeSettings(selectedId), new CustomPacketPayload[0]);
                    // The selection is cleared locally right after sending, and the rebuild drops
                    // the name field.
                    selectedId = null;
                    rebuildWidgets();
                });
        }
    }

    /**
     * Shows noneKey text for an unset condition, or else its formatted form. A click opens the
     * picker with this screen as parent and set as the callback, and the clock icon turns gold
     * once a condition is set.
     */
    private void conditionBox(GuiGraphics g, int x, int y, int w, TimeCondition c, String noneKey, int mx, int my,
                              Consumer<TimeCondition> set) {
        Component text = c.isNone() ? Component.translatable(noneKey) : ClientText.condition(c);
        selectBox(g, x, y, w, text, true, mx, my,
            () -> minecraft.setScreen(new TimeConditionDialog(this, Component.translatable("velvevo.timed.pick"), c, noneKey, set)),
            () -> Icon.CLOCK.draw(g, x + 8, y + 7, 1, c.isNone() ? Ui.TEXT_MUTED : Ui.GOLD));
    }

    /** "from X · until Y", for the list. */
    public static Component summary(TimedStage t) {
        // The "open" summary is used when until is unset; otherwise both ends are shown.
        Component f = t.from().isNone() ? Component.translatable("velvevo.time.immediately") : ClientText.condition(t.from());
        if (t.until().isNone()) return Component.translatable("velvevo.timed.summary_open", f);
        return Component.translatable("velvevo.timed.summary", f, ClientText.condition(t.until()));
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // Only wheel movement left of the editor scrolls the list, one row per event whatever the
        // magnitude; the upper bound is applied by the clamp on the next render.
        if (mx < editX() && sy != 0) {
            scroll = Math.max(0, scroll + (sy > 0 ? -1 : 1));
            return true;
        }
        return super.mouseScrolled(mx, my, sx, sy);
    }
}
