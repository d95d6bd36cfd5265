/*
 * Keeps the client's copy of server-synced quest state in static fields and routes each incoming
 * payload to the field, cache or screen that uses it. `handle` switches on the payload type. Sync
 * payloads replace the book, progress, event status, settings or edit mode. Status payloads are
 * passed on to `ClientRecipeStatus`. Open payloads replace the current screen. Result and data
 * payloads are handed to the editor screens' static handlers. `state` and `timeContext` combine
 * the current book, progress and last time sync to decide whether a quest is locked, available,
 * claimable or done.
 */
package dev.velvevo.client;

import dev.velvevo.client.config.ConfigClient;
import dev.velvevo.client.screen.LootJsonScreen;
import dev.velvevo.client.screen.LootTableEditorScreen;
import dev.velvevo.client.screen.RecipeFormScreen;
import dev.velvevo.client.screen.RecipeJsonScreen;
import dev.velvevo.client.screen.RecipeManagerScreen;
import dev.velvevo.client.territory.TerritoryAdminScreen;
import dev.velvevo.client.territory.TerritoryOptionsScreen;
import dev.velvevo.client.territory.TerritoryScreen;
import dev.velvevo.network.Payloads;
import dev.velvevo.progress.PlayerProgress;
import dev.velvevo.quest.Quest;
import dev.velvevo.quest.QuestBook;
import dev.velvevo.quest.QuestEngine;
import dev.velvevo.quest.TimeContext;

public final class ClientQuestData {
    public static QuestBook book = QuestBook.empty();
    public static PlayerProgress progress = new PlayerProgress();
    /**
     * Incremented on every `SyncBook` and in `clear`, and never reset. Code holding an earlier
     * value can compare against it to tell that the book was replaced.
     */
    public static int bookVersion;

    public enum State { LOCKED, AVAILABLE, CLAIMABLE, DONE }

    /** Whether the player may open the quest GUI (server setting). */
    public static boolean questBookEnabled = true;
    /** Player has unsaved quest-tree edits. */
    public static boolean questsDirty;
    public static boolean recipesDirty;
    /** Active events from the server. */
    public static Payloads.EventStatus events = new Payloads.EventStatus(0, java.util.Map.of(), java.util.Map.of());

    /** Whether an event is currently live. */
    public static boolean eventActive(String id) { return events.ends().containsKey(id); }

    /** Ticks until the given server game time, never negative; without a level the last synced game time is used. */
    public static long ticksUntil(long gameTime) {
        net.minecraft.client.multiplayer.ClientLevel level = net.minecraft.client.Minecraft.getInstance().level;
        // With no level, this falls back to the game time carried by the last `EventStatus`, which
        // is 0 until one arrives. Example: a target of 1200 at time 1000 gives 200, and at time
        // 1300 `Math.max` gives 0.
        long now = level == null ? events.gameTime() : level.getGameTime();
        return Math.max(0, gameTime - now);
    }

    /** Next shop reset time. */
    public static long shopNextReset;
    /** Whether edit mode is active. */
    public static boolean editMode;

    /**
     * The play-tick count from the last `TimeSync`. It is only meaningful together with
     * `playSyncedAt`, which records when it arrived.
     */
    private static long playTicks;

    /**
     * A finished run takes precedence over availability. Done and claimed gives `DONE`, and done
     * but unclaimed gives `CLAIMABLE`. Otherwise `QuestEngine` decides between `AVAILABLE` and
     * `LOCKED` using the current book, progress and time context.
     */
    public static State state(Quest quest) {
        if (progress.isRunDone(quest.id())) {
            return progress.isClaimed(quest.id()) ? State.DONE : State.CLAIMABLE;
        }
        return QuestEngine.isAvailable(book, progress, quest, timeContext()) ? State.AVAILABLE : State.LOCKED;
    }

    /**
     * Set when the class loads. Before the first `TimeSync`, interpolation therefore counts wall
     * time since class load on top of 0 play ticks.
     */
    private static long playSyncedAt = System.currentTimeMillis();

    /**
     * Client {@link TimeContext}: day time from the level, and play ticks from the last server sync
     * interpolated by wall-clock time at 50 ms per tick.
     */
    public static TimeContext timeContext() {
        net.minecraft.client.multiplayer.ClientLevel level = net.minecraft.client.Minecraft.getInstance().level;
        // With no level, day time is reported as 0.
        long dayTime = level == null ? 0 : level.getDayTime();
        long now = System.currentTimeMillis();
        // Integer division drops partial ticks. Example: `playTicks` 1000 synced 2530 ms ago gives
        // 1000 + 2530/50 = 1050.
        long ticks = playTicks + (now - playSyncedAt) / 50;
        return new TimeContext(dayTime, ticks);
    }

