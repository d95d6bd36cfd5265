/*
 * Shows one NPC job exchange from a server-sent OpenNpcJob payload, looking up the NPC and job
 * definitions in ClientQuestData on every frame and choosing dialogue, tasks, rewards and buttons
 * by the payload's state. Each render call clears and rebuilds the button hit boxes and the
 * tooltip, so mouseClicked and keyPressed act on the layout of the last drawn frame. Accept,
 * decline, turn in and abandon are sent to the server as NpcJobAction packets keyed by the entity
 * id, while the other buttons just close the screen. Dialogue text reveals over elapsed wall-clock
 * time until a click or space sets skip.
 */
package dev.velvevo.client.npc;

import dev.velvevo.client.ClientQuestData;
import dev.velvevo.client.ClientText;
import dev.velvevo.client.screen.EntityIcon;
import dev.velvevo.client.screen.Icon;
import dev.velvevo.client.screen.Starfield;
import dev.velvevo.client.screen.Ui;
import dev.velvevo.network.Payloads;
import dev.velvevo.npc.NpcJobs;
import dev.velvevo.progress.PlayerProgress;
import dev.velvevo.quest.npc.NpcDef;
import dev.velvevo.quest.reward.ItemReward;
import dev.velvevo.quest.reward.Reward;
import dev.velvevo.quest.task.CheckmarkTask;
import dev.velvevo.quest.task.ItemTask;
import dev.velvevo.quest.task.Task;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * The job board: portrait panel + quest-style text, task checklist with item icons and progress,
 * reward preview tooltips, and Accept / Turn in / Later / Abandon actions. The NPC's offer lines type in;
 * click or space skips. Numbers 1-3 map to the buttons.
 */
public class NpcJobScreen extends Screen {
    /**
     * Fixed for the screen's lifetime: sending an action through act does not change the state
     * drawn here.
     */
    private final Payloads.OpenNpcJob data;
    /**
     * Wall-clock start of the typewriter reveal; revealed measures elapsed time from this.
     */
    private final long opened = System.currentTimeMillis();
    /**
     * Set by a left click that hits no button or by space; once true the full dialogue shows.
     */
    private boolean skip;

    /**
     * Hit box recorded by button() during render, holding the action that a click or a number key
     * runs.
     */
    private record Button(int x, int y, int w, int h, Runnable action) {}

    /**
     * Filled in draw order each frame, which is also the order the 1-3 keys index into.
     */
    private final List<Button> buttons = new ArrayList<>();
    /**
     * Set during render by a hovered reward icon or an unready turn-in button, and drawn last so
     * it sits above the card.
     */
    @Nullable
    private Component tooltip;

    public NpcJobScreen(Payloads.OpenNpcJob data) {
        super(Component.translatable("velvevo.job.title"));
        this.data = data;
    }

    @Nullable
    private NpcDef def() {
        // Null when the book has no NPC with the payload's id; render then draws only the
        // background.
        return ClientQuestData.book.npc(data.npcId());
    }

    private static String fill(String text) {
        LocalPlayer p = Minecraft.getInstance().player;
        // Replaces every {player} placeholder with the local player's name, or removes it when no
        // local player exists.
        return text.replace("{player}", p == null ? "" : p.getGameProfile().getName());
    }

    /** Formatted offsets (h:mm:ss) for the cooldown / deadline readouts. */
    public static String time(long ticks) {
        // Converts ticks at 20 per second, clamping negatives to zero; 75000 ticks is 3750 s and
        // prints 1:02:30, while 1300 ticks is 65 s and prints 1:05 with the hour dropped.
        long s = Math.max(0, ticks / 20);
        long h = s / 3600, m = (s % 3600) / 60, sec = s % 60;
        return h > 0 ? String.format("%d:%02d:%02d", h, m, sec) : String.format("%d:%02d", m, sec);
    }

    // ── task progress ──

