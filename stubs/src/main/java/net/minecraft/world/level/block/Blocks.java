// Stand-in for Minecraft's net.minecraft.world.level.block.Blocks: the vanilla blocks the mod names, registered in BuiltInRegistries.BLOCK (with their vanilla tags).
package net.minecraft.world.level.block;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.block.state.properties.BlockSetType;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;

public class Blocks {
    public static final Block AIR = register("air", new Block(Properties.of().replaceable().noCollission().noLootTable().air()));
    public static final Block STONE = register("stone", new Block(Properties.of().mapColor(MapColor.STONE)
            .requiresCorrectToolForDrops().strength(1.5F, 6.0F)));
    public static final Block GRASS_BLOCK = register("grass_block", new Block(Properties.of().mapColor(MapColor.GRASS)
            .strength(0.6F).sound(SoundType.GRASS)));
    public static final Block DIRT = register("dirt", new Block(Properties.of().mapColor(MapColor.DIRT)
            .strength(0.5F).sound(SoundType.GRAVEL)));
    public static final Block OAK_LOG = register("oak_log", new RotatedPillarBlock(Properties.of().mapColor(MapColor.WOOD)
            .strength(2.0F).sound(SoundType.WOOD)));
    public static final Block BIRCH_LOG = register("birch_log", new RotatedPillarBlock(Properties.of().mapColor(MapColor.SAND)
            .strength(2.0F).sound(SoundType.WOOD)));
    public static final Block WATER = register("water", new LiquidBlock(Fluids.WATER, Properties.of().mapColor(MapColor.WATER)
            .replaceable().noCollission().strength(100.0F).noLootTable().liquid()));
    public static final Block LAVA = register("lava", new LiquidBlock(Fluids.LAVA, Properties.of().mapColor(MapColor.FIRE)
            .replaceable().noCollission().strength(100.0F).lightLevel(s -> 15).noLootTable().liquid()));
    public static final Block OAK_PLANKS = register("oak_planks", new Block(Properties.of().mapColor(MapColor.WOOD)
            .strength(2.0F, 3.0F).sound(SoundType.WOOD)));
    public static final Block FIRE = register("fire", new FireBlock(Properties.of().mapColor(MapColor.FIRE)
            .replaceable().noCollission().instabreak().lightLevel(s -> 15).noLootTable()));
    public static final Block CRAFTING_TABLE = register("crafting_table", new CraftingTableBlock(Properties.of()
            .mapColor(MapColor.WOOD).strength(2.5F).sound(SoundType.WOOD)));
    public static final Block FURNACE = register("furnace", new FurnaceBlock(Properties.of().mapColor(MapColor.STONE)
            .requiresCorrectToolForDrops().strength(3.5F).lightLevel(s -> s.getValue(AbstractFurnaceBlock.LIT) ? 13 : 0)));
    public static final Block OAK_DOOR = register("oak_door", new DoorBlock(BlockSetType.OAK, Properties.of()
            .mapColor(MapColor.WOOD).strength(3.0F).noOcclusion().sound(SoundType.WOOD)));
    public static final Block OAK_FENCE = register("oak_fence", new FenceBlock(Properties.of().mapColor(MapColor.WOOD)
            .strength(2.0F, 3.0F).sound(SoundType.WOOD)));
    public static final Block IRON_TRAPDOOR = register("iron_trapdoor", new TrapDoorBlock(BlockSetType.IRON, Properties.of()
            .mapColor(MapColor.METAL).requiresCorrectToolForDrops().strength(5.0F).noOcclusion().sound(SoundType.METAL)));
    public static final Block MAGMA_BLOCK = register("magma_block", new Block(Properties.of().mapColor(MapColor.NETHER)
            .requiresCorrectToolForDrops().lightLevel(s -> 3).strength(0.5F)));
    /**
     * Minecraft's enchanting table also gives light 7 and needs the correct tool for drops;
     * neither is set here.
     */
    public static final Block ENCHANTING_TABLE = register("enchanting_table", new EnchantingTableBlock(Properties.of()
            .mapColor(MapColor.NETHER).strength(5.0F, 1200.0F)));
    /**
     * This anvil lacks requiresCorrectToolForDrops and uses the metal sound; Minecraft's anvil
     * needs a pickaxe to drop and has its own anvil sound.
     */
    public static final Block ANVIL = register("anvil", new AnvilBlock(Properties.of().mapColor(MapColor.METAL)
            .strength(5.0F, 1200.0F).sound(SoundType.METAL)));
    public static final Block END_PORTAL_FRAME = register("end_portal_frame", new Block(Properties.of()
            .mapColor(MapColor.PLANT).lightLevel(s -> 1).strength(-1.0F, 3600000.0F).noLootTable()));

    static {
        // Only oak planks get fire odds here, 30 and 60, where Minecraft's fire bootstrap gives
        // planks 5 and 20 and also lists logs.
        tag("logs", OAK_LOG, BIRCH_LOG);
        tag("logs_that_burn", OAK_LOG, BIRCH_LOG);
        tag("oak_logs", OAK_LOG);
        tag("birch_logs", BIRCH_LOG);
        tag("dirt", DIRT, GRASS_BLOCK);
        tag("doors", OAK_DOOR);
        tag("wooden_doors", OAK_DOOR);
        tag("trapdoors", IRON_TRAPDOOR);
        tag("fences", OAK_FENCE);
        tag("wooden_fences", OAK_FENCE);
        tag("fire", FIRE);
        // mineable/pickaxe lacks the anvil and enchanting table and mineable/axe lacks the planks,
        // all of which Minecraft's tags hold.
        tag("mineable/pickaxe", STONE, FURNACE, IRON_TRAPDOOR, MAGMA_BLOCK);
        tag("mineable/axe", OAK_LOG, BIRCH_LOG, CRAFTING_TABLE, OAK_DOOR, OAK_FENCE);
        tag("mineable/shovel", DIRT, GRASS_BLOCK);
        tag("needs_stone_tool", IRON_TRAPDOOR);
        ((FireBlock) FIRE).setFlammable(OAK_PLANKS, 30, 60);
    }

    private static Block register(String id, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace(id), block);
    }

    private static void tag(String id, Block... blocks) {
        ((MappedRegistry<Block>) BuiltInRegistries.BLOCK)
                .addToTag(TagKey.create(Registries.BLOCK, ResourceLocation.withDefaultNamespace(id)), blocks);
    }
}
