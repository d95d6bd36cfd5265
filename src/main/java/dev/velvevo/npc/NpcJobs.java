/*
 * Runs each player's per-npc job lifecycle: open rolls or reshows an offer and tells the client
 * which screen state to show, action applies the client's accept, decline, abandon and turn-in
 * buttons, and checkTime, driven once a second by onServerTick, expires overdue jobs and warns at
 * one minute left. All state lives in the player's PlayerProgress: jobs keyed by npc id,
 * jobCooldowns, lastJobs, jobsDone, and task counters stored under the npc's job key prefix. Every
 * change is followed by QuestEngine.markDirty. Times are overworld game ticks, and second values
 * from definitions are multiplied by 20.
 */
package dev.velvevo.npc;

import dev.velvevo.network.Payloads;
import dev.velvevo.progress.PlayerProgress;
import dev.velvevo.quest.QuestBook;
import dev.velvevo.quest.QuestEngine;
import dev.velvevo.quest.Requirements;
import dev.velvevo.quest.npc.NpcDef;
import dev.velvevo.quest.task.CheckmarkTask;
import dev.velvevo.quest.task.ItemTask;
import dev.velvevo.quest.task.Task;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * The NPC job state machine: roll → offer → accept → turn in / abandon / fail. One job per
 * npc per player at a time. The client asks for a screen and the server decides what to show
 * (offer, active job, on cooldown, or nothing). Several npc jobs can be active at once; their
 * task progress is stored under {@link PlayerProgress#jobKey(String)}.
 */
public final class NpcJobs {
    private NpcJobs() {
    }

    /** Screen states sent to the client. */
    public static final int OFFER = 0, ACTIVE = 1, COOLDOWN = 2, NONE = 3, DONE = 4, FAILED = 5;
    /** Button actions received from the client. */
    public static final int ACCEPT = 0, DECLINE = 1, TURN_IN = 2, ABANDON = 3;

    /** An active task paired with the progress id its actions count toward (the job key). */
    public record Tracked(String key, Task task) {
    }

    /**
     * Overworld game time gives every player one shared clock whatever dimension they are in, so
     * stored deadlines and cooldowns stay comparable.
     */
    public static long now(ServerPlayer player) {
        return player.server.overworld().getGameTime();
    }

    /** All tasks of the player's currently-accepted npc jobs, each tagged with its job key. */
    public static List<Tracked> tracked(ServerPlayer player) {
        PlayerProgress progress = QuestEngine.progress(player);
        if (progress.jobs.isEmpty()) return List.of();
        QuestBook book = QuestEngine.bookFor(player);
        List<Tracked> out = new ArrayList<>();
        for (var e : progress.jobs.entrySet()) {
            var a = e.getValue();
            // Offers that are not yet accepted are skipped, so task actions never count toward a
            // job the player has only been shown.
            if (!a.accepted()) continue;
            NpcDef def = book.npc(e.getKey());
            // Entries whose npc or job definition no longer resolves are skipped here without
            // being removed; open is what clears them.
            NpcDef.Job job = def == null ? null : def.job(a.job());
            if (job == null) continue;
            for (String taskId : a.tasks()) {
                Task t = job.task(taskId);
                if (t != null) out.add(new Tracked(PlayerProgress.jobKey(def.id()), t));
            }
        }
        return out;
    }

    /** Does the player have an accepted job on this npc? */
    public static boolean hasActive(ServerPlayer player, String npcId) {
        var a = QuestEngine.progress(player).jobs.get(npcId);
        return a != null && a.accepted();
    }

    /** The client opened the dialog on a job-bearing npc → tell what to show. */
    public static void open(ServerPlayer player, NpcEntity npc, NpcDef def) {
        PlayerProgress progress = QuestEngine.progress(player);
        var a = progress.jobs.get(def.id());
        // An entry whose job id is missing from the definition is removed along with its task
        // counters, and the npc is then handled as if there were no entry.
        if (a != null && def.job(a.job()) == null) { // stale → drop silently
            clear(player, progress, def.id());
            a = null;
        }
        if (a != null) {
            // An unaccepted offer is resent with its stored tasks, so closing and reopening the
            // dialog cannot reroll the job.
            send(player, npc, def.id(), a.job(), a.accepted() ? ACTIVE : OFFER, 0, a.tasks());
            return;
        }
        long now = now(player);
        // A missing cooldown reads as 0, which is never later than the current time.
        long cooldown = progress.jobCooldowns.getOrDefault(def.id(), 0L);
        if (cooldown > now) {
            // The remaining ticks are sent: a cooldown ending at 6000 checked at 5400 sends 600.
            send(player, npc, def.id(), "", COOLDOWN, cooldown - now, List.of());
            return;
        }
        NpcDef.Job job = roll(player, def, progress, player.getRandom());
        if (job == null) {
            send(player, npc, def.id(), "", NONE, 0, List.of());
            return;
        }
        // The offer is stored unaccepted with deadline -1; the real deadline is only set on
        // accept.
        var offer = new PlayerProgress.ActiveJob(job.id(), pickTasks(job, player.getRandom()), false, -1);
        progress.jobs.put(def.id(), offer);
        QuestEngine.markDirty(player);
        send(player, npc, def.id(), job.id(), OFFER, 0, offer.tasks());
    }

    /** Weighted roll among the eligible jobs (not done once, requisites met, tasks present,
     *  not last run if alternatives exist). */
    @Nullable
    public static NpcDef.Job roll(ServerPlayer player, NpcDef def, PlayerProgress progress, RandomSource random) {
        QuestBook book = QuestEngine.bookFor(player);
        List<NpcDef.Job> eligible = new ArrayList<>();
        for (NpcDef.Job j : def.jobs()) {
            if (j.tasks().isEmpty()) continue;
            // Non-repeatable completions are recorded as "npcId/jobId", the same form written on
            // turn-in.
            if (!j.repeatable() && progress.jobsDone.contains(def.id() + "/" + j.id())) continue;
            if (!Requirements.all(j.requires(), book, progress)) continue;
            eligible.add(j);
        }
        String last = progress.lastJobs.get(def.id());
        // The previous job is dropped only when another candidate remains, so a single eligible
        // job can repeat back to back.
        if (eligible.size() > 1 && last != null) eligible.removeIf(j -> j.id().equals(last));
        if (eligible.isEmpty()) return null;
        int total = eligible.stream().mapToInt(NpcDef.Job::weight).sum();
        // Max(1, total) avoids nextInt(0) when all weights are zero. With weights 3 and 1, total
        // is 4: r of 0, 1 or 2 goes below zero on the first job, and r of 3 on the second.
        int r = random.nextInt(Math.max(1, total));
        for (NpcDef.Job j : eligible) {
            r -= j.weight();
            if (r < 0) return j;
        }
        // Reached when no weight brings r below zero, for example when every weight is zero, so
        // the last eligible job is returned.
        return eligible.getLast();
    }

    /** Which of the job's tasks are active this run (pick < size → random subset). */
    public static List<String> pickTasks(NpcDef.Job job, RandomSource random) {
        List<String> ids = new ArrayList<>(job.tasks().stream().map(Task::id).toList());
        // A pick of 0 or at least the task count keeps every task.
        if (job.pick() > 0 && job.pick() < ids.size()) {
            List<String> shuffled = new ArrayList<>(ids);
            Util.shuffle(shuffled, random);
            List<String> chosen = shuffled.subList(0, job.pick());
            // Filtering the original list keeps definition order: tasks a, b, c, d with pick 2
            // shuffled to c, a returns a, c.
            return ids.stream().filter(chosen::contains).toList();
        }
        return ids;
    }

    private static void send(ServerPlayer player, NpcEntity npc, String npcId, String jobId, int state,
                             long ticks, List<String> tasks) {
        // The tick count is only nonzero for the COOLDOWN state.
        PacketDistributor.sendToPlayer(player, new Payloads.OpenNpcJob(
                npc.getId(), npcId, jobId, state, ticks, tasks));
    }

    /** An empty dialog closes the current screen. */
    private static void closeDialog(ServerPlayer player, NpcEntity npc, String npcId) {
        PacketDistributor.sendToPlayer(player, new Payloads.OpenNpcDialog(
                npc.getId(), npcId, "", List.of()));
    }

    /** A button from the npc-job screen. */
    public static void action(ServerPlayer player, int entityId, int action) {
        // A null from reachable ends the action without any reply to the client.
        NpcEntity npc = NpcEngine.reachable(player, entityId);
        if (npc == null) return;
        NpcDef def = NpcEngine.def(player, npc.npcId());
        if (def == null) return;
        PlayerProgress progress = QuestEngine.progress(player);
        var a = progress.jobs.get(def.id());
        NpcDef.Job job = a == null ? null : def.job(a.job());
        // Buttons for an npc with no stored entry, or whose job no longer resolves, are ignored.
        if (a == null || job == null) return;
        long now = now(player);
        switch (action) {
            case ACCEPT -> {
                if (a.accepted()) return;
                // Counters left under this npc's job key are wiped first, so every task starts
                // from zero.
                clearTaskProgress(progress, def.id()); // clean checklist from this job (leftovers)
                var accepted = new PlayerProgress.ActiveJob(a.job(), a.tasks(), true,
                        job.timeLimit() > 0 ? now + job.timeLimit() * 20L : -1);
                progress.jobs.put(def.id(), accepted);
                QuestEngine.markDirty(player);
                QuestEngine.refresh(player);
                player.displayClientMessage(Component.translatable("velvevo.job.accepted", job.title())
                        .withStyle(ChatFormatting.GOLD), false);
                player.level().playSound(null, player.blockPosition(),
                        SoundEvents.BOOK_PAGE_TURN, SoundSource.PLAYERS, 0.8f, 1.0f);
                send(player, npc, def.id(), job.id(), ACTIVE, 0, accepted.tasks());
            }
            case DECLINE -> {
                if (a.accepted()) return;
                progress.jobs.remove(def.id());
                // Declining records the job as last, so the next roll avoids it when it can, but
                // no cooldown is set.
                progress.lastJobs.put(def.id(), job.id());
                QuestEngine.markDirty(player);
                closeDialog(player, npc, def.id());
            }
            case ABANDON -> {
                if (!a.accepted()) return;
                end(player, progress, def, job);
                player.displayClientMessage(Component.translatable("velvevo.job.abandoned", job.title())
                        .withStyle(ChatFormatting.GRAY), false);
                closeDialog(player, npc, def.id());
            }
            case TURN_IN -> {
                if (!a.accepted()) return;
                // The deadline is checked before completion, so a finished job turned in late
                // fails and gets the same cooldown as abandoning.
                if (a.deadline() >= 0 && now > a.deadline()) {
                    end(player, progress, def, job); // too late
                    send(player, npc, def.id(), job.id(), FAILED, 0, a.tasks());
                    return;
                }
                QuestEngine.refresh(player);
                // If not done, the entry stays untouched and the active screen is resent.
                if (!isDone(player, progress, def.id(), job, a)) {
                    player.displayClientMessage(Component.translatable("velvevo.job.not_done"), true);
                    send(player, npc, def.id(), job.id(), ACTIVE, 0, a.tasks());
                    return;
                }
                // Items are taken before the entry is cleared and before rewards are given.
                consumeItems(player, job, a);
                end(player, progress, def, job);
                // Repeatable jobs are never added to jobsDone, so roll keeps offering them.
                if (!job.repeatable()) progress.jobsDone.add(def.id() + "/" + job.id());
                QuestEngine.giveRewards(player, job.rewards());
                player.displayClientMessage(Component.translatable("velvevo.job.completed", job.title())
                        .withStyle(ChatFormatting.GREEN), false);
                player.level().playSound(null, player.blockPosition(),
                        SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.6f, 1.3f);
                send(player, npc, def.id(), job.id(), DONE, 0, a.tasks());
            }
            default -> {
            }
        }
    }

    /** Is every active task of the job fulfilled? */
    public static boolean isDone(ServerPlayer player, PlayerProgress progress, String npcId, NpcDef.Job job,
                                 PlayerProgress.ActiveJob a) {
        for (String taskId : a.tasks()) {
            Task t = job.task(taskId);
            // Checkmark tasks and task ids missing from the job never block completion.
            if (t == null || t instanceof CheckmarkTask) continue;
            if (t instanceof ItemTask it) {
                // Item tasks are checked against the current inventory contents, not a stored
                // counter.
                if (count(player.getInventory(), it) < it.count()) return false;
            } else if (progress.taskProgress(PlayerProgress.jobKey(npcId), t.id()) < t.target()) {
                return false;
            }
        }
        return true;
    }

    private static long count(Inventory inv, ItemTask task) {
        long n = 0;
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            // Matching stacks in every slot are added together.
            if (task.matches(s)) n += s.getCount();
        }
        return n;
    }

    /** Take the items of all consuming item tasks at turn in. */
    private static void consumeItems(ServerPlayer player, NpcDef.Job job, PlayerProgress.ActiveJob a) {
        Inventory inv = player.getInventory();
        for (String taskId : a.tasks()) {
            if (!(job.task(taskId) instanceof ItemTask it) || !it.consume()) continue;
            long needed = it.count();
            // Matching slots are drained in slot order until the count is met: needing 10 from
            // stacks of 6 and 8 takes all 6, then 4.
            for (int i = 0; i < inv.getContainerSize() && needed > 0; i++) {
                ItemStack s = inv.getItem(i);
                if (!it.matches(s)) continue;
                int take = (int) Math.min(needed, s.getCount());
                s.shrink(take);
                needed -= take;
            }
        }
        // The inventory is marked changed once, after every task's items are taken.
        inv.setChanged();
    }

    /** End job + set cooldown/last. */
    private static void end(ServerPlayer player, PlayerProgress progress, NpcDef def, NpcDef.Job job) {
        clear(player, progress, def.id());
        progress.lastJobs.put(def.id(), job.id());
        // The cooldown is in seconds: 60 sets it to now plus 1200 ticks.
        if (def.jobCooldown() > 0) {
            progress.jobCooldowns.put(def.id(), now(player) + def.jobCooldown() * 20L);
        }
        QuestEngine.markDirty(player);
    }

    /** Remove the player's job + its task checklist. */
    private static void clear(ServerPlayer player, PlayerProgress progress, String npcId) {
        progress.jobs.remove(npcId);
        // Task counters are removed together with the entry so a later job on this npc starts
        // clean.
        clearTaskProgress(progress, npcId);
        QuestEngine.markDirty(player);
    }

    private static void clearTaskProgress(PlayerProgress progress, String npcId) {
        // The trailing slash stops the removal from reaching another npc whose job key only begins
        // with this one.
        String prefix = PlayerProgress.jobKey(npcId) + "/";
        progress.tasks.keySet().removeIf(k -> k.startsWith(prefix));
    }

    // — time limit: fail on expiry, warning at 1 min left —

    /** Server tick: check deadlines and warnings every second. */
    public static void onServerTick(MinecraftServer server) {
        // Checks run on every 20th server tick, about once a second.
        if (server.getTickCount() % 20 != 0) return;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            checkTime(player);
        }
    }

    public static void checkTime(ServerPlayer player) {
        PlayerProgress progress = QuestEngine.progress(player);
        if (progress.jobs.isEmpty()) return;
        long now = now(player);
        QuestBook book = QuestEngine.bookFor(player);
        // An explicit iterator is needed so expired entries can be removed while looping over the
        // map.
        var it = progress.jobs.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            var a = e.getValue();
            // Offers and jobs with no deadline never expire.
            if (!a.accepted() || a.deadline() < 0) continue;
            NpcDef def = book.npc(e.getKey());
            NpcDef.Job job = def == null ? null : def.job(a.job());
            // An entry whose definition is gone still expires, and its message uses "?" as the
            // title.
            String title = job == null ? "?" : job.title();
            // Negative means the deadline has passed, matching the now > deadline test on turn-in.
            long left = a.deadline() - now;
            if (left < 0) {
                // The steps of end are repeated inline because the entry must be removed through
                // the iterator, and lastJobs and the cooldown are only set when the definitions
                // resolve.
                it.remove();
                clearTaskProgress(progress, e.getKey());
                if (def != null && job != null) {
                    progress.lastJobs.put(def.id(), job.id());
                    if (def.jobCooldown() > 0) {
                        progress.jobCooldowns.put(def.id(), now + def.jobCooldown() * 20L);
                    }
                }
                QuestEngine.markDirty(player);
                player.displayClientMessage(Component.translatable("velvevo.job.failed", title)
                        .withStyle(ChatFormatting.RED), false);
                player.level().playSound(null, player.blockPosition(),
                        SoundEvents.VILLAGER_NO, SoundSource.PLAYERS, 0.7f, 1.0f);
            } else if (left <= 1200 && left > 1180) { // warning at the minute mark (one-second window)
                player.displayClientMessage(Component.translatable("velvevo.job.minute_left", title)
                        .withStyle(ChatFormatting.GOLD), true);
            }
        }
    }
}
