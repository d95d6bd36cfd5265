// Stand-in for Minecraft's net.minecraft.network.Connection (created by G8, reached via ClientPacketListener.getConnection()): the in-process link; only its address.
package net.minecraft.network;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

public class Connection {
    public SocketAddress getRemoteAddress() {
        return InetSocketAddress.createUnresolved("local-server", 0);
    }
}
