/*
 * Holds one player's quest state as mutable maps, sets and counters: task progress keyed by
 * "questId/taskId", completion, claim and stage sets, running NPC jobs, resource banks, shop
 * counters and run counts. CODEC reads and writes the saved fields, with the shop fields nested in
 * one ShopSave object, and STREAM_CODEC reuses it to sync the same fields over the network. The
 * private constructor copies every incoming collection into a fresh mutable one, so decoded data
 * and the Map.of()/List.of() defaults become editable, and copy() goes through it to give a
 * detached instance. Waypoints, waypointBonus and crafted are never passed to that constructor, so
 * a copy starts with them empty or zero.
 */
package dev.velvevo.progress;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * Everything about one player's quest state.
 *
 * <p>Progress is keyed by task ids. The shop books ride along here too, saved into the same codec.
 */
public final class PlayerProgress {
    /**
     * A mission the player currently runs.
     *
     * @param deadline the deadline for finishing its tasks, or {@code -1} for none.
     */
    public record ActiveJob(String job, List<String> tasks, boolean accepted, long deadline) {
        /**
         * Only "job" is required; missing tasks decode as an empty list, accepted as false and
         * deadline as -1, so partial entries still load.
         */
        public static final Codec<ActiveJob> CODEC = RecordCodecBuilder.create(
                i -> i.group(
                                Codec.STRING.fieldOf("job").forGetter(ActiveJob::job),
                                Codec.STRING.listOf().optionalFieldOf("tasks", List.of()).forGetter(ActiveJob::tasks),
                                Codec.BOOL.optionalFieldOf("accepted", false).forGetter(ActiveJob::accepted),
                                Codec.LONG.optionalFieldOf("deadline", -1L).forGetter(ActiveJob::deadline))
                        .apply(i, ActiveJob::new));

        /**
         * List.copyOf makes an unmodifiable snapshot, so the tasks of a stored job cannot be
         * changed through the list handed in; it throws NullPointerException on a null list or a
         * null element.
         */
        public ActiveJob {
            tasks = List.copyOf(tasks);
        }
    }

    /** Shop state, saved as one field of the progress codec. */
    public record ShopSave(long tokens, Map<String, Integer> bought, Map<String, Integer> period) {
        /**
         * Every field is optional, defaulting to 0 tokens and empty maps; the record keeps the
         * maps it is given, and the PlayerProgress constructor copies them into its own counters
         * with putAll.
         */
        public static final Codec<ShopSave> CODEC = RecordCodecBuilder.create(
                i -> i.group(
                                Codec.LONG.optionalFieldOf("tokens", 0L).forGetter(ShopSave::tokens),
                                Codec.unboundedMap(Codec.STRING, Codec.INT)
                                        .optionalFieldOf("bought", Map.of())
                                        .forGetter(ShopSave::bought),
                                Codec.unboundedMap(Codec.STRING, Codec.INT)
                                        .optionalFieldOf("period", Map.of())
                                        .forGetter(ShopSave::period))
                        .apply(i, ShopSave::new));
    }

    /**
     * Fifteen fields, each optional with an empty or zero default, so an empty compound decodes to
     * the same state as new PlayerProgress(). Sets are written as lists through List.copyOf, so
     * their saved order follows hash iteration. The shop field is rebuilt from tokens, bought and
     * boughtPeriod on every encode, and "runs" arrives in the constructor as the completions
     * parameter.
     */
    public static final Codec<PlayerProgress> CODEC = RecordCodecBuilder.create(
            i -> i.group(
                            Codec.unboundedMap(Codec.STRING, Codec.LONG)
                                    .optionalFieldOf("tasks", Map.of())
                                    .forGetter(p -> p.tasks),
                            Codec.STRING.listOf()
                                    .optionalFieldOf("completed", List.of())
                                    .forGetter(p -> List.copyOf(p.completed)),
                            Codec.STRING.listOf()
                                    .optionalFieldOf("claimed", List.of())
                                    .forGetter(p -> List.copyOf(p.claimed)),
                            Codec.STRING.listOf()
                                    .optionalFieldOf("stages", List.of())
                                    .forGetter(p -> List.copyOf(p.stages)),
                            Codec.unboundedMap(Codec.STRING, ActiveJob.CODEC)
                                    .optionalFieldOf("jobs", Map.of())
                                    .forGetter(p -> p.jobs),
                            Codec.unboundedMap(Codec.STRING, Codec.LONG)
                                    .optionalFieldOf("job_cooldowns", Map.of())
                                    .forGetter(p -> p.jobCooldowns),
                            Codec.unboundedMap(Codec.STRING, Codec.STRING)
                                    .optionalFieldOf("last_jobs", Map.of())
                                    .forGetter(p -> p.lastJobs),
                            Codec.STRING.listOf()
                                    .optionalFieldOf("jobs_done", List.of())
                                    .forGetter(p -> List.copyOf(p.jobsDone)),
                            Codec.LONG.optionalFieldOf("energy_bank", 0L).forGetter(p -> p.energyBank),
                            Codec.LONG.optionalFieldOf("stress_bank", 0L).forGetter(p -> p.stressBank),
                            Codec.STRING.listOf()
                                    .optionalFieldOf("scanned", List.of())
                                    .forGetter(p -> List.copyOf(p.scanned)),
                            Codec.unboundedMap(Codec.STRING, Codec.LONG)
                                    .optionalFieldOf("fluid_bank", Map.of())
                                    .forGetter(p -> p.fluidBank),
                            Codec.unboundedMap(Codec.STRING, Codec.LONG)
                                    .optionalFieldOf("chemical_bank", Map.of())
                                    .forGetter(p -> p.chemicalBank),
                            ShopSave.CODEC
                                    .optionalFieldOf("shop", new ShopSave(0L, Map.of(), Map.of()))
                                    .forGetter(p -> new ShopSave(p.tokens, p.bought, p.boughtPeriod)),
                            Codec.unboundedMap(Codec.STRING, Codec.INT)
                                    .optionalFieldOf("runs", Map.of())
                                    .forGetter(p -> p.runs))
                    .apply(
                            i,
                            (tasks,
                                    completed,
                                    claimed,
                                    stages,
                                    jobs,
                                    jobCooldowns,
                                    lastJobs,
                                    jobsDone,
                                    energyBank,
                                    stressBank,
                                    scanned,
                                    fluidBank,
                                    chemicalBank,
                                    shop,
                                    completions) -> new PlayerProgress(
                                    tasks,
                                    completed,
                                    claimed,
                                    stages,
                                    jobs,
                                    jobCooldowns,
                                    lastJobs,
                                    jobsDone,
                                    energyBank,
                                    stressBank,
                                    scanned,
                                    fluidBank,
                                    chemicalBank,
                                    shop,
                                    completions)));

