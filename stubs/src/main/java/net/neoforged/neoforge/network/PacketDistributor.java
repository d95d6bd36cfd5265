// Stand-in for NeoForge's net.neoforged.neoforge.network.PacketDistributor: sends payloads through the in-process NetworkRegistry queues.
package net.neoforged.neoforge.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public final class PacketDistributor {
    private PacketDistributor() {}

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... more) {
        NetworkRegistry.sendToServer(payload);
        for (CustomPacketPayload p : more) NetworkRegistry.sendToServer(p);
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... more) {
        NetworkRegistry.sendToPlayer(player, payload);
        for (CustomPacketPayload p : more) NetworkRegistry.sendToPlayer(player, p);
    }

    /** Only the local client's player has a client; every other player would drop the payload. */
    public static void sendToAllPlayers(CustomPacketPayload payload, CustomPacketPayload... more) {
        ServerPlayer local = NetworkRegistry.getLocalPlayer();
        if (local == null) return;
        sendToPlayer(local, payload, more);
    }
}
