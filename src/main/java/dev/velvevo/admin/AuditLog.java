/*
 * Keeps an append-only, tab-separated log of admin actions on disk, plus an in-memory window of
 * the newest SHOWN entries. ensureLoaded fills the window lazily from the end of the file on the
 * first record or tag call. After that, record appends to both the window and the file, and tag
 * returns the window newest first. All three methods synchronize on the class, so loading,
 * appending and trimming never interleave.
 */
package dev.velvevo.admin;

import com.mojang.logging.LogUtils;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.neoforged.fml.loading.FMLPaths;

/**
 * Protokoll der Verwaltungsaktionen: jede Aktion wird an
 * {@code config/velvevo/audit.log} angehängt, die letzten {@link #SHOWN}
 * Einträge bleiben im Speicher.
 */
public final class AuditLog {

    private AuditLog() {
    }

    public record Entry(long time, String actor, String action, String detail) {
    }

    /** Wie viele Einträge im Speicher und in der Anzeige bleiben. */
    public static final int SHOWN = 300;
    /** Die letzten Einträge, älteste zuerst. */
    private static final Deque<Entry> RECENT = new ArrayDeque<>();
    private static boolean loaded;

    private static Path file() {
        return FMLPaths.CONFIGDIR.get().resolve("velvevo").resolve("audit.log");
    }

    /** Tabulator und Zeilenenden würden das Dateiformat brechen. */
    private static String clean(String s) {
        return s == null ? "" : s.replace('\t', ' ').replace('\n', ' ').replace('\r', ' ').strip();
    }

    private static synchronized void ensureLoaded() {
        if (loaded) {
            return;
        }
        // Set before reading, so a missing or unreadable file is not retried on later calls and
        // the window simply starts empty.
        loaded = true;
        try {
            if (!Files.exists(file())) {
                return;
            }
            List<String> lines = Files.readAllLines(file(), StandardCharsets.UTF_8);
            // Only the last SHOWN lines are parsed; with 1000 lines in the file this reads indices
            // 700 to 999.
            for (String line : lines.subList(Math.max(0, lines.size() - SHOWN), lines.size())) {
                // A limit of 4 keeps any further tabs inside the detail field; lines with fewer
                // than three fields are skipped.
                String[] p = line.split("\t", 4);
                if (p.length < 3) {
                    continue;
                }
                try {
                    RECENT.addLast(new Entry(Long.parseLong(p[0]), p[1], p[2], p.length > 3 ? p[3] : ""));
                } catch (NumberFormatException ignored) {
                    // unlesbare Zeile überspringen
                }
            }
        } catch (Exception e) {
            LogUtils.getLogger().error("Velvevo: audit.log konnte nicht gelesen werden", e);
        }
    }

    /** Hängt einen Eintrag an Speicher und Datei an. */
    public static synchronized void record(String actor, String action, String detail) {
        ensureLoaded();
        Entry e = new Entry(System.currentTimeMillis(),
                clean(actor).isEmpty() ? "server" : clean(actor), clean(action), clean(detail));
        RECENT.addLast(e);
        // Drops the oldest entries so the window never holds more than SHOWN.
        while (RECENT.size() > SHOWN) {
            RECENT.removeFirst();
        }
        try {
            Files.createDirectories(file().getParent());
            Files.writeString(file(), e.time() + "\t" + e.actor() + "\t" + e.action() + "\t" + e.detail() + "\n",
                    StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (Exception ex) {
            // A failed write is only logged; the entry stays in the in-memory window.
            LogUtils.getLogger().error("Velvevo: audit.log konnte nicht geschrieben werden", ex);
        }
    }

    /** Neueste zuerst. */
    public static synchronized CompoundTag tag() {
        ensureLoaded();
        List<Entry> list = new ArrayList<>(RECENT);
        ListTag out = new ListTag();
        // Walks the copy backwards so the newest entry comes first in the tag.
        for (int i = list.size() - 1; i >= 0; i--) {
            Entry e = list.get(i);
            CompoundTag t = new CompoundTag();
            t.putLong("Time", e.time());
            t.putString("Actor", e.actor());
            t.putString("Action", e.action());
            t.putString("Detail", e.detail());
            out.add(t);
        }
        CompoundTag root = new CompoundTag();
        root.put("Entries", out);
        return root;
    }
}
