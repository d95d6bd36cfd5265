/*
 * Renders a fluid or chemical port's settings from one CompoundTag snapshot given at construction:
 * Kind picks the text keys, Mode picks the input or output view, and Pos names the block. Each
 * click is sent to the server as a ResourcePortAction with the position, a PortNet action code and
 * up to two strings, and the screen never edits its own tag. The input view lists binding options
 * stored as "key|taskId" strings and resolves each against ClientQuestData's book and progress.
 * The output view lists the bank's resources sorted by id. A single scroll field is shared by both
 * lists and is clamped each frame against whichever list is drawn.
 */
package dev.velvevo.client.screen;

import dev.velvevo.client.ClientQuestData;
import dev.velvevo.client.ClientText;
import dev.velvevo.network.Payloads;
import dev.velvevo.port.PortFormat;
import dev.velvevo.port.PortNet;
import dev.velvevo.progress.PlayerProgress;
import dev.velvevo.quest.Quest;
import dev.velvevo.quest.npc.NpcDef;
import dev.velvevo.quest.task.PortTask;
import dev.velvevo.quest.task.Task;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * The Resource Port GUI. Input mode: bind to a Job or to a quest's Port
 * task, chosen from the synced book. Output mode: pick a resource from the
 * bank and toggle automatic push.
 */
public class ResourcePortScreen extends PanelScreen {

    /**
     * Pixel height of one binding option row; rows are drawn ROW - 1 tall, which leaves a 1px gap
     * between them.
     */
    private static final int ROW = 30;

    private final CompoundTag data;
    private final BlockPos pos;
    private final boolean chemical;
    /**
     * Index of the first visible row; mouseScrolled can push it past the end, and the next render
     * clamps it.
     */
    private int scroll;

    public ResourcePortScreen(CompoundTag data) {
        // Any Kind other than "chemical" gives the fluid port title; the panel is 380 by 300.
        super(Component.translatable(data.getString("Kind").equals("chemical")
                ? "block.velvevo.chemical_port" : "block.velvevo.fluid_port"),
                null, 380, 300);
        this.data = data;
        // Pos arrives as a packed long, which BlockPos.of decodes.
        this.pos = BlockPos.of(data.getLong("Pos"));
        this.chemical = data.getString("Kind").equals("chemical");
    }

    private boolean input() {
        // Mode 0 is input; any other value shows the output view.
        return data.getInt("Mode") == 0;
    }

    /**
     * Prefixes a translation key by resource kind, so k("screen.none") on a fluid port gives
     * "velvevo.fluid.screen.none".
     */
    private String k(String key) {
        return (chemical ? "velvevo.chemical." : "velvevo.fluid.") + key;
    }

    /** Human name, icon and the underlying Port task for a binding option. */
    private static Option resolve(String key, String taskId) {
        // Keys of the form "job:<npcId>" take their title from the NPC's name and the title of the
        // player's active job for that NPC, falling back to the raw id and "?". A task is attached
        // only when that job's task with this id is a PortTask.
        if (key.startsWith("job:")) {
            String npcId = key.substring(4);
            NpcDef def = ClientQuestData.book.npc(npcId);
            PlayerProgress.ActiveJob active = ClientQuestData.progress.jobs.get(npcId);
            NpcDef.Job job = def != null && active != null ? def.job(active.job()) : null;
            var t = job == null ? null : job.task(taskId);
            Component title = Component.literal((def == null ? npcId : def.name())
                    + ": " + (job == null ? "?" : job.title()));
            return new Option(key, taskId, title, new ItemStack(Items.EMERALD),
                    t instanceof PortTask pt ? pt : null);
        }

        // Any other key is a quest id; if several tasks matched, the last would win. An unknown
        // quest shows the key itself and a bucket icon.
        Quest quest = ClientQuestData.book.quest(key);
        PortTask task = null;
        if (quest != null) {
            for (var t : quest.tasks()) if (t.id().equals(taskId) && t instanceof PortTask pt) task = pt;
        }
        return new Option(key, taskId, Component.literal(quest == null ? key : quest.title()),
                quest == null || quest.icon().isEmpty() ? new ItemStack(Items.BUCKET) : quest.icon(), task);
    }

