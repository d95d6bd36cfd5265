/*
 * Turns NBT compounds synced from the server into immutable records for the client territory
 * screens. MapView.of and ProfileView.of read fixed tag keys and build nested record lists from
 * compound list tags, and both reuse readManaged for the managed-territory list. log reads
 * activity entries the same way. Missing keys give CompoundTag's zero or empty values, except
 * where a fallback is coded, such as the sound pitch and volume, Fire, Notify and ally Perms.
 * duration formats millisecond spans for display.
 */
package dev.velvevo.client.territory;

import dev.velvevo.territory.Claims;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

/** Client-side views of the territory data, parsed from synced NBT. */
public final class TerritoryData {
    private TerritoryData() {}

    /** A territory the viewer manages. */
    public record Managed(String id, String name, int rights) {}

    /**
     * perms is -1 when the source compound had no Perms key, as ProfileView.of fills it.
     */
    public record Ally(String name, int rights, int perms, long expires) {}
    public record Invite(String name, long duration) {}
    public record Incoming(String id, String name, long duration) {}
    public record Access(String id, String name, int rights, int allowed, long expires, int chunks) {}
    public record LogEntry(long ago, String type, String actor, String detail, int count) {}
    /** A banned player; {@code left} ms until the ban ends, 0 or less = permanent. */
    public record Banned(String name, long left) {}

    /** The territories the player manages, read from a {@code Managed} list tag (map or profile). */
    private static List<Managed> readManaged(CompoundTag t) {
        List<Managed> out = new ArrayList<>();
        // The list is requested as compound-typed, which makes the cast below hold. A missing
        // Managed key yields an empty list.
        for (Tag n : t.getList("Managed", Tag.TAG_COMPOUND)) {
            CompoundTag m = (CompoundTag) n;
            out.add(new Managed(m.getString("Id"), m.getString("Name"), m.getInt("Rights")));
        }
        return out;
    }

    /** The map window around {@code (CX,CZ)}, as parallel arrays. */
    public record MapView(boolean enabled, int centerX, int centerZ, int radius,
                          long[] chunks, int[] owners, byte[] forced, List<String> names, int[] relations, int[] colors,
                          String acting, String actingName, int claims, int maxClaims,
                          int forcedCount, int maxForced, boolean canForce, boolean offline,
                          List<Managed> managed, int range, int playerX, int playerZ) {
        /**
         * The parallel arrays are taken as stored, and their lengths are not checked against each
         * other or against the radius.
         */
        public static MapView of(CompoundTag t) {
            List<String> names = new ArrayList<>();
            // Only string entries of the Names list are read, and a missing list leaves names
            // empty.
            for (Tag n : t.getList("Names", Tag.TAG_STRING)) names.add(n.getAsString());
            return new MapView(t.getBoolean("Enabled"), t.getInt("CX"), t.getInt("CZ"), t.getInt("R"),
                    t.getLongArray("Chunks"), t.getIntArray("Owners"), t.getByteArray("Forced"), names,
                    t.getIntArray("Relations"), t.getIntArray("Colors"),
                    t.getString("Acting"), t.getString("ActingName"),
                    t.getInt("Claims"), t.getInt("MaxClaims"), t.getInt("ForcedCount"), t.getInt("MaxForced"), t.getBoolean("CanForce"), t.getBoolean("Offline"),
                    readManaged(t),
                    t.getInt("Range"), t.getInt("PX"), t.getInt("PZ"));
        }
    }

