/*
 * Dispatches config-manager requests from a player by action code and streams each result back as
 * response packets. Read, list, search and backup results go out through send, which splits text
 * into DOWN_CHUNK-character pieces tagged with index and total so the receiver can reassemble
 * them. Writes arrive in numbered chunks that are collected per player in the shared UPLOADS map:
 * chunk 0 starts a buffer, later chunks append, and the last one triggers the write. onLogout
 * drops any half-finished upload.
 */
package dev.velvevo.config;

import dev.velvevo.network.Payloads;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

/** Server side of the in-game config manager. */
public final class ConfigNet {
    private ConfigNet() {}

    /**
     * Each response carries the action code of the request it answers.
     */
    public static final int LIST = 0, READ = 1, WRITE = 2, SEARCH = 3, BACKUPS = 4, READ_BACKUP = 5;
    /**
     * Maximum characters of text per response packet.
     */
    public static final int DOWN_CHUNK = 100_000;
    public static final int UP_CHUNK = 6_000;
    /** Upload assembly buffers keyed by player; cleared on logout. */
    private static final Map<UUID, StringBuilder> UPLOADS = new HashMap<>();

    public static void handle(ServerPlayer player, Payloads.ConfigRequest r) {
        MinecraftServer s = player.server;
        switch (r.action()) {
            // A request text of "all" passes true to the listing; any other text passes false.
            case LIST -> send(player, LIST, "", "", ConfigFiles.list(s, r.text().equals("all")), true);
            case READ -> {
                String content = ConfigFiles.read(s, r.root(), r.path());
                // A null read result becomes empty text with ok set to false.
                send(player, READ, r.root(), r.path(), content == null ? "" : content, content != null);
            }
            case WRITE -> upload(player, r);
            // Search results are limited by the value 150 passed here.
            case SEARCH -> send(player, SEARCH, "", r.text(), ConfigFiles.search(s, r.text(), 150), true);
            case BACKUPS -> send(player, BACKUPS, r.root(), r.path(),
                    ConfigFiles.backups(s, r.root(), r.path()), true);
            case READ_BACKUP -> {
                String content = ConfigFiles.readBackup(s, r.root(), r.path(), r.text());
                send(player, READ_BACKUP, r.root(), r.path(), content == null ? "" : content, content != null);
            }
            // Unknown action codes are ignored and get no reply.
            default -> {}
        }
    }

    private static void upload(ServerPlayer player, Payloads.ConfigRequest r) {
        // Chunk 0 starts a fresh buffer that replaces any earlier one for this player; other
        // chunks need a buffer that already exists.
        StringBuilder sb = r.index() == 0 ? new StringBuilder() : UPLOADS.get(player.getUUID());
        if (sb == null) return; // orphan chunk — ignore
        if (r.index() == 0) UPLOADS.put(player.getUUID(), sb);
        sb.append(r.text());
        // The cap counts characters. When it is exceeded the buffer is removed, so the remaining
        // chunks of that upload find nothing and are dropped.
        if (sb.length() > 2_097_152L) { // 2 MiB cap
            UPLOADS.remove(player.getUUID());
            send(player, WRITE, r.root(), r.path(), "File too large", false);
            return;
        }
        // Only index total-1 finishes the upload. With total 3, indices 0 and 1 return here and
        // index 2 writes.
        if (r.index() < r.total() - 1) return; // wait for the final chunk
        UPLOADS.remove(player.getUUID());
        String err = ConfigFiles.write(player.server, r.root(), r.path(), sb.toString());
        // A null error string means the write succeeded.
        send(player, WRITE, r.root(), r.path(), err == null ? "" : err, err == null);
    }

    /** Sends `text` as a sequence of DOWN_CHUNK-sized packets. */
    public static void send(ServerPlayer player, int action, String root, String path, String text, boolean ok) {
        // Ceiling division with a floor of one, so empty text still sends one packet. For example,
        // 250,000 characters give 3 packets of 100,000, 100,000 and 50,000.
        int total = Math.max(1, (text.length() + DOWN_CHUNK - 1) / DOWN_CHUNK);
        for (int i = 0; i < total; i++) {
            String part = text.substring(i * DOWN_CHUNK, Math.min(text.length(), (i + 1) * DOWN_CHUNK));
            PacketDistributor.sendToPlayer(player,
                    new Payloads.ConfigResponse(action, root, path, part, i, total, ok));
        }
    }

    public static void onLogout(UUID player) { UPLOADS.remove(player); }
}
