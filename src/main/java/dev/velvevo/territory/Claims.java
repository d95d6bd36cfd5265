/*
 * Persists territory state as saved world data: which owner holds each chunk, keyed by dimension
 * id and then by packed chunk position, plus one Profile per owner with allies, per-action
 * permission levels, appearance, enter/leave messages, invites and an action log. get() returns
 * the single instance kept in the overworld's data storage. load and save convert the two maps to
 * and from NBT. Callers change the live maps returned by dimension(), profiles() and all()
 * directly. The only setDirty call here is in profile() when it creates a profile, so other
 * changes are written only once something marks the data dirty.
 */
package dev.velvevo.territory;

import dev.velvevo.ServerSettings;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.Nullable;

/** Persistent claim state: who owns each chunk (per dimension) and each player's claim profile. */
public final class Claims extends SavedData {
    /**
     * Fresh data comes from the no-argument constructor and stored data from load. No data-fix
     * type is passed, so stored tags are read as they are.
     */
    private static final SavedData.Factory<Claims> FACTORY =
            new SavedData.Factory<>(Claims::new, Claims::load, null);

    // permission levels per action
    public static final int OWNER = 0;
    /**
     * Levels are ordered so a higher number admits more players. Profile.load clamps stored values
     * to the range OWNER..EVERYONE.
     */
    public static final int ALLIES = 1;
    public static final int EVERYONE = 2;
    /** Granular co-owner rights a profile owner can grant (bit mask per ally). */
    public static final int R_CLAIM = 1, R_FORCE = 2, R_SETTINGS = 4, R_ALLIES = 8;
    /**
     * RIGHT_BITS and RIGHT_KEYS are parallel arrays: index i pairs a right's bit with its text
     * key.
     */
    public static final int[] RIGHT_BITS = {R_CLAIM, R_FORCE, R_SETTINGS, R_ALLIES};
    public static final String[] RIGHT_KEYS = {"claim", "force", "settings", "allies"};
    /** Notification toggle bits. */
    public static final int N_NEARBY = 1, N_CHANGES = 2, N_EXPIRY = 4, N_ALL = 7;
    /**
     * Upper bound on entries kept in a Profile's log deque, enforced in Profile.log.
     */
    public static final int LOG_MAX = 300;

    public enum Action {
        BREAK, PLACE, INTERACT, CONTAINERS, ENTITIES, REDSTONE, DECOR, FLUIDS, FIRE, BEDS;
        /**
         * Each action gets one bit from its ordinal, for example CONTAINERS (ordinal 3) gives 8.
         * The ten constants use bits 0 to 9, so reordering the constants changes these masks and
         * the perms array indices.
         */
        public int bit() { return 1 << ordinal(); }
        /**
         * Locale.ROOT keeps the lowercase key independent of the server's default locale.
         */
        public String key() { return name().toLowerCase(Locale.ROOT); }
    }

    public static int[] defaultPerms() {
        // One slot per Action, indexed by ordinal. Every action starts at ALLIES.
        int[] p = new int[Action.values().length];
        Arrays.fill(p, ALLIES);
        return p;
    }

    /** A pending (accept/decline) invite. */
    public record Invite(String name, int rights, int perms, long duration, long sent) {
        /**
         * The invitee id is passed in because it is the key of Profile.invites rather than a
         * record field. Profile.load reads the "Id" tag back as that key.
         */
        CompoundTag save(UUID id) {
            CompoundTag t = new CompoundTag();
            t.put("Id", NbtUtils.createUUID(id));
            t.putString("Name", name);
            t.putInt("Rights", rights);
            t.putInt("Perms", perms);
            t.putLong("Duration", duration);
            t.putLong("Sent", sent);
            return t;
        }
    }

