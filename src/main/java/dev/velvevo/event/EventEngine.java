package dev.velvevo.event;

import dev.velvevo.network.Payloads;
import dev.velvevo.progress.PlayerProgress;
import dev.velvevo.quest.EventDef;
import dev.velvevo.quest.QuestBook;
import dev.velvevo.quest.QuestEngine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Decides which events are running and what that changes in the world: weather,
 * time of day, event stages, player effects, mob/craft restrictions, NPC
 * presence, and the announcements.
 */
public final class EventEngine {
    private EventEngine() {}

    /** How long an applied effect lasts; it is refreshed on each update. */
    private static final int EFFECT_TICKS = 260;

    /** Ids of events currently running. Authoritative view, rebuilt in {@link #update}. */
    private static Set<String> active = Set.of();
    /**
     * The "All" sets hold entries listed by any enabled event. The "Active" sets hold only those
     * listed by running events.
     */
    private static Set<String> mobsOnlyAll = Set.of();
    private static Set<String> mobsOnlyActive = Set.of();
    private static Set<String> mobsBlocked = Set.of();
    private static Set<String> craftOnlyAll = Set.of();
    private static Set<String> craftOnlyActive = Set.of();
    private static Set<String> craftBlocked = Set.of();
    /** NPCs tied to some event, and those tied to a running one. */
    private static Set<String> npcsAll = Set.of();
    private static Set<String> npcsActive = Set.of();

    public static void onServerStopped() {
        // These fields are static, so they outlive a server. Clearing them keeps one world's rules
        // from leaking into the next world loaded in the same process.
        active = Set.of();
        mobsOnlyAll = mobsOnlyActive = mobsBlocked = Set.of();
        craftOnlyAll = craftOnlyActive = craftBlocked = Set.of();
        npcsAll = npcsActive = Set.of();
    }

    public static boolean isActive(String eventId) {
        return active.contains(eventId);
    }

    public static Set<String> active() {
        return active;
    }

    /** True if this mob type may appear in the world right now. */
    public static boolean mobAllowed(ResourceLocation type) {
        String id = type.toString();
        if (mobsBlocked.contains(id)) return false;
        // Mobs listed as exclusive only show while their event is active.
        return !mobsOnlyAll.contains(id) || mobsOnlyActive.contains(id);
    }

    /** True if this item may be crafted right now. */
    public static boolean craftAllowed(ResourceLocation item) {
        String id = item.toString();
        if (craftBlocked.contains(id)) return false;
        return !craftOnlyAll.contains(id) || craftOnlyActive.contains(id);
    }

    /** True unless the NPC is tied to events and none of them is running. */
    public static boolean npcPresent(String dialogTreeId) {
        return !npcsAll.contains(dialogTreeId) || npcsActive.contains(dialogTreeId);
    }

    /** Server tick: lock the world clock while an event owns it, re-check the schedule once a second. */
    public static void onServerTick(MinecraftServer server) {
        ServerLevel overworld = server.overworld();
        if (!active.isEmpty()) {
            // This runs every tick, not once a second. The clock advances each tick and would
            // otherwise drift between updates.
            lockTime(server, overworld);
        }
        if (server.getTickCount() % 20 != 0) return;
        update(server);
    }

    /** While an active event declares a time override, pin the clock to it. */
    private static void lockTime(MinecraftServer server, ServerLevel overworld) {
        for (EventDef e : QuestEngine.book().events) {
            if (!active.contains(e.id()) || e.world().time().isEmpty()) continue;
            // Night pins to 18000 and anything else to 6000, both within the 24000-tick day.
            int target = "night".equals(e.world().time()) ? 18000 : 6000;
            long time = overworld.getDayTime();
            // Only the time of day changes and the day count is kept. For example, 30000 with a
            // night target gives 30000 - 6000 + 18000 = 42000.
            if (time % 24000L != target) overworld.setDayTime(time - time % 24000L + target);
            // The first active event in book order that declares a time wins.
            return;
        }
    }

