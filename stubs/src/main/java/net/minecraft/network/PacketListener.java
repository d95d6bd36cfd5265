// Stand-in for Minecraft's net.minecraft.network.PacketListener: receiver side of packets.
package net.minecraft.network;

public interface PacketListener {
}