    /**
     * time and count are mutable so Profile.log can fold a repeated action into the last entry
     * instead of appending a new one.
     */
    public static final class LogEntry {
        public long time; public final String type; public final String actor; public final String detail; public int count;
        public LogEntry(long time, String type, String actor, String detail, int count) {
            this.time = time; this.type = type; this.actor = actor; this.detail = detail; this.count = count;
        }
        CompoundTag save() {
            CompoundTag t = new CompoundTag();
            t.putLong("T", time); t.putString("Ty", type); t.putString("A", actor); t.putString("D", detail); t.putInt("N", count);
            return t;
        }
        static LogEntry load(CompoundTag t) {
            // A missing "N" reads as 0 and is raised to 1, so every loaded entry counts at least
            // one occurrence.
            return new LogEntry(t.getLong("T"), t.getString("Ty"), t.getString("A"), t.getString("D"), Math.max(1, t.getInt("N")));
        }
    }

    /** A named rule group of a territory (not saved). */
    public static final class RuleGroup {
        public String name = "";
    }

    /**
     * One instance per claimed chunk. Only owner and forced are written by save, so group resets
     * to empty after a reload.
     */
    public static final class Claim {
        public final UUID owner;
        /** Whether this claimed chunk is force-loaded. */
        public boolean forced;
        /** Id of the owner's rule group this chunk uses; empty = none (not saved). */
        public String group = "";
        public Claim(UUID owner, boolean forced) { this.owner = owner; this.forced = forced; }
    }

    /**
     * Per-owner settings, looked up by owner UUID in Claims.profiles. groups is never written by
     * save and starts empty after load.
     */
    public static final class Profile {
        public String name = "";
        /** Rule groups by id (not saved). */
        public final Map<String, RuleGroup> groups = new HashMap<>();
        public final Set<UUID> allies = new LinkedHashSet<>();
        public final Map<UUID, String> allyNames = new HashMap<>();
        /**
         * Indexed by Action ordinal. Each value is OWNER, ALLIES or EVERYONE.
         */
        public final int[] perms = defaultPerms();
        public boolean protectExplosions = true;
        public boolean pvp = false;

        public boolean protectFire = true;

        // ── addons: time-limited allies, per-ally permissions, invite acceptance, customisation ──
        public final Map<UUID, Long> allyExpiry = new HashMap<>();      // epoch ms; absent = permanent
        public final Map<UUID, Integer> allyPerms = new HashMap<>();    // null/absent = use profile perms
        public final Map<UUID, Invite> invites = new LinkedHashMap<>(); // pending accept/decline invites
        public int notify = N_ALL;                                      // owner's notification toggles
        public final ArrayDeque<LogEntry> log = new ArrayDeque<>();     // append-only action log
        /** Per-player allowance added to the server claim default. */
        public int bonusClaims;
        public int bonusForce;
        /** Optional shared name for a merged territory; empty = show the owners' names. */
        public String territoryName = "";

        // ── map / border appearance ──
        public int color = 0xFFFFFFFF;      // border + map-fill 0xRRGGBB base
        public String icon = "";            // item-id emblem for the map

        // ── enter / leave messages ──
        public String enterMessage = "";
        public String leaveMessage = "";
        /** 0xRRGGBB message text; < 0 = server default. */
        public int enterColor = -1, leaveColor = -1;
        /** 0 chat, 1 title, 2 actionbar. */
        public int messageMode = 0;
        // ── enter / leave sound (a sound-event id) ──
        public String enterSound = "", leaveSound = "";
        public float enterPitch = 1f, leavePitch = 1f;
        public float enterVolume = 0.8f, leaveVolume = 0.8f;

