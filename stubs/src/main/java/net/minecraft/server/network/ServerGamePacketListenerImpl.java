// Stand-in for Minecraft's net.minecraft.server.network.ServerGamePacketListenerImpl: a player's connection; vanilla packets sent to it are printed (titles) or handed to a sink.
package net.minecraft.server.network;

import java.util.function.BiConsumer;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    /** Where client-bound vanilla packets go besides printing (the host may forward them to its client). */
    public static BiConsumer<ServerPlayer, Packet<?>> packetSink = (player, packet) -> { };

    public final ServerPlayer player;

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
        player.connection = this;
    }

    /** Titles print as "[title] text" / "[subtitle] text"; every packet then goes to {@link #packetSink}. */
    public void send(Packet<?> packet) {
        if (packet instanceof ClientboundSetTitleTextPacket t) player.printLine("[title] ", t.getText());
        else if (packet instanceof ClientboundSetSubtitleTextPacket t) player.printLine("[subtitle] ", t.getText());
        packetSink.accept(player, packet);
    }

    public ServerPlayer getPlayer() { return player; }

    /** Teleports the player (server-side position is authoritative here). */
    public void teleport(double x, double y, double z, float yRot, float xRot) {
        player.moveTo(x, y, z, yRot, xRot);
    }
}
