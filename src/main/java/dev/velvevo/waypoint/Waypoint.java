package dev.velvevo.waypoint;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

/**
 * One waypoint of a player's menu.
 *
 * <p>{@code id == "death"} = death marker. {@code "job:NAME"} = waypoints
 * created by a job. Both are "system" waypoints.
 */
public record Waypoint(String id, String name, String dim,
                       int x, int y, int z, String icon, int color) {

    /** Maximum length of a waypoint name. */
    public static final int MAX_NAME = 24;
    /**
     * Only the exact id "death" marks the death waypoint.
     */
    public static final String DEATH_ID = "death";

    /**
     * Only id is required. Decoded names are cleaned and colors masked by the compact constructor.
     */
    public static final Codec<Waypoint> CODEC =
            RecordCodecBuilder.create(i -> i.group(
                    Codec.STRING.fieldOf("id").forGetter(Waypoint::id),
                    Codec.STRING.optionalFieldOf("name", "")
                            .forGetter(Waypoint::name),
                    Codec.STRING
                            .optionalFieldOf("dim", "minecraft:overworld")
                            .forGetter(Waypoint::dim),
                    Codec.INT.optionalFieldOf("x", 0).forGetter(Waypoint::x),
                    Codec.INT.optionalFieldOf("y", 0).forGetter(Waypoint::y),
                    Codec.INT.optionalFieldOf("z", 0).forGetter(Waypoint::z),
                    Codec.STRING.optionalFieldOf("icon", "")
                            .forGetter(Waypoint::icon),
                    Codec.INT.optionalFieldOf("color", 0x4FD2FF)
                            .forGetter(Waypoint::color)
            ).apply(i, Waypoint::new));

    public Waypoint {
        name = clean(name);
        // Only 24 bits of RGB are kept. For example, 0xFF4FD2FF becomes 0x4FD2FF.
        color = color & 0xFFFFFF;
    }

    /** Strip control characters, trim, and cap the length at {@link #MAX_NAME}. */
    public static String clean(String name) {
        // Control characters are removed before trimming, and the cap applies after trimming. A
        // 30-character name keeps its first 24 characters.
        String n = name == null ? "" : name.replaceAll("\\p{Cntrl}", "").strip();
        return n.length() > MAX_NAME ? n.substring(0, MAX_NAME) : n;
    }

    /** Created by a job. */
    public boolean isJob() {
        return id.startsWith("job:");
    }

    /** System waypoint (death marker or job's one). */
    public boolean isSystem() {
        return isDeath() || isJob();
    }

    /** Death marker. */
    public boolean isDeath() {
        return DEATH_ID.equals(id);
    }

    /** Copy with new name, icon and color; id, dimension and coords kept. */
    public Waypoint with(String name, String icon, int color) {
        // The new name goes through clean() and the color through the mask again via the
        // constructor.
        return new Waypoint(id, name, dim, x, y, z, icon, color);
    }

    /**
     * Saved waypoints of a player, with a {@code bonus} count.
     */
    public record Save(int bonus, List<Waypoint> list) {
        /**
         * A shared instance holding an immutable empty list.
         */
        public static final Save EMPTY = new Save(0, List.of());
        public static final Codec<Save> CODEC =
                RecordCodecBuilder.create(i -> i.group(
                        Codec.INT.optionalFieldOf("bonus", 0)
                                .forGetter(Save::bonus),
                        Waypoint.CODEC.listOf().optionalFieldOf("list", List.of())
                                .forGetter(Save::list)
                ).apply(i, Save::new));
    }
}
