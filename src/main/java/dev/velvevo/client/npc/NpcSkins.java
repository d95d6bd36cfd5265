/*
 * Returns a player skin for a username from a cache keyed by the trimmed, lower-cased name,
 * returning Steve until it loads. The first request for a key starts an asynchronous profile
 * lookup and skin load, and the result is stored through Minecraft.execute on the client thread.
 */
package dev.velvevo.client.npc;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.world.level.block.entity.SkullBlockEntity;

/** Resolves a skin for a player-NPC by username, with an async cache + fallback. */
public final class NpcSkins {
    private NpcSkins() {
    }

    private static final PlayerSkin STEVE = new PlayerSkin(DefaultPlayerSkin.getDefaultTexture(),
            null, null, null, PlayerSkin.Model.WIDE, true);

    /**
     * Holds loaded skins; a missing profile or a failed load stores Steve, which is never retried.
     */
    private static final Map<String, PlayerSkin> LOADED = new HashMap<>();
    /**
     * Keys are never removed, so each name is fetched at most once.
     */
    private static final Set<String> PENDING = new HashSet<>();

    /** The skin for {@code name}, or Steve while it loads / if unknown. */
    public static PlayerSkin get(String name) {
        if (name == null || name.isBlank()) {
            return STEVE;
        }
        String key = name.trim().toLowerCase(Locale.ROOT);
        PlayerSkin cached = LOADED.get(key);
        if (cached != null) {
            return cached;
        }
        // add returns false when this key has already been requested.
        if (PENDING.add(key)) {
            SkullBlockEntity.fetchGameProfile(name.trim())
                    .thenCompose(p -> p.isPresent()
                            ? Minecraft.getInstance().getSkinManager().getOrLoad(p.get())
                            : CompletableFuture.completedFuture(STEVE))
                    .whenComplete((skin, err) -> Minecraft.getInstance().execute(() ->
                            LOADED.put(key, skin != null && err == null ? skin : STEVE)));
        }
        return STEVE;
    }
}
