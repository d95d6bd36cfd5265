/*
 * Draws the client panel for one energy port from the payload the server sent, in either input or
 * output mode. Output mode shows the player's banked energy. Input mode shows the task the port is
 * bound to, plus a scrollable list of other quest or job energy tasks it can bind to. Every button
 * or row click sends an action packet with the port position back to the server. The screen never
 * edits its own payload. Quest, job and progress details are looked up from ClientQuestData on
 * every frame.
 */
package dev.velvevo.client.screen;

import dev.velvevo.client.ClientQuestData;
import dev.velvevo.client.ClientText;
import dev.velvevo.energy.EnergyFormat;
import dev.velvevo.network.Payloads;
import dev.velvevo.progress.PlayerProgress;
import dev.velvevo.quest.Quest;
import dev.velvevo.quest.npc.NpcDef;
import dev.velvevo.quest.task.EnergyTask;
import dev.velvevo.quest.task.Task;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/** Interact with an energy port: input bound to one quest/job energy task, or output from the energy bank. */
public class EnergyPortScreen extends PanelScreen {
    /**
     * Height in pixels of one option row. Rows are filled ROW - 1 tall, leaving a one-pixel gap,
     * and the visible row count is derived from this value.
     */
    private static final int ROW = 30;

    private final Payloads.OpenEnergyPort data;
    /**
     * Index of the first visible option. mouseScrolled only bounds it below, so renderContent
     * clamps the upper end each frame.
     */
    private int scroll;

    public EnergyPortScreen(Payloads.OpenEnergyPort data) {
        super(Component.translatable("block.velvevo.energy_port"), null, 380, 300);
        this.data = data;
    }

    private boolean input() {
        // Only mode 0 means input; any other value is drawn as output.
        return data.mode() == 0;
    }

    /**
     * task is null when the quest, NPC, active job or matching task can't be found, or when the
     * task is not an EnergyTask; optionRow then draws just the icon and title.
     */
    private record Option(String key, String taskId, Component title, ItemStack icon, @Nullable EnergyTask task) {}

    /**
     * A "job:" key names an NPC whose task is looked up through that player's active job, so an
     * NPC without one shows "name: ?" and has no task. Any other key is a quest id. A missing
     * quest falls back to the raw key and a redstone icon.
     */
    private static Option resolve(String key, String taskId) {
        if (key.startsWith("job:")) {
            String npcId = key.substring(4);
            NpcDef def = ClientQuestData.book.npc(npcId);
            PlayerProgress.ActiveJob active = ClientQuestData.progress.jobs.get(npcId);
            NpcDef.Job job = def == null || active == null ? null : def.job(active.job());
            Task t = job == null ? null : job.task(taskId);
            var title = Component.literal((def == null ? npcId : def.name()) + ": "
                    + (job == null ? "?" : job.title()));
            return new Option(key, taskId, title, new ItemStack(Items.EMERALD),
                    t instanceof EnergyTask et ? et : null);
        }
        Quest quest = ClientQuestData.book.quest(key);
        EnergyTask task = null;
        if (quest != null) {
            // There is no break, so if several tasks share the id, the last EnergyTask among them
            // is used.
            for (Task t : quest.tasks()) if (t.id().equals(taskId) && t instanceof EnergyTask et) task = et;
        }
        return new Option(key, taskId,
                Component.literal(quest == null ? key : quest.title()),
                quest != null && !quest.icon().isEmpty() ? quest.icon() : new ItemStack(Items.REDSTONE), task);
    }

