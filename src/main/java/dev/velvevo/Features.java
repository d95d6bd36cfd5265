package dev.velvevo;

import dev.velvevo.quest.TabProgress;
import dev.velvevo.waypoint.WaypointEngine;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.common.util.FakePlayer;

/**
 * Server-weite Schalter {@code On/Off für Alle}: Features pro Spieler in dieser
 * Klasse, server-weite Punkte in {@link ServerSettings}. Änderungen landen erst
 * im Entwurf und werden mit {@link #publish} wirksam.
 */
public final class Features {

    /**
     * Only static members; the class is never instantiated.
     */
    private Features() {
    }

    // Feature-Schlüssel.
    public static final String TERRITORY = "territory";
    public static final String WAYPOINTS = "waypoints";
    public static final String MATERIALS = "materials";
    public static final String LOOK_AT = "look_at";
    public static final String BORDERS = "borders";
    public static final String TRACKER = "tracker";
    public static final String PINGS = "pings";

    public static final List<String> KEYS = List.of(TERRITORY, WAYPOINTS, MATERIALS, LOOK_AT, BORDERS, TRACKER, PINGS);

    // Server-weite Punkte — ebenfalls über set() schaltbar.
    public static final String QUEST_BOOK = "quest_book";
    public static final String TAB_PROGRESS = "tab_progress";
    public static final String WELCOME = "welcome";

    /** In der Steuerung angezeigte, server-only Punkte. */
    public static final List<String> GLOBAL = List.of(QUEST_BOOK, TAB_PROGRESS, WELCOME);

    /** Veröffentlicht abgeschaltete Features. */
    public static final Set<String> off = new LinkedHashSet<>();
    /** Noch nicht veröffentlichte Änderungen. */
    public static final Map<String, Boolean> draft = new LinkedHashMap<>();

    /** Wenn {@code false}, umgehen FakePlayer die Schalter. */
    public static boolean strictFakePlayers = false;

    /** Aktueller, veröffentlichter Wert eines Punkts. */
    private static boolean current(String key) {
        return switch (key) {
            case QUEST_BOOK -> ServerSettings.questBook;
            case TAB_PROGRESS -> ServerSettings.tabProgress;
            case WELCOME -> ServerSettings.welcomeMessage;
            // Feature keys have no field of their own; a key counts as on when it is absent from
            // the published off set.
            default -> !off.contains(key);
        };
    }

    /** Op (Berechtigungsstufe 2) umgeht die Schalter. */
    public static boolean isOp(Player p) {
        return p.hasPermissions(2);
    }

    /** Ob das Feature für diesen Spieler aktiv ist. */
    public static boolean on(Player p, String key) {
        // FakePlayer sind ohne strictFakePlayers ausgenommen.
        if (!strictFakePlayers && p instanceof FakePlayer) {
            return true;
        }
        // An op keeps every feature even when it is switched off for everyone else.
        return !off.contains(key) || isOp(p);
    }

    /** Wie {@link #on}, meldet dem Spieler sonst, dass das Feature abgeschaltet ist. */
    public static boolean check(ServerPlayer p, String key) {
        if (on(p, key)) {
            return true;
        }
        // The true flag shows the notice in the action bar rather than in chat.
        p.displayClientMessage(Component.translatable("velvevo.feature.disabled"), true);
        return false;
    }

    /** Die abgeschalteten Features als komma-getrennte Liste. */
    public static String encode() {
        return String.join(",", off);
    }

    /**
     * Splits on commas and strips whitespace; only feature keys are kept, so server-wide keys and
     * unknown words are dropped. An empty input gives an empty set.
     */
    public static Set<String> decode(String s) {
        Set<String> out = new LinkedHashSet<>();
        for (String k : s.split(",")) {
            if (KEYS.contains(k.strip())) {
                out.add(k.strip());
            }
        }
        return out;
    }

    /** Feature-Liste plus server-weite Punkte, jeweils mit Entwurfsstand, für das UI. */
    public static CompoundTag state() {
        CompoundTag t = new CompoundTag();
        ListTag list = new ListTag();
        for (String k : KEYS) {
            CompoundTag e = new CompoundTag();
            e.putString("Key", k);
            // The UI shows the pending draft value if there is one, otherwise the published value.
            e.putBoolean("On", draft.getOrDefault(k, current(k)));
            e.putBoolean("Pending", draft.containsKey(k));
            list.add(e);
        }
        t.put("Features", list);
        for (String k : GLOBAL) {
            t.putBoolean(k, draft.getOrDefault(k, current(k)));
            t.putBoolean(k + "_pending", draft.containsKey(k));
        }
        return t;
    }

    /** Entwurfsänderung — wirksam erst mit {@link #publish}. */
    public static void set(MinecraftServer server, String key, boolean on) {
        if (!KEYS.contains(key) && !GLOBAL.contains(key)) {
            return;
        }
        // Compared against the published value, not the draft, so switching back cancels the
        // pending entry and "Pending" stays accurate.
        if (on == current(key)) {
            // Entspricht der Wert dem veröffentlichten, entfällt der Entwurf.
            draft.remove(key);
        } else {
            draft.put(key, on);
        }
        // Runs on every accepted key, even when the draft did not change.
        EditModes.markRecipesDirty(server);
    }

    /** True → es gab etwas zu veröffentlichen. */
    public static boolean publish(MinecraftServer server) {
        // With nothing pending, no sync or refresh happens.
        if (draft.isEmpty()) {
            return false;
        }
        boolean tab = false;
        // Entries are applied in the order they were first drafted.
        for (var e : draft.entrySet()) {
            String key = e.getKey();
            boolean on = e.getValue();
            if (KEYS.contains(key)) {
                if (on) {
                    off.remove(key);
                } else {
                    off.add(key);
                }
                continue;
            }
            switch (key) {
                case QUEST_BOOK -> ServerSettings.questBook = on;
                case TAB_PROGRESS -> {
                    ServerSettings.tabProgress = on;
                    tab = true;
                }
                case WELCOME -> ServerSettings.welcomeMessage = on;
                default -> {
                }
            }
        }
        // Cleared only after every entry has been applied, so current() already returns the new
        // values for the syncs below.
        draft.clear();
        // Waypoints are synced on every real publish; the tab list is refreshed only when
        // tab_progress was part of the draft.
        WaypointEngine.syncAll(server);
        if (tab) {
            TabProgress.refreshAll(server);
        }
        return true;
    }
}
