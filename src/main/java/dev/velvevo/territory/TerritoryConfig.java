package dev.velvevo.territory;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Arrays;

/** Territory feature config: toggle and limits. */
public final class TerritoryConfig {
    /** Players can decide these themselves; bits in {@link #playerCan}. */
    public static final int CAN_PERMS = 1, CAN_TOGGLES = 2, CAN_ALLIES = 4, CAN_APPEARANCE = 8, CAN_FORCE = 16, CAN_ALL = 31;
    /**
     * CAN_BITS and CAN_KEYS are parallel arrays; keep their order matched.
     */
    public static final int[] CAN_BITS = {CAN_PERMS, CAN_TOGGLES, CAN_ALLIES, CAN_APPEARANCE, CAN_FORCE};
    public static final String[] CAN_KEYS = {"perms", "toggles", "allies", "appearance", "force"};

    public boolean enabled = true;
    /** Chunks a player may claim by default. */
    public int claims = 25;
    /** Force-loaded chunks a player may hold by default. */
    public int forceLoads = 2;
    /** Whether force-loaded chunks stay loaded while their owner is offline. */
    public boolean forceLoadOffline = false;
    /** Ally slots (0 = unlimited). */
    public int maxAllies = 0;
    /** Map range radius in chunks, clamped to 8..128. */
    public int mapRange = 32;
    /** Default for new profiles: an {@link Claims.Action} index -> {@link Claims#OWNER}/{@link Claims#ALLIES}/{@link Claims#EVERYONE}. */
    public int[] perms = Claims.defaultPerms();
    public boolean protectExplosions = true;
    /** Default fire protection for new profiles. */
    public boolean protectFire = true;
    /** Global default for player-vs-player damage inside a claim. */
    public boolean pvp = false;
    /**
     * The decoder masks this to CAN_ALL, so 255 loads as 31.
     */
    public int playerCan = CAN_ALL;
    /** Waypoints (not in the codec): on, base slots, slot cap (<=0 none), death waypoint,
     *  HUD distance in blocks (<=0 any). */
    public boolean wpEnabled = true;
    public int wpBase = 5;
    public int wpMax = 0;
    public boolean wpDeath = true;
    public int wpDistance = 0;

    /** Whether players may change the given section themselves. */
    public boolean can(int bit) {
        return (playerCan & bit) != 0;
    }

    /**
     * Each default here mirrors the field initializer, so a missing JSON key and a new instance
     * agree. Counts are clamped to at least 0, and map_range to 8..128, so 200 becomes 128 and 0
     * becomes 8.
     */
    public static final Codec<TerritoryConfig> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.BOOL.optionalFieldOf("enabled", true).forGetter(c -> c.enabled),
            Codec.INT.optionalFieldOf("claims", 25).forGetter(c -> c.claims),
            Codec.INT.optionalFieldOf("force_loads", 2).forGetter(c -> c.forceLoads),
            Codec.BOOL.optionalFieldOf("force_load_offline", false).forGetter(c -> c.forceLoadOffline),
            Codec.INT.optionalFieldOf("max_allies", 0).forGetter(c -> c.maxAllies),
            Codec.INT.listOf().optionalFieldOf("default_perms", Arrays.stream(Claims.defaultPerms()).boxed().toList())
                    .forGetter(c -> Arrays.stream(c.perms).boxed().toList()),
            Codec.BOOL.optionalFieldOf("protect_explosions", true).forGetter(c -> c.protectExplosions),
            Codec.BOOL.optionalFieldOf("pvp", false).forGetter(c -> c.pvp),
            Codec.INT.optionalFieldOf("player_can", CAN_ALL).forGetter(c -> c.playerCan),
            Codec.INT.optionalFieldOf("map_range", 32).forGetter(c -> c.mapRange),
            Codec.BOOL.optionalFieldOf("protect_fire", true).forGetter(c -> c.protectFire)
    ).apply(i, (en, cl, fl, off, ma, perms, ex, pvp, can, range, fire) -> {
        TerritoryConfig c = new TerritoryConfig();
        c.enabled = en;
        c.claims = Math.max(0, cl);
        c.forceLoads = Math.max(0, fl);
        c.forceLoadOffline = off;
        c.maxAllies = Math.max(0, ma);
        // A short list leaves the remaining actions at ALLIES, and each value is clamped to
        // OWNER..EVERYONE.
        for (int k = 0; k < Math.min(perms.size(), c.perms.length); k++) c.perms[k] = Math.max(0, Math.min(Claims.EVERYONE, perms.get(k)));
        c.protectExplosions = ex; c.pvp = pvp; c.playerCan = can & TerritoryConfig.CAN_ALL;
        c.mapRange = Math.max(8, Math.min(128, range));
        c.protectFire = fire;
        return c;
    }));

    /**
     * The JSON round trip gives an independent perms array and reapplies the decode clamps. Any
     * decode failure yields a default config.
     */
    public TerritoryConfig copy() {
        TerritoryConfig c = fromJson(toJson());
        c.wpEnabled = wpEnabled; c.wpBase = wpBase; c.wpMax = wpMax; c.wpDeath = wpDeath; c.wpDistance = wpDistance;
        return c;
    }

    public String toJson() {
        // getOrThrow throws if encoding fails.
        return CODEC.encodeStart(JsonOps.INSTANCE, this).getOrThrow().toString();
    }

    public JsonElement toJsonTree() {
        return CODEC.encodeStart(JsonOps.INSTANCE, this).getOrThrow();
    }

    /**
     * Malformed JSON or any invalid field yields a fully default config rather than an error;
     * valid fields are not kept.
     */
    public static TerritoryConfig fromJson(String json) {
        try {
            return CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString(json))
                    .result().orElseGet(TerritoryConfig::new);
        } catch (Exception e) { return new TerritoryConfig(); }
    }

    public static TerritoryConfig fromJson(JsonElement json) {
        // Same fallback as the string version, but without the catch.
        return CODEC.parse(JsonOps.INSTANCE, json).result().orElseGet(TerritoryConfig::new);
    }
}
