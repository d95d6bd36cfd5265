package dev.velvevo.client.content;

import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import dev.velvevo.content.ContentDefs;
import dev.velvevo.content.CustomContent;
import dev.velvevo.network.Payloads;

import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;

/** Client store for the server's custom content. */
public final class ClientContent {
    private ClientContent() {}

    /** Custom content ids that need a restart to apply. */
    public static Set<String> restart = Set.of();

    /** Texture list sent by the server. */
    public static List<String> textures = List.of();

    /** Bumped on every content sync — screens watch it to refresh. */
    public static int version;

    public static void handle(Payloads.ContentSync p) {
        // The content snapshot is only applied when not hosting singleplayer.
        if (!Minecraft.getInstance().hasSingleplayerServer()) {
            try {
                // A snapshot that fails to parse is dropped and the previous content stays.
                CustomContent.setFromServer(ContentDefs.CODEC
                        .parse(JsonOps.INSTANCE, JsonParser.parseString(p.json())).getOrThrow());
            } catch (Exception ignored) { }
        }
        // Restart ids, textures and version update even when the snapshot was skipped or rejected.
        restart = Set.copyOf(p.restart());
        textures = List.copyOf(p.textures());
        version++;
        // Reload resource packs when the sync asks for it.
        if (p.reload()) Minecraft.getInstance().reloadResourcePacks();
    }
}
