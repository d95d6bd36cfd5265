package dev.velvevo.client;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.velvevo.client.screen.EntityIcon;
import dev.velvevo.client.screen.Icon;
import dev.velvevo.client.screen.QuestBookScreen;
import dev.velvevo.client.screen.Ui;
import dev.velvevo.progress.PlayerProgress;
import dev.velvevo.quest.Quest;
import dev.velvevo.quest.task.KillTask;
import dev.velvevo.quest.task.Task;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.loading.FMLPaths;

/** The HUD quest tracker: pin up to {@link #MAX} quests, saved per world, shown as a small corner panel
 *  while playing. */
public final class QuestTracker {

    public static final int MAX = 5;

    /**
     * One file holds the pins of every world, each under its own world key, so saving one world
     * must keep the others' entries.
     */
    private static final Path FILE = FMLPaths.CONFIGDIR.get().resolve("velvevo_tracked.json");

    // quest IDs in the order they were pinned
    private static final LinkedHashSet<String> tracked = new LinkedHashSet<>();
    /**
     * World key whose pins are in memory; null means nothing is loaded, and save() then writes
     * nothing.
     */
    private static String loadedFor = null;

    /** Last rendered value per task, and when it last jumped: the tracker flashes a bar when
     *  any shown quest's task gains progress. */
    private static final Map<String, Long> lastValue = new HashMap<>();
    private static final Map<String, Long> flashAt = new HashMap<>();

    private QuestTracker() {
    }

    // ---- API ---------------------------------------------------------------

    public static boolean isTracked(String questId) {
        ensureLoaded();
        return tracked.contains(questId);
    }

    /** Pins or unpins a quest. Returns false if pinning would exceed {@link #MAX}. */
    public static boolean toggle(String questId) {
        ensureLoaded();
        // remove() returning true means the quest was pinned, so this call unpins it and only the
        // save below runs.
        if (tracked.remove(questId)) {
            // no-op
        } else if (tracked.size() >= MAX) {
            return false;
        } else {
            tracked.add(questId);
            ClientSettings.trackerShown = true; // pinning makes the panel visible
            ClientSettings.save();
        }
        save();
        return true;
    }

    public static boolean full() {
        ensureLoaded();
        return tracked.size() >= MAX;
    }

    /** Flips the whole tracker panel on/off; the preference is kept in the client settings. */
    public static void toggleHidden() {
        ClientSettings.trackerShown = !ClientSettings.trackerShown;
        ClientSettings.save();
        var mc = Minecraft.getInstance();
        if (mc.player != null) {
            // The true flag shows the message above the hotbar rather than in chat.
            mc.player.displayClientMessage(net.minecraft.network.chat.Component.translatable(
                    ClientSettings.trackerShown ? "velvevo.tracker.shown" : "velvevo.tracker.hidden"), true);
        }
    }

    // ---- persistence (per-world JSON) ---

    /** A stable key for the world we're in - single player by world name, servers by address. */
    private static String worldKey() {
        var mc = Minecraft.getInstance();
        if (mc.getSingleplayerServer() != null) {
            return "sp:" + mc.getSingleplayerServer().getWorldData().getLevelName();
        }
        if (mc.getCurrentServer() != null) {
            return "mp:" + mc.getCurrentServer().ip;
        }
        // Without a single-player server or a current server, all such sessions share this one
        // entry.
        return "unknown";
    }

    /**
     * Reloads only when the world key changes. The flash state is cleared too, so a new world's
     * first frame never pulses. A file listing more than MAX quests loads only the first MAX.
     */
    private static void ensureLoaded() {
        String key = worldKey();
        if (key.equals(loadedFor)) {
            return;
        }
        loadedFor = key;
        tracked.clear();
        lastValue.clear();
        flashAt.clear();
        JsonObject all = readAll();
        if (all != null && all.has(key) && all.get(key).isJsonArray()) {
            for (JsonElement e : all.getAsJsonArray(key)) {
                if (tracked.size() < MAX) {
                    tracked.add(e.getAsString());
                }
            }
        }
    }

