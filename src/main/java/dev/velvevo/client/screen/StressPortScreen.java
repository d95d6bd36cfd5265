/*
 * A control panel for one block, driven by a tag snapshot holding its position, mode flag, bound
 * quest key and task, option list, output SU and RPM, running flag and status text. Each frame,
 * renderContent reads that tag and draws either the output bank controls or the input source list.
 * Buttons, dropdowns and row clicks change nothing locally; each one only calls send, which posts
 * a StressPortAction carrying the block position, an action code and two string arguments. resolve
 * turns a key and task pair into a display Option, optionRow draws it with progress, and the
 * scroll field pages the input list.
 */
package dev.velvevo.client.screen;

import dev.velvevo.client.ClientQuestData;
import dev.velvevo.client.ClientText;
import dev.velvevo.network.Payloads;
import dev.velvevo.quest.Quest;
import dev.velvevo.quest.task.StressTask;
import dev.velvevo.quest.task.Task;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Controller for a Stress Port. In input mode, bind one of the offered
 * stress-time quests as the source; in output mode, see the bank, pick the
 * output SU and RPM, and start or stop it. Every action is sent to the server.
 */
public class StressPortScreen extends PanelScreen {

    /**
     * Height in pixels of one option row; rows are filled ROW - 1 tall, which leaves a one-pixel
     * gap between them.
     */
    private static final int ROW = 30;
    /**
     * SU values offered by the dropdown; a stored SU that is not in this list still shows as the
     * label, but the selected index falls back to 0.
     */
    private static final long[] SU_STEPS = {32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384};
    private static final int[]  RPM_STEPS = {16, 32, 64, 128, 256};

    /**
     * Read on every frame and never written by this class, so the mode, settings and options shown
     * all come from this tag.
     */
    private final CompoundTag data;
    private final BlockPos pos;
    /**
     * Index of the first visible option; mouseScrolled only floors it at 0, and renderContent
     * clamps the upper end each frame before it is used.
     */
    private int scroll;
    /**
     * The task is null when the quest is not in the client book or has no stress task with that
     * id; optionRow then draws only the icon and title.
     */
    private record Option(String key, String taskId, Component title, ItemStack icon, @Nullable StressTask task) {
        public @Nullable StressTask task() { return task; }
    }

    public StressPortScreen(CompoundTag data) {
        super(Component.translatable("block.velvevo.stress_port"), null, 380, 300);
        this.data = data;
        this.pos = BlockPos.of(data.getLong("Pos"));
    }

    /**
     * A missing Output key reads as false, so the screen opens in input mode by default.
     */
    private boolean output() { return data.getBoolean("Output"); }

    /** Looks up the quest and its matching stress task for a key/task pair. */
    private static Option resolve(String key, String taskId) {
        // An unknown key falls back to the raw key as its title and to the stress icon; if several
        // tasks share the id, the last matching StressTask wins.
        Quest quest = ClientQuestData.book.quest(key);
        StressTask task = null;
        if (quest != null) {
            for (Task t : quest.tasks()) {
                if (t.id().equals(taskId) && t instanceof StressTask st) task = st;
            }
        }
        return new Option(key, taskId, Component.literal(quest == null ? key : quest.title()),
                quest != null && !quest.icon().isEmpty() ? quest.icon() : ClientText.stressIcon(), task);
    }