        /** Record an action for the owner's log, collapsing the same (type, actor, detail) within 60 s. */
        public void log(String type, String actor, String detail) {
            // Repeats merge while each new call comes within 60 s of the previous merge, because
            // time is refreshed on every merge. For example, calls at 0 s, 30 s and 80 s give one
            // entry with count 3 and time 80 s, since 80 - 30 is under 60.
            long now = System.currentTimeMillis();
            LogEntry last = log.peekLast();
            if (last != null && last.type.equals(type) && last.actor.equals(actor)
                    && last.detail.equals(detail) && now - last.time < 60_000) {
                last.count++;
                last.time = now;
                return;
            }
            // Once the 301st entry is added, the oldest one is dropped, so the deque never exceeds
            // LOG_MAX.
            log.addLast(new LogEntry(now, type, actor, detail, 1));
            while (log.size() > LOG_MAX) log.removeFirst();
        }

        /** An ally counts only while present in {@link #allies} and not past any time limit. */
        public boolean isAlly(UUID player) {
            // An expired ally stays in allies and keeps its maps until removeAlly runs. It simply
            // stops counting here.
            if (!allies.contains(player)) return false;
            Long until = allyExpiry.get(player);
            return until == null || until > System.currentTimeMillis();
        }

        public void removeAlly(UUID u) {
            // Clears the player from all five per-ally collections so no stale name, rights,
            // expiry or perms remain. Pending invites are left untouched.
            allies.remove(u); allyNames.remove(u); allyRights.remove(u);
            allyExpiry.remove(u); allyPerms.remove(u);
        }

        // ── co-ownership: rights granted to allies ──
        public final Map<UUID, Integer> allyRights = new HashMap<>();

        /** Granular rights granted to an ally; 0 if the player is not a current ally. */
        public int rights(UUID ally) {
            // Rights follow isAlly, so an expired ally gets 0 even while allyRights still holds a
            // mask for them.
            return isAlly(ally) ? allyRights.getOrDefault(ally, 0) : 0;
        }

        public int perm(Action a) { return perms[a.ordinal()]; }

        /**
         * Rights are written for every ally, defaulting to 0. Expires and Perms are written only
         * when present, so their absence on load means permanent and profile-wide perms.
         */
        CompoundTag save() {
            CompoundTag t = new CompoundTag();
            t.putString("Name", name);
            ListTag al = new ListTag();
            for (UUID u : allies) {
                CompoundTag a = new CompoundTag();
                a.put("Id", NbtUtils.createUUID(u));
                a.putString("Name", allyNames.getOrDefault(u, ""));
                a.putInt("Rights", allyRights.getOrDefault(u, 0));
                if (allyExpiry.containsKey(u)) a.putLong("Expires", allyExpiry.get(u));
                if (allyPerms.containsKey(u)) a.putInt("Perms", allyPerms.get(u));
                al.add(a);
            }
            t.put("Allies", al);
            t.putIntArray("Perms", perms);
            t.putBoolean("ProtectExplosions", protectExplosions);
            t.putBoolean("Pvp", pvp);
            t.putInt("BonusClaims", bonusClaims);
            t.putInt("BonusForce", bonusForce);
            t.putString("TerritoryName", territoryName);
            t.putInt("Color", color);
            t.putString("Icon", icon);
            t.putString("EnterMessage", enterMessage);
            t.putString("LeaveMessage", leaveMessage);
            t.putInt("EnterColor", enterColor);
            t.putInt("LeaveColor", leaveColor);
            t.putInt("MessageMode", messageMode);
            t.putString("EnterSound", enterSound);
            t.putString("LeaveSound", leaveSound);
            t.putFloat("EnterPitch", enterPitch);
            t.putFloat("LeavePitch", leavePitch);
            t.putFloat("EnterVolume", enterVolume);
            t.putFloat("LeaveVolume", leaveVolume);
            t.putBoolean("ProtectFire", protectFire);
            t.putInt("Notify", notify);
            ListTag inv = new ListTag();
            invites.forEach((u, i) -> inv.add(i.save(u)));
            t.put("Invites", inv);
            ListTag lg = new ListTag();
            for (LogEntry e : log) lg.add(e.save());
            t.put("Log", lg);
            return t;
        }

