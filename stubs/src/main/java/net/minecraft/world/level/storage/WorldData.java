// Stand-in for Minecraft's net.minecraft.world.level.storage.WorldData (created by G8, reached via IntegratedServer.getWorldData()): only the level name.
package net.minecraft.world.level.storage;

public interface WorldData {
    String getLevelName();
}
