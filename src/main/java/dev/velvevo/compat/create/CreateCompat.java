package dev.velvevo.compat.create;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Create compat. Registers the Stress Port block, its item and its block entity.
 *
 * <p>INPUT (default) binds to an {@code su} (stress) quest task and adds its SU to the Create
 * stress network as consumption. OUTPUT turns the player's stress-bank into a spinning shaft at a
 * configurable SU/RPM draw.
 */
public final class CreateCompat {

    private CreateCompat() {}

    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("velvevo");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("velvevo");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "velvevo");

    /**
     * Hardness 2.5 with blast resistance 1200. noOcclusion stops the block from hiding its
     * neighbours' faces, and it drops only when mined with the correct tool.
     */
    public static final DeferredBlock<StressPortBlock> STRESS_PORT =
            BLOCKS.register("stress_port", () -> new StressPortBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.PODZOL).strength(2.5f, 1200.0f).sound(SoundType.WOOD)
                    .noOcclusion().requiresCorrectToolForDrops()));

    /**
     * STRESS_PORT.get() sits inside the supplier, so it is resolved only when items register,
     * which happens after blocks.
     */
    public static final DeferredItem<BlockItem> STRESS_PORT_ITEM =
            ITEMS.register("stress_port", () -> new BlockItem(STRESS_PORT.get(), new Item.Properties()));

    /**
     * The type accepts only the Stress Port block. A null data-fixer type is the usual value for
     * block entities.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<StressPortBlockEntity>> STRESS_PORT_BE =
            BLOCK_ENTITIES.register("stress_port", () -> BlockEntityType.Builder
                    .of(StressPortBlockEntity::new, STRESS_PORT.get()).build(null));

    /** Registers the deferred registers and adds the Stress Port to the creative tabs. */
    public static void init(IEventBus modBus) {
        // All three registers must be attached before the mod bus fires its registry events, or
        // the holders above never resolve.
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
        modBus.addListener((BuildCreativeModeTabContentsEvent e) -> {
            // ResourceKeys are interned, so identity comparison matches the tab. The item goes
            // into both the Functional and the Redstone tabs.
            if (e.getTabKey() == CreativeModeTabs.FUNCTIONAL_BLOCKS
                    || e.getTabKey() == CreativeModeTabs.REDSTONE_BLOCKS) {
                e.accept(STRESS_PORT_ITEM.get());
            }
        });
    }
}
