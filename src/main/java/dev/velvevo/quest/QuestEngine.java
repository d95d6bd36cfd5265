package dev.velvevo.quest;

import dev.velvevo.EditModes;
import dev.velvevo.network.Payloads;
import dev.velvevo.npc.NpcJobs;
import dev.velvevo.progress.PlayerProgress;
import dev.velvevo.progress.ProgressData;
import dev.velvevo.quest.npc.NpcDef;
import dev.velvevo.quest.reward.ChemicalReward;
import dev.velvevo.quest.reward.CobblemonReward;
import dev.velvevo.quest.reward.CommandReward;
import dev.velvevo.quest.reward.CraftLimitReward;
import dev.velvevo.quest.reward.EffectReward;
import dev.velvevo.quest.reward.EnergyReward;
import dev.velvevo.quest.reward.EventReward;
import dev.velvevo.quest.reward.FluidReward;
import dev.velvevo.quest.reward.ItemReward;
import dev.velvevo.quest.reward.Reward;
import dev.velvevo.quest.reward.StageReward;
import dev.velvevo.quest.reward.StressReward;
import dev.velvevo.quest.reward.TerritoryReward;
import dev.velvevo.quest.reward.TokenReward;
import dev.velvevo.quest.reward.TreasureReward;
import dev.velvevo.quest.reward.XpReward;
import dev.velvevo.quest.task.AdvancementTask;
import dev.velvevo.quest.task.BiomeTask;
import dev.velvevo.quest.task.CheckmarkTask;
import dev.velvevo.quest.task.CraftTask;
import dev.velvevo.quest.task.DayTimeTask;
import dev.velvevo.quest.task.DimensionTask;
import dev.velvevo.quest.task.EffectTask;
import dev.velvevo.quest.task.EnergyTask;
import dev.velvevo.quest.task.GameDayTask;
import dev.velvevo.quest.task.ItemFilter;
import dev.velvevo.quest.task.ItemTask;
import dev.velvevo.quest.task.KillTask;
import dev.velvevo.quest.task.MineTask;
import dev.velvevo.quest.task.PlaceTask;
import dev.velvevo.quest.task.PokemonTask;
import dev.velvevo.quest.task.PortTask;
import dev.velvevo.quest.task.SoundTask;
import dev.velvevo.quest.task.StageTask;
import dev.velvevo.quest.task.StressTask;
import dev.velvevo.quest.task.StructureTask;
import dev.velvevo.quest.task.TalkTask;
import dev.velvevo.quest.task.Task;
import dev.velvevo.quest.task.TravelTask;
import dev.velvevo.quest.task.UseItemTask;
import dev.velvevo.quest.task.XpLevelTask;
import dev.velvevo.registry.ModComponents;
import dev.velvevo.registry.ModItems;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * The quest runtime. Holds the loaded {@link QuestBook}, drives completion
 * checks, and guarantees rewards cannot be claimed twice.
 */
public final class QuestEngine {
    private QuestEngine() {}

    /** The live book — what players are playing against. */
    private static QuestBook book = QuestBook.empty();

    /** The edit draft — what the editor works on until explicitly saved. */
    private static QuestBook draft = QuestBook.empty();

    /** Draft has edits that haven't been persisted. */
    private static boolean draftDirty;

    @Nullable private static MinecraftServer server;

    public static QuestBook book() {
        return book;
    }

    public static QuestBook draft() {
        return draft;
    }

    public static boolean isDraftDirty() {
        return draftDirty;
    }

    // ─── Lifecycle ─────────────────────────────────────────────────────────

    public static void onServerStarting(MinecraftServer srv) {
        server = srv;
        book = QuestStorage.load(srv.registryAccess());
        // The draft is a separate copy, so editing never touches the live book.
        draft = book.copy();
        draftDirty = false;
    }

    public static void onServerStopped() {
        server = null;
        book = QuestBook.empty();
        draft = QuestBook.empty();
        draftDirty = false;
        dirtyPlayers.clear();
    }

    /** Re-reads the book from disk and resyncs everyone. */
    public static void reload() {
        // Does nothing before the server starts or after it stops.
        if (server == null) return;
        book = QuestStorage.load(server.registryAccess());
        draft = book.copy();
        draftDirty = false;
        publish();
    }

    // ─── Draft editing ─────────────────────────────────────────────────────