    @Override
    protected void renderContent(GuiGraphics g, int mx, int my) {
        int x = px + 12, w = pw - 24;
        int y = py + 28;

        // The two mode buttons split the width, minus a 4 px gap, and the highlighted style marks
        // the current mode.
        int bw = (w - 4) / 2;
        button(g, x, y, bw, 18, Component.translatable("velvevo.stress.screen.input"), mx, my,
                output() ? Ui.Style.NEUTRAL : Ui.Style.PRIMARY, () -> send(Payloads.StressPortAction.INPUT, "", ""));
        button(g, x + bw + 4, y, bw, 18, Component.translatable("velvevo.stress.screen.output"), mx, my,
                output() ? Ui.Style.WARNING : Ui.Style.NEUTRAL, () -> send(Payloads.StressPortAction.OUTPUT, "", ""));
        y += 18 + 8;

        if (output()) {
            Ui.header(g, font, Component.translatable("velvevo.stress.screen.bank"), x, y, Ui.GOLD);
            y += 14;
            Ui.inset(g, x, y, w, 30, Ui.DEEP);
            long bank = ClientQuestData.progress.stressBank;
            long su = data.getLong("OutputSU");
            // Bank time is bank / su, with su <= 0 mapped to 0 so there is no division by zero;
            // for example, a bank of 12800 at 256 SU passes 50 to StressTask.time.
            String big = Component.translatable("velvevo.stress.screen.bank_time",
                    StressTask.time(su <= 0 ? 0 : bank / su), su).getString();
            // The text is drawn at 1.6x scale, so the ellipsize width is divided by 1.6 to keep
            // the scaled string within w - 20 screen pixels.
            g.pose().pushPose();
            g.pose().translate(x + 10, y + 8, 0);
            g.pose().scale(1.6f, 1.6f, 1f);
            g.drawString(font, Ui.ellipsize(font, big, (int) ((w - 20) / 1.6f)), 0, 0, Ui.GOLD, false);
            g.pose().popPose();
            y += 30 + 8;

            // configure
            int rpm = data.getInt("OutputRpm");
            label(g, Component.translatable("velvevo.stress.screen.out_su"), x, y + 4);
            List<Component> suLabels = new ArrayList<>();
            int suSel = 0;
            for (int i = 0; i < SU_STEPS.length; i++) {
                suLabels.add(Component.literal(SU_STEPS[i] + " SU"));
                if (SU_STEPS[i] == su) suSel = i;
            }
            // Choosing an SU step also resends the current RPM, because SET_OUTPUT carries both
            // values; the RPM dropdown below resends the current SU the same way.
            dropdown(g, x + 90, y, 110, 16, Component.literal(su + " SU"), suLabels, suSel, mx, my,
                    i -> send(Payloads.StressPortAction.SET_OUTPUT, String.valueOf(SU_STEPS[i]), String.valueOf(rpm)));
            y += 22;

            label(g, Component.translatable("velvevo.stress.screen.out_rpm"), x, y + 4);
            List<Component> rpmLabels = new ArrayList<>();
            int rpmSel = 0;
            for (int i = 0; i < RPM_STEPS.length; i++) {
                rpmLabels.add(Component.literal(RPM_STEPS[i] + " RPM"));
                if (RPM_STEPS[i] == rpm) rpmSel = i;
            }
            dropdown(g, x + 90, y, 110, 16, Component.literal(rpm + " RPM"), rpmLabels, rpmSel, mx, my,
                    i -> send(Payloads.StressPortAction.SET_OUTPUT, String.valueOf(su), String.valueOf(RPM_STEPS[i])));
            y += 16 + 8;

            boolean running = data.getBoolean("Running");
            iconButton(g, x, y, w, 20, running ? Icon.STOP : Icon.PLAY,
                    Component.translatable(running ? "velvevo.stress.screen.stop" : "velvevo.stress.screen.start"),
                    mx, my, running ? Ui.Style.DANGER : Ui.Style.SUCCESS, running ? 0xFFFFB3BA : 0xFFB8FFD9,
                    () -> send(Payloads.StressPortAction.TOGGLE_RUN, "", ""));
            y += 28;
            hint(g, Component.translatable("velvevo.stress.screen.output_hint"), x, y, w);
        } else {
            // ---- input: selectable sources ----
            Ui.header(g, font, Component.translatable("velvevo.stress.screen.bound"), x, y, Ui.ACCENT);
            y += 14;
            String bk = data.getString("BoundKey");
            String bt = data.getString("BoundTask");
            if (bk.isEmpty()) {
                Ui.inset(g, x, y, w, 30, Ui.DEEP);
                g.drawString(font, Component.translatable("velvevo.stress.screen.unbound"), x + 8, y + 11, Ui.TEXT_MUTED, false);
            } else {
                optionRow(g, resolve(bk, bt), x, y, w - 70, mx, my, true);
                button(g, x + w - 66, y + 7, 66, 16, Component.translatable("velvevo.energy.screen.unbind"), mx, my,
                        Ui.Style.DANGER, () -> send(Payloads.StressPortAction.UNBIND, "", ""));
            }
            y += 38;

            Ui.header(g, font, Component.translatable("velvevo.stress.screen.choose"), x, y, Ui.GOLD);
            y += 14;
            List<String> opts = new ArrayList<>();
            // Type 8 selects string tags, each holding "key|task"; the pair that is already bound
            // is dropped so it is not offered twice.
            for (Tag t : data.getList("Options", 8)) {
                String s = t.getAsString();
                if (!s.equals(bk + "|" + bt)) opts.add(s);
            }
            // The list ends above the hint and status rows; rows is at least 1 even on a short
            // panel. With 7 options and 4 rows, scroll is clamped to 0..3.
            int listBottom = py + ph - 34 - 30;
            int rows = Math.max(1, (listBottom - y) / ROW);
            scroll = Mth.clamp(scroll, 0, Math.max(0, opts.size() - rows));
            Ui.inset(g, x, y, w, rows * ROW + 2, Ui.DEEP);
            if (opts.isEmpty()) {
                g.drawString(font, Component.translatable("velvevo.stress.screen.none"), x + 8, y + 11, Ui.TEXT_MUTED, false);
            }
            for (int i = 0; i < rows && i + scroll < opts.size(); i++) {
                // A split limit of 2 keeps any later '|' inside the task id, and an entry with no
                // separator resolves with an empty task id.
                String[] kt = opts.get(i + scroll).split("\\|", 2);
                Option o = resolve(kt[0], kt.length > 1 ? kt[1] : "");
                int ry = y + 1 + i * ROW;
                optionRow(g, o, x + 1, ry, w - 2, mx, my, false);
                // Each visible row registers its own click area, which sends BIND with that row's
                // key and task.
                hit(x + 1, ry, w - 2, ROW - 1, () -> send(Payloads.StressPortAction.BIND, o.key(), o.taskId()));
            }
            if (opts.size() > rows) {
                Ui.scrollbar(g, x + w + 2, y, rows * ROW + 2, scroll, opts.size() - rows, rows, opts.size());
            }
            y += rows * ROW + 8;
            hint(g, Component.translatable("velvevo.stress.screen.input_hint"), x, y, w);
        }

        // status row + done
        int by = py + ph - 24;
        // The status is stored as serialized component JSON, and parsing it needs the connection's
        // registry access; with no connection, or on any parse exception, the status stays empty.
        Component status = Component.empty();
        try {
            ClientPacketListener conn = minecraft.getConnection();
            if (conn != null) status = Component.Serializer.fromJson(data.getString("Status"), conn.registryAccess());
        } catch (Exception ignored) {
        }
        g.drawString(font, Ui.ellipsize(font, status.getString(), w - 90), x, by + 4, Ui.TEXT_DIM, false);
        button(g, px + pw - 12 - 80, by, 80, 16, Component.translatable("gui.done"), mx, my, Ui.Style.NEUTRAL, this::onClose);
    }

