// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.LootTable.
package net.minecraft.world.level.storage.loot;

public class LootTable {
}