    /**
     * Built from the NBT codec, so a synced progress carries exactly the fields CODEC writes and
     * nothing else.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PlayerProgress> STREAM_CODEC =
            ByteBufCodecs.fromCodec(CODEC).cast();

    /**
     * Values stay above zero because setTaskProgress removes an entry instead of storing zero or
     * less, so a missing key reads as 0.
     */
    public final Map<String, Long> tasks;
    /**
     * Marks the current run as done; restartRun clears it while runs keeps the count of finished
     * runs.
     */
    public final Set<String> completed;
    public final Set<String> claimed;
    public final Set<String> stages;
    /** the missions the player currently runs */
    public final Map<String, ActiveJob> jobs;
    /** when a job may be drawn again */
    public final Map<String, Long> jobCooldowns;
    /** the job offered last */
    public final Map<String, String> lastJobs;
    /** Keys of every mission ever finished. */
    public final Set<String> jobsDone;
    /** Banked energy. */
    public long energyBank;
    /** Banked stress. */
    public long stressBank;
    /** Scanned entries of the current run, prefixed by quest id. */
    public final Set<String> scanned;
    /** Banked fluid stock, keyed by resource id. */
    public final Map<String, Long> fluidBank;
    /** Banked chemical stock, keyed by resource id. */
    public final Map<String, Long> chemicalBank;
    /**
     * Shop currency; it is saved inside the "shop" object rather than as a field of its own.
     */
    public long tokens;
    /** Completions per quest. 0 or absent = first run, 1+ = repeats. For every quest, whether it repeats or not. */
    public final Map<String, Integer> runs = new HashMap<>();
    /** Shop purchase counters. */
    public final Map<String, Integer> bought = new HashMap<>();
    /** Purchase counters for the current period. */
    public final Map<String, Integer> boughtPeriod = new HashMap<>();
    /** The player's waypoints (not in the codec: neither saved nor synced). */
    public final List<dev.velvevo.waypoint.Waypoint> waypoints = new java.util.ArrayList<>();
    /** Extra waypoint slots granted (not in the codec). */
    public int waypointBonus;
    /** Craft-limit counters and period markers, see RecipeLimits (not in the codec). */
    public final Map<String, Integer> crafted = new HashMap<>();

    /**
     * Passes empty immutable collections and zero banks; the private constructor copies them, so
     * the new instance can be edited right away.
     */
    public PlayerProgress() {
        this(
                Map.of(),
                List.of(),
                List.of(),
                List.of(),
                Map.of(),
                Map.of(),
                Map.of(),
                List.of(),
                0,
                0,
                List.of(),
                Map.of(),
                Map.of(),
                new ShopSave(0, Map.of(), Map.of()),
                Map.of());
    }

