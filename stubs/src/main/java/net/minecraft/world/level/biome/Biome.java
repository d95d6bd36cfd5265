// Stand-in for Minecraft's net.minecraft.world.level.biome.Biome: a biome (its identity is its registry entry; no climate here).
package net.minecraft.world.level.biome;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class Biome {
    /** The biome every column has unless a level says otherwise. */
    public static final ResourceKey<Biome> PLAINS = ResourceKey.create(Registries.BIOME, ResourceLocation.withDefaultNamespace("plains"));

    static {
        // The biome registry (data-driven, created on first request) holds plains, so a level's biome is a registered entry.
        Registry.register(BuiltInRegistries.getOrCreate(Registries.BIOME), PLAINS, new Biome());
    }

    @Override
    public String toString() {
        return "Biome";
    }
}
