/*
 * Sends config read and write requests to the server and reassembles multi-part responses before
 * passing them to an open ConfigEditorScreen. Writes are cut into UP_CHUNK-sized parts that carry
 * an index and a total. Responses are buffered per action, root and path until their last part
 * arrives.
 */
package dev.velvevo.client.config;

import dev.velvevo.client.screen.ConfigEditorScreen;
import dev.velvevo.config.ConfigNet;
import dev.velvevo.network.Payloads;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.network.PacketDistributor;

/** Client side of live config editing. */
public final class ConfigClient {
    private ConfigClient() {}

    /**
     * Single-packet request, index 0 of total 1, so the text must fit in one packet.
     */
    public static void request(int action, String root, String path, String text) {
        PacketDistributor.sendToServer(new Payloads.ConfigRequest(action, root, path, text, 0, 1));
    }

    /** Sends a write (action 2) across several packets in parts of 6000 chars. */
    public static void write(String root, String path, String text) {
        // Ceiling division, so empty text still sends one empty part.
        int parts = Math.max(1, (text.length() + ConfigNet.UP_CHUNK - 1) / ConfigNet.UP_CHUNK);
        for (int i = 0; i < parts; i++) {
            String chunk = text.substring(i * ConfigNet.UP_CHUNK,
                    Math.min(text.length(), (i + 1) * ConfigNet.UP_CHUNK));
            PacketDistributor.sendToServer(new Payloads.ConfigRequest(ConfigNet.WRITE, root, path, chunk, i, parts));
        }
    }

    private static final Map<String, StringBuilder> PARTS = new HashMap<>();

    public static void onResponse(Payloads.ConfigResponse p) {
        String key = p.action() + "|" + p.root() + "|" + p.path();
        // Parts must arrive in order. A later part with no started buffer is dropped.
        StringBuilder sb = p.index() == 0 ? new StringBuilder() : PARTS.get(key);
        if (sb == null) return;
        sb.append(p.text());
        if (p.index() + 1 < p.total()) { PARTS.put(key, sb); return; }
        PARTS.remove(key);
        // The finished buffer is discarded even when no editor screen is open.
        if (Minecraft.getInstance().screen instanceof ConfigEditorScreen s) {
            s.onData(p.action(), p.root(), p.path(), sb.toString(), p.ok());
        }
    }
}