    private void optionRow(GuiGraphics g, Option o, int x, int y, int w, int mx, int my, boolean current) {
        // The bound row never shows hover, so it gets neither the hover fill nor the consume/pass
        // tooltip.
        boolean hover = !current && mx >= x && mx < x + w && my >= y && my < y + ROW - 1;
        Ui.fill(g, x, y, w, ROW - 1, current ? Ui.ROW_SELECTED : hover ? Ui.ROW_HOVER : Ui.ROW);
        if (current) Ui.fill(g, x, y, 2, ROW - 1, Ui.ACCENT);

        Ui.item(g, o.icon(), x + 13, y + 14, 16);
        g.drawString(font, Ui.ellipsize(font, o.title().getString(), w - 110), x + 26, y + 4, Ui.TEXT, false);
        if (o.task() == null) return;

        StressTask t = o.task();
        g.drawString(font, Ui.ellipsize(font, ClientText.task(t).getString(), w - 110), x + 26, y + 15, Ui.TEXT_DIM, false);
        // Progress is capped at the target so the bar and text never pass full; for example, 90
        // against a target of 60 shows as 60 / 60.
        long cur = Math.min(ClientQuestData.progress.taskProgress(o.key(), t.id()), t.target());
        int barX = x + w - 80;
        Ui.progressBar(g, barX, y + 6, 74, 6, (double) cur / t.target(), Ui.ACCENT);
        g.drawString(font, Ui.ellipsize(font, StressTask.time(cur) + " / " + StressTask.time(t.target()), 74),
                barX, y + 15, Ui.TEXT_MUTED, false);

        if (hover) {
            tooltip(Component.translatable(t.consume() ? "velvevo.stress.screen.consumes" : "velvevo.stress.screen.passes"));
        }
    }

    /**
     * Wraps the text to width w at 10 px per line and returns the height used: the line count
     * times 10, plus 4.
     */
    private int hint(GuiGraphics g, Component text, int x, int y, int w) {
        List<FormattedCharSequence> lines = font.split(text, w);
        for (int i = 0; i < lines.size(); i++) {
            g.drawString(font, lines.get(i), x, y + i * 10, Ui.TEXT_MUTED, false);
        }
        return lines.size() * 10 + 4;
    }

    /**
     * The single exit point for every user action; INPUT, OUTPUT, TOGGLE_RUN and UNBIND pass empty
     * strings, while BIND and SET_OUTPUT put their values in the two string fields.
     */
    private void send(int action, String key, String task) {
        PacketDistributor.sendToServer(new Payloads.StressPortAction(pos, action, key, task));
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // While a dropdown is open, the wheel goes to the superclass; otherwise each notch moves
        // one row, and a positive sy (scrolling up) lowers the index.
        if (dropdownOpen()) return super.mouseScrolled(mx, my, sx, sy);
        scroll = Math.max(0, scroll - (int) Math.signum(sy));
        return true;
    }
}
