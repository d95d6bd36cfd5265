package dev.velvevo.quest.npc;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.velvevo.quest.Ids;
import dev.velvevo.quest.reward.Reward;
import dev.velvevo.quest.task.Task;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * An NPC: what it looks like, how it behaves, and a dialog graph.
 * <p>
 * The graph is a list of nodes, each with text and options, each option either jumping to another
 * node or running one fixed action.
 * <p>
 * Nodes reference each other by id. The first node is the entry.
 */
public record NpcDef(
        String id,
        String name,
        ResourceLocation model,
        boolean showName,
        boolean lookAt,
        List<String> visibleIf,
        List<Node> nodes,
        Behavior behavior,
        /** When this NPC shows up on its own. */
        Spawn spawn,
        /** Repeatable sub-quests this NPC hands out. */
        List<Job> jobs,
        /** Wait between two accepted jobs of the same NPC. 0 = no cooldown. */
        int jobCooldown,
        /** How the NPC looks: held or worn items, a baby flag, a glow. */
        Looks looks) {
    public static final String NONE = "none";
    public static final String STAGE_ADD = "stage_add";
    public static final String STAGE_REMOVE = "stage_remove";
    public static final String SUBMIT = "submit";
    public static final String CLAIM = "claim";
    public static final String OPEN_QUEST = "open_quest";
    public static final String COMMAND = "command";
    public static final String JOB = "job";

    public static final List<String> ACTIONS = List.of(
            NONE, STAGE_ADD, STAGE_REMOVE, SUBMIT, CLAIM, OPEN_QUEST, COMMAND, JOB);

    /** An option pointing here ends the conversation. */
    public static final String END = "";

    // Movement modes.
    public static final String STILL = "still";
    public static final String WANDER = "wander";

    /** Weather values a {@link Spawn} can be limited to. */
    public static final String ANY = "any";
    public static final String CLEAR = "clear";
    public static final String RAIN = "rain";
    public static final String THUNDER = "thunder";
    public static final List<String> WEATHERS = List.of(ANY, CLEAR, RAIN, THUNDER);

    public static final ResourceLocation DEFAULT_MODEL = ResourceLocation.withDefaultNamespace("villager");
    public static final ResourceLocation PLAYER_MODEL = ResourceLocation.withDefaultNamespace("player");

    /**
     * The id is optional on read but always written back, so a file entry without an id gets a
     * fresh random id on every load until it is saved.
     */
    public static final Codec<NpcDef> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.optionalFieldOf("id").forGetter(n -> Optional.of(n.id())),
            Codec.STRING.optionalFieldOf("name", "NPC").forGetter(NpcDef::name),
            ResourceLocation.CODEC.optionalFieldOf("model", DEFAULT_MODEL).forGetter(NpcDef::model),
            Codec.BOOL.optionalFieldOf("show_name", true).forGetter(NpcDef::showName),
            Codec.BOOL.optionalFieldOf("look_at_player", true).forGetter(NpcDef::lookAt),
            Codec.STRING.listOf().optionalFieldOf("visible_if", List.of()).forGetter(NpcDef::visibleIf),
            Node.CODEC.listOf().optionalFieldOf("dialog", List.of()).forGetter(NpcDef::nodes),
            Behavior.CODEC.optionalFieldOf("behavior", Behavior.DEFAULT).forGetter(NpcDef::behavior),
            Spawn.CODEC.optionalFieldOf("spawn", Spawn.DEFAULT).forGetter(NpcDef::spawn),
            Job.CODEC.listOf().optionalFieldOf("jobs", List.of()).forGetter(NpcDef::jobs),
            Codec.intRange(0, 864000).optionalFieldOf("job_cooldown", 0).forGetter(NpcDef::jobCooldown),
            Looks.CODEC.optionalFieldOf("looks", Looks.DEFAULT).forGetter(NpcDef::looks)
    ).apply(i, (id, name, model, showName, lookAt, visibleIf, nodes, behavior, spawn, jobs,
                jobCooldown, looks) -> new NpcDef(
            id.orElseGet(Ids::random), name, model, showName, lookAt, visibleIf, nodes,
            behavior, spawn, jobs, jobCooldown, looks)));

    /**
     * The network form reuses the full codec, so ids generated while decoding on the server reach
     * clients unchanged.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, NpcDef> STREAM_CODEC =
            ByteBufCodecs.fromCodecWithRegistries(CODEC);

    /**
     * List.copyOf makes the lists immutable and throws on null elements, so a definition can never
     * hold a null node, job or condition.
     */
    public NpcDef {
        visibleIf = List.copyOf(visibleIf);
        nodes = List.copyOf(nodes);
        jobs = List.copyOf(jobs);
    }

    /** Convenience: an NPC with default behavior and spawn rule. */
    public NpcDef(String id, String name, ResourceLocation model, boolean showName, boolean lookAt,
                  List<String> visibleIf, List<Node> nodes) {
        // Behavior and spawn fall back to the same defaults as a file that omits them.
        this(id, name, model, showName, lookAt, visibleIf, nodes, Behavior.DEFAULT, Spawn.DEFAULT);
    }

    /** Convenience: a custom behavior and spawn rule, but no jobs and default looks. */
    public NpcDef(String id, String name, ResourceLocation model, boolean showName, boolean lookAt,
                  List<String> visibleIf, List<Node> nodes, Behavior behavior, Spawn spawn) {
        // A cooldown of 0 means jobs can be accepted back to back.
        this(id, name, model, showName, lookAt, visibleIf, nodes, behavior, spawn, List.of(), 0);
    }

    /** Convenience: everything except looks. */
    public NpcDef(String id, String name, ResourceLocation model, boolean showName, boolean lookAt,
                  List<String> visibleIf, List<Node> nodes, Behavior behavior, Spawn spawn,
                  List<Job> jobs, int jobCooldown) {
        this(id, name, model, showName, lookAt, visibleIf, nodes, behavior, spawn, jobs, jobCooldown,
                Looks.DEFAULT);
    }

    /** The job with this id, or {@code null}. */
    public @Nullable Job job(String jobId) {
        for (Job j : jobs) {
            // With duplicate job ids the first in list order wins.
            if (j.id().equals(jobId)) return j;
        }
        return null;
    }

    /** A default NPC with a single hello node. */
    public static NpcDef create(String name) {
        // The option's next is END, so choosing it closes the dialog without running any action.
        Node hello = new Node(Ids.random(), "Hello, {player}!", List.of(
                new Option("Goodbye.", NONE, "", END, List.of())));
        // Both ids are random, so two NPCs created with the same name never collide.
        return new NpcDef(Ids.random(), name, DEFAULT_MODEL, true, true, List.of(), List.of(hello));
    }

    /** The node a conversation starts on, or {@code null} if the graph is empty. */
    public @Nullable Node start() {
        // The entry node is position-based, not id-based; reordering the dialog list changes where
        // conversations start.
        return nodes.isEmpty() ? null : nodes.getFirst();
    }

    /** The node with this id, or {@code null}. */
    public @Nullable Node node(String nodeId) {
        for (Node n : nodes) {
            // Ids are not checked for uniqueness; with duplicates the first node in list order
            // wins.
            if (n.id().equals(nodeId)) return n;
        }
        return null;
    }

    public record Option(String text, String action, String target, String next, List<String> requires) {
        public static final Codec<Option> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.optionalFieldOf("text", "…").forGetter(Option::text),
                Codec.STRING.optionalFieldOf("action", NONE).forGetter(Option::action),
                Codec.STRING.optionalFieldOf("target", "").forGetter(Option::target),
                Codec.STRING.optionalFieldOf("next", END).forGetter(Option::next),
                Codec.STRING.listOf().optionalFieldOf("requires", List.of()).forGetter(Option::requires)
        ).apply(i, Option::new));

        public Option {
            requires = List.copyOf(requires);
        }
    }

    public record Node(String id, String text, List<Option> options) {
        public static final Codec<Node> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.optionalFieldOf("id").forGetter(n -> Optional.of(n.id())),
                Codec.STRING.optionalFieldOf("text", "").forGetter(Node::text),
                Option.CODEC.listOf().optionalFieldOf("options", List.of()).forGetter(Node::options)
        ).apply(i, (id, text, options) -> new Node(id.orElseGet(Ids::random), text, options)));

        public Node {
            options = List.copyOf(options);
        }
    }

    /**
     * How an NPC moves, whether it can die, its health, respawn delay and scale.
     */
    public record Behavior(String movement, int radius, boolean mortal, int health, int respawn, float scale) {
        /**
         * These values match the codec's per-field defaults; keep both in step, because a missing
         * "behavior" object uses DEFAULT while a partial one uses the field defaults.
         */
        public static final Behavior DEFAULT = new Behavior(STILL, 8, false, 20, 0, 1.0f);

        public static final Codec<Behavior> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.optionalFieldOf("movement", STILL).forGetter(Behavior::movement),
                Codec.intRange(1, 64).optionalFieldOf("radius", 8).forGetter(Behavior::radius),
                Codec.BOOL.optionalFieldOf("mortal", false).forGetter(Behavior::mortal),
                Codec.intRange(1, 1024).optionalFieldOf("health", 20).forGetter(Behavior::health),
                Codec.intRange(0, 86400).optionalFieldOf("respawn_seconds", 0).forGetter(Behavior::respawn),
                Codec.floatRange(0.25f, 4.0f).optionalFieldOf("scale", 1.0f).forGetter(Behavior::scale)
        ).apply(i, Behavior::new));

        public boolean wanders() {
            // The codec accepts any movement string, so every value other than "wander" behaves as
            // still.
            return WANDER.equals(movement);
        }
    }

    /**
     * When this NPC shows up on its own.
     */
    public record Spawn(
            boolean natural,
            /** Chance in percent, 1-100. */
            int chance,
            /** Never more than this many of the same NPC at once. */
            int max,
            /** Time of day as day ticks (0-23999); {@code -1} means any time. */
            int from,
            int to,
            /** {@code any}, {@code clear}, {@code rain} or {@code thunder}. */
            String weather,
            /** Dimensions it may appear in. */
            List<String> dimensions,
            /** Biomes it may appear in. */
            List<String> biomes,
            /** Structures the spot must be inside. */
            List<String> structures,
            boolean leave) {
        /**
         * These values match the codec's per-field defaults; -1 bounds make the NPC available at
         * any time.
         */
        public static final Spawn DEFAULT = new Spawn(false, 10, 1, -1, -1,
                ANY, List.of(), List.of(), List.of(), false);

        /**
         * The weather string is not checked against WEATHERS here. The respawn delay in Behavior
         * is in seconds and capped at one day (86400).
         */
        public static final Codec<Spawn> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.BOOL.optionalFieldOf("natural", false).forGetter(Spawn::natural),
                Codec.intRange(1, 100).optionalFieldOf("chance", 10).forGetter(Spawn::chance),
                Codec.intRange(1, 16).optionalFieldOf("max", 1).forGetter(Spawn::max),
                Codec.intRange(-1, 23999).optionalFieldOf("from", -1).forGetter(Spawn::from),
                Codec.intRange(-1, 23999).optionalFieldOf("to", -1).forGetter(Spawn::to),
                Codec.STRING.optionalFieldOf("weather", ANY).forGetter(Spawn::weather),
                Codec.STRING.listOf().optionalFieldOf("dimensions", List.of()).forGetter(Spawn::dimensions),
                Codec.STRING.listOf().optionalFieldOf("biomes", List.of()).forGetter(Spawn::biomes),
                Codec.STRING.listOf().optionalFieldOf("structures", List.of()).forGetter(Spawn::structures),
                Codec.BOOL.optionalFieldOf("leave", false).forGetter(Spawn::leave)
        ).apply(i, Spawn::new));

        public Spawn {
            dimensions = List.copyOf(dimensions);
            biomes = List.copyOf(biomes);
            structures = List.copyOf(structures);
        }

        /** Whether the whole day counts (no interval set). */
        public boolean anyTime() {
            // A -1 on either bound, or equal bounds, means no window at all; treating from == to
            // as always rather than never is deliberate here.
            return from < 0 || to < 0 || from == to;
        }

        /** Whether a day time falls into the interval; the wrap past midnight counts. */
        public boolean timeMatches(long dayTime) {
            if (anyTime()) return true;
            // Day time keeps counting past one day and can be negative; floorMod folds it into
            // 0-23999, e.g. 50000 becomes 2000 and -1000 becomes 23000.
            int t = (int) Math.floorMod(dayTime, 24_000L);
            // The end is exclusive. With from 13000 and to 1000 the window wraps midnight: 20000
            // and 500 match, 5000 and 1000 do not.
            return from <= to ? t >= from && t < to : t >= from || t < to;
        }
    }

    /**
     * A repeatable sub-quest an NPC hands out.
     */
    public record Job(
            String id,
            String title,
            String text,
            String doneText,
            List<Task> tasks,
            /** How many of {@link #tasks} the player gets — 0 means all of them. */
            int pick,
            List<Reward> rewards,
            /** 0 = no time limit. */
            int timeLimit,
            int weight,
            boolean repeatable,
            List<String> requires) {
        public static final Codec<Job> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.optionalFieldOf("id").forGetter(j -> Optional.of(j.id())),
                Codec.STRING.optionalFieldOf("title", "Job").forGetter(Job::title),
                Codec.STRING.optionalFieldOf("text", "").forGetter(Job::text),
                Codec.STRING.optionalFieldOf("done_text", "").forGetter(Job::doneText),
                Task.CODEC.listOf().optionalFieldOf("tasks", List.of()).forGetter(Job::tasks),
                Codec.intRange(0, 64).optionalFieldOf("pick", 0).forGetter(Job::pick),
                Reward.CODEC.listOf().optionalFieldOf("rewards", List.of()).forGetter(Job::rewards),
                Codec.intRange(0, 864000).optionalFieldOf("time_limit", 0).forGetter(Job::timeLimit),
                Codec.intRange(1, 1000).optionalFieldOf("weight", 10).forGetter(Job::weight),
                Codec.BOOL.optionalFieldOf("repeatable", true).forGetter(Job::repeatable),
                Codec.STRING.listOf().optionalFieldOf("requires", List.of()).forGetter(Job::requires)
        ).apply(i, (id, title, text, doneText, tasks, pick, rewards, timeLimit, weight, repeatable,
                    requires) -> new Job(id.orElseGet(Ids::random), title, text, doneText, tasks,
                pick, rewards, timeLimit, weight, repeatable, requires)));

        public Job {
            tasks = List.copyOf(tasks);
            rewards = List.copyOf(rewards);
            requires = List.copyOf(requires);
        }

        /**
         * pick 0 hands out every task, and weight 10 equals the codec default.
         */
        public static Job create() {
            return new Job(Ids.random(), "New job", "Could you help me out, {player}?", "Thank you!",
                    List.of(), 0, List.of(), 0, 10, true, List.of());
        }

        /** The task with this id, or {@code null}. */
        public @Nullable Task task(String taskId) {
            for (Task t : tasks) {
                // With duplicate task ids the first in list order wins.
                if (t.id().equals(taskId)) return t;
            }
            return null;
        }
    }

    /**
     * What the NPC wears and holds, if it is a baby, whether it glows, and how its name renders.
     * Equipment is kept per slot and only non-empty stacks are stored.
     */
    public record Looks(Map<String, ItemStack> equipment, boolean baby, boolean glowing, int nameColor,
                        String skin) {
        public static final List<String> SLOTS = List.of(
                "mainhand", "offhand", "head", "chest", "legs", "feet");

        /**
         * These values match the codec defaults; keep both in step.
         */
        public static final Looks DEFAULT = new Looks(Map.of(), false, false, -1, "");

        /**
         * Leaves skin empty, the same as a file without a "skin" field.
         */
        public Looks(Map<String, ItemStack> equipment, boolean baby, boolean glowing, int nameColor) {
            this(equipment, baby, glowing, nameColor, "");
        }

        public static final Codec<Looks> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.unboundedMap(Codec.STRING, ItemStack.CODEC)
                        .optionalFieldOf("equipment", Map.of()).forGetter(Looks::equipment),
                Codec.BOOL.optionalFieldOf("baby", false).forGetter(Looks::baby),
                Codec.BOOL.optionalFieldOf("glowing", false).forGetter(Looks::glowing),
                Codec.INT.optionalFieldOf("name_color", -1).forGetter(Looks::nameColor),
                Codec.STRING.optionalFieldOf("skin", "").forGetter(Looks::skin)
        ).apply(i, (equipment, baby, glowing, nameColor, skin) -> new Looks(equipment,
                baby, glowing, nameColor, skin)));

        public Looks {
            // Unknown slots and empty stacks are dropped.
            Map<String, ItemStack> clean = new LinkedHashMap<>();
            // Walking SLOTS rather than the given map drops unknown keys and fixes the insertion
            // order, so two Looks built from differently ordered maps encode the same way.
            for (String slot : SLOTS) {
                ItemStack s = equipment.get(slot);
                // The stack is copied so that later changes to the caller's stack do not leak into
                // this record.
                if (s != null && !s.isEmpty()) clean.put(slot, s.copy());
            }
            equipment = Collections.unmodifiableMap(clean);
            // A null skin becomes "", and surrounding whitespace is removed, so skin.equals in
            // equals never sees null.
            skin = skin == null ? "" : skin.trim();
        }

        public ItemStack item(String slot) {
            ItemStack s = equipment.get(slot);
            // Never returns null; an empty slot yields ItemStack.EMPTY.
            return s == null ? ItemStack.EMPTY : s;
        }

        @Override
        public boolean equals(Object o) {
            // ItemStack has no value equality; compare equipment slot by slot.
            if (!(o instanceof Looks l)
                    || l.baby != baby || l.glowing != glowing
                    || l.nameColor != nameColor || !l.skin.equals(skin)) {
                return false;
            }
            for (String slot : SLOTS) {
                // item() turns absent slots into ItemStack.EMPTY, so a slot missing on one side
                // and empty on the other still matches.
                if (!ItemStack.matches(item(slot), l.item(slot))) return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            // Equal Looks always hold the same occupied slots, since stored stacks are never empty
            // and equals compares every slot, so hashing the map size stays consistent with equals
            // without hashing the stacks themselves.
            return Objects.hash(baby, glowing, nameColor, equipment.size());
        }

    }
}