    @Override
    protected void renderContent(GuiGraphics g, int mx, int my) {
        int x = px + 12, w = pw - 24, y = py + 28;
        // The two mode buttons split the width minus a 4px gap, e.g. pw 380 gives w 356 and bw
        // 176.
        int bw = (w - 4) / 2;
        button(g, x, y, bw, 18, Component.translatable("velvevo.energy.screen.input"), mx, my,
                input() ? Ui.Style.PRIMARY : Ui.Style.NEUTRAL, () -> send(Payloads.EnergyPortAction.INPUT, "", ""));
        button(g, x + bw + 4, y, bw, 18, Component.translatable("velvevo.energy.screen.output"), mx, my,
                input() ? Ui.Style.NEUTRAL : Ui.Style.SUCCESS, () -> send(Payloads.EnergyPortAction.OUTPUT, "", ""));
        y += 26;

        if (!input()) {
            Ui.header(g, font, Component.translatable("velvevo.energy.screen.bank"), x, y, Ui.GREEN);
            y += 14;
            Ui.inset(g, x, y, w, 30, Ui.DEEP);
            String bank = EnergyFormat.fe(ClientQuestData.progress.energyBank);
            // The bank figure is drawn at double size; push/pop keeps the scale from leaking into
            // later drawing.
            g.pose().pushPose();
            g.pose().translate(x + 10, y + 8, 0);
            g.pose().scale(2f, 2f, 1);
            g.drawString(font, bank, 0, 0, Ui.GREEN, false);
            g.pose().popPose();
            y += 38;
            // hint returns the height it used, so the cursor advances past however many lines the
            // text wrapped to.
            y += hint(g, Component.translatable("velvevo.energy.screen.output_hint"), x, y, w);
        } else {
            Ui.header(g, font, Component.translatable("velvevo.energy.screen.bound"), x, y, Ui.ACCENT);
            y += 14;
            // An empty bound key means the port is unbound.
            if (data.boundKey().isEmpty()) {
                Ui.inset(g, x, y, w, 30, Ui.DEEP);
                g.drawString(font, Component.translatable("velvevo.energy.screen.unbound"), x + 8, y + 11, Ui.TEXT_MUTED, false);
            } else {
                Option o = resolve(data.boundKey(), data.boundTask());
                // The bound row is 70px narrower to leave room for the unbind button beside it.
                optionRow(g, o, x, y, w - 70, mx, my, true);
                button(g, x + w - 66, y + 7, 66, 16, Component.translatable("velvevo.energy.screen.unbind"), mx, my,
                        Ui.Style.DANGER, () -> send(Payloads.EnergyPortAction.UNBIND, "", ""));
            }
            y += 38;
            Ui.header(g, font, Component.translatable("velvevo.energy.screen.choose"), x, y, Ui.GOLD);
            y += 14;
            // Options arrive as "key|task" strings; the bound pair is removed so it appears only
            // in the bound row above.
            var opts = data.options().stream().filter(s -> !s.equals(data.boundKey() + "|" + data.boundTask())).toList();
            int listBottom = py + ph - 64;
            // The list fills the space down to 64px above the panel bottom, but always shows at
            // least one row.
            int rows = Math.max(1, (listBottom - y) / ROW);
            // Keeps the last page full, e.g. 7 options and 4 rows allow scroll 0 to 3.
            scroll = Mth.clamp(scroll, 0, Math.max(0, opts.size() - rows));
            Ui.inset(g, x, y, w, rows * ROW + 2, Ui.DEEP);
            if (opts.isEmpty()) g.drawString(font, Component.translatable("velvevo.energy.screen.none"),
                    x + 8, y + 11, Ui.TEXT_MUTED, false);
            for (int i = 0; i < rows && i + scroll < opts.size(); i++) {
                // The split limit of 2 leaves any further '|' inside the task id; a string without
                // '|' gets an empty task id.
                String[] kt = opts.get(i + scroll).split("\\|", 2);
                Option o = resolve(kt[0], kt.length > 1 ? kt[1] : "");
                int ry = y + 1 + i * ROW;
                optionRow(g, o, x + 1, ry, w - 2, mx, my, false);
                // Clicking anywhere on the row sends BIND with that row's key and task id.
                hit(x + 1, ry, w - 2, ROW - 1,
                        () -> send(Payloads.EnergyPortAction.BIND, o.key(), o.taskId()));
            }
            // The scrollbar sits just outside the list's right edge and only appears when options
            // overflow.
            if (opts.size() > rows) Ui.scrollbar(g, x + w + 2, y, rows * ROW + 2, scroll, opts.size() - rows, rows, opts.size());
            y += rows * ROW + 8;
            hint(g, Component.translatable("velvevo.energy.screen.input_hint"), x, y, w);
        }

        int by = py + ph - 24;
        // The footer shows the port's rate and total, shortened to leave room for the Done button.
        String status = Component.translatable("velvevo.energy.screen.status",
                EnergyFormat.number(data.rate()), EnergyFormat.fe(data.total())).getString();
        g.drawString(font, Ui.ellipsize(font, status, w - 90), x, by + 4, Ui.TEXT_DIM, false);
        button(g, px + pw - 12 - 80, by, 80, 16, Component.translatable("gui.done"), mx, my,
                Ui.Style.NEUTRAL, this::onClose);
    }

