/*
 * Draws a stack of up to three boxes in the top-left corner, one per accepted NPC job in
 * ClientQuestData.progress.jobs. Each box shows the job title, an optional countdown, and either
 * done/total task progress or a ready message. Job and task definitions come from
 * ClientQuestData.book; per-task counts and the time text come from NpcJobScreen's static helpers.
 */
package dev.velvevo.client.npc;

import dev.velvevo.client.ClientQuestData;
import dev.velvevo.client.ClientSettings;
import dev.velvevo.client.screen.Icon;
import dev.velvevo.client.screen.Ui;
import dev.velvevo.progress.PlayerProgress;
import dev.velvevo.quest.npc.NpcDef;
import dev.velvevo.quest.task.CheckmarkTask;
import dev.velvevo.quest.task.Task;

import java.util.Map;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * Active NPC jobs: one compact row per accepted job (at most three) — title and progress that
 * turns green when ready — plus the timer, if it has one.
 */
public final class JobHud {

    private JobHud() {}

    public static void render(GuiGraphics g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        // Nothing is drawn while the setting is off, the HUD is hidden, no world is loaded or the
        // debug screen is up.
        if (!ClientSettings.jobHud || mc.options.hideGui || mc.player == null || mc.level == null
                || mc.getDebugOverlay().showDebugScreen()) return;
        if (mc.screen instanceof NpcJobScreen) return; // the job window IS the view there

        Map<String, PlayerProgress.ActiveJob> jobs = ClientQuestData.progress.jobs;
        if (jobs.isEmpty()) return;

        Font font = mc.font;
        int x = 4, y = 4, shown = 0;
        for (var e : jobs.entrySet()) {
            var a = e.getValue();
            // Uses continue rather than break: once three boxes are shown, the remaining entries
            // are skipped.
            if (!a.accepted() || shown >= 3) continue;
            NpcDef def = ClientQuestData.book.npc(e.getKey());
            NpcDef.Job job = def == null ? null : def.job(a.job());
            if (job == null) continue;

            int done = 0, total = 0;
            for (String id : a.tasks()) {
                Task t = job.task(id);
                // Checkmark tasks and ids the job no longer defines are left out of both counts,
                // so a job with no counted tasks has 0 of 0 and shows as ready.
                if (t == null || t instanceof CheckmarkTask) continue;
                long[] p = NpcJobScreen.progress(def.id(), t); total++;
                // p holds the current and required amounts; a task counts as done once current
                // reaches required.
                if (p[0] >= p[1]) done++;
            }
            boolean ready = done >= total;
            String timeStr = "";
            int timeColor = Ui.TEXT_DIM;
            // A negative deadline means no timer. left is in game ticks and turns red under 1200
            // ticks, one minute at 20 ticks per second.
            if (a.deadline() >= 0) {
                long left = a.deadline() - mc.level.getGameTime();
                timeStr = NpcJobScreen.time(left);
                if (left < 1200) timeColor = Ui.RED;
            }
            Component line2 = ready
                    ? Component.translatable("velvevo.job.hud_ready", def.name())
                    : Component.translatable("velvevo.job.hud_progress", done, total);

            // The box takes the wider of its two lines. The first line is a 13-pixel icon indent,
            // the title, an 8-pixel gap plus the timer when present, and 6 pixels of padding; the
            // second line is its text plus 10. The width is capped at 220 and the title is
            // ellipsized to fit.
            int w = Math.max(13 + font.width(job.title()) + (timeStr.isEmpty() ? 0 : 8 + font.width(timeStr)) + 6,
                    font.width(line2) + 10);
            w = Math.min(w, 220);
            g.fill(x, y, x + w, y + 23, 0x90000000);
            g.fill(x, y, x + 1, y + 23, ready ? Ui.GREEN : Ui.GOLD);
            Icon.STAR.draw(g, x + 4, y + 3, 1, Ui.GOLD);
            g.drawString(font, Ui.ellipsize(font, job.title(), w - 16 - (timeStr.isEmpty() ? 0 : font.width(timeStr) + 8)),
                    x + 13, y + 3, Ui.TEXT, false);
            if (!timeStr.isEmpty())
                g.drawString(font, timeStr, x + w - 4 - font.width(timeStr), y + 3, timeColor, false);
            g.drawString(font, Ui.ellipsize(font, line2.getString(), w - 10), x + 5, y + 13,
                    ready ? Ui.GREEN : Ui.TEXT_DIM, false);

            // Boxes are 23 pixels tall with 3 pixels between them.
            y += 26;
            shown++;
        }
    }
}