    @Override
    protected void renderContent(GuiGraphics g, int mx, int my) {
        int x = px + 12, w = pw - 24, y = py + 28;

        // The two mode buttons split the width minus a 4px gap, and the active mode's button is
        // coloured.
        int bw = (w - 4) / 2;
        button(g, x, y, bw, 18, Component.translatable("velvevo.port.screen.input"), mx, my,
                input() ? Ui.Style.PRIMARY : Ui.Style.NEUTRAL, () -> send(PortNet.INPUT, "", ""));
        button(g, x + bw + 4, y, bw, 18, Component.translatable("velvevo.port.screen.output"), mx, my,
                input() ? Ui.Style.NEUTRAL : Ui.Style.SUCCESS, () -> send(PortNet.OUTPUT, "", ""));
        y += 26;

        if (input()) renderInput(g, x, y, w, mx, my);
        else renderOutput(g, x, y, w, mx, my);

        // Footer: throughput and the Done button.
        int by = py + ph - 24;
        // Rate is read as a double and Total as a long, and both are formatted by PortFormat.mb.
        String status = Component.translatable("velvevo.port.screen.status",
                PortFormat.mb(data.getDouble("Rate")), PortFormat.mb(data.getLong("Total"))).getString();
        // The status is clipped 90px short so it cannot run under the 80px Done button.
        g.drawString(font, Ui.ellipsize(font, status, w - 90), x, by + 4, Ui.TEXT_DIM, false);
        button(g, px + pw - 12 - 80, by, 80, 16, Component.translatable("gui.done"), mx, my, Ui.Style.NEUTRAL, this::onClose);
    }

    private void renderInput(GuiGraphics g, int x, int y, int w, int mx, int my) {
        String boundKey = data.getString("BoundKey");
        String boundTask = data.getString("BoundTask");

        Ui.header(g, font, Component.translatable("velvevo.port.screen.bound"), x, y, Ui.ACCENT);
        y += 14;
        if (boundKey.isEmpty()) {
            Ui.inset(g, x, y, w, 30, Ui.DEEP);
            g.drawString(font, Component.translatable("velvevo.port.screen.unbound"), x + 8, y + 11, Ui.TEXT_MUTED, false);
        } else {
            // The bound option is drawn as current and 70px narrower to make room for the 66px
            // Unbind button.
            optionRow(g, resolve(boundKey, boundTask), x, y, w - 70, mx, my, true);
            button(g, x + w - 66, y + 7, 66, 16, Component.translatable("velvevo.energy.screen.unbind"),
                    mx, my, Ui.Style.DANGER, () -> send(PortNet.UNBIND, "", ""));
        }
        y += 38;

        Ui.header(g, font, Component.translatable("velvevo.port.screen.choose"), x, y, Ui.GOLD);
        y += 14;

        // Synced options, minus the one already bound.
        List<String> opts = new ArrayList<>();
        // The bound pair is hidden by an exact string match against boundKey + "|" + boundTask.
        for (Tag t : data.getList("Options", Tag.TAG_STRING)) {
            String s = t.getAsString();
            if (!s.equals(boundKey + "|" + boundTask)) opts.add(s);
        }

        int listBottom = py + ph - 64;
        // Rows that fit above listBottom, at least one; for example, 190px of space gives 190 / 30
        // = 6 rows.
        int rows = Math.max(1, (listBottom - y) / ROW);
        // With 10 options and 6 rows, scroll stays within 0..4, so the last page is always full.
        scroll = Mth.clamp(scroll, 0, Math.max(0, opts.size() - rows));
        Ui.inset(g, x, y, w, rows * ROW + 2, Ui.DEEP);

        if (opts.isEmpty()) {
            g.drawString(font, Component.translatable(k("screen.none")), x + 8, y + 11, Ui.TEXT_MUTED, false);
        }
        for (int i = 0; i < rows && i + scroll < opts.size(); i++) {
            // The split limit of 2 keeps any further "|" inside the task id; an entry without "|"
            // resolves with an empty task id.
            String[] kt = opts.get(i + scroll).split("\\|", 2);
            Option o = resolve(kt[0], kt.length > 1 ? kt[1] : "");
            int ry = y + 1 + i * ROW;
            optionRow(g, o, x + 1, ry, w - 2, mx, my, false);
            // Clicking a row sends BIND with that option's key and task id.
            hit(x + 1, ry, w - 2, ROW - 1, () -> send(PortNet.BIND, o.key(), o.taskId()));
        }
        if (opts.size() > rows) {
            Ui.scrollbar(g, x + w + 2, y, rows * ROW + 2, scroll, opts.size() - rows, rows, opts.size());
        }

        y += rows * ROW + 8;
        hint(g, Component.translatable(k("screen.input_hint")), x, y, w);
    }