    /** The territory profile ({@code owner} empty = your own). */
    public record ProfileView(String owner, String ownerName, int myRights, String territoryName, int color, String icon,
                              int[] perms, boolean explosions, boolean pvp, boolean fire, List<Ally> allies, int maxAllies, int playerCan,
                              List<Managed> managed,
                              String enterMessage, String leaveMessage, int enterColor, int leaveColor, int messageMode,
                              String enterSound, String leaveSound, float enterPitch, float leavePitch,
                              float enterVolume, float leaveVolume,
                              List<Invite> invites, List<Incoming> incoming,
                              List<Access> access, int notifyFlags) {
        public static ProfileView of(CompoundTag t) {
            List<Ally> allies = new ArrayList<>();
            for (Tag n : t.getList("Allies", Tag.TAG_COMPOUND)) {
                CompoundTag c = (CompoundTag) n;
                // Perms becomes -1 when absent, so a missing value stays distinct from an explicit
                // 0.
                allies.add(new Ally(c.getString("Name"), c.getInt("Rights"), c.contains("Perms") ? c.getInt("Perms") : -1, c.getLong("Expires")));
            }
            List<Invite> invites = new ArrayList<>();
            for (Tag n : t.getList("Invites", Tag.TAG_COMPOUND)) {
                CompoundTag c = (CompoundTag) n;
                invites.add(new Invite(c.getString("Name"), c.getLong("Duration")));
            }
            List<Incoming> incoming = new ArrayList<>();
            for (Tag n : t.getList("Incoming", Tag.TAG_COMPOUND)) {
                CompoundTag c = (CompoundTag) n;
                incoming.add(new Incoming(c.getString("Id"), c.getString("Name"), c.getLong("Duration")));
            }
            List<Access> access = new ArrayList<>();
            for (Tag n : t.getList("Access", Tag.TAG_COMPOUND)) {
                CompoundTag c = (CompoundTag) n;
                access.add(new Access(c.getString("Id"), c.getString("Name"), c.getInt("Rights"), c.getInt("Allowed"), c.getLong("Expires"), c.getInt("Chunks")));
            }
            return new ProfileView(t.getString("Owner"), t.getString("OwnerName"), t.getInt("MyRights"),
                    t.getString("TerritoryName"), t.getInt("Color"), t.getString("Icon"),
                    t.getIntArray("Perms"), t.getBoolean("Explosions"), t.getBoolean("Pvp"), !t.contains("Fire") || t.getBoolean("Fire"),
                    allies, t.getInt("MaxAllies"), t.getInt("PlayerCan"), readManaged(t),
                    t.getString("EnterMessage"), t.getString("LeaveMessage"), t.getInt("EnterColor"), t.getInt("LeaveColor"), t.getInt("MessageMode"),
                    t.getString("EnterSound"), t.getString("LeaveSound"),
                    t.contains("EnterPitch") ? t.getFloat("EnterPitch") : 1f, t.contains("LeavePitch") ? t.getFloat("LeavePitch") : 1f,
                    t.contains("EnterVolume") ? t.getFloat("EnterVolume") : 0.8f, t.contains("LeaveVolume") ? t.getFloat("LeaveVolume") : 0.8f,
                    invites, incoming, access, t.contains("Notify") ? t.getInt("Notify") : Claims.N_ALL);
        }

        /** Viewing your own territory. */
        public boolean isMe() { return owner.isEmpty(); }

        /** Banned players (the profile carries none). */
        public List<Banned> banned() { return List.of(); }

        /** Whether the player holds {@code bit} in this territory. */
        public boolean can(int bit) { return (playerCan & bit) != 0; }
    }

    /** The activity log entries. */
    public static List<LogEntry> log(CompoundTag t) {
        List<LogEntry> out = new ArrayList<>();
        for (Tag n : t.getList("Entries", Tag.TAG_COMPOUND)) {
            CompoundTag c = (CompoundTag) n;
            // Count is raised to at least 1, so a missing or zero count reads as a single
            // occurrence.
            out.add(new LogEntry(c.getLong("Ago"), c.getString("Type"), c.getString("Actor"), c.getString("Detail"), Math.max(1, c.getInt("Count"))));
        }
        return out;
    }

    /** Compact duration ({@code <1m}, {@code 30m}, {@code 2h 5m}, {@code 3d}). */
    public static String duration(long ms) {
        // Negative input is clamped to 0 and rounded down to whole minutes, so 59999 ms and -5 ms
        // both give "<1m".
        long m = Math.max(0, ms) / 60000;
        if (m < 1) return "<1m";
        if (m < 60) return m + "m";
        long h = m / 60;
        // Shows hours plus any leftover minutes. For example, 125 minutes gives "2h 5m" and 120
        // gives "2h".
        if (h < 24) return h + "h" + (m % 60 == 0 ? "" : " " + (m % 60) + "m");
        // Shows days plus any leftover hours, dropping minutes. For example, 1500 minutes is 25
        // hours and gives "1d 1h", and 4320 minutes gives "3d".
        return (h / 24) + "d" + (h % 24 == 0 ? "" : " " + (h % 24) + "h");
    }
}