        static Profile load(CompoundTag t) {
            Profile p = new Profile();
            p.name = t.getString("Name");
            for (Tag e : t.getList("Allies", Tag.TAG_COMPOUND)) {
                CompoundTag a = (CompoundTag) e;
                UUID u = NbtUtils.loadUUID(a.get("Id"));
                p.allies.add(u);
                p.allyNames.put(u, a.getString("Name"));
                // A zero mask is not stored, which rights() treats the same as absent because of
                // getOrDefault(…, 0).
                if (a.getInt("Rights") != 0) p.allyRights.put(u, a.getInt("Rights"));
                if (a.contains("Expires")) p.allyExpiry.put(u, a.getLong("Expires"));
                if (a.contains("Perms")) p.allyPerms.put(u, a.getInt("Perms"));
            }
            int[] perms = t.getIntArray("Perms");
            // Only overlapping indices are copied, each clamped to 0..2. For example, stored [5,
            // -1] gives [EVERYONE, OWNER], and actions beyond the stored length keep the ALLIES
            // default rather than the server config.
            for (int i = 0; i < Math.min(perms.length, p.perms.length); i++)
                p.perms[i] = Math.max(0, Math.min(EVERYONE, perms[i]));
            // An absent key means true, matching the field default.
            p.protectExplosions = !t.contains("ProtectExplosions") || t.getBoolean("ProtectExplosions");
            p.pvp = t.getBoolean("Pvp");
            p.bonusClaims = t.getInt("BonusClaims");
            p.bonusForce = t.getInt("BonusForce");
            p.territoryName = t.getString("TerritoryName");
            // An absent Color gives -1, which has the same bits as the 0xFFFFFFFF field default.
            p.color = t.contains("Color") ? t.getInt("Color") : -1;
            p.icon = t.getString("Icon");
            p.enterMessage = t.getString("EnterMessage");
            p.leaveMessage = t.getString("LeaveMessage");
            p.enterColor = t.contains("EnterColor") ? t.getInt("EnterColor") : -1;
            p.leaveColor = t.contains("LeaveColor") ? t.getInt("LeaveColor") : -1;
            p.messageMode = t.getInt("MessageMode");
            p.enterSound = t.getString("EnterSound");
            p.leaveSound = t.getString("LeaveSound");
            p.enterPitch = t.contains("EnterPitch") ? t.getFloat("EnterPitch") : 1f;
            p.leavePitch = t.contains("LeavePitch") ? t.getFloat("LeavePitch") : 1f;
            p.enterVolume = t.contains("EnterVolume") ? t.getFloat("EnterVolume") : 0.8f;
            p.leaveVolume = t.contains("LeaveVolume") ? t.getFloat("LeaveVolume") : 0.8f;
            p.protectFire = !t.contains("ProtectFire") || t.getBoolean("ProtectFire");
            // Absent Notify enables all three notification bits.
            p.notify = t.contains("Notify") ? t.getInt("Notify") : N_ALL;
            for (Tag e : t.getList("Invites", Tag.TAG_COMPOUND)) {
                CompoundTag i = (CompoundTag) e;
                p.invites.put(NbtUtils.loadUUID(i.get("Id")), new Invite(
                        i.getString("Name"), i.getInt("Rights"), i.getInt("Perms"),
                        i.getLong("Duration"), i.getLong("Sent")));
            }
            // Entries keep their stored order, so peekLast in log() again sees the newest one.
            for (Tag e : t.getList("Log", Tag.TAG_COMPOUND)) p.log.add(LogEntry.load((CompoundTag) e));
            return p;
        }
    }

    /** dimension id -> (packed chunk pos -> claim) */
    private final Map<String, Map<Long, Claim>> claims = new HashMap<>();
    private final Map<UUID, Profile> profiles = new HashMap<>();

    /**
     * Every dimension shares this one instance, created empty by the factory on first access.
     */
    public static Claims get(MinecraftServer server) {
        // Stored once in the overworld's data storage under "velvevo_claims", so this single
        // instance covers every dimension.
        return server.overworld().getDataStorage().computeIfAbsent(FACTORY, "velvevo_claims");
    }

