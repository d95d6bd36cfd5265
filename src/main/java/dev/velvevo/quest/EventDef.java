package dev.velvevo.quest;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;

/**
 * A scheduled side event:
 *
 * <ul>
 *   <li><b>schedule</b> — {@link #INTERVAL} (every {@code every} days for
 *       {@code duration} days, starting after {@code offset} days), {@link #CHANCE}
 *       ({@code chance} %), {@link #WHEN} or {@link #MANUAL}.</li>
 *   <li><b>conditions</b> — all-true (AND) or any-true (OR) over a list of
 *       condition lines.</li>
 *   <li><b>world</b> — weather, time and effects while active.</li>
 *   <li><b>rules</b> — mob spawn whitelist/blacklist, crafting whitelist/blacklist
 *       and NPCs.</li>
 *   <li><b>announce</b> — start/end messages, commands and display.</li>
 * </ul>
 */
public record EventDef(
        String id,
        String name,
        /** Item id used as the event's icon. */
        String icon,
        boolean enabled,
        /** The quest stage this event drives, or blank to derive one (see stageName()). */
        String stage,
        Schedule schedule,
        Gate conditions,
        World world,
        Rules rules,
        Announce announce
) {

    /**
     * Schedule types. The Schedule constructor turns any other value into INTERVAL.
     */
    public static final String INTERVAL = "interval";
    public static final String CHANCE = "chance";
    public static final String WHEN = "when";
    public static final String MANUAL = "manual";

    public static final String CLEAR = "clear";
    public static final String RAIN = "rain";
    public static final String THUNDER = "thunder";
    public static final String DAY = "day";
    public static final String NIGHT = "night";

    public static final String DEFAULT_ICON = "minecraft:clock";

    /**
     * A missing id gets a fresh random id. Every missing sub-object falls back to its DEFAULT, and
     * conditions fall back to NONE.
     */
    public static final Codec<EventDef> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.optionalFieldOf("id").forGetter(e -> Optional.of(e.id())),
            Codec.STRING.optionalFieldOf("name", "Event").forGetter(EventDef::name),
            Codec.STRING.optionalFieldOf("icon", DEFAULT_ICON).forGetter(EventDef::icon),
            Codec.BOOL.optionalFieldOf("enabled", true).forGetter(EventDef::enabled),
            Codec.STRING.optionalFieldOf("stage", "").forGetter(EventDef::stage),
            Schedule.CODEC.optionalFieldOf("schedule", Schedule.DEFAULT).forGetter(EventDef::schedule),
            Gate.CODEC.optionalFieldOf("conditions", Gate.NONE).forGetter(EventDef::conditions),
            World.CODEC.optionalFieldOf("world", World.DEFAULT).forGetter(EventDef::world),
            Rules.CODEC.optionalFieldOf("rules", Rules.DEFAULT).forGetter(EventDef::rules),
            Announce.CODEC.optionalFieldOf("announce", Announce.DEFAULT).forGetter(EventDef::announce)
    ).apply(i, (id, name, icon, enabled, stage, schedule, conditions, world, rules, announce) ->
            new EventDef(id.orElseGet(Ids::random), name, icon, enabled, stage, schedule, conditions, world, rules, announce)));

    public static final StreamCodec<RegistryFriendlyByteBuf, EventDef> STREAM_CODEC =
            ByteBufCodecs.fromCodecWithRegistries(CODEC);

    public static EventDef create(String name) {
        return new EventDef(Ids.random(), name, DEFAULT_ICON, true, "",
                Schedule.DEFAULT, Gate.NONE, World.DEFAULT, Rules.DEFAULT, Announce.DEFAULT);
    }

    /** The stage this event drives — the explicit {@code stage}, else
     *  {@code event_<slug of name>}, or {@code event_<id>} if the slug is empty. */
    public String stageName() {
        // An explicit stage is used trimmed; a blank one means derive the name from the event
        // name.
        if (!stage.isBlank()) return stage.trim();
        // Lowercase the name, turn every run of other characters into '_' and trim leading/trailing '_'.
        String slug = name.toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9_]+", "_").replaceAll("^_+|_+$", "");
        // A name like "!!!" slugs to "", so the id is used instead.
        return "event_" + (slug.isEmpty() ? id : slug);
    }

    public ResourceLocation iconId() {
        ResourceLocation rl = ResourceLocation.tryParse(icon);
        // tryParse returns null for a malformed id; the icon then falls back to the clock.
        return rl == null ? ResourceLocation.parse(DEFAULT_ICON) : rl;
    }

    /** When / how long the event runs. */
    public record Schedule(String type, int every, double duration, int offset, int chance) {

        /**
         * Every 10 days for 3 days, starting at tick 0. The chance field is 10 %.
         */
        public static final Schedule DEFAULT = new Schedule(INTERVAL, 10, 3.0, 0, 10);

        public static final Codec<Schedule> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.optionalFieldOf("type", INTERVAL).forGetter(Schedule::type),
                Codec.INT.optionalFieldOf("every", 10).forGetter(Schedule::every),
                Codec.DOUBLE.optionalFieldOf("duration", 3.0).forGetter(Schedule::duration),
                Codec.INT.optionalFieldOf("offset", 0).forGetter(Schedule::offset),
                Codec.INT.optionalFieldOf("chance", 10).forGetter(Schedule::chance)
        ).apply(i, Schedule::new));

        public Schedule {
            // Clamping rules that also apply to decoded data: every ≥ 1 keeps the cycle length
            // non-zero for the % and / below. duration is at least 0.05 days (1200 ticks), offset
            // is at least 0, and chance stays in 0–100.
            if (!(INTERVAL.equals(type) || CHANCE.equals(type) || WHEN.equals(type) || MANUAL.equals(type))) type = INTERVAL;
            every = Math.max(1, every);
            duration = Math.max(0.05, duration);
            offset = Math.max(0, offset);
            chance = Math.max(0, Math.min(100, chance));
        }

        /** Active-window length in ticks (1 in-game day = 24000 ticks). */
        public long durationTicks() {
            // Example: duration 3.0 gives 72000 ticks.
            return Math.max(1L, Math.round(duration * 24000.0));
        }

        /** Is {@code gameTime} inside one of this interval's repeating windows? */
        public boolean scheduled(long gameTime) {
            if (!INTERVAL.equals(type)) return false;
            // 24000L makes the multiplication long, so large offsets or every values do not
            // overflow int.
            long start = offset * 24000L;
            if (gameTime < start) return false;
            // Example with every 10, duration 3, offset 0: gameTime 250000 → 250000 % 240000 =
            // 10000 < 72000, so the window is active. If duration ≥ every, the event stays active
            // from the start onward.
            return (gameTime - start) % (every * 24000L) < durationTicks();
        }

        /** End tick of the interval window containing {@code gameTime}, or of the first
         *  window if it has not started yet. */
        public long scheduledEnd(long gameTime) {
            long start = offset * 24000L;
            long cycle = every * 24000L;
            // Does not check type. Example: gameTime 250000 → base 240000 → end 312000. Between
            // windows it still returns the end of the current cycle's window, which is then ≤
            // gameTime.
            long base = gameTime < start ? start : start + ((gameTime - start) / cycle) * cycle;
            return base + durationTicks();
        }

        /** Tick at which the next interval window opens after {@code gameTime}. */
        public long nextStart(long gameTime) {
            long start = offset * 24000L;
            long cycle = every * 24000L;
            if (gameTime < start) return start;
            // Strictly after: at exactly tick 240000 (a window start) this returns 480000.
            return start + ((gameTime - start) / cycle + 1L) * cycle;
        }
    }

    /** Weather, time and effects applied while the event is active. */
    public record World(String weather, String time, List<String> effects) {

        public static final World DEFAULT = new World("", "", List.of());

        public static final Codec<World> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.optionalFieldOf("weather", "").forGetter(World::weather),
                Codec.STRING.optionalFieldOf("time", "").forGetter(World::time),
                Codec.STRING.listOf().optionalFieldOf("effects", List.of()).forGetter(World::effects)
        ).apply(i, World::new));
    }

    /** Which mobs may / may not spawn, what may / may not be crafted, and NPCs. */
    public record Rules(List<String> mobsOnly, List<String> mobsBlocked,
                        List<String> craftOnly, List<String> craftBlocked,
                        List<String> npcs) {

        public static final Rules DEFAULT = new Rules(List.of(), List.of(), List.of(), List.of(), List.of());

        public static final Codec<Rules> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.listOf().optionalFieldOf("mobs_only", List.of()).forGetter(Rules::mobsOnly),
                Codec.STRING.listOf().optionalFieldOf("mobs_blocked", List.of()).forGetter(Rules::mobsBlocked),
                Codec.STRING.listOf().optionalFieldOf("craft_only", List.of()).forGetter(Rules::craftOnly),
                Codec.STRING.listOf().optionalFieldOf("craft_blocked", List.of()).forGetter(Rules::craftBlocked),
                Codec.STRING.listOf().optionalFieldOf("npcs", List.of()).forGetter(Rules::npcs)
        ).apply(i, Rules::new));
    }

    /** Start/end announcements: title flag, messages, commands and display settings. */
    public record Announce(boolean title, String startMessage, String endMessage,
                           String startCommand, String endCommand,
                           /** How the announcement is shown; defaults to {@link Display#DEFAULT}. */
                           Display display) {

        /**
         * The title announcement is on by default; messages and commands are empty.
         */
        public static final Announce DEFAULT =
                new Announce(true, "", "", "", "", Display.DEFAULT);

        public static final Codec<Announce> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.BOOL.optionalFieldOf("title", true).forGetter(Announce::title),
                Codec.STRING.optionalFieldOf("start_message", "").forGetter(Announce::startMessage),
                Codec.STRING.optionalFieldOf("end_message", "").forGetter(Announce::endMessage),
                Codec.STRING.optionalFieldOf("start_command", "").forGetter(Announce::startCommand),
                Codec.STRING.optionalFieldOf("end_command", "").forGetter(Announce::endCommand),
                Display.CODEC.optionalFieldOf("display", Display.DEFAULT).forGetter(Announce::display)
        ).apply(i, Announce::new));

        /** Convenience constructor; {@code display} defaults to {@link Display#DEFAULT}. */
        public Announce(boolean title, String startMessage, String endMessage,
                        String startCommand, String endCommand) {
            this(title, startMessage, endMessage, startCommand, endCommand, Display.DEFAULT);
        }
    }

    /** Where/how the announcement shows: position, colours, scale, duration,
        whether it goes to chat too, and the sound played with it. */
    public record Display(String position, int color, int endColor, float scale,
                          int seconds, boolean chat, String sound) {

        public static final String TOP_LEFT = "top_left";
        public static final String TOP = "top";
        public static final String TOP_RIGHT = "top_right";
        public static final String CENTER = "center";
        public static final String BOTTOM = "bottom";
        /**
         * Order of the allowed positions; the Display constructor also uses the list for
         * validation.
         */
        public static final List<String> POSITIONS = List.of(TOP_LEFT, TOP, TOP_RIGHT, CENTER, BOTTOM);

        /** Centred gold/grey, scale 3, 5 seconds, chat on, challenge-complete sound. */
        public static final Display DEFAULT = new Display(CENTER, 0xFFAA00, 0xAAAAAA, 3f, 5, true,
                "minecraft:ui.toast.challenge_complete");

        public static final Codec<Display> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.optionalFieldOf("position", CENTER).forGetter(Display::position),
                Codec.INT.optionalFieldOf("color", 0xFFAA00).forGetter(Display::color),
                Codec.INT.optionalFieldOf("end_color", 0xAAAAAA).forGetter(Display::endColor),
                Codec.FLOAT.optionalFieldOf("scale", 3f).forGetter(Display::scale),
                Codec.INT.optionalFieldOf("seconds", 5).forGetter(Display::seconds),
                Codec.BOOL.optionalFieldOf("chat", true).forGetter(Display::chat),
                Codec.STRING.optionalFieldOf("sound", "minecraft:ui.toast.challenge_complete")
                        .forGetter(Display::sound)
        ).apply(i, Display::new));

        /**
         * Runs for decoded data as well. An unknown position becomes CENTER, scale is clamped to
         * 0.5–6 and seconds to 1–60. The colours are not clamped.
         */
        public Display {
            if (!POSITIONS.contains(position)) position = CENTER;
            scale = Math.max(0.5f, Math.min(6f, scale));
            seconds = Math.max(1, Math.min(60, seconds));
        }
    }

    /**
     * One gate line. {@code a}/{@code b} are numeric parameters, {@code text}
     * the name where it applies, and {@code not} inverts the condition.
     */
    public record Condition(String type, int a, int b, String text, boolean not) {

        public static final String NIGHT = "night";
        public static final String DAY = "day";
        public static final String RAIN = "rain";
        public static final String THUNDER = "thunder";
        public static final String CLEAR = "clear";
        public static final String FULL_MOON = "full_moon";
        public static final String NEW_MOON = "new_moon";
        public static final String TIME = "time";
        public static final String MIN_DAY = "min_day";
        public static final String PLAYERS = "players";
        public static final String STAGE = "stage";
        public static final String EVENT = "event";

        public static final List<String> TYPES = List.of(
                NIGHT, DAY, RAIN, THUNDER, CLEAR, FULL_MOON, NEW_MOON, TIME, MIN_DAY, PLAYERS, STAGE, EVENT);

        /**
         * type is required: a line without it fails to decode, and the lenient list in Gate then
         * skips that line.
         */
        public static final Codec<Condition> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("type").forGetter(Condition::type),
                Codec.INT.optionalFieldOf("a", 0).forGetter(Condition::a),
                Codec.INT.optionalFieldOf("b", 0).forGetter(Condition::b),
                Codec.STRING.optionalFieldOf("text", "").forGetter(Condition::text),
                Codec.BOOL.optionalFieldOf("not", false).forGetter(Condition::not)
        ).apply(i, Condition::new));

        /** A fresh condition of the given kind with sensible defaults. */
        public static Condition create(String type) {
            // Does not check type against TYPES. An unknown type gets a = b = 0.
            return switch (type) {
                case TIME -> new Condition(type, 13000, 23000, "", false);
                case MIN_DAY -> new Condition(type, 10, 0, "", false);
                case PLAYERS -> new Condition(type, 2, 0, "", false);
                default -> new Condition(type, 0, 0, "", false);
            };
        }

        /**
         * Keeps the type; only the parameters change.
         */
        public Condition withValues(int a, int b, String text, boolean not) {
            return new Condition(type, a, b, text, not);
        }
    }

    /** The gate: {@code all = true} → every line must hold, {@code false} → any one. */
    public record Gate(boolean all, List<Condition> list) {

        /**
         * Default gate: AND over an empty list of lines.
         */
        public static final Gate NONE = new Gate(true, List.of());

        public static final Codec<Gate> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.BOOL.optionalFieldOf("all", true).forGetter(Gate::all),
                // Lenient: a corrupt line is skipped instead of failing the whole list.
                LenientCodecs.list(Condition.CODEC).optionalFieldOf("list", List.of()).forGetter(Gate::list)
        ).apply(i, Gate::new));
    }
}
