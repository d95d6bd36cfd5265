// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket.
package net.minecraft.network.protocol.game;

public class ClientboundBlockUpdatePacket {
}