    private ClientQuestData() {
    }

    public static void handle(net.minecraft.network.protocol.common.custom.CustomPacketPayload payload) {
        // Pattern switch on the payload's record type. Payload types without a case fall through
        // to the empty default and are ignored.
        switch (payload) {
            case Payloads.SyncBook p -> { book = p.book(); bookVersion++; }
            // Replacing progress also re-resolves the recipe item maps through
            // `ClientRecipeStatus.rebuild`.
            case Payloads.SyncProgress p -> { progress = p.progress(); ClientRecipeStatus.rebuild(); }
            case Payloads.RecipeStatus p -> ClientRecipeStatus.update(p);
            case Payloads.BlockStatus p -> ClientRecipeStatus.blocks = p;
            case Payloads.DimensionStatus p -> ClientRecipeStatus.dimensions = p;
            case Payloads.OpenCrate p -> net.minecraft.client.Minecraft.getInstance().setScreen(new dev.velvevo.client.screen.CrateScreen(p));
            // Resets the interpolation base, so `timeContext` counts wall time from this moment on
            // top of the new tick count.
            case Payloads.TimeSync p -> { playTicks = p.playTicks(); playSyncedAt = System.currentTimeMillis(); }
            // One result payload is delivered to all five editor screens' static handlers, in this
            // order.
            case Payloads.RecipeJsonResult p -> { RecipeJsonScreen.onResult(p); RecipeFormScreen.onResult(p); LootJsonScreen.onResult(p); LootTableEditorScreen.onResult(p); RecipeManagerScreen.onResult(p); }
            case dev.velvevo.network.Payloads.EditorState p -> { questsDirty = p.questsDirty(); recipesDirty = p.recipesDirty(); }
            case Payloads.RegistryLists p -> ClientRecipeStatus.lists = p;
            // Keyed by rule kind, so a later status of the same kind replaces the earlier one.
            // `ClientRecipeStatus.rule` reads it back.
            case Payloads.RuleStatus p -> ClientRecipeStatus.rules.put(p.kind(), p);
            case Payloads.OpenNpcDialog p -> {
                // An empty node id is the close signal. A non-empty one opens a new dialog screen
                // in place of whatever is showing.
                if (p.nodeId().isEmpty()) {
                    // Empty node: close whichever NPC screen (dialog or job) is showing.
                    net.minecraft.client.gui.screens.Screen s = net.minecraft.client.Minecraft.getInstance().screen;
                    if (s instanceof dev.velvevo.client.npc.NpcDialogScreen || s instanceof dev.velvevo.client.npc.NpcJobScreen)
                        net.minecraft.client.Minecraft.getInstance().setScreen(null);
                } else {
                    net.minecraft.client.Minecraft.getInstance().setScreen(new dev.velvevo.client.npc.NpcDialogScreen(p));
                }
            }
            case Payloads.OpenQuest p -> net.minecraft.client.Minecraft.getInstance().setScreen(dev.velvevo.client.screen.QuestBookScreen.openAt(p.questId()));
            case Payloads.OpenNpcJob p -> net.minecraft.client.Minecraft.getInstance().setScreen(new dev.velvevo.client.npc.NpcJobScreen(p));
            case Payloads.OpenEnergyPort p -> net.minecraft.client.Minecraft.getInstance().setScreen(new dev.velvevo.client.screen.EnergyPortScreen(p));
            case Payloads.ContentSync p -> dev.velvevo.client.content.ClientContent.handle(p);
            case Payloads.TradeStatus p -> {
                try {
                    // If the JSON is malformed or not an object, the exception is swallowed and
                    // the previous trades object stays in place.
                    ClientRecipeStatus.trades = com.google.gson.JsonParser.parseString(p.json()).getAsJsonObject();
                } catch (Exception ignored) {
                }
            }
            case Payloads.RecipeJsonData p -> dev.velvevo.client.screen.RecipeManagerScreen.onRecipeJson(p);
            // A new loot status empties the per-table JSON cache and bumps `lootVersion`. Anything
            // comparing the version then sees the change.
            case Payloads.LootStatus p -> {
                ClientRecipeStatus.loot = p;
                ClientRecipeStatus.lootJson.clear();
                ClientRecipeStatus.lootVersion++;
            }
            case Payloads.LootTableData p -> {
                // Ids that fail to parse are not cached. The version is still bumped and both loot
                // screens still receive the data.
                var id = net.minecraft.resources.ResourceLocation.tryParse(p.id());
                if (id != null) ClientRecipeStatus.lootJson.put(id, p.json());
                ClientRecipeStatus.lootVersion++;
                dev.velvevo.client.screen.LootJsonScreen.onData(p);
                dev.velvevo.client.screen.LootTableEditorScreen.onData(p);
            }
            case Payloads.EventStatus p -> events = p;
            case Payloads.EventAnnounce p -> EventAnnounceHud.show(p);
            case Payloads.TerritoryView p -> TerritoryScreen.onView(p.data());
            case Payloads.TerritoryProfile p -> TerritoryOptionsScreen.onProfile(p.data());
            case Payloads.ConfigResponse p -> ConfigClient.onResponse(p);
            case Payloads.ShopInfo p -> shopNextReset = p.nextReset();
            case Payloads.TerritoryLog p -> TerritoryOptionsScreen.onLog(p.data());
            case Payloads.TerritoryConfigSync p -> TerritoryAdminScreen.onConfig(p.json());
            case Payloads.ScanResult p -> ScanHud.onResult(p);
            case Payloads.ResourcePortData p -> net.minecraft.client.Minecraft.getInstance().setScreen(new dev.velvevo.client.screen.ResourcePortScreen(p.data()));
            case Payloads.StressPortData p -> net.minecraft.client.Minecraft.getInstance().setScreen(new dev.velvevo.client.screen.StressPortScreen(p.data()));
            case Payloads.AdminData p -> dev.velvevo.client.admin.AdminScreen.onData(p.kind(), p.data());
            case Payloads.SettingsSync p -> {
                questBookEnabled = p.questBook();
                dev.velvevo.client.ClientSettings.setServerTheme(p.theme());
                // When the server turns the quest book off, an open quest book screen is closed,
                // except while edit mode is active.
                if (!questBookEnabled && !editMode && net.minecraft.client.Minecraft.getInstance().screen instanceof dev.velvevo.client.screen.QuestBookScreen) {
                    net.minecraft.client.Minecraft.getInstance().setScreen(null);
                }
            }
            case Payloads.EditModeSync p -> {
                editMode = p.active();
                // Leaving edit mode closes the recipe manager if it is the current screen.
                if (!editMode && net.minecraft.client.Minecraft.getInstance().screen instanceof dev.velvevo.client.screen.RecipeManagerScreen) {
                    net.minecraft.client.Minecraft.getInstance().setScreen(null);
                }
            }
            case Payloads.OpenRecipeManager p -> net.minecraft.client.Minecraft.getInstance().setScreen(new dev.velvevo.client.screen.RecipeManagerScreen(null));
            case Payloads.QuestCompleted p -> {
                // With quest toasts turned off in the local settings, completions show nothing.
                if (!dev.velvevo.client.ClientSettings.questToasts) break;
                // The prefix marks a chapter completion, and the rest is the chapter id. Example:
                // "chapter:intro" looks up chapter "intro". Unknown chapter or quest ids produce
                // no toast.
                if (p.questId().startsWith("chapter:")) {
                    var c = book.chapter(p.questId().substring("chapter:".length()));
                    if (c != null) {
                        net.minecraft.client.Minecraft.getInstance().getToasts().addToast(
                                new QuestToast(net.minecraft.network.chat.Component.translatable("velvevo.toast.chapter"),
                                        net.minecraft.network.chat.Component.literal(c.title), c.displayIcon()));
                    }
                } else {
                    var q = book.quest(p.questId());
                    if (q != null) {
                        net.minecraft.client.Minecraft.getInstance().getToasts().addToast(new QuestToast(q));
                    }
                }
            }
            default -> { }
        }
    }

    /**
     * Restores only the book, progress, edit mode, quest-book flag and server theme ("cosmic").
     * Events, dirty flags, `shopNextReset` and play-time sync keep their values. `bookVersion` is
     * bumped as it is for a synced book.
     */
    public static void clear() {
        book = QuestBook.empty();
        progress = new PlayerProgress();
        editMode = false;
        questBookEnabled = true;
        dev.velvevo.client.ClientSettings.setServerTheme("cosmic");
        bookVersion++;
    }
}