    /**
     * Recompute the active set and apply world effects. Safe to call any time;
     * start/end edges are detected against the previously running set.
     */
    public static void update(MinecraftServer server) {
        QuestBook book = QuestEngine.book();
        EventData data = EventData.get(server);
        long now = server.overworld().getGameTime();
        long day = now / 24000L;

        // Chance rolls: once per in-game day, start today's lucky events for their duration.
        if (day != data.lastRollDay) {
            // A value of -1 means no day has been seen yet. That day is recorded without rolling,
            // so chance events never fire on the first update.
            if (data.lastRollDay >= 0) {
                for (EventDef e : book.events) {
                    if (!e.enabled() || !"chance".equals(e.schedule().type())) continue;
                    // An event that is already forced on is skipped, so a new roll cannot extend
                    // its run.
                    if (data.forcedUntil.getOrDefault(e.id(), 0L) > now) continue;
                    // nextInt(100) gives 0..99, so chance works as a percentage: 0 never fires and
                    // 100 or more always fires.
                    if (server.overworld().getRandom().nextInt(100) < e.schedule().chance()) {
                        data.forcedUntil.put(e.id(), now + e.schedule().durationTicks());
                    }
                }
            }
            data.lastRollDay = day;
            data.setDirty();
        }
        // An entry ending exactly now is dropped. This matches the strict "> now" checks
        // elsewhere.
        data.forcedUntil.values().removeIf(t -> t <= now);
        data.suppressedUntil.values().removeIf(t -> t <= now);

        Set<String> nowActive = new LinkedHashSet<>();
        for (EventDef e : book.events) {
            if (running(server, data, e, now)) nowActive.add(e.id());
        }

        // Edges compare against the persisted running set, so they also fire correctly across a
        // restart.
        for (EventDef e : book.events) {
            boolean was = data.running.contains(e.id());
            boolean is = nowActive.contains(e.id());
            if (is && !was) started(server, e);
            else if (!is && was) ended(server, e);
        }

        // Marked dirty only on change, so an unchanged set does not force a save every second.
        if (!nowActive.equals(data.running)) {
            data.running.clear();
            data.running.addAll(nowActive);
            data.setDirty();
        }

        // The field is replaced wholesale with an immutable copy, so hooks never see a
        // half-updated set.
        active = Set.copyOf(nowActive);
        rebuildRules(book);
        apply(server, book);
        // update normally runs on multiples of 20 ticks, so this sync fires on every fifth
        // scheduled update. start and stop sync on their own.
        if (server.getTickCount() % 100 == 0) syncAll(server);
    }

    private static boolean running(MinecraftServer server, EventData data, EventDef e, long now) {
        // Suppression beats forcing, schedule and "when". This is why start clears it.
        if (!e.enabled() || data.suppressedUntil.getOrDefault(e.id(), 0L) > now) return false;
        boolean due = data.forcedUntil.getOrDefault(e.id(), 0L) > now
            || e.schedule().scheduled(now)
            || "when".equals(e.schedule().type()); // "when" events run whenever their conditions hold
        return due && conditionsMet(server, e);
    }

    /**
     * True when the event's {@code when} block is satisfied. An empty list is
     * trivially true, so gating is opt-in. {@code all} folds to AND, anything
     * else to OR, with each condition's NOT applied before folding.
     */
    public static boolean conditionsMet(MinecraftServer server, EventDef e) {
        EventDef.Gate gate = e.conditions();
        if (gate.list().isEmpty()) return true;
        for (EventDef.Condition c : gate.list()) {
            boolean ok = met(server, e, c);
            if (gate.all() && !ok) return false;
            if (!gate.all() && ok) return true;
        }
        // Reaching here means AND saw no failure, giving true, or OR saw no success, giving false.
        return gate.all();
    }