    /**
     * A missing file gives an empty object; a read or parse failure gives null, so the next save
     * leaves the file as it is.
     */
    private static JsonObject readAll() {
        try {
            if (Files.exists(FILE)) {
                return JsonParser.parseString(Files.readString(FILE, StandardCharsets.UTF_8)).getAsJsonObject();
            }
        } catch (Exception ignored) {
            return null;
        }
        return new JsonObject();
    }

    // written synchronously on every change
    private static void save() {
        if (loadedFor == null) {
            return;
        }
        // Re-reads the file so that other worlds' entries survive the rewrite. An empty pin list
        // removes the key rather than storing an empty array.
        JsonObject all = readAll();
        if (all == null) {
            return;
        }
        var arr = new JsonArray();
        tracked.forEach(arr::add);
        if (arr.isEmpty()) {
            all.remove(loadedFor);
        } else {
            all.add(loadedFor, arr);
        }
        try {
            Files.writeString(FILE, new GsonBuilder().setPrettyPrinting().create().toJson(all), StandardCharsets.UTF_8);
        } catch (Exception ignored) {
            // losing tracked quests isn't worth crashing over
        }
    }

    // ---- rendering ---------------------------------------------------------

    /** Drop the loaded world's tracker state so the next use re-reads it from disk. */
    public static void reset() {
        // With loadedFor null, save() does nothing until the next ensureLoaded picks up the
        // current world again.
        loadedFor = null;
        tracked.clear();
        lastValue.clear();
        flashAt.clear();
    }