    private PlayerProgress(
            Map<String, Long> tasks,
            List<String> completed,
            List<String> claimed,
            List<String> stages,
            Map<String, ActiveJob> jobs,
            Map<String, Long> jobCooldowns,
            Map<String, String> lastJobs,
            List<String> jobsDone,
            long energyBank,
            long stressBank,
            List<String> scanned,
            Map<String, Long> fluidBank,
            Map<String, Long> chemicalBank,
            ShopSave shop,
            Map<String, Integer> completions) {
        this.tasks = new HashMap<>(tasks);
        this.completed = new HashSet<>(completed);
        this.claimed = new HashSet<>(claimed);
        this.stages = new HashSet<>(stages);
        this.jobs = new HashMap<>(jobs);
        this.jobCooldowns = new HashMap<>(jobCooldowns);
        this.lastJobs = new HashMap<>(lastJobs);
        this.jobsDone = new HashSet<>(jobsDone);
        this.energyBank = energyBank;
        this.stressBank = stressBank;
        this.scanned = new HashSet<>(scanned);
        // TreeMap keeps these banks sorted by id, so taking the first key gives the smallest id; a
        // port that picks "the first stocked" resource from such a bank holding b=5 and a=3 picks
        // "a".
        this.fluidBank = new TreeMap<>(fluidBank);
        this.chemicalBank = new TreeMap<>(chemicalBank);
        this.tokens = shop.tokens();
        // runs is a field initialised to an empty map, so the decoded counts are added with putAll
        // rather than assigned.
        this.runs.putAll(completions);
        bought.putAll(shop.bought());
        boughtPeriod.putAll(shop.period());
    }

    /**
     * Sets are handed over as List.copyOf snapshots and maps directly, but the constructor copies
     * both again, so no collection is shared with this instance; the ActiveJob records themselves
     * are shared.
     */
    public PlayerProgress copy() {
        return new PlayerProgress(
                tasks,
                List.copyOf(completed),
                List.copyOf(claimed),
                List.copyOf(stages),
                jobs,
                jobCooldowns,
                lastJobs,
                List.copyOf(jobsDone),
                energyBank,
                stressBank,
                List.copyOf(scanned),
                fluidBank,
                chemicalBank,
                new ShopSave(tokens, bought, boughtPeriod),
                runs);
    }

    /**
     * For example key("q1", "t2") gives "q1/t2"; restartRun and resetQuest find all of a quest's
     * entries by the "q1/" prefix, which does not match "q10/".
     */
    public static String key(String questId, String taskId) {
        return questId + "/" + taskId;
    }

    /** NPC missions share the progress map; the prefix keeps a job from running into a quest of the same name. */
    public static String jobKey(String npcId) {
        return "job:" + npcId;
    }

    /**
     * Missing entries read as 0, matching setTaskProgress, which never stores zero or less.
     */
    public long taskProgress(String questId, String taskId) {
        return tasks.getOrDefault(key(questId, taskId), 0L);
    }

    public void setTaskProgress(String questId, String taskId, long value) {
        // A value of 0 or below removes the entry instead of storing it, so setting 0 and reading
        // back still gives 0 while the map only holds real progress.
        if (value <= 0) {
            tasks.remove(key(questId, taskId));
        } else {
            tasks.put(key(questId, taskId), value);
        }
    }

    /** Finished in at least one run. */
    public boolean isCompleted(String questId) {
        // True either for a run finished now or for any earlier finished run, so after restartRun
        // it stays true as long as runs holds a count above zero.
        return completed.contains(questId) || runs.getOrDefault(questId, 0) > 0;
    }

    /**
     * The current run is done. Unlike {@link #isCompleted}, this ignores earlier runs.
     */
    public boolean isRunDone(String questId) {
        return completed.contains(questId);
    }

    public int runsOf(String questId) {
        return runs.getOrDefault(questId, 0);
    }

    /**
     * Another run: progress and claim go, the run count stays.
     */
    public void restartRun(String questId) {
        // Leaves runs untouched, so isCompleted keeps answering true while isRunDone and isClaimed
        // turn false.
        completed.remove(questId);
        claimed.remove(questId);
        tasks.keySet().removeIf(k -> k.startsWith(questId + "/"));
        scanned.removeIf(k -> k.startsWith(questId + "/"));
    }

    public boolean isClaimed(String questId) {
        return claimed.contains(questId);
    }

    public void resetQuest(String questId) {
        // Same clearing as restartRun plus the run count, so afterwards isCompleted returns false
        // and runsOf returns 0.
        runs.remove(questId);
        completed.remove(questId);
        claimed.remove(questId);
        tasks.keySet().removeIf(k -> k.startsWith(questId + "/"));
        scanned.removeIf(k -> k.startsWith(questId + "/"));
    }

    /**
     * Adds {@code amount} to the bank entry, never below zero; an entry that reaches zero is removed.
     */
    public static void addTo(Map<String, Long> bank, String id, long amount) {
        // Clamped at zero before storing: with a=5, adding -8 gives max(0, -3) = 0 and the entry
        // is removed; adding 0 to a missing id also leaves it missing.
        long next = Math.max(0, bank.getOrDefault(id, 0L) + amount);
        if (next <= 0) {
            bank.remove(id);
        } else {
            bank.put(id, next);
        }
    }

    /**
     * Clears tasks, completions, claims, runs, missions and scans. Stages, banks, tokens and shop counters stay.
     */
    public void resetAll() {
        // Waypoints, waypointBonus and crafted are not touched here either.
        runs.clear();
        tasks.clear();
        completed.clear();
        claimed.clear();
        jobs.clear();
        jobCooldowns.clear();
        lastJobs.clear();
        jobsDone.clear();
        scanned.clear();
    }
}
