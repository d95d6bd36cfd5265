/*
 * Sets up two deferred registers under the velvevo namespace, one for blocks and one for block
 * entity types, and registers an energy port and a fluid port, each with a matching block entity
 * type. Each block entity supplier calls get() on its block holder, so the blocks must be
 * registered before those suppliers run.
 */
package dev.velvevo.registry;

import dev.velvevo.energy.EnergyPortBlock;
import dev.velvevo.energy.EnergyPortBlockEntity;
import dev.velvevo.port.FluidPortBlock;
import dev.velvevo.port.FluidPortBlockEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Deferred registries for the Velvevo custom blocks and their block entities.
 */
public final class ModBlocks {

    /**
     * Namespace "velvevo" prefixes every id registered here (velvevo:energy_port, velvevo:fluid_port)
     * and must match the mod id.
     */
    public static final DeferredRegister.Blocks BLOCKS =
            DeferredRegister.createBlocks("velvevo");
    /**
     * Block entity ids repeat the block ids without clashing, because they live in a separate
     * registry.
     */
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "velvevo");

    /**
     * Strength is hardness 3.0 with blast resistance 6.0, and requiresCorrectToolForDrops means
     * mining it without a suitable tool drops nothing.
     */
    public static final DeferredBlock<EnergyPortBlock> ENERGY_PORT = BLOCKS.register(
            "energy_port",
            () -> new EnergyPortBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.METAL)
                    .strength(3.0f, 6.0f)
                    .sound(SoundType.METAL)
                    .requiresCorrectToolForDrops()));

    /**
     * The block array limits this type to the energy port block, and build(null) supplies no
     * data-fixer type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<EnergyPortBlockEntity>>
            ENERGY_PORT_BE = BLOCK_ENTITIES.register(
            "energy_port",
            () -> BlockEntityType.Builder.of(EnergyPortBlockEntity::new, new Block[]{ENERGY_PORT.get()}).build(null));

    /**
     * Uses the same strength, sound and tool rule as the energy port, differing only in map color.
     */
    public static final DeferredBlock<FluidPortBlock> FLUID_PORT = BLOCKS.register(
            "fluid_port",
            () -> new FluidPortBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.WATER)
                    .strength(3.0f, 6.0f)
                    .sound(SoundType.METAL)
                    .requiresCorrectToolForDrops()));

    /**
     * Bound only to the fluid port block, read lazily through FLUID_PORT.get().
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<FluidPortBlockEntity>>
            FLUID_PORT_BE = BLOCK_ENTITIES.register(
            "fluid_port",
            () -> BlockEntityType.Builder.of(FluidPortBlockEntity::new, new Block[]{FLUID_PORT.get()}).build(null));

    /**
     * The private constructor keeps this holder of static registrations from being instantiated.
     */
    private ModBlocks() {}
}