    public static void render(GuiGraphics g, DeltaTracker delta) {
        var mc = Minecraft.getInstance();
        if (!ClientSettings.trackerShown || mc.options.hideGui
                || mc.player == null || mc.level == null
                || mc.getDebugOverlay().showDebugScreen()) {
            return;
        }
        if (mc.screen instanceof QuestBookScreen) {
            return; // in the book it just duplicates what is on screen
        }
        ensureLoaded();
        if (tracked.isEmpty()) {
            return;
        }

        var book = ClientQuestData.book;
        // clean up dead pins: quest vanished from the pack, or it is done
        boolean changed = tracked.removeIf(id -> {
            Quest q = book.quest(id);
            // Pins are pruned only while the book has quests, so an empty book never wipes them.
            return book.allQuests().iterator().hasNext() && (q == null || ClientQuestData.state(q) == ClientQuestData.State.DONE);
        });
        if (changed) {
            save();
        }
        if (tracked.isEmpty()) {
            return;
        }

        Font font = mc.font;
        PlayerProgress progress = ClientQuestData.progress;
        final int pad = 4;

        long now = System.currentTimeMillis();
        // panel placement, measured in the SCALED space the panel lives in:
        // top goes below the MobEffect column (or below the job HUD when pinned top-left too);
        // middle-* centers vertically from the precomputed stacked height
        float trackerScale = ClientSettings.trackerScale / 100f;
        // Layout works in scaled units: a 480 px wide GUI at 80 % scale gives sw = 600, and the
        // panel width is 600/4 = 150, clamped to 120..170.
        int sw = (int) (g.guiWidth() / trackerScale);
        int sh = (int) (g.guiHeight() / trackerScale);
        int panelWidth = Math.min(170, Math.max(120, sw / 4));
        String pos = ClientSettings.trackerPos;
        boolean left = pos.endsWith("left");
        boolean middle = pos.startsWith("middle");
        int panelX = left ? pad : sw - panelWidth - pad;
        int startY;
        if (left) {
            // the job HUD shares the top-left corner; clear its rows (up to 3 shown) before drawing
            int jobRows = 0;
            if (ClientSettings.jobHud) {
                for (PlayerProgress.ActiveJob j : ClientQuestData.progress.jobs.values()) {
                    if (j.accepted()) {
                        jobRows++;
                    }
                }
            }
            // Each job row takes 26 px, and at most 3 are counted: 5 accepted jobs give 4 + 78 =
            // 82.
            startY = pad + Math.min(3, jobRows) * 26;
        } else {
            var fx = mc.player.getActiveEffects();
            int effectsRows = fx.isEmpty() ? pad
                    // a second row of icons when any harmful effect is active
                    : fx.stream().anyMatch(e -> !e.getEffect().value().isBeneficial()) ? 56 : 30;
            // The effect column is measured in GUI pixels, so it is divided by the scale: 30 at
            // 0.8 gives ceil(37.5) = 38.
            startY = (int) Math.ceil(effectsRows / trackerScale);
        }
        // In scaled units, pre-measure stacked card heights for middle-* vertical placement.
        // Card = header (16px: 2+12+2) + rows*13 + 3 bottom. Top/middle share same start and x.
        var shown = new ArrayList<Quest>();
        var cardHeights = new ArrayList<Integer>();
        int totalH = 0;
        for (String id : tracked) {
            Quest q0 = book.quest(id);
            if (q0 == null) {
                continue;
            }
            // claimable/locked cards draw a single status row whatever the task count - measure
            // what actually renders, not the raw task count
            int rows = ClientQuestData.state(q0) == ClientQuestData.State.AVAILABLE ? q0.tasks().size() : 1;
            // A card with 3 task rows is 16 + 39 + 3 = 58 px tall.
            int h = 16 + rows * 13 + 3;
            // The first card that does not fit ends the list, so smaller cards pinned after it are
            // not drawn either.
            if (startY + totalH + h > sh - 60) {
                break; // don't run into the hotbar/XP area
            }
            shown.add(q0);
            cardHeights.add(h);
            // Each card is followed by a 3 px gap, which is counted in totalH as well.
            totalH += h + 3;
        }
        // middle-* centers the shown stack (measured in scaled units)
        int y = middle ? Math.max(startY, (sh - totalH) / 2) : startY;

        // all drawing below happens in scaled space
        g.pose().pushPose();
        // Every coordinate computed above is already in scaled units, so it is used unchanged
        // here.
        g.pose().scale(trackerScale, trackerScale, 1f);
        for (int qi = 0; qi < shown.size(); qi++) {
            Quest q = shown.get(qi);
            var state = ClientQuestData.state(q);
            var tasks = q.tasks();
            int x = panelX;
            int w = panelWidth;
            int h = cardHeights.get(qi);

            int accent = switch (state) {
                case CLAIMABLE -> Ui.GOLD;
                case LOCKED -> Ui.TEXT_MUTED;
                default -> Ui.ACCENT;
            };
            // trackerOpacity (percent) is the card fill's alpha
            int pct = ClientSettings.trackerOpacity;
            // Opacity is a percentage scaled to 0..255: 60 gives 153.
            g.fill(x, y, x + w, y + h, Ui.withAlpha(0x000000, pct * 255 / 100));
            // The accent stripe sits on the card's inner edge, the side facing the screen centre.
            if (left) {
                g.fill(x + w - 1, y, x + w, y + h, accent);
            } else {
                g.fill(x, y, x + 1, y + h, accent);
            }

            Ui.item(g, q.displayIcon(), x + 9, y + 8, 12f);
            int done = 0;
            for (Task t : tasks) {
                if (cur(progress, q, t) >= t.target()) done++;
            }
            // A quest with no tasks shows no count, and its title gets the width the count would
            // have taken.
            String count = tasks.isEmpty() ? "" : done + "/" + tasks.size();
            g.drawString(font, Ui.ellipsize(font, q.title(), w - 22 - font.width(count) - 6), x + 17, y + 4, Ui.TEXT, false);
            if (!count.isEmpty()) {
                g.drawString(font, count, x + w - 4 - font.width(count), y + 4, done == tasks.size() ? Ui.GREEN : Ui.TEXT_DIM, false);
            }
            g.fill(x + 4, y + 14, x + w - 4, y + 15, 0x30FFFFFF);

            // the tasks, like a lean checklist
            int ly = y + 18;
            if (state == ClientQuestData.State.CLAIMABLE) {
                Icon.STAR.draw(g, x + 5, ly + 1, 1, Ui.GOLD);
                String key = VelvevoClient.OPEN_QUESTS.getTranslatedKeyMessage().getString();
                g.drawString(font, Ui.ellipsize(font, Component.translatable("velvevo.tracker.claim", key).getString(), w - 18),
                        x + 14, ly, Ui.GOLD, false);
            } else if (state == ClientQuestData.State.LOCKED) {
                Icon.LOCK.draw(g, x + 5, ly + 1, 1, Ui.TEXT_MUTED);
                g.drawString(font, Ui.ellipsize(font, Component.translatable("velvevo.tracker.locked").getString(), w - 18),
                        x + 14, ly, Ui.TEXT_MUTED, false);
            } else {
                for (Task t : tasks) {
                    long c = cur(progress, q, t);
                    boolean ok = c >= t.target();
                    boolean open = ok || q.taskOpen(progress, t, ClientQuestData::eventActive);
                    // progress just jumped on this task: subtle fading pulse
                    String fk = q.id() + "/" + t.id();
                    // put() returns the previous value. On the first sighting it is null, so a
                    // newly shown task never flashes.
                    Long prev = lastValue.put(fk, c);
                    if (prev != null && c > prev) {
                        flashAt.put(fk, now);
                    }
                    // A task that has never flashed defaults to time 0, which makes "since" huge
                    // and skips the pulse.
                    long since = now - flashAt.getOrDefault(fk, 0L);
                    if (since < 900L) {
                        // Linear fade from alpha 70 to 0 over 900 ms: 450 ms after the jump the
                        // alpha is 35.
                        int intensity = (int) (70 * (1 - since / 900.0));
                        g.fill(x + 2, ly - 2, x + w - 2, ly + 11, Ui.withAlpha(0x6AFFA0, intensity));
                    }
                    if (t instanceof KillTask kt) {
                        EntityIcon.render(g, kt.entity(), x + 8, ly + 9, 8, 0f);
                    } else {
                        Ui.item(g, ClientText.taskIcon(t), x + 8, ly + 4, 9f);
                    }
                    // Single-step tasks show no count and no bar.
                    String num = t.target() > 1 ? ClientText.progress(t, c) : "";
                    // closed tasks keep their title, drawn muted with a padlock on the right
                    int textCol = ok ? Ui.GREEN : open ? Ui.TEXT_DIM : Ui.TEXT_MUTED;
                    // reserve the right edge: check / gold padlock / progress count
                    int rightReserve = ok ? 10 : !open ? 10 : font.width(num) + 4;
                    String sub = ClientText.task(t).getString();
                    g.drawString(font, Ui.ellipsize(font, sub, w - 18 - rightReserve), x + 15, ly, textCol, false);
                    if (ok) {
                        Icon.CHECK.draw(g, x + w - 11, ly + 1, 1, Ui.GREEN);
                    } else if (!open) {
                        Icon.LOCK.draw(g, x + w - 11, ly + 1, 1, Ui.GOLD);
                    } else {
                        g.drawString(font, num, x + w - 4 - font.width(num), ly, Ui.TEXT, false);
                        if (t.target() > 1) {
                            Ui.progressBar(g, x + 15, ly + 9, w - 19, 1, c / (double) t.target(), Ui.ACCENT);
                        }
                    }
                    ly += 13;
                }
            }
            y += h + 3; // stack the next card below
        }
        g.pose().popPose();
    }

    /** A finished run counts its requirements as met: show the target, not the stale progress. */
    private static long cur(PlayerProgress progress, Quest q, Task t) {
        // Takes the run-done check first, so a finished run shows every task as met whatever
        // progress was stored.
        return progress.isRunDone(q.id()) ? t.target() : progress.taskProgress(q.id(), t.id());
    }

    /** A copy of the tracked quest IDs, in pin order. */
    public static List<String> trackedIds() {
        ensureLoaded();
        // A copy, so callers can iterate it while pins change.
        return new ArrayList<>(tracked);
    }
}
