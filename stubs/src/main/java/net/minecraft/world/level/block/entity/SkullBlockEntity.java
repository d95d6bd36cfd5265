// Stand-in for Minecraft's net.minecraft.world.level.block.entity.SkullBlockEntity: only the player-profile lookup (offline: never finds one).
package net.minecraft.world.level.block.entity;

import com.mojang.authlib.GameProfile;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

public class SkullBlockEntity {
    private SkullBlockEntity() {}

    /** Looks a player profile up by name; there is no profile service here, so it completes empty. */
    public static CompletableFuture<Optional<GameProfile>> fetchGameProfile(String name) {
        return CompletableFuture.completedFuture(Optional.empty());
    }
}
