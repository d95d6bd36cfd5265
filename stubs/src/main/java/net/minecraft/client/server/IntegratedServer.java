// Stand-in for Minecraft's net.minecraft.client.server.IntegratedServer: the in-process server of a singleplayer world.
package net.minecraft.client.server;

import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.WorldData;

public class IntegratedServer extends MinecraftServer {
    public IntegratedServer(Path runDir) {
        super(runDir);
    }

    /** The world's data; its level name is the world folder's name. */
    public WorldData getWorldData() {
        Path root = getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize();
        String name = root.getFileName() == null ? "world" : root.getFileName().toString();
        return () -> name;
    }
}
