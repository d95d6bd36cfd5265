// Stand-in for Minecraft's net.minecraft.world.level.biome.Biome: a biome (its identity is its registry entry; no climate here).
package net.minecraft.world.level.biome;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class Biome {
    /** The biome every column has unless a level says otherwise. */
    public static final ResourceKey<Biome> PLAINS = ResourceKey.create(Registries.BIOME, ResourceLocation.withDefaultNamespace("plains"));

    @Override
    public String toString() {
        return "Biome";
    }
}