    private void optionRow(GuiGraphics g, Option o, int x, int y, int w, int mx, int my, boolean current) {
        // The bound row never highlights on hover and never shows the tooltip.
        boolean hover = !current && mx >= x && mx < x + w && my >= y && my < y + ROW - 1;
        Ui.fill(g, x, y, w, ROW - 1, current ? Ui.ROW_SELECTED : hover ? Ui.ROW_HOVER : Ui.ROW);
        if (current) Ui.fill(g, x, y, 2, ROW - 1, Ui.ACCENT);
        g.renderItem(o.icon(), x + 5, y + 6);
        g.drawString(font, Ui.ellipsize(font, o.title().getString(), w - 110), x + 26, y + 4, Ui.TEXT, false);
        if (o.task() == null) return;
        EnergyTask t = o.task();
        g.drawString(font, Ui.ellipsize(font, ClientText.task(t).getString(), w - 110),
                x + 26, y + 15, Ui.TEXT_DIM, false);
        long cur = ClientQuestData.progress.taskProgress(o.key(), t.id());
        // Progress is capped at the target so the bar and label never pass full.
        cur = Math.min(cur, t.target());
        int barX = x + w - 80;
        Ui.progressBar(g, barX, y + 6, 74, 6, (double) cur / t.target(), Ui.ACCENT);
        // Rate tasks show a plain count with "s", e.g. "12/60 s"; others use formatted energy
        // numbers.
        String p = t.rate() ? cur + "/" + t.target() + " s"
                : EnergyFormat.number(cur) + "/" + EnergyFormat.number(t.target());
        g.drawString(font, Ui.ellipsize(font, p, 74), barX, y + 15, Ui.TEXT_MUTED, false);
        // The tooltip says whether binding this task consumes the energy or passes it through.
        if (hover) tooltip(Component.translatable(
                t.consume() ? "velvevo.energy.screen.consumes" : "velvevo.energy.screen.passes"));
    }

    private int hint(GuiGraphics g, Component text, int x, int y, int w) {
        // Wraps to the width at 10px per line and returns that height plus 4px spacing, e.g. two
        // lines give 24.
        var lines = font.split(text, w);
        for (int i = 0; i < lines.size(); i++) {
            g.drawString(font, lines.get(i), x, y + i * 10, Ui.TEXT_MUTED, false);
        }
        return lines.size() * 10 + 4;
    }

    // action: 0 = input mode, 1 = output mode, 2 = bind, 3 = unbind
    private void send(int action, String key, String task) {
        // The port position tells the server which block the action is for.
        PacketDistributor.sendToServer(new Payloads.EnergyPortAction(data.pos(), action, key, task));
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // Moves one row per wheel notch in either direction; the upper bound is applied at the
        // next render.
        scroll = Math.max(0, scroll - (int) Math.signum(sy));
        return true;
    }
}