    private static boolean met(MinecraftServer server, EventDef self, EventDef.Condition c) {
        ServerLevel ow = server.overworld();
        int tod = (int) (ow.getDayTime() % 24000L);
        // Night covers 13000..22999 of the 24000-tick day.
        boolean night = tod >= 13000 && tod < 23000;
        boolean value = switch (c.type()) {
            case "night" -> night;
            case "day" -> !night;
            case "rain" -> ow.isRaining();
            case "clear" -> !ow.isRaining();
            case "thunder" -> ow.isThundering();
            case "full_moon" -> ow.getMoonPhase() == 0;
            case "new_moon" -> ow.getMoonPhase() == 4;
            // When a > b the window wraps midnight. For example, a=22000 and b=2000 matches
            // 22000..23999 and 0..1999.
            case "time" -> c.a() <= c.b() ? tod >= c.a() && tod < c.b() : tod >= c.a() || tod < c.b();
            // Days count from 1, so day times 0..23999 are day 1.
            case "min_day" -> ow.getDayTime() / 24000L + 1 >= c.a();
            case "players" -> server.getPlayerCount() >= c.a();
            // True once any player has the named story stage unlocked.
            case "stage" -> server.getPlayerList().getPlayers().stream()
                .anyMatch(p -> QuestEngine.progress(p).stages.contains(c.text().trim()));
            // True while another event is running — lets events chain off each other.
            case "event" -> !c.text().equals(self.id()) && active.contains(c.text());
            // Unknown condition types pass.
            default -> true;
        };
        // Inequality works as XOR, so NOT flips the result.
        return value != c.not();
    }

    /** Aggregate every event's rule toggles into the gating sets the hooks read. */
    private static void rebuildRules(QuestBook book) {
        Set<String> allMobsOnly = new HashSet<>(), activeMobsOnly = new HashSet<>(), blockedMobs = new HashSet<>();
        Set<String> allCraftOnly = new HashSet<>(), activeCraftOnly = new HashSet<>(), blockedCraft = new HashSet<>();
        Set<String> allNpcs = new HashSet<>(), activeNpcs = new HashSet<>();
        for (EventDef e : book.events) {
            // Disabled events add nothing, including their only-lists, so their exclusive mobs,
            // items and NPCs become unrestricted.
            if (!e.enabled()) continue;
            boolean on = active.contains(e.id());
            EventDef.Rules r = e.rules();
            allMobsOnly.addAll(r.mobsOnly());
            allCraftOnly.addAll(r.craftOnly());
            allNpcs.addAll(r.npcs());
            if (!on) continue;
            activeMobsOnly.addAll(r.mobsOnly());
            blockedMobs.addAll(r.mobsBlocked());
            activeCraftOnly.addAll(r.craftOnly());
            blockedCraft.addAll(r.craftBlocked());
            activeNpcs.addAll(r.npcs());
        }
        // All sets are assigned only after they are fully built.
        mobsOnlyAll = allMobsOnly; mobsOnlyActive = activeMobsOnly; mobsBlocked = blockedMobs;
        craftOnlyAll = allCraftOnly; craftOnlyActive = activeCraftOnly; craftBlocked = blockedCraft;
        npcsAll = allNpcs; npcsActive = activeNpcs;
    }

