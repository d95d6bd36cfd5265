// Stand-in for Minecraft's net.minecraft.world.entity.MobCategory: spawn categories of entity types.
package net.minecraft.world.entity;

/**
 * Lacks Minecraft's per-category spawn caps and despawn distances.
 */
public enum MobCategory {
    MONSTER("monster"),
    CREATURE("creature"),
    AMBIENT("ambient"),
    AXOLOTLS("axolotls"),
    UNDERGROUND_WATER_CREATURE("underground_water_creature"),
    WATER_CREATURE("water_creature"),
    WATER_AMBIENT("water_ambient"),
    MISC("misc");

    private final String name;

    MobCategory(String name) { this.name = name; }

    public String getName() { return name; }

    public String getSerializedName() { return name; }
}