    public Map<Long, Claim> dimension(String dim) {
        // Creates and stores an empty map for an unknown dimension, so later puts into the
        // returned map persist.
        return claims.computeIfAbsent(dim, d -> new HashMap<>());
    }

    public Map<UUID, Profile> profiles() { return profiles; }

    public Map<String, Map<Long, Claim>> all() { return claims; }

    @Nullable
    public Claim claim(String dim, long chunk) {
        // Unlike dimension(), an unknown dimension does not add an empty map here. It yields null,
        // as does an unclaimed chunk.
        Map<Long, Claim> m = claims.get(dim);
        return m == null ? null : m.get(chunk);
    }

    /** New profiles start from the server's territory defaults. */
    public Profile profile(UUID owner) {
        // setDirty runs inside the mapping function, so only creating a profile marks the data
        // dirty, not looking one up. Perms are copied up to the shorter of the two arrays, so
        // extra config entries are ignored and missing ones stay at ALLIES.
        return profiles.computeIfAbsent(owner, u -> {
            setDirty();
            Profile p = new Profile();
            TerritoryConfig cfg = ServerSettings.territory;
            System.arraycopy(cfg.perms, 0, p.perms, 0, Math.min(cfg.perms.length, p.perms.length));
            p.protectExplosions = cfg.protectExplosions;
            p.protectFire = cfg.protectFire;
            p.pvp = cfg.pvp;
            return p;
        });
    }

    @Nullable
    public Profile profileIfPresent(UUID owner) { return profiles.get(owner); }

    /**
     * Scans every claim in every dimension, so the cost grows with the total number of claims.
     * With forcedOnly set, only force-loaded chunks owned by this player are counted.
     */
    public int count(UUID owner, boolean forcedOnly) {
        int n = 0;
        for (Map<Long, Claim> m : claims.values())
            for (Claim c : m.values())
                if (c.owner.equals(owner) && (!forcedOnly || c.forced)) n++;
        return n;
    }

    private static Claims load(CompoundTag tag, HolderLookup.Provider registries) {
        Claims d = new Claims();
        CompoundTag dims = tag.getCompound("Claims");
        // Each key of the "Claims" compound is a dimension id mapping to a list of {Pos, Owner,
        // Forced} entries, the same layout save writes.
        for (String dim : dims.getAllKeys()) {
            Map<Long, Claim> m = d.dimension(dim);
            for (Tag e : dims.getList(dim, Tag.TAG_COMPOUND)) {
                CompoundTag c = (CompoundTag) e;
                m.put(c.getLong("Pos"), new Claim(NbtUtils.loadUUID(c.get("Owner")), c.getBoolean("Forced")));
            }
        }
        CompoundTag prof = tag.getCompound("Profiles");
        for (String k : prof.getAllKeys()) {
            // A profile key that is not a valid UUID string is skipped, so one bad entry does not
            // stop the rest from loading.
            try { d.profiles.put(UUID.fromString(k), Profile.load(prof.getCompound(k))); }
            catch (IllegalArgumentException ignored) { }
        }
        return d;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        CompoundTag dims = new CompoundTag();
        // Dimensions with empty maps, such as ones created by dimension() lookups, are still
        // written as empty lists.
        claims.forEach((dim, m) -> {
            ListTag list = new ListTag();
            m.forEach((pos, c) -> {
                CompoundTag t = new CompoundTag();
                t.putLong("Pos", pos);
                t.put("Owner", NbtUtils.createUUID(c.owner));
                t.putBoolean("Forced", c.forced);
                list.add(t);
            });
            dims.put(dim, list);
        });
        tag.put("Claims", dims);

        CompoundTag prof = new CompoundTag();
        profiles.forEach((u, p) -> prof.put(u.toString(), p.save()));
        tag.put("Profiles", prof);
        return tag;
    }
}
