// Stand-in for Minecraft's net.minecraft.world.entity.ai.village.poi.PoiTypes: the vanilla job-site POI types (by block id).
package net.minecraft.world.entity.ai.village.poi;

import java.util.Set;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Only the thirteen job sites are registered, while Minecraft also registers home, meeting point,
 * bee nest and other types.
 */
public final class PoiTypes {
    public static final ResourceKey<PoiType> ARMORER = register("armorer", "blast_furnace");
    public static final ResourceKey<PoiType> BUTCHER = register("butcher", "smoker");
    public static final ResourceKey<PoiType> CARTOGRAPHER = register("cartographer", "cartography_table");
    public static final ResourceKey<PoiType> CLERIC = register("cleric", "brewing_stand");
    public static final ResourceKey<PoiType> FARMER = register("farmer", "composter");
    public static final ResourceKey<PoiType> FISHERMAN = register("fisherman", "barrel");
    public static final ResourceKey<PoiType> FLETCHER = register("fletcher", "fletching_table");
    public static final ResourceKey<PoiType> LEATHERWORKER = register("leatherworker", "cauldron");
    public static final ResourceKey<PoiType> LIBRARIAN = register("librarian", "lectern");
    public static final ResourceKey<PoiType> MASON = register("mason", "stonecutter");
    public static final ResourceKey<PoiType> SHEPHERD = register("shepherd", "loom");
    public static final ResourceKey<PoiType> TOOLSMITH = register("toolsmith", "smithing_table");
    public static final ResourceKey<PoiType> WEAPONSMITH = register("weaponsmith", "grindstone");

    private PoiTypes() {}

    /** Registers the POI type; its states are the job block's default state when that block exists. */
    private static ResourceKey<PoiType> register(String id, String block) {
        ResourceKey<PoiType> key = ResourceKey.create(Registries.POINT_OF_INTEREST_TYPE, ResourceLocation.withDefaultNamespace(id));
        ResourceLocation blockId = ResourceLocation.withDefaultNamespace(block);
        // Only the block's default state matches, and nothing does if the block is absent, while
        // Minecraft matches every state of the job block.
        Set<BlockState> states = BuiltInRegistries.BLOCK.containsKey(blockId)
                ? Set.of(BuiltInRegistries.BLOCK.get(blockId).defaultBlockState()) : Set.of();
        Registry.register(BuiltInRegistries.POINT_OF_INTEREST_TYPE, key, new PoiType(states, 1, 1));
        return key;
    }
}