    /** World-state effects: weather, stage membership, and per-player effects. */
    private static void apply(MinecraftServer server, QuestBook book) {
        ServerLevel overworld = server.overworld();

        // Weather: each active event pushes the weather it declares.
        Set<String> activeStages = new HashSet<>();
        Set<String> allStages = new HashSet<>();
        for (EventDef e : book.events) {
            // Stages of inactive events are collected too, so they get removed from players below.
            allStages.add(e.stageName());
            if (!active.contains(e.id())) continue;
            activeStages.add(e.stageName());
            switch (e.world().weather()) {
                case "clear" -> {
                    // Weather is set only when it differs, so its duration is not reset every
                    // second. With conflicting events, the last one in book order wins.
                    if (overworld.isRaining()) overworld.setWeatherParameters(6000, 0, false, false);
                }
                case "rain" -> {
                    // Rain is also reapplied while thundering, which ends the thunder.
                    if (!overworld.isRaining() || overworld.isThundering()) {
                        overworld.setWeatherParameters(0, 6000, true, false);
                    }
                }
                case "thunder" -> {
                    if (!overworld.isThundering()) overworld.setWeatherParameters(0, 6000, true, true);
                }
                default -> {}
            }
        }

        // Stages + effects, per player.
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            PlayerProgress progress = QuestEngine.progress(p);
            boolean changed = false;
            for (String st : allStages) {
                // add and remove return true only when they change the set. Progress is marked
                // dirty only on a real change.
                changed |= activeStages.contains(st) ? progress.stages.add(st) : progress.stages.remove(st);
            }
            if (changed) QuestEngine.markDirty(server, p.getUUID());

            // Refresh effects for anything currently active.
            for (EventDef e : book.events) {
                if (!active.contains(e.id())) continue;
                for (String eff : e.world().effects()) {
                    Effect ef = effect(eff);
                    if (ef != null) {
                        // 260 ticks outlasts the 20-tick update interval, so refreshed effects
                        // never lapse between updates.
                        p.addEffect(new MobEffectInstance(ef.holder(), EFFECT_TICKS, ef.amplifier(), true, false, true));
                    }
                }
            }
        }
    }

    private record Effect(Holder<MobEffect> holder, int amplifier) {}

    /** Parse {@code namespace:effect*level} (level optional, default 1). */
    @Nullable
    private static Effect effect(String spec) {
        // For example, "minecraft:speed*2" is level 2, amplifier 1. A level below 1 clamps to 1,
        // and an unparsable level falls back to 1.
        String[] parts = spec.trim().split("\\*", 2);
        ResourceLocation id = ResourceLocation.tryParse(parts[0]);
        if (id == null) return null;
        int level = 1;
        if (parts.length > 1) {
            try {
                level = Math.max(1, Integer.parseInt(parts[1].trim()));
            } catch (NumberFormatException ignored) {}
        }
        final int amp = level - 1;
        // Unknown effect ids yield null and are skipped by callers.
        return BuiltInRegistries.MOB_EFFECT.getHolder(id)
            .map(h -> new Effect(h, amp))
            .orElse(null);
    }

    // ---- edges --------------------------------------------------------------------------

    private static void started(MinecraftServer server, EventDef e) {
        announce(server, e, true);
        commands(server, e.announce().startCommand());
    }

    private static void ended(MinecraftServer server, EventDef e) {
        announce(server, e, false);
        // Strip the effects this event granted.
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            for (String eff : e.world().effects()) {
                Effect ef = effect(eff);
                // This also strips effects that a still-running event grants. apply runs later in
                // the same update and restores them.
                if (ef != null) p.removeEffect(ef.holder());
            }
        }
        if ("rain".equals(e.world().weather()) || "thunder".equals(e.world().weather())) {
            // Rain is cleared for 12000 ticks after a rain or thunder event ends.
            server.overworld().setWeatherParameters(12000, 0, false, false);
        }
        commands(server, e.announce().endCommand());
    }

    private static void announce(MinecraftServer server, EventDef e, boolean start) {
        EventDef.Announce a = e.announce();
        EventDef.Display d = a.display();
        String custom = start ? a.startMessage() : a.endMessage();
        int color = start ? d.color() : d.endColor();

        // Re-format per player so {player} becomes their name; a blank message
        // falls back to the translated started/ended subtitle.
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            Component line = custom.isBlank()
                ? Component.translatable(start ? "velvevo.event.started_sub" : "velvevo.event.ended_sub")
                : formatted(custom, p);

            if (a.title()) {
                PacketDistributor.sendToPlayer(p, new Payloads.EventAnnounce(
                    formatted(e.name(), p),
                    line,
                    color,
                    d.scale(),
                    d.seconds(),
                    d.position(),
                    start ? d.sound() : ""
                ));
            }
            // Chat is used when the title is off, so every announcement reaches the player
            // somehow.
            if (d.chat() || !a.title()) {
                Component name = formatted(e.name(), p).copy().withColor(color);
                // Reuse the custom text when there is one, otherwise wrap the
                // event name in the matching phrase.
                p.sendSystemMessage(custom.isBlank()
                    ? Component.translatable(start ? "velvevo.event.started" : "velvevo.event.ended", name)
                    : line.copy().withStyle(s -> s.withColor(color)));
            }
        }
    }

    /** Build a styled chat line: literal text, {player}, and &6/&l/&r style codes → §. */
    public static Component formatted(String text, @Nullable net.minecraft.server.level.ServerPlayer player) {
        // {player} is replaced before style codes are converted. With a null player it is left as
        // is.
        String s = player == null ? text : text.replace("{player}", player.getGameProfile().getName());
        // For example, "&6Gold" becomes "§6Gold". Only 0-9, a-f and k-o, plus r, in either case,
        // are converted.
        return Component.literal(s.replaceAll("&([0-9a-fk-orA-FK-OR])", "§$1"));
    }

    /** Run event commands at op level 4, output muffled. */
    private static void commands(MinecraftServer server, String all) {
        if (all.isBlank()) return;
        var source = server.createCommandSourceStack().withPermission(4).withSuppressedOutput();
        // Splitting on ";" means a single command cannot contain a semicolon.
        for (String raw : all.split(";")) {
            // A leading slash is conventional but not needed.
            String cmd = raw.trim();
            if (cmd.startsWith("/")) cmd = cmd.substring(1);
            if (cmd.isBlank()) continue;
            if (cmd.contains("{player}")) {
                // Per-player: run the command once for each online player.
                for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                    server.getCommands().performPrefixedCommand(source, cmd.replace("{player}", p.getGameProfile().getName()));
                }
            } else {
                server.getCommands().performPrefixedCommand(source, cmd);
            }
        }
    }

    // ---- manual control -----------------------------------------------------------------

    /**
     * Force an event on for its normal duration, as if it had just been triggered.
     * Returns false if the id is unknown or the event is disabled.
     */
    public static boolean start(MinecraftServer server, String id) {
        EventDef e = QuestEngine.book().event(id);
        if (e == null || !e.enabled()) return false;
        EventData data = EventData.get(server);
        long now = server.overworld().getGameTime();
        // Clearing suppression lets start override an earlier stop.
        data.suppressedUntil.remove(id);
        data.forcedUntil.put(id, now + e.schedule().durationTicks());
        data.setDirty();
        // Edges fire now rather than at the next once-a-second update. syncAll follows because
        // update syncs only every 100 ticks.
        update(server);
        syncAll(server);
        return true;
    }

    /**
     * Stop the rest of an event's run (and, for a scheduled event, the remainder of
     * its window). Returns false only if the id is unknown.
     */
    public static boolean stop(MinecraftServer server, String id) {
        EventDef e = QuestEngine.book().event(id);
        if (e == null) return false;
        EventData data = EventData.get(server);
        long now = server.overworld().getGameTime();
        data.forcedUntil.remove(id);
        // Suppression lasts only until the current window ends. With no window open, only the
        // forcing is cleared.
        if (e.schedule().scheduled(now)) data.suppressedUntil.put(id, e.schedule().scheduledEnd(now));
        data.setDirty();
        update(server);
        syncAll(server);
        return true;
    }

    // ---- sync to clients ----------------------------------------------------------------

    /** Build the current status: absolute end for active events, next start for idle intervals. */
    public static Payloads.EventStatus status(MinecraftServer server) {
        EventData data = EventData.get(server);
        long now = server.overworld().getGameTime();
        Map<String, Long> ends = new HashMap<>();
        Map<String, Long> next = new HashMap<>();
        // Main book plus any draft events not yet in it.
        List<EventDef> all = new ArrayList<>(QuestEngine.book().events);
        for (EventDef d : QuestEngine.draft().events) {
            // Draft events whose id is already in the book are skipped, so the book's version
            // wins.
            if (QuestEngine.book().event(d.id()) == null) all.add(d);
        }
        for (EventDef e : all) {
            EventDef.Schedule s = e.schedule();
            if (active.contains(e.id())) {
                // The end is the later of the forced end and the window end. It stays 0 when
                // neither applies.
                long end = data.forcedUntil.getOrDefault(e.id(), 0L);
                if (s.scheduled(now)) end = Math.max(end, s.scheduledEnd(now));
                ends.put(e.id(), end);
            } else if (e.enabled() && "interval".equals(s.type())) {
                // Counting from the end of any suppression, a stopped interval event reports its
                // real next start.
                long from = Math.max(now, data.suppressedUntil.getOrDefault(e.id(), 0L));
                next.put(e.id(), s.scheduled(from) ? from : s.nextStart(from));
            }
        }
        return new Payloads.EventStatus(now, ends, next);
    }

    public static void syncAll(MinecraftServer server) {
        Payloads.EventStatus payload = status(server);
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            PacketDistributor.sendToPlayer(p, payload);
        }
    }

    public static void sync(ServerPlayer player) {
        PacketDistributor.sendToPlayer(player, status(player.server));
    }
}
