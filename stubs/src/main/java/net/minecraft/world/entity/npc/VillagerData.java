// Stand-in for Minecraft's net.minecraft.world.entity.npc.VillagerData: a villager's profession and level.
package net.minecraft.world.entity.npc;

/**
 * Holds no villager type, unlike the game's VillagerData.
 */
public record VillagerData(VillagerProfession profession, int level) {
    public VillagerProfession getProfession() { return profession; }

    public int getLevel() { return level; }

    public VillagerData setProfession(VillagerProfession profession) { return new VillagerData(profession, level); }

    public VillagerData setLevel(int level) { return new VillagerData(profession, level); }
}
