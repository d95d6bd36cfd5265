// Stand-in for Minecraft's net.minecraft.network.protocol.Packet: a vanilla packet object (handed to a connection's send()).
package net.minecraft.network.protocol;

import net.minecraft.network.PacketListener;

public interface Packet<T extends PacketListener> {
}