    /**
     * Called after every draft mutation. Syncs the draft to every player in
     * edit mode and marks the draft dirty.
     */
    public static void draftChanged() {
        // The draft may reference new sound events (or none anymore); rebuild
        // the watch-set out of band rather than trusting which verb ran.
        invalidateWatchedSounds();
        if (server == null) return;
        draftDirty = true;
        // Everyone in edit mode mirrors the same draft — not just the verb's
        // executor — so a second editor never opens onto the old book.
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (EditModes.isActive(p)) {
                // Each editor receives its own copy of the draft.
                net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(
                        p, new Payloads.SyncBook(draft.copy()));
            }
        }
        EditModes.broadcastState(server);
    }

    /** Persists the draft as the new book and resyncs everyone. */
    public static void saveDraft() {
        if (server == null) return;
        // Another copy is taken so that edits made after the save stay out of the live book.
        book = draft.copy();
        QuestStorage.save(book, server.registryAccess());
        draftDirty = false;
        publish();
    }

    /** Throws away edits and snaps back to the saved book. */
    public static void discardDraft() {
        if (server == null) return;
        draft = book.copy();
        draftDirty = false;
        publish();
    }

    /**
     * Pushes the right book (live or draft — each player receives their own
     * view) plus fresh progress to everyone online.
     */
    private static void publish() {
        if (server == null) return;
        // Every player receives the book before any progress is re-evaluated.
        for (ServerPlayer p : server.getPlayerList().getPlayers()) sendBookTo(p);
        for (ServerPlayer p : server.getPlayerList().getPlayers()) refresh(p);
        EditModes.broadcastState(server);
    }

    /** The player's effective book — draft while editing, live otherwise. */
    public static QuestBook bookFor(ServerPlayer player) {
        return EditModes.isActive(player) ? draft : book;
    }

    public static void sendBookTo(ServerPlayer player) {
        QuestBook b = EditModes.isActive(player) ? draft : book;
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(
                player, new Payloads.SyncBook(b.copy()));
    }

    /** Full sync for a joining player: book + their progress + current time. */
    public static void onPlayerJoin(ServerPlayer player) {
        // Progress is sent straight away here instead of waiting for the next tick's flush.
        sendTime(player);
        sendBookTo(player);
        refresh(player);
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(
                player, new Payloads.SyncProgress(progress(player).copy()));
    }

    /**
     * Books show a live completion percentage, updated in inventories as
     * quests fall. Written only when the value changes.
     */
    public static void updateQuestBooks(ServerPlayer player) {
        int percent = percent(player);
        net.minecraft.world.entity.player.Inventory inv = player.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (s.is(ModItems.QUEST_BOOK.get())
                    && s.getOrDefault(ModComponents.BOOK_PROGRESS.get(), 0) != percent) {
                s.set(ModComponents.BOOK_PROGRESS.get(), percent);
            }
        }
    }

    /** Completed quests of the player's book in whole percent. */
    public static int percent(ServerPlayer player) {
        int total = 0, done = 0;
        PlayerProgress progress = progress(player);
        for (Quest q : bookFor(player).allQuests()) {
            total++;
            if (progress.isCompleted(q.id())) done++;
        }
        // The percentage is floored. For example, 2 of 3 quests shows 66. An empty book shows 0
        // rather than dividing by zero.
        return total == 0 ? 0 : (int) Math.floor(done * 100.0 / total);
    }

    /** Per tick: once-a-second player sweep, time resync every 5 s, dirty progress flush. */
    public static void onServerTick(MinecraftServer srv) {
        // Once every 20 ticks. Timed stages are applied before refresh so StageTask polling sees
        // them in the same sweep. energySecond reads the FE summed over those 20 ticks.
        if (srv.getTickCount() % 20 == 0) {
            ShopEngine.tick(srv);
            for (ServerPlayer p : srv.getPlayerList().getPlayers()) {
                applyTimedStages(p);
                dev.velvevo.recipe.DimensionRules.checkPlayer(p);
                refresh(p); // catches dimension/stage changes that don't fire an event
                energySecond(p);
                effectSecond(p);
                flushTravel(p);
                updateQuestBooks(p);
                dev.velvevo.recipe.ItemRules.checkArmor(p);
                dev.velvevo.content.Achievements.checkQuests(p);
            }
        }
        if (srv.getTickCount() % 100 == 0) for (ServerPlayer p : srv.getPlayerList().getPlayers()) {
            // Every 100 ticks, which is 5 seconds.
            sendTime(p); // server/client drift correction for time tasks
        }
        // Offline players are dropped from the queue without a send. Their data was already marked
        // for saving in markDirty.
        if (!dirtyPlayers.isEmpty()) {
            for (UUID id : dirtyPlayers) {
                ServerPlayer p = srv.getPlayerList().getPlayer(id);
                if (p != null) net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(
                        p, new Payloads.SyncProgress(progress(p).copy()));
            }
            dirtyPlayers.clear();
        }
    }

    /**
     * Grants — and revokes — timed stages: a timed stage flips on when its
     * condition holds and off once its end condition is reached, so phases
     * move players on instead of only ever opening.
     */
    private static void applyTimedStages(ServerPlayer player) {
        // Timed stages always come from the live book, even for players in edit mode.
        if (book.timedStages.isEmpty()) return;
        PlayerProgress progress = progress(player);
        TimeContext ctx = context(player);
        for (TimedStage ts : book.timedStages) {
            if (ts.stage().isBlank()) continue;
            if (ts.active(ctx)) {
                // add returns true only for a new stage, so the message and sync happen once.
                // Revoking needs an until condition that has been reached, otherwise a granted
                // stage stays.
                if (progress.stages.add(ts.stage())) {
                    player.displayClientMessage(Component.translatable("velvevo.stage.unlocked", ts.stage()), false);
                    markDirty(player);
                }
            } else if (!ts.until().isNone() && ts.until().reached(ctx)
                    && progress.stages.remove(ts.stage())) {
                player.displayClientMessage(Component.translatable("velvevo.stage.expired", ts.stage()), false);
                markDirty(player);
            }
        }
    }

    /** Sends play time to one player (used at join + periodic drift fix). */
    public static void sendTime(ServerPlayer player) {
        TimeContext ctx = context(player);
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(
                player, new Payloads.TimeSync(ctx.playTicks()));
    }

    // ─── Progress access ───────────────────────────────────────────────────

    public static PlayerProgress progress(MinecraftServer server, UUID player) {
        return ProgressData.get(server).get(player);
    }

    public static void markDirty(MinecraftServer server, UUID player) {
        dirtyPlayers.add(player);
        ProgressData.get(server).setDirty();
    }

    public static PlayerProgress progress(ServerPlayer player) {
        return ProgressData.get(player.server).get(player.getUUID());
    }

    // ─── Availability ──────────────────────────────────────────────────────

    /** All dependencies that still exist in the book are completed. */
    public static boolean dependenciesDone(QuestBook book, PlayerProgress progress, Quest quest) {
        for (String dep : quest.dependencies()) {
            // A dependency is checked only while that quest still exists.
            if (book.quest(dep) == null) continue; // deleted dep never locks
            if (!progress.isCompleted(dep)) return false;
        }
        return true;
    }

    /** Available = chapter unlocked + dependencies met + unlock condition reached. */
    public static boolean isAvailable(QuestBook book, PlayerProgress progress, Quest quest, TimeContext ctx) {
        Chapter chapter = book.chapterOf(quest.id());
        // A quest outside any chapter has no chapter gate.
        if (chapter != null && !chapter.isUnlocked(book, progress)) return false;
        return dependenciesDone(book, progress, quest) && quest.unlock().reached(ctx);
    }

    public static TimeContext context(ServerPlayer player) {
        long playTicks = player.getStats().getValue(net.minecraft.stats.Stats.CUSTOM
                .get(net.minecraft.stats.Stats.PLAY_TIME));
        // Day time always comes from the overworld, whatever dimension the player is in. Play time
        // is the PLAY_TIME stat, in ticks.
        return new TimeContext(player.server.overworld().getDayTime(), playTicks);
    }

    // ─── Progress updates (called from quest task events in Mods) ──────────

    /** A run's work is all facts; the claim is the separate decision. */
    public static boolean isTaskDone(PlayerProgress progress, Quest quest, Task task) {
        // A finished run counts every one of its tasks as done, whatever their stored values.
        return progress.isRunDone(quest.id())
                || progress.taskProgress(quest.id(), task.id()) >= task.target();
    }

    /** Queues the player's progress for sync and marks the saved data dirty. */
    public static void markDirty(ServerPlayer player) {
        dirtyPlayers.add(player.getUUID());
        ProgressData.get(player.server).setDirty();
    }

    /**
     * Re-evaluates every available quest for this player and completes any that
     * are now fully satisfied. Called on login, on relevant events, and
     * periodically.
     */
    public static void refresh(ServerPlayer player) {
        PlayerProgress progress = progress(player);
        boolean changed = true;
        int guard = 0;
        // Completing a quest can make its dependents available, so the sweep repeats until a full
        // pass completes nothing. The guard caps a chain of cascading completions at 64 passes.
        while (changed && guard++ < 64) {
            changed = false;
            for (Quest quest : book.allQuests()) {
                if (progress.isRunDone(quest.id())) continue;
                if (!isAvailable(book, progress, quest, context(player))) continue;

                // Poll passive tasks for current value.
                for (Task task : quest.tasks()) {
                    if (!quest.taskOpen(progress, task, dev.velvevo.event.EventEngine::isActive)) continue;
                    long value = passiveProgress(player, task, progress.taskProgress(quest.id(), task.id()));
                    // A negative value means "leave the stored value alone". Any other value is
                    // written capped at the target, and the player is queued for a sync.
                    if (value >= 0 && value != progress.taskProgress(quest.id(), task.id())) {
                        progress.setTaskProgress(quest.id(), task.id(), Math.min(value, task.target()));
                        markDirty(player);
                    }
                }

                boolean done = quest.tasks().stream().allMatch(t -> isTaskDone(progress, quest, t));
                if (done) {
                    complete(player, progress, quest);
                    changed = true; // may unlock dependents; re-run
                }
            }
        }

        // NPC-offered job tasks advance from the same passive world state —
        // taking a bounty doesn't change what gets counted.
        for (NpcJobs.Tracked tr : NpcJobs.tracked(player)) {
            long cur = progress.taskProgress(tr.key(), tr.task().id());
            long value = passiveProgress(player, tr.task(), cur);
            // The capped value is what gets compared here, so a job already at its target is not
            // rewritten every sweep when the live value runs past it.
            if (value >= 0 && Math.min(value, tr.task().target()) != cur) {
                progress.setTaskProgress(tr.key(), tr.task().id(), Math.min(value, tr.task().target()));
                markDirty(player);
            }
        }
    }

    /**
     * Current progress for passive (poll-able) task types, or -1 if the task
     * is event-driven. Event-driven tasks advance via {@link #increment}.
     */
    private static long passiveProgress(ServerPlayer player, Task task, long current) {
        // The live count goes down as well as up. Holding 10 of a target of 16 gives 10, and
        // dropping 4 of them gives 6.
        if (task instanceof ItemTask it && !it.consume()) {
            // Counted, not consumed: current holdings is the only right answer.
            return countItems(player.getInventory(), it);
        }
        if (task instanceof AdvancementTask at) {
            var holder = player.server.getAdvancements().get(at.advancement());
            return holder != null && player.getAdvancements().getOrStartProgress(holder).isDone() ? 1 : 0;
        }
        if (task instanceof DimensionTask dt) {
            // Returning -1 outside the dimension keeps an earlier visit counted.
            return player.level().dimension().location().equals(dt.dimension()) ? 1 : -1;
        }
        if (task instanceof BiomeTask bt) {
            // A biome is a data point under the player's feet, not something
            // anything fires when a chunk loads — so it can only ever be seen
            // by asking where the player actually is.
            net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> biome =
                    player.level().getBiome(player.blockPosition());
            return ItemFilter.matchesHolder(biome, net.minecraft.core.registries.Registries.BIOME, bt.biome())
                    ? 1 : -1;
        }
        if (task instanceof StructureTask st) {
            // -1 outside leaves the value alone, so a visit once counted stays counted.
            return isInStructure(player, st.structure()) ? 1 : -1;
        }
        if (task instanceof XpLevelTask xt) {
            // A high-water mark: spending XP never un-earns the climb.
            return player.experienceLevel > current ? player.experienceLevel : -1;
        }
        if (task instanceof GameDayTask gt) {
            TimeContext ctx = context(player);
            long day = gt.playtime() ? ctx.playDay() : ctx.worldDay();
            // Uses the same high-water rule as XP, counted in play days or world days.
            return day > current ? day : -1;
        }
        if (task instanceof StageTask st) {
            return progress(player).stages.contains(st.stage()) ? 1 : -1;
        }
        if (task instanceof DayTimeTask dt) {
            return dt.matches(context(player).timeOfDay()) ? 1 : -1;
        }
        // -1 covers every event-driven type, and also consuming item tasks, which advance only
        // through submit.
        return -1;
    }

    /** "is the player standing inside that structure" — id, or #tag. */
    private static boolean isInStructure(ServerPlayer player, String target) {
        net.minecraft.server.level.ServerLevel level = player.serverLevel();
        net.minecraft.core.Registry<net.minecraft.world.level.levelgen.structure.Structure> registry =
                level.registryAccess().registryOrThrow(net.minecraft.core.registries.Registries.STRUCTURE);
        try {
            // A leading "#" names a structure tag, and anything else names a single structure. An
            // unparseable id, or any exception during the lookup, counts as not inside.
            if (target.startsWith("#")) {
                net.minecraft.resources.ResourceLocation rl =
                        net.minecraft.resources.ResourceLocation.tryParse(target.substring(1));
                return rl != null && level.structureManager().getStructureWithPieceAt(player.blockPosition(),
                        net.minecraft.tags.TagKey.create(
                                net.minecraft.core.registries.Registries.STRUCTURE, rl)).isValid();
            }
            net.minecraft.resources.ResourceLocation rl =
                    net.minecraft.resources.ResourceLocation.tryParse(target);
            net.minecraft.world.level.levelgen.structure.Structure s = rl == null ? null : registry.get(rl);
            return s != null && level.structureManager().getStructureWithPieceAt(player.blockPosition(), s)
                    .isValid();
        } catch (Exception e) {
            return false;
        }
    }

    /** Live count of matching items, for passive item tasks. */
    private static long countItems(net.minecraft.world.entity.player.Inventory inv, ItemTask task) {
        long count = 0;
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (task.matches(s)) count += s.getCount();
        }
        return count;
    }

    // ─── Internal ──────────────────────────────────────────────────────────

    /**
     * A run's work is done. Bumps the run count; repeatable quests with runs
     * left restart here.
     */
    private static void finishRun(ServerPlayer player, PlayerProgress progress, Quest quest) {
        int runs = progress.runs.merge(quest.id(), 1, Integer::sum);
        // A repeat of 0 means unlimited. With a repeat of 3, runs 1 and 2 restart and run 3 ends
        // the quest. The message shows runs + 1 as the number of the run now starting.
        if (quest.repeatable() && (quest.repeat() == 0 || runs < quest.repeat())) {
            progress.restartRun(quest.id());
            player.displayClientMessage(Component.translatable(
                    quest.repeat() == 0 ? "velvevo.quest.restarted_unlimited" : "velvevo.quest.restarted",
                    Component.literal(quest.title()), runs + 1, quest.repeat()), false);
        }
    }

    private static void complete(ServerPlayer player, PlayerProgress progress, Quest quest) {
        // This must be recorded before the chapter check below, so isComplete counts this quest.
        progress.completed.add(quest.id());
        dev.velvevo.content.Achievements.onQuestCompleted(player, quest.id());
        boolean noRewards = quest.rewards().isEmpty();
        // Auto-claim quests with no rewards; the rest wait for the player to
        // press Reward in the book.
        if (noRewards) progress.claimed.add(quest.id());
        markDirty(player);
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(
                player, new Payloads.QuestCompleted(quest.id()));
        player.level().playSound(null, player.blockPosition(), net.minecraft.sounds.SoundEvents
                .PLAYER_LEVELUP, net.minecraft.sounds.SoundSource.PLAYERS, 0.6f, 1.2f);

        // Completing the chapter's last quest announces the chapter itself.
        Chapter chapter = book.chapterOf(quest.id());
        if (chapter != null && chapter.isComplete(progress)) {
            // A chapter with no rewards is marked claimed under its reward key straight away, so a
            // bulk claim never lists it.
            if (chapter.rewards.isEmpty()) progress.claimed.add(chapter.rewardKey());
            net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(
                    player, new Payloads.QuestCompleted(chapter.rewardKey()));
            player.level().playSound(null, player.blockPosition(),
                    net.minecraft.sounds.SoundEvents.UI_TOAST_CHALLENGE_COMPLETE,
                    net.minecraft.sounds.SoundSource.PLAYERS, 0.7f, 1.0f);
        }
        // A quest with rewards is only complete here. Its run count and any restart wait until the
        // rewards are claimed. The chapter check runs before this point.
        if (noRewards) finishRun(player, progress, quest);
    }

    /** All RUNNABLE quests this event should advance. */
    private static void increment(ServerPlayer player, java.util.function.Predicate<Task> matcher, long amount) {
        PlayerProgress progress = progress(player);
        boolean any = false;
        for (Quest quest : book.allQuests()) {
            if (progress.isRunDone(quest.id())) continue;
            if (!isAvailable(book, progress, quest, context(player))) continue;
            for (Task task : quest.tasks()) {
                if (matcher.test(task) && quest.taskOpen(progress, task, dev.velvevo.event.EventEngine::isActive)) {
                    long cur = progress.taskProgress(quest.id(), task.id());
                    if (cur < task.target()) {
                        progress.setTaskProgress(quest.id(), task.id(), Math.min(task.target(), cur + amount));
                        any = true;
                    }
                }
            }
        }
        // …and the jobs NPCs have put out, on whoever took them.
        for (NpcJobs.Tracked tr : NpcJobs.tracked(player)) {
            if (!matcher.test(tr.task())) continue;
            long cur = progress.taskProgress(tr.key(), tr.task().id());
            if (cur < tr.task().target()) {
                progress.setTaskProgress(tr.key(), tr.task().id(), Math.min(tr.task().target(), cur + amount));
                any = true;
            }
        }
        if (any) {
            markDirty(player);
            // Multi-task quests finish only through refresh's all-tasks check.
            refresh(player); // an increment can complete a multi-task quest
        }
    }

    // ─── Event-driven progress (wired from cross-mod event handlers) ───────

    public static void onCraft(ServerPlayer player, ItemStack crafted) {
        if (crafted.isEmpty()) return;
        increment(player, t -> t instanceof CraftTask ct && ct.matches(crafted), crafted.getCount());
    }

    public static void onMine(ServerPlayer player, net.minecraft.world.level.block.state.BlockState state) {
        net.minecraft.core.Holder<net.minecraft.world.level.block.Block> holder = state.getBlockHolder();
        increment(player, t -> t instanceof MineTask mt && mt.matchesBlock(holder), 1);
    }

    // ─── sound_played: sounds only SURFACE once someone asks to hear them ──

    /**
     * The set of sound ids any quest/job listens for, recomputed off the hot
     * path, so a sound nobody listens for costs one set lookup.
     */
    private static volatile java.util.Set<String> watchedSounds = java.util.Set.of();
    private static long watchedAt = Long.MIN_VALUE;
    /** Debounce: sound id → world tick we last counted it for this player. */
    private static final Map<UUID, Map<String, Long>> HEARD = new HashMap<>();

    /** Re-gathers the watch-set (call after the book reloads). */
    public static void invalidateWatchedSounds() { watchedAt = Long.MIN_VALUE; }

    private static void refreshWatched(net.minecraft.server.MinecraftServer srv) {
        long now = srv.getTickCount();
        // A rebuild happens at most once per 40 ticks. A cleared stamp forces one. So does a tick
        // count below the stamp, as after the server restarts its counter.
        if (watchedAt != Long.MIN_VALUE && (now >= watchedAt && now - watchedAt < 40)) return;
        watchedAt = now;
        java.util.Set<String> out = new java.util.HashSet<>();
        // The draft is scanned too, so sounds used only by a quest being edited are still heard.
        for (QuestBook b : new QuestBook[] { book, draft }) {
            if (b == null) continue;
            for (Quest q : b.allQuests())
                for (Task t : q.tasks())
                    if (t instanceof SoundTask st) out.add(st.sound());
            // NPC jobs can listen for sounds too.
            for (NpcDef n : b.npcs)
                for (NpcDef.Job j : n.jobs())
                    for (Task t : j.tasks())
                        if (t instanceof SoundTask st) out.add(st.sound());
        }
        // The new set replaces the old one whole. Readers see either the old set or the new one,
        // never one half built.
        watchedSounds = out;
    }

    /**
     * You heard the {@code sound} within earshot of {@code pos} (your own
     * work always counts). To keep looping sounds from farming ticks, the
     * same sound only counts once per second per player; the tick still advances.
     */
    public static void onWorldSound(net.minecraft.server.level.ServerLevel level,
                                    net.minecraft.world.phys.Vec3 pos, String sound, float volume,
                                    @Nullable ServerPlayer self) {
        net.minecraft.server.MinecraftServer srv = level.getServer();
        refreshWatched(srv);
        if (!watchedSounds.contains(sound)) return;
        // The hearing radius scales with volume but never drops below 16 blocks. A volume of 3
        // gives 48 blocks. The check uses squared distances.
        double range = Math.max(16.0, 16.0 * volume); // vanilla attenuation distance
        long now = srv.getTickCount();
        List<ServerPlayer> hearers = new java.util.ArrayList<>(level.players());
        // The acting player is added even when not in the list, and line 589 exempts them from the
        // distance check.
        if (self != null && !hearers.contains(self)) hearers.add(self);
        for (ServerPlayer p : hearers) {
            if (p != self && p.distanceToSqr(pos) > range * range) continue;
            // The put always stores this tick, even when the hit is then skipped. A sound replayed
            // faster than the cooldown therefore counts only once. For example, hits at ticks 0,
            // 10 and 20 count only at 0, because each later hit is measured against the previous
            // hit and not the last counted one.
            Long last = HEARD.computeIfAbsent(p.getUUID(), k -> new HashMap<>()).put(sound, now);
            if (last != null && now - last < SOUND_COOLDOWN_TICKS) continue;
            increment(p, t -> t instanceof SoundTask st && st.sound().equals(sound), 1);
        }
    }

    /**
     * 20 ticks, which is one second.
     */
    public static final int SOUND_COOLDOWN_TICKS = 20;

    public static void onPlace(ServerPlayer player, net.minecraft.world.level.block.state.BlockState state) {
        net.minecraft.core.Holder<net.minecraft.world.level.block.Block> holder = state.getBlockHolder();
        increment(player, t -> t instanceof PlaceTask pt && pt.matchesBlock(holder), 1);
    }

    /** A Pokémon event; "level" sets a high-water mark, other actions count once. */
    public static void onPokemon(ServerPlayer player, String action, String species,
                                 java.util.List<String> types, boolean shiny, int level) {
        java.util.function.Predicate<Task> matcher = t -> t instanceof PokemonTask pt
                && pt.action().equals(action) && pt.matches(species, types, shiny);
        if ("level".equals(action)) {
            atLeast(player, matcher, level);
        } else {
            increment(player, matcher, 1);
        }
    }

    /**
     * Travel from vanilla distance stats: centimetres summed per player and
     * travel mode (plus "any"); {@link #flushTravel} banks whole blocks onto
     * the tasks and keeps the sub-block remainder for next time.
     */
    private static final Map<UUID, Map<String, Long>> TRAVEL_CM = new HashMap<>();

    /** Routes item-use stats and distance stats (centimetres) into progress. */
    public static void onStat(ServerPlayer player, net.minecraft.stats.Stat<?> stat, int amount) {
      if (stat.getType() == net.minecraft.stats.Stats.ITEM_USED
                && stat.getValue() instanceof net.minecraft.world.item.Item item) {
            ItemStack used = new ItemStack(item);
            increment(player, t -> t instanceof UseItemTask ut && ut.matches(used), amount);
        } else if (stat.getType() == net.minecraft.stats.Stats.CUSTOM
                && stat.getValue() instanceof net.minecraft.resources.ResourceLocation rl) {
            String mode = travelMode(player, rl);
            // A stat with no travel mode is not counted at all, not even in the any bucket.
            if (mode == null) return;
            Map<String, Long> m = TRAVEL_CM.computeIfAbsent(player.getUUID(), k -> new HashMap<>());
            // One stat feeds several buckets. For example, 250 cm of sprinting adds 250 to sprint,
            // to walk and to any.
            m.merge(mode, (long) amount, Long::sum);
            // Sprint is walking; the any-bucket is simply everywhere you went.
            if (mode.equals("sprint")) m.merge("walk", (long) amount, Long::sum);
            m.merge("any", (long) amount, Long::sum);
        }
    }

    /** The travel mode a vanilla distance stat falls into, if we use it. */
    private static @Nullable String travelMode(ServerPlayer player, net.minecraft.resources.ResourceLocation stat) {
        if (stat.equals(net.minecraft.stats.Stats.WALK_ONE_CM)
                || stat.equals(net.minecraft.stats.Stats.CROUCH_ONE_CM)
                || stat.equals(net.minecraft.stats.Stats.WALK_ON_WATER_ONE_CM)
                || stat.equals(net.minecraft.stats.Stats.WALK_UNDER_WATER_ONE_CM)) return "walk";
        if (stat.equals(net.minecraft.stats.Stats.SPRINT_ONE_CM)) return "sprint";
        if (stat.equals(net.minecraft.stats.Stats.SWIM_ONE_CM)) return "swim";
        if (stat.equals(net.minecraft.stats.Stats.CLIMB_ONE_CM)) return "walk";
        if (stat.equals(net.minecraft.stats.Stats.AVIATE_ONE_CM)) return "elytra";
        if (stat.equals(net.minecraft.stats.Stats.FLY_ONE_CM))
            return player.getAbilities().flying ? "fly" : null; // airborne without flight doesn't count
        if (stat.equals(net.minecraft.stats.Stats.BOAT_ONE_CM)) return "boat";
        if (stat.equals(net.minecraft.stats.Stats.MINECART_ONE_CM)) return "minecart";
        if (stat.equals(net.minecraft.stats.Stats.HORSE_ONE_CM)
                || stat.equals(net.minecraft.stats.Stats.PIG_ONE_CM)
                || stat.equals(net.minecraft.stats.Stats.STRIDER_ONE_CM)) return "ride";
        return null; // any other stat is not a way to travel
    }

    /** Bank the whole blocks each player travelled since the last sweep. */
    public static void flushTravel(ServerPlayer player) {
        Map<String, Long> m = TRAVEL_CM.get(player.getUUID());
        if (m == null) return;
        for (Map.Entry<String, Long> e : m.entrySet()) {
            // Whole blocks are banked and the centimetres below 100 are carried over. For example,
            // 250 cm banks 2 blocks and keeps 50. Writing back through setValue is allowed during
            // HashMap entry iteration.
            long blocks = e.getValue() / 100;
            if (blocks <= 0) continue;
            e.setValue(e.getValue() % 100); // keep the fractions for next time
            // Copied to a local so the lambda captures a fixed value.
            String mode = e.getKey();
            increment(player, t -> t instanceof TravelTask tt && tt.mode().equals(mode), blocks);
        }
    }

    // ─── Energy accrual ────────────────────────────────────────────────────
    //
    // Energy is MEASURED by an adapter, not read by the engine — so numbers
    // arrive from outside, not from a pollable item count. The question is
    // always whether a {player, task} is open to receive them, which the
    // same availability checks answer.

    /** fe since the last energySecond(), keyed and paced per {player, task}. */
    private static final Map<UUID, Map<String, Long>> ENERGY_THIS_SECOND = new HashMap<>();

    public record EnergyTarget(String key, EnergyTask task) {}

    /** The open, unfinished energy task for this key and task id — or null. */
    public static @Nullable EnergyTask energyTarget(ServerPlayer player, String key, String taskId) {
        PlayerProgress progress = progress(player);
        EnergyTask found = null;
        // Keys starting "job:" name NPC jobs. Those skip the quest availability and taskOpen
        // checks. Any other key is a quest id in the player's own view of the book.
        if (key.startsWith("job:")) {
            for (NpcJobs.Tracked tr : NpcJobs.tracked(player))
                if (tr.key().equals(key) && tr.task().id().equals(taskId)
                        && tr.task() instanceof EnergyTask et) found = et;
        } else {
            Quest quest = bookFor(player).quest(key);
            if (quest == null || progress.isRunDone(key)
                    || !isAvailable(bookFor(player), progress, quest, context(player))) return null;
            for (Task t : quest.tasks())
                if (t.id().equals(taskId) && t instanceof EnergyTask et
                        && quest.taskOpen(progress, t, dev.velvevo.event.EventEngine::isActive)) found = et;
        }
        if (found == null) return null;
        // A finished task takes no more energy, whatever kind it is.
        if (progress.taskProgress(key, taskId) >= found.target()) return null;
        return found;
    }

    /** An open, unfinished stress task of the player's, with its current progress. */
    public record StressTarget(String questId, StressTask task, long progress) {}

    /**
     * Every open stress task the player could be running. Same "available"
     * gate everything else uses, so a locked task shows nothing.
     */
    public static List<StressTarget> stressTargets(ServerPlayer player) {
        List<StressTarget> out = new java.util.ArrayList<>();
        PlayerProgress progress = progress(player);
        QuestBook b = bookFor(player);
        for (Quest quest : b.allQuests()) {
            if (progress.isRunDone(quest.id())
                    || !isAvailable(b, progress, quest, context(player))) continue;
            for (Task t : quest.tasks())
                if (t instanceof StressTask st
                        && progress.taskProgress(quest.id(), st.id()) < st.target()
                        && quest.taskOpen(progress, t, dev.velvevo.event.EventEngine::isActive))
                    out.add(new StressTarget(quest.id(), st, progress.taskProgress(quest.id(), st.id())));
        }
        return out;
    }

    /** Resolves ONE open stress target. */
    public static @Nullable StressTarget stressTarget(ServerPlayer player, String questId, String taskId) {
        for (StressTarget t : stressTargets(player))
            if (t.questId().equals(questId) && t.task().id().equals(taskId)) return t;
        return null;
    }

    /** One passed check: banks one step of progress on the matching stress task. */
    public static void onStress(ServerPlayer player, String questId, String taskId) {
        PlayerProgress progress = progress(player);
        Quest quest = bookFor(player).quest(questId);
        if (quest == null || progress.isRunDone(questId)) return;
        // Each call banks exactly one step. Reaching the target stops further steps, and refresh
        // can then complete the quest.
        for (Task t : quest.tasks()) if (t instanceof StressTask st && st.id().equals(taskId)) {
            long cur = progress.taskProgress(questId, taskId);
            if (cur >= st.target()) return;
            progress.setTaskProgress(questId, taskId, cur + 1);
            markDirty(player); refresh(player);
        }
    }

    /** Every open energy task the player could receive to right now. */
    public static List<EnergyTarget> energyTargets(ServerPlayer player) {
        List<EnergyTarget> out = new java.util.ArrayList<>();
        PlayerProgress progress = progress(player);
        QuestBook b = bookFor(player);
        for (Quest quest : b.allQuests()) {
            if (progress.isRunDone(quest.id())
                    || !isAvailable(b, progress, quest, context(player))) continue;
            for (Task t : quest.tasks())
                if (t instanceof EnergyTask et
                        && progress.taskProgress(quest.id(), et.id()) < et.target()
                        && quest.taskOpen(progress, t, dev.velvevo.event.EventEngine::isActive))
                    out.add(new EnergyTarget(quest.id(), et));
        }
        for (NpcJobs.Tracked tr : NpcJobs.tracked(player))
            if (tr.task() instanceof EnergyTask et
                    && progress.taskProgress(tr.key(), et.id()) < et.target())
                out.add(new EnergyTarget(tr.key(), et));
        return out;
    }

    /** Energy delivered to a task: rate tasks collect it for this second, others add it directly. */
    public static void onEnergy(ServerPlayer player, String key, String taskId, long fe) {
        if (fe <= 0) return;
        EnergyTask task = energyTarget(player, key, taskId);
        if (task == null) return;

        // Rate deliveries are only summed here, per "key/taskId". Progress for them moves only in
        // energySecond.
        if (task.rate()) {
            ENERGY_THIS_SECOND.computeIfAbsent(player.getUUID(), k -> new HashMap<>())
                    .merge(key + "/" + taskId, fe, Long::sum);
            return;
        }
        PlayerProgress progress = progress(player);
        long cur = progress.taskProgress(key, taskId);
        progress.setTaskProgress(key, taskId, Math.min(task.target(), cur + fe));
        markDirty(player); refresh(player);
    }

    /** Once a second: rate tasks count seconds at or above their rate; a short second resets them. */
    public static void energySecond(ServerPlayer player) {
        // remove(), not get(), so each second starts from an empty bucket. Energy banked for a
        // task that has since closed is discarded along with it.
        Map<String, Long> second = ENERGY_THIS_SECOND.remove(player.getUUID());
        PlayerProgress progress = progress(player);
        boolean any = false;
        for (EnergyTarget t : energyTargets(player)) {
            if (!t.task().rate()) continue;
            long cur = progress.taskProgress(t.key(), t.task().id());
            double perTick = 0;
            if (second != null) perTick = second
                    .getOrDefault(t.key() + "/" + t.task().id(), 0L) / 20.0;
            // Rate tasks count consecutive good seconds. Each second's FE total is averaged over
            // 20 ticks. At an amount of 100, 2400 FE in a second gives 120 per tick and adds one.
            // 1800 FE gives 90 and drops the count back to 0. A second with no delivery also
            // resets it.
            long next = perTick >= t.task().amount() ? cur + 1 : 0;
            if (next != cur) { progress.setTaskProgress(t.key(), t.task().id(), next); any = true; }
        }
        if (any) { markDirty(player); refresh(player); }
    }

    // ─── effect accrual ────────────────────────────────────────────────────
    //
    // Not an event: a potion comes and goes, so it has to be SAMPLED, once
    // a second.

    /** Is the named effect active on the player at AT LEAST this strength? */
    public static boolean hasEffect(ServerPlayer player, String effect, int level) {
        net.minecraft.resources.ResourceLocation rl =
                net.minecraft.resources.ResourceLocation.tryParse(effect);
        if (rl == null) return false;
        net.minecraft.core.Holder.Reference<net.minecraft.world.effect.MobEffect> holder =
                net.minecraft.core.registries.BuiltInRegistries.MOB_EFFECT.getHolder(rl).orElse(null);
        if (holder == null) return false;
        net.minecraft.world.effect.MobEffectInstance inst = player.getEffect(holder);
        // Amplifier 0 is level I, so a level of 2 needs amplifier 1 or higher. A level of 1 or
        // less accepts any active instance.
        return inst != null && inst.getAmplifier() + 1 >= level;
    }

    /** Once a second: did the player have it? */
    public static void effectSecond(ServerPlayer player) {
        PlayerProgress progress = progress(player);
        boolean any = false;
        // open and tasks are parallel lists, kept index for index. open[i] holds the progress key
        // and task id for tasks[i].
        List<String[]> open = new java.util.ArrayList<>();
        List<EffectTask> tasks = new java.util.ArrayList<>();
        QuestBook b = bookFor(player);
        for (Quest quest : b.allQuests()) {
            if (progress.isRunDone(quest.id())
                    || !isAvailable(b, progress, quest, context(player))) continue;
            for (Task t : quest.tasks())
                if (t instanceof EffectTask et && quest.taskOpen(progress, t,
                        dev.velvevo.event.EventEngine::isActive)) {
                    open.add(new String[] { quest.id(), et.id() }); tasks.add(et);
                }
        }
        // Job tasks enter here without the quest availability or taskOpen checks.
        for (NpcJobs.Tracked tr : NpcJobs.tracked(player))
            if (tr.task() instanceof EffectTask et) {
                open.add(new String[] { tr.key(), et.id() }); tasks.add(et);
            }
        for (int i = 0; i < tasks.size(); i++) {
            EffectTask et = tasks.get(i); String key = open.get(i)[0];
            long cur = progress.taskProgress(key, et.id());
            if (cur >= et.target()) continue;
            // In-row tasks fall back to 0 on any second without the effect. For example, 59 of 60
            // seconds followed by one gap leaves 0. Other effect tasks simply hold their count.
            long next = hasEffect(player, et.effect(), et.level()) ? cur + 1
                    : (et.inRow() ? 0 : cur);
            if (next != cur) { progress.setTaskProgress(key, et.id(), Math.min(et.target(), next)); any = true; }
        }
        if (any) { markDirty(player); refresh(player); }
    }

    /** An open port task, resolved against the player RIGHT NOW. */
    public record PortTarget(String key, PortTask task) {}

    /** All open port tasks of one kind this player could be running. */
    public static List<PortTarget> portTargets(ServerPlayer player, Class<? extends PortTask> kind) {
        List<PortTarget> out = new java.util.ArrayList<>();
        PlayerProgress progress = progress(player);
        QuestBook b = bookFor(player);
        for (Quest quest : b.allQuests()) {
            if (progress.isRunDone(quest.id())
                    || !isAvailable(b, progress, quest, context(player))) continue;
            for (Task t : quest.tasks())
                if (kind.isInstance(t)
                        && progress.taskProgress(quest.id(), t.id()) < t.target()
                        && quest.taskOpen(progress, t, dev.velvevo.event.EventEngine::isActive))
                    out.add(new PortTarget(quest.id(), kind.cast(t)));
        }
        for (NpcJobs.Tracked tr : NpcJobs.tracked(player))
            if (kind.isInstance(tr.task())
                    && progress.taskProgress(tr.key(), tr.task().id()) < tr.task().target())
                out.add(new PortTarget(tr.key(), kind.cast(tr.task())));
        return out;
    }

    /** Resolves ONE open port target at interaction time. */
    public static @Nullable PortTask portTarget(ServerPlayer player, String key,
                                                String taskId, Class<? extends PortTask> kind) {
        for (PortTarget t : portTargets(player, kind))
            if (t.key().equals(key) && t.task().id().equals(taskId)) return t.task();
        return null;
    }

    /**
     * Accrue {@code amount} units toward an open port task — the shared core
     * of fluid/chemical giving — capped at the task's amount.
     */
    public static void onPortAmount(ServerPlayer player, String key, String taskId,
                                    long amount, Class<? extends PortTask> kind) {
        if (amount <= 0) return;
        PortTask task = portTarget(player, key, taskId, kind);
        if (task == null) return;
        PlayerProgress progress = progress(player);
        long cur = progress.taskProgress(key, taskId);
        // Capped at the task's amount.
        progress.setTaskProgress(key, taskId, Math.min(task.amount(), cur + amount));
        markDirty(player);
        refresh(player); // can complete the quest
    }

    /** Set-not-add, capped at target — for high-water values (e.g. Pokémon levels). */
    private static void atLeast(ServerPlayer player, java.util.function.Predicate<Task> matcher, long value) {
        PlayerProgress progress = progress(player);
        boolean any = false;
        for (Quest quest : book.allQuests()) {
            if (progress.isRunDone(quest.id())) continue;
            if (!isAvailable(book, progress, quest, context(player))) continue;
            for (Task task : quest.tasks()) {
                if (matcher.test(task) && quest.taskOpen(progress, task, dev.velvevo.event.EventEngine::isActive)) {
                    // This sets the value rather than adding to it. For example, level 30 against
                    // a target of 50 stores 30, and a later event at level 25 changes nothing.
                    long next = Math.min(task.target(), value);
                    if (next > progress.taskProgress(quest.id(), task.id())) {
                        progress.setTaskProgress(quest.id(), task.id(), next);
                        any = true;
                    }
                }
            }
        }
        for (NpcJobs.Tracked tr : NpcJobs.tracked(player)) {
            if (!matcher.test(tr.task())) continue;
            long next = Math.min(tr.task().target(), value);
            if (next > progress.taskProgress(tr.key(), tr.task().id())) {
                progress.setTaskProgress(tr.key(), tr.task().id(), next); any = true;
            }
        }
        if (any) { markDirty(player); refresh(player); }
    }

    public static void onKill(ServerPlayer player, net.minecraft.world.entity.Entity entity) {
        net.minecraft.resources.ResourceLocation key =
                net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        // Cobblemon nests under one vanilla type and puts the species on the
        // entity — which is exactly what the kill task has to compare against,
        // so a quest can ask for one species without paying out for another.
        net.minecraft.resources.ResourceLocation species = dev.velvevo.compat.Compat.cobblemon()
                ? dev.velvevo.compat.cobblemon.CobblemonCompat.ruleIdOf(entity) : null;
        increment(player, t -> t instanceof KillTask kt
                && (kt.entity().equals(key) || kt.entity().equals(species)), 1);
    }

    /** Type-only variant, for cases where only a type is known. */
    public static void onKill(ServerPlayer player, net.minecraft.world.entity.EntityType<?> type) {
        net.minecraft.resources.ResourceLocation key =
                net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getKey(type);
        increment(player, t -> t instanceof KillTask kt && kt.entity().equals(key), 1);
    }

    /** Credit a completed NPC conversation. */
    public static void completeTalk(ServerPlayer player, String npcId) {
        PlayerProgress progress = progress(player);
        QuestBook b = bookFor(player);
        boolean changed = false;
        for (Quest quest : b.allQuests()) {
            if (progress.isRunDone(quest.id())) continue;
            if (!isAvailable(b, progress, quest, context(player))) continue;
            for (Task task : quest.tasks()) {
                if (task instanceof TalkTask tt && tt.npc().equals(npcId)
                        && progress.taskProgress(quest.id(), task.id()) < 1) {
                    if (!quest.taskOpen(progress, task, dev.velvevo.event.EventEngine::isActive)) continue;
                    progress.setTaskProgress(quest.id(), task.id(), 1);
                    changed = true;
                }
            }
        }
        for (NpcJobs.Tracked tr : NpcJobs.tracked(player)) {
            if (tr.task() instanceof TalkTask tt && tt.npc().equals(npcId)
                    && progress.taskProgress(tr.key(), tt.id()) < 1) {
                progress.setTaskProgress(tr.key(), tt.id(), 1);
                changed = true;
            }
        }
        if (changed) { markDirty(player); refresh(player); }
    }

    /** Handles a player pressing "Submit" on a checkmark or item task in the book. */
    public static void submit(ServerPlayer player, String questId, String taskId) {
        Quest quest = bookFor(player).quest(questId);
        if (quest == null) return;
        PlayerProgress progress = progress(player);
        if (progress.isRunDone(questId)) return;
        if (!isAvailable(bookFor(player), progress, quest, context(player))) return;

        for (Task task : quest.tasks()) {
            if (!task.id().equals(taskId)) continue;
            if (!quest.taskOpen(progress, task, dev.velvevo.event.EventEngine::isActive)) {
                player.displayClientMessage(Component.translatable("velvevo.task.locked"), true);
                return;
            }
            if (task instanceof CheckmarkTask) {
                progress.setTaskProgress(questId, taskId, 1);
            } else if (task instanceof ItemTask it && it.consume()) {
                long cur = progress.taskProgress(questId, taskId);
                // The count carries over between submits. For example, with count 64, 10 already
                // banked and stacks of 32 and 32, the submit takes 32 and then 22, leaving 64
                // banked and 10 in the second stack.
                long needed = it.count() - cur;
                net.minecraft.world.entity.player.Inventory inv = player.getInventory();
                for (int i = 0; i < inv.getContainerSize() && needed > 0; i++) {
                    ItemStack s = inv.getItem(i);
                    if (it.matches(s)) {
                        int take = (int) Math.min(needed, s.getCount());
                        // This shrinks the live inventory stack, so the items leave the inventory
                        // here.
                        s.shrink(take);
                        needed -= take;
                        cur += take;
                    }
                }
                progress.setTaskProgress(questId, taskId, cur);
            }
        }
        // Runs even when no task id matched.
        markDirty(player);
        refresh(player);
    }

    /**
     * Claims every finished quest without a player choice, plus every
     * completed chapter with rewards. A quest with a choice is never
     * auto-claimed — the book must prompt, so it's only counted here.
     */
    public static void claimAll(ServerPlayer player) {
        QuestBook b = bookFor(player);
        PlayerProgress progress = progress(player);
        int claimed = 0, choice = 0;
        for (Quest q : b.allQuests()) {
            // Only finished and unclaimed runs qualify. The id is added to claimed before any
            // reward is handed out, so no later claim of the same run can pass the isClaimed
            // check.
            if (!progress.isRunDone(q.id()) || progress.isClaimed(q.id())) continue;
            if (q.hasChoice()) { choice++; continue; } // must pick, never auto
            progress.claimed.add(q.id());
            for (Reward reward : q.rewards()) giveReward(player, progress, reward);
            finishRun(player, progress, q);
            claimed++;
        }
        // Chapter rewards are part of a bulk claim too.
        for (Chapter c : b.chapters) {
            if (c.rewards.isEmpty() || !c.isComplete(progress) || progress.isClaimed(c.rewardKey())) continue;
            claimChapter(player, c.id); // re-enters markDirty at its own tail
            claimed++;
        }
        if (claimed > 0) {
            markDirty(player);
            player.level().playSound(null, player.blockPosition(),
                    net.minecraft.sounds.SoundEvents.PLAYER_LEVELUP,
                    net.minecraft.sounds.SoundSource.PLAYERS, 0.7f, 1.3f);
        }
        player.displayClientMessage(choice > 0
                ? Component.translatable("velvevo.book.claimed_all_choice", claimed, choice)
                : Component.translatable("velvevo.book.claimed_all", claimed), true);
    }

    public static void claim(ServerPlayer player, String questId) {
        if ("*".equals(questId)) { claimAll(player); return; }
        // "chapter:" is 8 characters long, so the remainder is the chapter id. "*" claims
        // everything at once.
        if (questId.startsWith("chapter:")) { claimChapter(player, questId.substring(8)); return; }
        // A quest may carry "#option" — the player's pick from a choice row.
        int option = 0;
        int hash = questId.indexOf('#');
        // A '#' at index 0 is not treated as a separator. For example, "q1#2" claims q1 with
        // option 2. An option that doesn't parse stays 0.
        if (hash > 0) {
            try { option = Integer.parseInt(questId.substring(hash + 1)); } catch (NumberFormatException ignored) {}
            questId = questId.substring(0, hash);
        }
        Quest quest = bookFor(player).quest(questId);
        if (quest == null) return;
        PlayerProgress progress = progress(player);
        if (!progress.isRunDone(questId) || progress.isClaimed(questId)) return;
        // A quest with options demands a pick; a fixed-reward quest takes 0.
        if (quest.hasChoice() && !quest.options().contains(option)) {
            player.displayClientMessage(Component.translatable("velvevo.reward.choose_first"), true);
            return;
        }
        // Recorded as claimed before any reward is given, as in claimAll.
        progress.claimed.add(questId);
        // Fixed rewards (option 0) always pay; of the choices, only the pick.
        for (Reward reward : quest.rewards()) {
            int o = quest.optionOf(reward);
            // optionOf returning 0 marks a fixed reward that pays with every option.
            if (o != 0 && o != option) continue;
            giveReward(player, progress, reward);
        }
        finishRun(player, progress, quest);
        markDirty(player);
        player.level().playSound(null, player.blockPosition(),
                net.minecraft.sounds.SoundEvents.EXPERIENCE_ORB_PICKUP,
                net.minecraft.sounds.SoundSource.PLAYERS, 0.8f, 1.0f);
    }

    private static void claimChapter(ServerPlayer player, String chapterId) {
        Chapter chapter = bookFor(player).chapter(chapterId);
        if (chapter == null) return;
        PlayerProgress progress = progress(player);
        if (!chapter.isComplete(progress) || progress.isClaimed(chapter.rewardKey())) return;
        progress.claimed.add(chapter.rewardKey());
        for (Reward reward : chapter.rewards) giveReward(player, progress, reward);
        markDirty(player);
        player.level().playSound(null, player.blockPosition(),
                net.minecraft.sounds.SoundEvents.PLAYER_LEVELUP,
                net.minecraft.sounds.SoundSource.PLAYERS, 0.8f, 0.8f);
    }

    /** Hands a list of rewards directly to a player. */
    public static void giveRewards(ServerPlayer player, List<Reward> rewards) {
        PlayerProgress progress = progress(player);
        for (Reward reward : rewards) giveReward(player, progress, reward);
        markDirty(player);
    }

    private static void giveReward(ServerPlayer player, PlayerProgress progress, Reward reward) {
        switch (reward) {
            case ItemReward r -> net.neoforged.neoforge.items.ItemHandlerHelper
                    .giveItemToPlayer(player, r.item().copy());
            case XpReward r -> {
                if (r.levels()) player.giveExperienceLevels(r.amount());
                else player.giveExperiencePoints(r.amount());
            }
            case CommandReward r -> {
                // Every "{player}" is replaced with the claiming player's name. One leading slash
                // is stripped before the command is parsed.
                String cmd = r.command().replace("{player}", player.getGameProfile().getName());
                if (cmd.startsWith("/")) cmd = cmd.substring(1);
                // Run at op-4; reward authors write these deliberately.
                player.server.getCommands().performPrefixedCommand(
                        player.createCommandSourceStack()
                                .withPermission(4).withSuppressedOutput(), cmd);
            }
            case StageReward r -> {
                if (progress.stages.add(r.stage())) {
                    player.displayClientMessage(Component.translatable("velvevo.stage.unlocked", r.stage()), false);
                }
            }
            case EnergyReward r -> {
                // Signed: a negative amount is a deduction, clamped at zero.
                progress.energyBank = Math.max(0, progress.energyBank + r.amount());
                player.displayClientMessage(Component.translatable("velvevo.energy.received",
                        dev.velvevo.energy.EnergyFormat.fe(r.amount())), false);
            }
            case CraftLimitReward r -> dev.velvevo.recipe.RecipeLimits.reward(player, r.target(), r.give());
            case TokenReward r -> {
                progress.tokens = Math.max(0, progress.tokens + r.amount());
                player.displayClientMessage(Component.translatable("velvevo.shop.received",
                        ShopEngine.tokenName(bookFor(player).shop, r.amount())), false);
            }
            case EffectReward r -> {
                net.minecraft.resources.ResourceLocation rl =
                        net.minecraft.resources.ResourceLocation.tryParse(r.effect());
                net.minecraft.core.Holder.Reference<net.minecraft.world.effect.MobEffect> holder =
                        rl == null ? null : net.minecraft.core.registries.BuiltInRegistries.MOB_EFFECT
                                .getHolder(rl).orElse(null);
                if (holder != null) {
                    // 0 or fewer seconds means an infinite effect.
                    int ticks = r.seconds() <= 0 ? -1 : r.seconds() * 20;
                    player.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                            holder, ticks, r.level() - 1, false, !r.hideParticles(), true));
                }
            }
            case FluidReward r -> {
                dev.velvevo.progress.PlayerProgress.addTo(progress.fluidBank, r.fluid(), r.amount());
                player.displayClientMessage(Component.translatable("velvevo.fluid.received",
                        dev.velvevo.port.PortFormat.mb(r.amount()),
                        dev.velvevo.port.PortNames.fluid(r.fluid())), false);
            }
            case ChemicalReward r -> {
                dev.velvevo.progress.PlayerProgress.addTo(progress.chemicalBank, r.chemical(), r.amount());
                player.displayClientMessage(Component.translatable("velvevo.chemical.received",
                        dev.velvevo.port.PortFormat.mb(r.amount()),
                        dev.velvevo.port.PortNames.chemical(r.chemical())), false);
            }
            case StressReward r -> {
                // Signed: a negative amount is a deduction, clamped at zero.
                progress.stressBank = Math.max(0, progress.stressBank + r.amount());
                player.displayClientMessage(Component.translatable("velvevo.stress.received",
                        r.su(), dev.velvevo.quest.task.StressTask.time(r.seconds())), false);
            }
            case TerritoryReward r -> {
                dev.velvevo.territory.Territory.addBonus(
                        player.server, player.getUUID(), r.claims(), r.forceLoads());
                player.displayClientMessage(Component.translatable("velvevo.territory.bonus",
                        r.claims(), r.forceLoads()), false);
            }
            case EventReward r -> {
                if (r.stop()) dev.velvevo.event.EventEngine.stop(player.server, r.event());
                else dev.velvevo.event.EventEngine.start(player.server, r.event());
            }
            case TreasureReward r -> {
                Treasure t = book.treasure(r.treasure());
                // These returns leave giveReward for this one reward only. The caller's loop moves
                // on to the next reward. An unknown treasure id gives nothing.
                if (t == null) return;
                if (r.crate()) {
                    // One crate holding the rolls, to be opened later.
                    net.neoforged.neoforge.items.ItemHandlerHelper.giveItemToPlayer(player,
                            dev.velvevo.registry.ModItems.crate(t, r.rolls()));
                    player.displayClientMessage(Component.translatable("velvevo.crate.received", r.rolls(), t.name()), false);
                    return;
                }
                List<ItemStack> got = new java.util.ArrayList<>();
                for (int i = 0; i < r.rolls(); i++) {
                    ItemStack s = t.roll(player.getRandom());
                    // A roll may come up empty. Only real stacks are given and announced.
                    if (s != null) got.add(s);
                }
                giveAndAnnounce(player, t.name(), got);
            }
            case CobblemonReward r -> {
                if (dev.velvevo.compat.Compat.cobblemon()) dev.velvevo.compat.cobblemon.CobblemonCompat
                        .give(player, r.species(), r.level(), r.shiny());
            }
        }
    }

    /** Put the loot straight in hand and say what it was. */
    private static void giveAndAnnounce(ServerPlayer player, String source, List<ItemStack> items) {
        if (items.isEmpty()) return;
        net.minecraft.network.chat.MutableComponent msg = Component
                .translatable("velvevo.reward.loot_received", source).withStyle(net.minecraft.ChatFormatting.GOLD);
        for (int i = 0; i < items.size(); i++) {
            ItemStack s = items.get(i);
            msg.append(Component.literal(i == 0 ? " " : ", ").withStyle(net.minecraft.ChatFormatting.GRAY))
                    .append(Component.literal(s.getCount() + "× ").withStyle(net.minecraft.ChatFormatting.WHITE))
                    .append(s.getDisplayName());
            net.neoforged.neoforge.items.ItemHandlerHelper.giveItemToPlayer(player, s);
        }
        player.displayClientMessage(msg, false);
    }

    /**
     * Completes a quest immediately, ignoring its task progress. Manual
     * intervention by an operator, so it bypasses dependency and availability
     * rules — the quest becomes complete and its rewards are claimable.
     */
    public static void forceComplete(ServerPlayer player, Quest quest) {
        PlayerProgress progress = progress(player);
        // The tasks are left as they are. Only the run is marked complete.
        if (progress.isRunDone(quest.id())) return;
        complete(player, progress, quest);
        refresh(player);
    }

    /** Fills and completes every given quest not already done; returns how many. */
    public static int forceCompleteAll(ServerPlayer player, Iterable<Quest> quests) {
        PlayerProgress progress = progress(player);
        int n = 0;
        for (Quest q : quests) {
            if (progress.isRunDone(q.id())) continue;
            // Tasks are filled to their targets first, so the quest reads as finished task by task
            // as well.
            for (Task t : q.tasks()) progress.setTaskProgress(q.id(), t.id(), t.target());
            complete(player, progress, q);
            n++;
        }
        refresh(player);
        markDirty(player);
        return n;
    }

    /** Wipes EVERY per-player store — a true clean slate for retesting. */
    public static void resetEverything(MinecraftServer server, UUID player) {
        PlayerProgress progress = progress(server, player);
        progress.resetAll();
        progress.stages.clear();
        progress.energyBank = 0;
        progress.stressBank = 0;
        progress.tokens = 0;
        progress.bought.clear();
        progress.boughtPeriod.clear();
        progress.fluidBank.clear();
        progress.chemicalBank.clear();
        markDirty(server, player);
    }

    public static void reset(ServerPlayer player, @Nullable Quest quest) {
        PlayerProgress progress = progress(player);
        if (quest == null) {
            progress.resetAll();
        } else {
            progress.resetQuest(quest.id());
        }
        markDirty(player);
    }

    public static void setStage(ServerPlayer player, String stage, boolean add) {
        PlayerProgress progress = progress(player);
        if (add) progress.stages.add(stage);
        else progress.stages.remove(stage);
        // refresh runs straight away, so StageTask polling and dependents react within this call.
        refresh(player);
        markDirty(player);
    }

    private static final Set<UUID> dirtyPlayers = new HashSet<>();
}
