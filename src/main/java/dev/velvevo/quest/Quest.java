package dev.velvevo.quest;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.velvevo.progress.PlayerProgress;
import dev.velvevo.quest.reward.Reward;
import dev.velvevo.quest.task.ItemTask;
import dev.velvevo.quest.task.Task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * A single quest node. Position ({@code x}, {@code y}) drives the map layout. {@code dependencies}
 * are ids of other quests.
 *
 * <p>{@code repeat} is how many times a player can complete the quest; 1 (the default) means once.
 */
public record Quest(String id, String title, String description,
                    ItemStack icon, double x, double y,
                    List<String> dependencies, List<Task> tasks, List<Reward> rewards,
                    TimeCondition unlock, Map<String, Integer> rewardOptions,
                    Map<String, TaskGate> taskGates, double size,
                    List<ItemStack> altIcons, int repeat) {

    /** Milliseconds each icon in the cycle is shown. */
    public static final long ICON_CYCLE_MS = 1500L;
    /** Selectable repeat counts. */
    public static final int[] REPEATS = {1, 2, 3, 5, 10, 25, 50, 100, 0};
    /** At most this many icons in the cycle: the main one plus up to 7 alternates. */
    public static final int MAX_ICONS = 8;

    /** Selectable item-node sizes. */
    public static final double[] SIZES = {0.75, 1.0, 1.25, 1.5, 2.0, 2.5};

    /**
     * A missing "id" gets a fresh random id on every decode. The getter always writes the id back,
     * so it stays stable only once the book is saved again.
     */
    public static final Codec<Quest> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.optionalFieldOf("id").forGetter(q -> Optional.of(q.id())),
            Codec.STRING.optionalFieldOf("title", "").forGetter(Quest::title),
            Codec.STRING.optionalFieldOf("description", "").forGetter(Quest::description),
            ItemStack.OPTIONAL_CODEC.optionalFieldOf("icon", ItemStack.EMPTY).forGetter(Quest::icon),
            Codec.DOUBLE.optionalFieldOf("x", 0.0).forGetter(Quest::x),
            Codec.DOUBLE.optionalFieldOf("y", 0.0).forGetter(Quest::y),
            Codec.STRING.listOf().optionalFieldOf("dependencies", List.of()).forGetter(Quest::dependencies),
            LenientCodecs.list(Task.CODEC).optionalFieldOf("tasks", List.of()).forGetter(Quest::tasks),
            LenientCodecs.list(Reward.CODEC).optionalFieldOf("rewards", List.of()).forGetter(Quest::rewards),
            TimeCondition.CODEC.optionalFieldOf("unlock", TimeCondition.ALWAYS).forGetter(Quest::unlock),
            Codec.unboundedMap(Codec.STRING, Codec.INT).optionalFieldOf("reward_options", Map.of()).forGetter(Quest::rewardOptions),
            Codec.unboundedMap(Codec.STRING, TaskGate.CODEC).optionalFieldOf("task_conditions", Map.of()).forGetter(Quest::taskGates),
            Codec.DOUBLE.optionalFieldOf("size", 1.0).forGetter(Quest::size),
            ItemStack.OPTIONAL_CODEC.listOf().optionalFieldOf("alt_icons", List.of()).forGetter(Quest::altIcons),
            Codec.INT.optionalFieldOf("repeat", 1).forGetter(Quest::repeat)
    ).apply(i, (id, title, desc, icon, x, y, deps, tasks, rewards, unlock, options, gates,
                 size, alt, repeat) ->
            new Quest(id.orElseGet(Ids::random), title, desc, icon, x, y, deps, tasks, rewards,
                    unlock, options, gates, size, alt, repeat)));

    public static final StreamCodec<RegistryFriendlyByteBuf, Quest> STREAM_CODEC =
            ByteBufCodecs.fromCodecWithRegistries(CODEC);

    /**
     * Clamps size to 0.5–3.0 (4.0 becomes 3.0) and repeat to 0–10000 (-2 becomes 0). A repeat of 0
     * is kept and counts as repeatable, since only 1 is not.
     */
    public Quest {
        size = Math.max(0.5, Math.min(3.0, size));
        repeat = Math.max(0, Math.min(10000, repeat));
        // Empty stacks are dropped before the limit, so up to 7 non-empty alternates survive; a
        // null list becomes empty.
        altIcons = altIcons == null ? List.of() : altIcons.stream().filter(s -> !s.isEmpty())
                .limit(MAX_ICONS - 1).toList();
        // List.copyOf throws on a null list or a null element, so dependencies, tasks and rewards
        // must be non-null.
        dependencies = List.copyOf(dependencies);
        tasks = List.copyOf(tasks);
        rewards = List.copyOf(rewards);
        if (unlock == null) unlock = TimeCondition.ALWAYS;
        // Options only mean something for rewards the quest has; drop the rest (and non-positive ones).
        var opts = new HashMap<String, Integer>();
        // Keyed by reward id: rewards sharing an id share one option, and a null map leaves no
        // options at all.
        if (rewardOptions != null) {
            for (var r : rewards) {
                Integer o = rewardOptions.get(r.id());
                if (o != null && o > 0) opts.put(r.id(), o);
            }
        }
        rewardOptions = Map.copyOf(opts);
        // Gates only for tasks the quest has, with something to gate on.
        var gates = new HashMap<String, TaskGate>();
        if (taskGates != null) {
            for (var t : tasks) {
                TaskGate g = taskGates.get(t.id());
                if (g != null && !g.isEmpty()) gates.put(t.id(), g);
            }
        }
        taskGates = Map.copyOf(gates);
    }

    /**
     * The shorter constructors fill in defaults: size 1.0, no alternate icons, repeat 1, ALWAYS
     * unlock, and empty option and gate maps.
     */
    public Quest(String id, String title, String description, ItemStack icon, double x, double y,
                 List<String> dependencies, List<Task> tasks, List<Reward> rewards,
                 TimeCondition unlock, Map<String, Integer> rewardOptions,
                 Map<String, TaskGate> taskGates, double size) {
        this(id, title, description, icon, x, y, dependencies, tasks, rewards, unlock,
                rewardOptions, taskGates, size, List.of(), 1);
    }

    public Quest(String id, String title, String description, ItemStack icon, double x, double y,
                 List<String> dependencies, List<Task> tasks, List<Reward> rewards,
                 TimeCondition unlock, Map<String, Integer> rewardOptions,
                 Map<String, TaskGate> taskGates, double size, List<ItemStack> altIcons) {
        this(id, title, description, icon, x, y, dependencies, tasks, rewards, unlock,
                rewardOptions, taskGates, size, altIcons, 1);
    }

    public Quest(String id, String title, String description, ItemStack icon, double x, double y,
                 List<String> dependencies, List<Task> tasks, List<Reward> rewards,
                 TimeCondition unlock, Map<String, Integer> rewardOptions,
                 Map<String, TaskGate> taskGates) {
        this(id, title, description, icon, x, y, dependencies, tasks, rewards, unlock, rewardOptions,
                taskGates, 1.0, List.of());
    }

    public Quest(String id, String title, String description, ItemStack icon, double x, double y,
                 List<String> dependencies, List<Task> tasks, List<Reward> rewards) {
        this(id, title, description, icon, x, y, dependencies, tasks, rewards,
                TimeCondition.ALWAYS, Map.of(), Map.of());
    }

    public Quest(String id, String title, String description, ItemStack icon, double x, double y,
                 List<String> dependencies, List<Task> tasks, List<Reward> rewards,
                 TimeCondition unlock) {
        this(id, title, description, icon, x, y, dependencies, tasks, rewards, unlock, Map.of(), Map.of());
    }

    public Quest(String id, String title, String description, ItemStack icon, double x, double y,
                 List<String> dependencies, List<Task> tasks, List<Reward> rewards,
                 TimeCondition unlock, Map<String, Integer> rewardOptions) {
        this(id, title, description, icon, x, y, dependencies, tasks, rewards, unlock, rewardOptions, Map.of());
    }

    /**
     * The prerequisite/event gate of a task in this quest (open by default — no gate entry).
     *
     * @param after  task ids, ALL of which must be complete before this task is openable.
     * @param events event ids, ANY of which must be active for it to open.
     */
    public record TaskGate(List<String> after, List<String> events) {
        public static final Codec<TaskGate> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.listOf().optionalFieldOf("after", List.of()).forGetter(TaskGate::after),
                Codec.STRING.listOf().optionalFieldOf("events", List.of()).forGetter(TaskGate::events)
        ).apply(i, TaskGate::new));

        /**
         * Copying rejects null lists or elements and leaves the gate immutable.
         */
        public TaskGate { after = List.copyOf(after); events = List.copyOf(events); }

        public boolean isEmpty() { return after.isEmpty() && events.isEmpty(); }
    }

    /** The task's gate — never null; empty when the task has none. */
    public TaskGate gate(Task task) {
        // A fresh empty gate for tasks without an entry, so callers need no null check.
        return taskGates.getOrDefault(task.id(), new TaskGate(List.of(), List.of()));
    }

    /** Prerequisite tasks of {@code task} that {@code progress} hasn't finished yet (empty if none). */
    public List<Task> missingBefore(PlayerProgress progress, Task task) {
        TaskGate g = taskGates.get(task.id());
        if (g == null || g.after().isEmpty()) return List.of();
        // Only ids of this quest's own tasks count, so an "after" id naming no task here never
        // blocks. A task counts as finished once its progress reaches its target.
        return tasks.stream()
                .filter(t -> g.after().contains(t.id()) && progress.taskProgress(id, t.id()) < t.target())
                .toList();
    }

    /**
     * Open unless something blocks it: an unfinished prerequisite always blocks;
     * an event gate blocks only until one of its events is active.
     */
    public boolean taskOpen(PlayerProgress progress, Task task,
                            Predicate<String> eventActive) {
        TaskGate g = taskGates.get(task.id());
        // No entry means open; the constructor drops empty gates, so any entry has something to
        // check.
        if (g == null) return true;
        if (!missingBefore(progress, task).isEmpty()) return false;
        // Prerequisites were checked first; once they are done, an empty event list opens the
        // task.
        return g.events().isEmpty() || g.events().stream().anyMatch(eventActive);
    }

    /** Main icon first (if set), then the alternates. */
    public List<ItemStack> allIcons() {
        List<ItemStack> all = new ArrayList<>();
        if (!icon.isEmpty()) all.add(icon);
        all.addAll(altIcons);
        return all;
    }

    /** Whether the quest can be completed more than once ({@link #repeat} is not 1). */
    public boolean repeatable() { return repeat != 1; }

    /**
     * A new quest with a random id, a book icon and no dependencies, tasks or rewards.
     */
    public static Quest create(double x, double y) {
        return new Quest(Ids.random(), "", "", new ItemStack(Items.BOOK), x, y, List.of(), List.of(), List.of());
    }

    /** Cycles the main icon + alt icons every {@link #ICON_CYCLE_MS}; falls back to the first item task. */
    public ItemStack displayIcon() {
        // The cycle runs only when alternates exist; a main icon on its own is shown without
        // cycling.
        if (!altIcons.isEmpty()) {
            List<ItemStack> all = new ArrayList<>();
            if (!icon.isEmpty()) all.add(icon);
            all.addAll(altIcons);
            // Slot = (millis / 1500) % count. For example, a main icon plus one alternate at 4500
            // ms gives 3 % 2 = 1, the alternate. It runs off the wall clock, so the choice does
            // not depend on when rendering started.
            return all.get((int) ((System.currentTimeMillis() / ICON_CYCLE_MS) % all.size()));
        }
        if (!icon.isEmpty()) return icon;
        // The first item task in list order wins.
        for (Task t : tasks) if (t instanceof ItemTask it) return it.item();
        return new ItemStack(Items.BOOK);
    }

    public Quest withPosition(double nx, double ny) {
        // Every other field, including repeat and alternates, carries over; the constructor
        // re-applies its clamps and filters.
        return new Quest(id, title, description, icon, nx, ny, dependencies, tasks, rewards, unlock, rewardOptions, taskGates, size, altIcons, repeat);
    }

    public Quest withDependencies(List<String> deps) {
        // The constructor copies deps and re-filters options and gates against the unchanged tasks
        // and rewards.
        return new Quest(id, title, description, icon, x, y, deps, tasks, rewards, unlock, rewardOptions, taskGates, size, altIcons, repeat);
    }

    /** The choice option a reward belongs to, or 0 if it isn't part of a choice. */
    public int optionOf(Reward reward) {
        // 0 cannot clash with a real option, because the constructor keeps only positive option
        // numbers.
        return rewardOptions.getOrDefault(reward.id(), 0);
    }

    /** The positive option numbers in use, ascending. */
    public List<Integer> options() {
        // Several rewards may share an option number, so duplicates collapse; for example, values
        // 2, 1, 2 give [1, 2].
        return rewardOptions.values().stream().distinct().sorted().toList();
    }

    /** Whether the quest has any choice rewards at all. */
    public boolean hasChoice() {
        return !rewardOptions.isEmpty();
    }
}