    private void renderOutput(GuiGraphics g, int x, int y, int w, int mx, int my) {
        Ui.header(g, font, Component.translatable(k("screen.bank")), x, y, Ui.GREEN);
        y += 14;

        CompoundTag bank = data.getCompound("Bank");
        // Resource ids are sorted in natural string order, so rows keep their positions when
        // amounts change.
        List<String> ids = new ArrayList<>(bank.getAllKeys());
        ids.sort(null);
        String selected = data.getString("Selected");

        int listBottom = py + ph - 82;
        int rows = Math.max(1, (listBottom - y) / 24);
        scroll = Mth.clamp(scroll, 0, Math.max(0, ids.size() - rows));
        Ui.inset(g, x, y, w, rows * 24 + 2, Ui.DEEP);

        if (ids.isEmpty()) {
            g.drawString(font, Component.translatable(k("screen.bank_empty")), x + 8, y + 8, Ui.TEXT_MUTED, false);
        }

        // max starts at 1 so the fill fraction never divides by zero when the bank is empty or all
        // amounts are zero; amounts 500 and 2000 give bars of 0.25 and 1.0.
        long max = 1;
        for (String id : ids) max = Math.max(max, bank.getLong(id));

        for (int i = 0; i < rows && i + scroll < ids.size(); i++) {
            String id = ids.get(i + scroll);
            long amount = bank.getLong(id);
            boolean sel = id.equals(selected);
            int ry = y + 1 + i * 24;

            int rx = x + 1, rw = w - 2;
            // Each row is 23px tall inside a 24px pitch, and the hover test matches that height.
            boolean hover = mx >= rx && mx < rx + rw && my >= ry && my < ry + 23;
            Ui.fill(g, rx, ry, rw, 23, sel ? Ui.ROW_SELECTED : (hover ? Ui.ROW_HOVER : Ui.ROW));
            if (sel) Ui.fill(g, rx, ry, 2, 23, Ui.GREEN);

            g.renderItem(ClientText.portIcon(chemical, id), rx + 4, ry + 3);
            Component name = ClientText.portName(chemical, id);
            // The name is clipped 130px short to leave the right side for the amount text.
            g.drawString(font, Ui.ellipsize(font, name.getString(), rw - 130), rx + 24, ry + 3,
                    sel ? Ui.TEXT : Ui.TEXT_DIM, false);

            // Fill bar relative to the largest amount in the bank.
            Ui.progressBar(g, rx + 24, ry + 14, rw - 130, 4, (double) amount / max,
                    ClientText.portColor(chemical, id));

            String amt = PortFormat.mb(amount);
            g.drawString(font, amt, rx + rw - 8 - font.width(amt), ry + 8,
                    sel ? Ui.GREEN : Ui.TEXT, false);
            if (sel) {
                // The "selected" label is right-aligned 8px to the left of the amount.
                Component out = Component.translatable("velvevo.port.screen.selected");
                g.drawString(font, out, rx + rw - 8 - font.width(amt) - 8 - font.width(out),
                        ry + 8, Ui.GREEN, false);
            }

            // Clicking a row sends SELECT with that resource id.
            hit(rx, ry, rw, 23, () -> send(PortNet.SELECT, id, ""));
        }
        if (ids.size() > rows) {
            Ui.scrollbar(g, x + w + 2, y, rows * 24 + 2, scroll, ids.size() - rows, rows, ids.size());
        }

        y += rows * 24 + 8;

        // The toggle shows Push from the tag, and clicking sends PUSH without the wanted value.
        boolean push = data.getBoolean("Push");
        toggle(g, x, y, push, Component.translatable("velvevo.port.screen.push"), mx, my,
                () -> send(PortNet.PUSH, "", ""));
        y += 20;
        hint(g, Component.translatable(k("screen.output_hint")), x, y, w);
    }

