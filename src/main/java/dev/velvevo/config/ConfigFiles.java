package dev.velvevo.config;

import com.electronwill.nightconfig.toml.TomlFormat;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import dev.velvevo.client.config.ConfigDoc;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.fml.loading.FMLPaths;

import org.jetbrains.annotations.Nullable;

/**
 * Filesystem helper for the config editor. All paths are validated against an allowed
 * root directory to prevent escaping via "..", and only a whitelist of text extensions
 * can be read or written.
 */
public final class ConfigFiles {
    private ConfigFiles() {}

    /** Maximum file size we will read or write. */
    public static final long MAX_BYTES = 2L * 1024 * 1024;

    /** Maximum number of backups kept per file. Older ones are pruned on each write. */
    public static final int KEEP_BACKUPS = 15;

    /** File extensions we allow through the editor (everything else is not accessible). */
    public static final Set<String> EXTENSIONS = Set.of(
            "toml", "json", "json5", "properties", "cfg", "txt", "yaml", "yml", "conf", "ini", "snbt", "xml");

    /** Root identifiers, what the UI sends. Order is how they show up in the tree. */
    public static final List<String> ROOTS = List.of("config", "defaultconfigs", "serverconfig");

    /** Backup directory (inside the config dir), never part of the editable tree. */
    private static final String BACKUP_DIR = "velvevo/config_backups";

    /** Maximum path depth below an allowed root that we walk when listing files. */
    private static final int MAX_DEPTH = 8;

    /** Resolve a root identifier to a concrete directory on this instance. Null for an
     *  unknown identifier; the directory itself may not exist. */
    @Nullable
    public static Path root(MinecraftServer server, String id) {
        return switch (id) {
            case "config" -> FMLPaths.CONFIGDIR.get();
            case "defaultconfigs" -> FMLPaths.GAMEDIR.get().resolve("defaultconfigs");
            case "serverconfig" -> server.getWorldPath(LevelResource.ROOT).resolve("serverconfig");
            default -> null;
        };
    }

