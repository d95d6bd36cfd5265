// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundUpdateRecipesPacket.
package net.minecraft.network.protocol.game;

public class ClientboundUpdateRecipesPacket {
}
