// Stand-in for NeoForge's net.neoforged.neoforge.common.util.FakePlayer: a server player without a client (not in the player list, messages go nowhere).
package net.neoforged.neoforge.common.util;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public class FakePlayer extends ServerPlayer {
    public FakePlayer(ServerLevel level, GameProfile profile) {
        super(level.getServer(), level, profile);
    }

    @Override
    public void sendSystemMessage(Component message) {
    }

    @Override
    public void sendSystemMessage(Component message, boolean overlay) {
    }

    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
    }

    @Override
    public void tick() {
    }
}