    /** Lower-cased extension without the leading dot, or "" when there is none. */
    public static String extension(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    /**
     * Resolve a relative path against the chosen root. Returns null when the path would
     * escape the root, points at a hidden directory (starts with "."), or uses an
     * extension that is not on the whitelist.
     */
    @Nullable
    public static Path resolve(MinecraftServer server, String rootId, String rel) {
        Path root = root(server, rootId);
        // A NUL character would make path resolution throw; rejecting it up front keeps the
        // null-on-invalid contract.
        if (root == null || rel == null || rel.isBlank() || rel.contains("\0")) return null;
        final Path base = root.toAbsolutePath().normalize();
        // Backslashes become slashes so Windows-style input resolves the same everywhere;
        // normalize collapses ".." before the prefix check. The root itself is not a file and is
        // rejected.
        final Path p = base.resolve(rel.replace('\\', '/')).normalize();
        if (!p.startsWith(base) || p.equals(base)) return null;
        // Every segment below the root is checked, so "mods/.cache/a.toml" is refused, not only a
        // hidden file name.
        for (final Path part : base.relativize(p)) {
            if (part.toString().startsWith(".")) return null;
        }
        if (!EXTENSIONS.contains(extension(p.getFileName().toString()))) return null;
        // Never allow reading our own backups as if they were regular config files.
        if (p.startsWith(base.resolve(BACKUP_DIR))) return null;
        return p;
    }

    /** All editable files of all roots as "id\trelPath\tsize\tmtime" lines. */
    public static String list(MinecraftServer server) {
        return list(server, true);
    }

    /** True for TOML, JSON, properties and cfg files whose parsed document has at least one entry. */
    public static boolean visual(String name, Path file) {
        final String ext = extension(name);
        if (!ext.equals("toml") && !ext.equals("json") && !ext.equals("properties") && !ext.equals("cfg")) {
            return false;
        }
        try {
            // 524288 bytes is 512 KiB, below MAX_BYTES, which keeps the per-file parse in listings
            // cheap.
            if (Files.size(file) > 524288L) return false;
            final ConfigDoc doc = ConfigDoc.parse(name, Files.readString(file, StandardCharsets.UTF_8));
            return doc != null && doc.entryCount() > 0;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Files below the roots as "id\trelPath\tsize\tmtime" lines.
     *
     * @param all when false, only simple files with editable metadata are returned (visual mode)
     */
    public static String list(MinecraftServer server, boolean all) {
        final StringBuilder sb = new StringBuilder();
        for (final String id : ROOTS) {
            final Path root = root(server, id);
            if (root == null || !Files.isDirectory(root)) continue;
            final Path base = root.toAbsolutePath().normalize();
            try (final Stream<Path> walk = Files.walk(base, MAX_DEPTH)) {
                // Sorting keeps the listing order stable between calls.
                final List<Path> files = walk.filter(Files::isRegularFile).sorted().toList();
                for (final Path f : files) {
                    final Path rel = base.relativize(f);
                    boolean hidden = false;
                    for (final Path part : rel) {
                        if (part.toString().startsWith(".")) hidden = true;
                    }
                    if (hidden) continue;
                    if (!EXTENSIONS.contains(extension(f.getFileName().toString()))) continue;
                    if (f.startsWith(base.resolve(BACKUP_DIR))) continue;
                    // Visual mode reads and parses every candidate file, so it costs much more
                    // than the full listing.
                    if (!all && !visual(f.getFileName().toString(), f)) continue;
                    final long size;
                    final long mtime;
                    try {
                        size = Files.size(f);
                        mtime = Files.getLastModifiedTime(f).toMillis();
                    } catch (IOException e) {
                        continue;
                    }
                    sb.append(id).append('\t')
                            .append(rel.toString().replace('\\', '/')).append('\t')
                            .append(size).append('\t')
                            .append(mtime).append('\n');
                }
            } catch (IOException ignored) {
            }
        }
        return sb.toString();
    }

    /** File content, or null when it is too large, missing or the path is invalid. */
    @Nullable
    public static String read(MinecraftServer server, String rootId, String rel) {
        final Path p = resolve(server, rootId, rel);
        if (p == null || !Files.isRegularFile(p)) return null;
        try {
            // The size is checked before reading, so oversized files are never loaded into memory.
            if (Files.size(p) > MAX_BYTES) return null;
            return Files.readString(p, StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Validate the contents we are about to write against the file's format. Only TOML and
     * JSON get checked; everything else is accepted as-is. Returns null when the content
     * looks valid, otherwise a short human-readable reason.
     */
    @Nullable
    public static String validate(String ext, String text) {
        try {
            if (ext.equals("toml")) {
                TomlFormat.instance().createParser().parse(text);
            } else if (ext.equals("json")) {
                final JsonReader reader = new JsonReader(new StringReader(text));
                reader.setLenient(true); // tolerate comments and other non-strict syntax
                JsonParser.parseReader(reader);
            }
            return null;
        } catch (Exception e) {
            final String m = e.getMessage();
            // Messages are capped at 200 characters; the exception class name stands in when there
            // is no message.
            return m == null ? e.getClass().getSimpleName() : (m.length() > 200 ? m.substring(0, 200) : m);
        }
    }

    /** Backup location for a given file: .../velvevo/config_backups/<rootId>/<rel with slashes replaced by _>.
     *  Returned directory is not guaranteed to exist. */
    private static Path backupDir(MinecraftServer server, String rootId, String rel) {
        // Separators are flattened so each edited file gets a single backup directory per root.
        final String key = rel.replace('/', '_').replace('\\', '_');
        return FMLPaths.CONFIGDIR.get().resolve("velvevo/config_backups").resolve(rootId).resolve(key);
    }

    /** Write new content. Keeps a timestamped backup of the previous version and prunes
     *  older backups beyond KEEP_BACKUPS. Returns null on success, otherwise a
     *  human-readable reason for failure. */
    @Nullable
    public static String write(MinecraftServer server, String rootId, String rel, String text) {
        final Path p = resolve(server, rootId, rel);
        if (p == null) return "Invalid path";
        // The limit applies to UTF-8 bytes, not characters, so multi-byte text reaches it sooner.
        final byte[] data = text.getBytes(StandardCharsets.UTF_8);
        if (data.length > MAX_BYTES) return "File too large";
        // Validation runs before the backup, so rejected content leaves the file and its backups
        // untouched.
        final String problem = validate(extension(p.getFileName().toString()), text);
        if (problem != null) return "Invalid file: " + problem;
        try {
            // The old version is copied away before anything is written, so it survives a failed
            // write.
            backup(server, rootId, rel, p);
            Files.createDirectories(p.getParent());
            // Write next to the target, then move over it.
            final Path tmp = p.resolveSibling(p.getFileName() + ".velvevo_tmp");
            Files.write(tmp, data);
            Files.move(tmp, p, StandardCopyOption.REPLACE_EXISTING);
            return null;
        } catch (IOException e) {
            return "Could not write: " + e.getMessage();
        }
    }

    /** Snapshot the current file into the backup directory and prune old ones. */
    private static void backup(MinecraftServer server, String rootId, String rel, Path file) throws IOException {
        if (!Files.isRegularFile(file)) return; // nothing to back up for a brand-new file
        final Path dir = backupDir(server, rootId, rel);
        Files.createDirectories(dir);
        // This fixed-width pattern sorts lexicographically in time order, which backupFiles relies
        // on. Two writes in the same millisecond share a name and the later copy replaces the
        // earlier one.
        String stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS"));
        Files.copy(file, dir.resolve(stamp + ".bak"), StandardCopyOption.REPLACE_EXISTING);
        final List<Path> all = backupFiles(dir);
        // The list is newest first, so indices from KEEP_BACKUPS on are the oldest. After this
        // write at most 15 remain.
        for (int i = KEEP_BACKUPS; i < all.size(); i++) Files.deleteIfExists(all.get(i));
    }

    /** All backups of a file, newest first. */
    private static List<Path> backupFiles(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return List.of();
        try (final Stream<Path> s = Files.list(dir)) {
            final List<Path> out = new ArrayList<>(s.filter(f -> f.getFileName().toString().endsWith(".bak")).toList());
            // A descending name order equals newest first because of the timestamp format.
            out.sort((a, b) -> b.getFileName().toString().compareTo(a.getFileName().toString()));
            return out;
        }
    }

    /** Backups of one file as "name\tsize" lines, newest first (name is the timestamp). */
    public static String backups(MinecraftServer server, String rootId, String rel) {
        final StringBuilder sb = new StringBuilder();
        try {
            for (final Path b : backupFiles(backupDir(server, rootId, rel))) {
                final long size;
                try {
                    size = Files.size(b);
                } catch (IOException e) {
                    continue;
                }
                // Stripping ".bak" leaves the timestamp that readBackup expects as its name.
                sb.append(b.getFileName().toString().replace(".bak", ""))
                        .append('\t').append(size).append('\n');
            }
        } catch (IOException ignored) {
        }
        return sb.toString();
    }

    /** Content of one backup version, or null when missing. name is sanity-checked. */
    @Nullable
    public static String readBackup(MinecraftServer server, String rootId, String rel, String name) {
        // Only digits and hyphens are accepted, so name cannot contain a separator or dot;
        // timestamps are 19 characters, inside the 10 to 24 range.
        if (!name.matches("[0-9-]{10,24}")) return null;
        final Path b = backupDir(server, rootId, rel).resolve(name + ".bak");
        try {
            return Files.isRegularFile(b) ? Files.readString(b, StandardCharsets.UTF_8) : null;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Line-based text search over all allowed config files. Returns "id\trelPath\tline\ttext"
     * entries, capped at {@code max} hits. Plain, case-insensitive contains (no regex), skips
     * hidden files, non-whitelisted extensions, oversized files and the backup directory.
     */
    public static String search(MinecraftServer server, String query, int max) {
        // Queries shorter than 2 characters after trimming return nothing rather than matching
        // almost every line.
        final String q = query.trim().toLowerCase(Locale.ROOT);
        if (q.length() < 2) return "";
        final StringBuilder sb = new StringBuilder();
        int hits = 0;
        for (final String id : ROOTS) {
            final Path root = root(server, id);
            if (root == null || !Files.isDirectory(root)) continue;
            final Path base = root.toAbsolutePath().normalize();
            try (final Stream<Path> walk = Files.walk(base, MAX_DEPTH)) {
                for (final Path f : walk.filter(Files::isRegularFile).sorted().toList()) {
                    // The cap is checked per file and per line; reaching it ends the search across
                    // all remaining roots.
                    if (hits >= max) return sb.toString();
                    final Path rel = base.relativize(f);
                    final String relS = rel.toString().replace('\\', '/');
                    // Reusing resolve applies exactly the same filters that reads and writes use.
                    if (resolve(server, id, relS) == null) continue; // hidden, non-whitelisted, backups
                    final List<String> lines;
                    try {
                        if (Files.size(f) > 524288L) continue;
                        lines = Files.readAllLines(f, StandardCharsets.UTF_8);
                    } catch (IOException e) {
                        continue;
                    }
                    for (int i = 0; i < lines.size() && hits < max; i++) {
                        final String line = lines.get(i);
                        if (line.toLowerCase(Locale.ROOT).contains(q)) {
                            // Tabs are replaced so a hit cannot break the tab-separated record;
                            // text is trimmed and capped at 160 characters.
                            final String t = line.trim().replace('\t', ' ');
                            // Line numbers are 1-based.
                            sb.append(id).append('\t').append(relS).append('\t').append(i + 1)
                                    .append('\t').append(t.length() > 160 ? t.substring(0, 160) : t).append('\n');
                            hits++;
                        }
                    }
                }
            } catch (IOException ignored) {
            }
        }
        return sb.toString();
    }
}