    /** {@code [done, target]} for a task of an active job. */
    public static long[] progress(String npcId, Task t) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (t instanceof CheckmarkTask) {
            // A return-trip always shows as complete here.
            return new long[]{1, 1};
        }
        if (t instanceof ItemTask it) {
            // Sums matching stacks over every inventory slot and caps the total at the target, so
            // 40 plus 30 matching items against a count of 64 yields [64, 64].
            long n = 0;
            if (player != null) {
                Inventory inv = player.getInventory();
                for (int i = 0; i < inv.getContainerSize(); i++) {
                    ItemStack s = inv.getItem(i);
                    if (it.matches(s)) {
                        n += s.getCount();
                    }
                }
            }
            return new long[]{Math.min(n, it.count()), it.count()};
        }
        // Other task kinds read the server-synced progress stored under the job's key, also capped
        // at the target.
        return new long[]{Math.min(ClientQuestData.progress.taskProgress(PlayerProgress.jobKey(npcId), t.id()),
                t.target()), t.target()};
    }

    /** Resolve the synced task ids against the job definition, preserving order. */
    private static List<Task> tasks(NpcDef.Job job, List<String> ids) {
        // Ids with no matching task in the job are dropped, and the order follows the payload's
        // list.
        List<Task> out = new ArrayList<>();
        for (String id : ids) {
            Task t = job.task(id);
            if (t != null) {
                out.add(t);
            }
        }
        return out;
    }

    // ── rendering ────────────────────────────────────────────────────────────

    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float pt) {
        // Only a low scrim over the lower part of the screen, so the world above stays visible.
        g.fillGradient(0, height / 3, width, height, 0, 0xC8000000);
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        super.render(g, mx, my, pt);
        // Cleared before any early return, so hit boxes from an earlier frame cannot catch clicks
        // or key presses once nothing is drawn.
        buttons.clear();
        tooltip = null;

        NpcDef def = def();
        if (def == null) {
            return;
        }
        NpcDef.Job job = def.job(data.jobId());
        int state = data.state();
        // The job is no longer defined for a state that needs it; there is nothing to draw.
        if (job == null && (state == NpcJobs.OFFER || state == NpcJobs.ACTIVE || state == NpcJobs.DONE)) {
            return;
        }

        // Card is at most 460 wide with a 10 px margin on narrow screens; the text column starts
        // 84 px in, past the 70 px portrait panel, and keeps 8 px of right padding, so a 300 px
        // screen gives w=280, x=10, tx=94, tw=188.
        int w = Math.min(width - 20, 460);
        int x = (width - w) / 2;
        int tx = x + 84;                      // text column (right of the portrait)
        int tw = w - 92;

        // What the NPC says depends on state.
        String said;
        switch (state) {
            // job is non-null here because the earlier return handles a missing job in OFFER,
            // ACTIVE and DONE.
            case NpcJobs.OFFER -> said = fill(job.text());
            case NpcJobs.ACTIVE -> said = Component.translatable("velvevo.job.active_text").getString();
            case NpcJobs.COOLDOWN -> said = Component.translatable("velvevo.job.cooldown_text",
                    time(data.ticks())).getString();
            case NpcJobs.DONE -> said = fill(job.doneText().isBlank()
                    ? Component.translatable("velvevo.job.thanks").getString() : job.doneText());
            case NpcJobs.FAILED -> said = Component.translatable("velvevo.job.failed_text").getString();
            default -> said = Component.translatable("velvevo.job.none_text").getString();
        }
        // Only the revealed prefix is wrapped for drawing.
        List<FormattedCharSequence> lines = font.split(Component.literal(revealed(said)), tw);
        // Height comes from the full text, so the card does not grow while text types in; the
        // minimum of 1 reserves a line even for empty dialogue.
        int textLines = Math.max(1, font.split(Component.literal(said), tw).size());

        // Tasks (incl. the return-trip) are only relevant once the job is on offer / in hand.
        List<Task> tasks =
                job != null && state != NpcJobs.DONE ? tasks(job, data.tasks()) : List.of();
        // FAILED shows no rewards, and DONE shows no tasks.
        List<Reward> rewards =
                job != null && state != NpcJobs.FAILED ? job.rewards() : List.of();

        // ── card height ──────────────────────────────────────────────────────
        boolean showJob = job != null
                && (state == NpcJobs.OFFER || state == NpcJobs.ACTIVE || state == NpcJobs.DONE);
        // Adds a 22 px header, 10 px per dialogue line and a 6 px gap; an offer with 3 lines, 2
        // tasks, rewards and a time limit gives 58, +14, +48, +32, +12, +26 = 190, placed 12 px
        // above the bottom but never above y=4.
        int h = 22 + textLines * 10 + 6;
        if (showJob) {
            h += 14;                           // job title line
        }
        if (!tasks.isEmpty()) {
            h += 12 + tasks.size() * 18;       // "Tasks" label + rows
        }
        // Counted only with showJob, matching the condition that draws the reward row.
        if (!rewards.isEmpty() && showJob) {
            h += 32;                           // reward icons
        }
        if (showJob && state != NpcJobs.DONE && job.timeLimit() > 0) {
            h += 12;                           // deadline / limit line
        }
        h += 26;                               // button row
        // Keeps the card tall enough for the portrait panel.
        h = Math.max(h, 100);
        int y = Math.max(4, height - h - 12);

        Ui.card(g, x, y, w, h);
        Starfield.render(g, x + 6, y + 6, x + 76, y + h - 6, 0, 0, 1); // starfield portrait panel
        Ui.fill(g, x + 6, y + 6, 70, h - 12, 0x40000000);
        // Clips the entity model to the 70 px portrait panel, and its size is capped at 64 or the
        // card height minus 24.
        g.enableScissor(x + 6, y + 6, x + 76, y + h - 6);
        EntityIcon.render(g, def.model(), x + 41, y + h / 2 + 4, Math.min(64, h - 24), -25, def.looks());
        g.disableScissor();

        Ui.header(g, font, Component.literal(def.name()), tx, y + 8, Ui.GOLD);
        int cy = y + 22;
        if (showJob) {
            Icon.STAR.draw(g, tx, cy + 1, 1, Ui.ACCENT);
            g.drawString(font, Ui.ellipsize(font, job.title(), tw - 12), tx + 11, cy, Ui.ACCENT, false);
            cy += 14;
        }
        for (FormattedCharSequence line : lines) {
            g.drawString(font, line, tx, cy, Ui.TEXT, false);
            cy += 10;
        }
        // Task rows start at the position computed from the full text, so they do not shift while
        // the dialogue types in.
        cy = y + 22 + (showJob ? 14 : 0) + textLines * 10 + 6;

        // Stays true when there are no tasks; only ACTIVE can mark a row done, so in OFFER every
        // task counts as open.
        boolean allDone = true;
        if (!tasks.isEmpty()) {
            g.drawString(font, Component.translatable(
                    state == NpcJobs.OFFER ? "velvevo.job.tasks_offer" : "velvevo.job.tasks"),
                    tx, cy, Ui.TEXT_DIM, false);
            cy += 12;
            for (Task t : tasks) {
                long[] p = progress(def.id(), t);
                boolean done = state == NpcJobs.ACTIVE && p[0] >= p[1];
                if (!done) {
                    allDone = false;
                }
                Ui.fill(g, tx, cy, tw, 16, done ? 0xFF132A22 : Ui.ROW);
                Ui.fill(g, tx, cy, 2, 16, done ? Ui.GREEN : Ui.ACCENT);
                g.renderItem(ClientText.taskIcon(t), tx + 4, cy);
                Component label = t instanceof CheckmarkTask
                        ? Component.translatable("velvevo.job.return_to", def.name()) : ClientText.task(t);
                // Count text appears only for active jobs and never for the return-trip row.
                String right = state == NpcJobs.ACTIVE && !(t instanceof CheckmarkTask)
                        ? p[0] + "/" + p[1] : "";
                int rw = font.width(right);
                // Label width leaves room for the 24 px icon offset, the count text and the check
                // mark.
                g.drawString(font, Ui.ellipsize(font, label.getString(), tw - 30 - rw - 14),
                        tx + 24, cy + 4, done ? Ui.GREEN : Ui.TEXT, false);
                if (done) {
                    Icon.CHECK.draw(g, tx + tw - 10, cy + 5, 1, Ui.GREEN);
                } else if (!right.isEmpty()) {
                    g.drawString(font, right, tx + tw - 4 - rw, cy + 4, Ui.TEXT_DIM, false);
                }
                cy += 18;
            }
        }

        if (!rewards.isEmpty() && showJob) {
            g.drawString(font, Component.translatable(
                    state == NpcJobs.DONE ? "velvevo.job.received" : "velvevo.job.rewards"),
                    tx, cy, Ui.TEXT_DIM, false);
            cy += 12;
            int rx = tx;
            for (Reward r : rewards) {
                // Rewards that would pass the text column's right edge are not drawn, since the
                // row does not wrap; each slot takes 20 px.
                if (rx + 18 > tx + tw) {
                    break;
                }
                Ui.inset(g, rx, cy, 18, 18, Ui.DEEP);
                ItemStack icon = ClientText.rewardIcon(r);
                g.renderItem(icon, rx + 1, cy + 1);
                if (r instanceof ItemReward ir) {
                    g.renderItemDecorations(font, ir.item(), rx + 1, cy + 1);
                }
                if (mx >= rx && mx < rx + 18 && my >= cy && my < cy + 18) {
                    tooltip = ClientText.reward(r);
                }
                rx += 20;
            }
            cy += 20;
        }

        if (showJob && state != NpcJobs.DONE && job.timeLimit() > 0) {
            int col = Ui.GOLD;
            Component timeText;
            if (state == NpcJobs.ACTIVE) {
                PlayerProgress.ActiveJob active = ClientQuestData.progress.jobs.get(def.id());
                // Remaining ticks against world game time, falling back to 0 with no active entry,
                // a negative deadline or no level loaded.
                long left = active == null || active.deadline() < 0 || minecraft.level == null
                        ? 0 : active.deadline() - minecraft.level.getGameTime();
                timeText = Component.translatable("velvevo.job.time_left", time(left));
                // 1200 ticks is 60 seconds, so the last minute shows in red.
                if (left < 1200) {
                    col = Ui.RED;
                }
            } else {
                // The limit is multiplied by 20 into ticks because time() divides by 20.
                timeText = Component.translatable("velvevo.job.time_limit", time(job.timeLimit() * 20L));
            }
            Icon.CLOCK.draw(g, tx, cy, 1, col);
            g.drawString(font, timeText, tx + 11, cy, col, false);
            cy += 12;
        }

        // ── buttons ──────────────────────────────────────────────────────────
        int by = y + h - 22;
        // Buttons sit 22 px above the card's bottom edge, in a row starting at the text column.
        int bx = tx;
        switch (state) {
            case NpcJobs.OFFER -> {
                // Each button call returns the x for the next button, which chains the row left to
                // right.
                bx = button(g, bx, by, Component.translatable("velvevo.job.accept"), Ui.Style.SUCCESS, mx, my,
                        () -> act(NpcJobs.ACCEPT));
                button(g, bx, by, Component.translatable("velvevo.job.decline"), Ui.Style.NEUTRAL, mx, my,
                        () -> act(NpcJobs.DECLINE));
            }
            case NpcJobs.ACTIVE -> {
                // Readiness comes from the checklist drawn this frame; the turn-in button stays
                // clickable either way, and only its style and tooltip change.
                boolean ready = allDone;
                int hx = bx;
                bx = button(g, bx, by, Component.translatable("velvevo.job.turn_in"),
                        ready ? Ui.Style.SUCCESS : Ui.Style.NEUTRAL, mx, my,
                        () -> act(NpcJobs.TURN_IN));
                // Hit test spans the turn-in button's width, since button() returned its right
                // edge plus the 4 px gap.
                if (!ready && mx >= hx && mx < bx - 4 && my >= by && my < by + 16) {
                    tooltip = Component.translatable("velvevo.job.not_done");
                }
                bx = button(g, bx, by, Component.translatable("velvevo.job.later"), Ui.Style.NEUTRAL, mx, my,
                        this::onClose);
                button(g, bx, by, Component.translatable("velvevo.job.abandon"), Ui.Style.DANGER, mx, my,
                        () -> act(NpcJobs.ABANDON));
            }
            // Covers cooldown, done, failed and any other state with a single close button.
            default -> button(g, bx, by, Component.translatable("gui.done"), Ui.Style.NEUTRAL, mx, my, this::onClose);
        }

        if (tooltip != null) {
            g.renderTooltip(font, tooltip, mx, my);
        }
    }

    private int button(GuiGraphics g, int x, int y, Component text, Ui.Style style, int mx, int my, Runnable action) {
        // At least 60 px wide with 8 px padding on each side of the label, and 16 px tall.
        int w = Math.max(60, font.width(text) + 16);
        Ui.button(g, font, x, y, w, 16, text, mx, my, style);
        buttons.add(new Button(x, y, w, 16, action));
        return x + w + 4;
    }

    private void act(int action) {
        // Sends the entity id and action code; nothing changes locally until the server responds.
        PacketDistributor.sendToServer(new Payloads.NpcJobAction(data.entityId(), action));
    }

    // ── typewriter ───────────────────────────────────────────────────────────

    private String revealed(String text) {
        long ms = System.currentTimeMillis() - opened;
        // Reveals one character per 18 ms, so 900 ms shows 50 characters, capped at the text
        // length.
        int n = (int) Math.min(text.length(), ms / 18);
        return skip ? text : text.substring(0, n);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        if (button == 0) {
            for (Button b : buttons) {
                if (mx >= b.x() && mx < b.x() + b.w() && my >= b.y() && my < b.y() + b.h()) {
                    minecraft.getSoundManager().play(
                            SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1));
                    // Plays the click sound and runs only the first button hit.
                    b.action().run();
                    return true;
                }
            }
            // A left click that misses every button finishes the typewriter and still passes to
            // the base screen.
            skip = true;
        }
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        // 1-3 trigger buttons; space finishes the typewriter.
        if (key >= org.lwjgl.glfw.GLFW.GLFW_KEY_1 && key <= org.lwjgl.glfw.GLFW.GLFW_KEY_3) {
            // Key 1 maps to index 0; keys past the current button count fall through to the base
            // handler, and key presses play no sound.
            int i = key - org.lwjgl.glfw.GLFW.GLFW_KEY_1;
            if (i < buttons.size()) {
                buttons.get(i).action().run();
                return true;
            }
        }
        if (key == org.lwjgl.glfw.GLFW.GLFW_KEY_SPACE) {
            skip = true;
            return true;
        }
        return super.keyPressed(key, scan, mods);
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while this is open, so game-time deadlines keep counting down.
        return false;
    }
}