    /** One compact row for a port binding (Job or Port task) in the picker. */
    private void optionRow(GuiGraphics g, Option o, int x, int y, int w,
                           int mx, int my, boolean current) {
        // The current binding never shows hover highlighting or the tooltip.
        boolean hover = !current && mx >= x && mx < x + w && my >= y && my < y + ROW - 1;
        Ui.fill(g, x, y, w, ROW - 1, current ? Ui.ROW_SELECTED : (hover ? Ui.ROW_HOVER : Ui.ROW));
        if (current) Ui.fill(g, x, y, 2, ROW - 1, Ui.ACCENT);

        g.renderItem(o.icon(), x + 5, y + 6);
        g.drawString(font, Ui.ellipsize(font, o.title().getString(), w - 110), x + 26, y + 4, Ui.TEXT, false);

        // The pattern both checks for null and binds the Task view; options without a PortTask
        // show only an icon and a title.
        if (!(o.task() instanceof Task t)) return;
        PortTask pt = o.task();
        g.drawString(font, Ui.ellipsize(font, ClientText.task(t).getString(), w - 110), x + 26, y + 15, Ui.TEXT_DIM, false);

        // Progress is capped at the target so the bar and its text never overshoot; progress 1500
        // against a target of 1000 shows 1000/1000.
        long cur = Math.min(ClientQuestData.progress.taskProgress(o.key(), t.id()), t.target());
        int barX = x + w - 80;
        // Tasks with no tag use the resource's own colour, and tag-based tasks use the accent
        // colour.
        int color = pt.tag().isEmpty() ? ClientText.portColor(chemical, pt.resource()) : Ui.ACCENT;
        Ui.progressBar(g, barX, y + 6, 74, 6, (double) cur / t.target(), color);
        g.drawString(font, Ui.ellipsize(font, PortFormat.mb(cur) + "/" + PortFormat.mb(t.target()), 74),
                barX, y + 15, Ui.TEXT_MUTED, false);

        // The tooltip tells whether the bound task consumes the resource or lets it pass on.
        if (hover) tooltip(Component.translatable(
                pt.consume() ? "velvevo.port.screen.consumes" : "velvevo.port.screen.passes"));
    }

    private int hint(GuiGraphics g, Component text, int x, int y, int w) {
        // Wraps the text to the given width at 10px per line and returns the height used plus a
        // 4px margin.
        List<FormattedCharSequence> lines = font.split(text, w);
        for (int i = 0; i < lines.size(); i++) {
            g.drawString(font, lines.get(i), x, y + i * 10, Ui.TEXT_MUTED, false);
        }
        return lines.size() * 10 + 4;
    }

    private void send(int action, String key, String task) {
        PacketDistributor.sendToServer(new Payloads.ResourcePortAction(pos, action, key, task));
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // Each wheel step moves one row, with positive sy moving toward the top. Only the lower
        // bound is enforced here, and the event is always reported as handled.
        scroll = Math.max(0, scroll - (int) Math.signum(sy));
        return true;
    }

    /** A binding target as the picker lists it: resolved name, icon, and task. */
    private record Option(String key, String taskId, Component title, ItemStack icon,
                          @Nullable PortTask task) {
    }
}
