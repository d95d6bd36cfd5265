/*
 * Registers a chemical port block, its block item and its block entity type under the "velvevo"
 * namespace, and wraps string-based lookups into the Mekanism chemical registry. init must be
 * given the mod event bus so the three deferred registers create their entries and the capability
 * and creative-tab listeners are attached. Every per-id helper goes through holder, which turns
 * unparsable ids, unknown ids and the empty chemical into null, so exists, chemicalName, color,
 * icon and matches share one fallback rule. all and tags return sorted id strings of the
 * registry's contents.
 */
package dev.velvevo.compat.mekanism;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import mekanism.api.MekanismAPI;
import mekanism.api.chemical.Chemical;
import mekanism.common.capabilities.Capabilities;
import mekanism.common.tier.ChemicalTankTier;
import mekanism.common.util.ChemicalUtil;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.jetbrains.annotations.Nullable;

/** Registriert den optionalen Mekanism-Chemical-Port und alle Registry-Zugriffe. */
public final class MekanismCompat {
    private MekanismCompat() {}

    /**
     * The registers hold only suppliers; nothing below is constructed until init attaches them to
     * the bus and registration runs.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("velvevo");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("velvevo");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "velvevo");

    public static final DeferredBlock<ChemicalPortBlock> CHEMICAL_PORT = BLOCKS.register("chemical_port",
            () -> new ChemicalPortBlock(BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_YELLOW)
                    .strength(3f, 6f).sound(SoundType.METAL).requiresCorrectToolForDrops()));

    /**
     * The supplier calls CHEMICAL_PORT.get(), so it must only run after the block has been
     * registered.
     */
    public static final DeferredItem<BlockItem> CHEMICAL_PORT_ITEM = ITEMS.register("chemical_port",
            () -> new BlockItem(CHEMICAL_PORT.get(), new Item.Properties()));

    /**
     * build(null) passes no data-fixer type for the block entity.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ChemicalPortBlockEntity>>
            CHEMICAL_PORT_BE = BLOCK_ENTITIES.register("chemical_port",
            () -> BlockEntityType.Builder.of(ChemicalPortBlockEntity::new, CHEMICAL_PORT.get()).build(null));

    public static void init(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
        // The same lambda serves every side; be.handler(side) decides what each face exposes.
        modBus.addListener((RegisterCapabilitiesEvent e) -> e.registerBlockEntity(Capabilities.CHEMICAL.block(),
                CHEMICAL_PORT_BE.get(), (be, side) -> be.handler(side)));
        modBus.addListener((BuildCreativeModeTabContentsEvent e) -> {
            // The item is offered in both the functional and the redstone block tabs.
            if (e.getTabKey() == CreativeModeTabs.FUNCTIONAL_BLOCKS || e.getTabKey() == CreativeModeTabs.REDSTONE_BLOCKS) {
                e.accept(CHEMICAL_PORT_ITEM.get());
            }
        });
    }

    @Nullable
    public static Holder<Chemical> holder(String id) {
        // tryParse yields null for malformed ids instead of throwing, so bad strings simply count
        // as unknown.
        ResourceLocation rl = ResourceLocation.tryParse(id);
        if (rl == null) {
            return null;
        }
        Holder.Reference<Chemical> h =
                MekanismAPI.CHEMICAL_REGISTRY.getHolder(rl).orElse(null);
        // The empty chemical is treated like a missing one, so callers never receive it as a real
        // chemical.
        if (h == null || h.value().isEmptyType()) {
            return null;
        }
        return h;
    }

    public static boolean exists(String id) {
        return holder(id) != null;
    }

    @Nullable
    public static Component chemicalName(String id) {
        Holder<Chemical> h = holder(id);
        return h == null ? null : h.value().getTextComponent();
    }

    public static int color(String id) {
        Holder<Chemical> h = holder(id);
        // OR with 0xFF000000 forces full alpha, e.g. tint 0x123456 gives 0xFF123456; unknown ids
        // get opaque grey 0xFFB0B0B0.
        return h == null ? 0xFFB0B0B0 : 0xFF000000 | h.value().getTint();
    }

    public static ItemStack icon(String id) {
        Holder<Chemical> h = holder(id);
        if (h == null) {
            return new ItemStack(Items.GLASS_BOTTLE);
        }
        // A runtime failure while building a filled basic tank, or an empty stack from it, falls
        // back to a glass bottle like an unknown id.
        try {
            ItemStack s = ChemicalUtil.getFullChemicalTank(ChemicalTankTier.BASIC, h);
            return s.isEmpty() ? new ItemStack(Items.GLASS_BOTTLE) : s;
        } catch (RuntimeException e) {
            return new ItemStack(Items.GLASS_BOTTLE);
        }
    }

    public static List<String> all() {
        List<String> out = new ArrayList<>();
        for (Map.Entry<ResourceKey<Chemical>, Chemical> e : MekanismAPI.CHEMICAL_REGISTRY.entrySet()) {
            // The empty chemical is skipped here for the same reason holder rejects it.
            if (e.getValue().isEmptyType()) {
                continue;
            }
            out.add(e.getKey().location().toString());
        }
        // A null comparator sorts by natural String order, e.g. "mekanism:hydrogen" before
        // "mekanism:oxygen".
        out.sort(null);
        return out;
    }

    public static List<String> tags() {
        List<String> out = new ArrayList<>();
        MekanismAPI.CHEMICAL_REGISTRY.getTagNames().forEach(t -> out.add(t.location().toString()));
        out.sort(null);
        return out;
    }

    public static boolean matches(String id, String resource, String tag) {
        Holder<Chemical> h = holder(id);
        if (h == null) {
            return false;
        }
        // A non-empty tag takes precedence and resource is ignored; a tag string that does not
        // parse returns false.
        if (!tag.isEmpty()) {
            ResourceLocation rl = ResourceLocation.tryParse(tag);
            return rl != null && h.is(TagKey.create(MekanismAPI.CHEMICAL_REGISTRY_NAME, rl));
        }
        // Without a tag the match is an exact string comparison of id and resource.
        return id.equals(resource);
    }

    public static boolean tagHasEntries(String tag) {
        ResourceLocation rl = ResourceLocation.tryParse(tag);
        if (rl == null) {
            return false;
        }
        // An absent tag and a tag with zero entries both yield false.
        return MekanismAPI.CHEMICAL_REGISTRY
                .getTag(TagKey.create(MekanismAPI.CHEMICAL_REGISTRY_NAME, rl))
                .map(s -> s.size() > 0)
                .orElse(false);
    }
}
