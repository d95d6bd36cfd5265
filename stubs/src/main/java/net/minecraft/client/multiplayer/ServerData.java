// Stand-in for Minecraft's net.minecraft.client.multiplayer.ServerData: a server-list entry (never used in singleplayer).
package net.minecraft.client.multiplayer;

public class ServerData {
    public String name;
    public String ip;

    public ServerData(String name, String ip) {
        this.name = name;
        this.ip = ip;
    }
}
