// Stand-in for Minecraft's net.minecraft.world.item.CreativeModeTabs: the vanilla creative tabs and their (re)building.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Predicate;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.flag.FeatureFlagSet;

/**
 * Registers only the category tabs listed here plus the search tab. Each tab is filled by testing
 * every minecraft-namespace item id against a predicate, whereas Minecraft lists each tab's items
 * by hand. Minecraft also has natural blocks, coloured blocks, hotbar and inventory tabs, which
 * this stub lacks.
 */
public final class CreativeModeTabs {
    private static final Map<CreativeModeTab, ResourceKey<CreativeModeTab>> KEYS = new IdentityHashMap<>();
    private static final Set<String> FUNCTIONAL = Set.of("crafting_table", "furnace", "blast_furnace", "smoker", "campfire",
            "stonecutter", "smithing_table", "chest", "bell", "shulker_box", "white_banner", "player_head", "zombie_head",
            "skeleton_skull", "wither_skeleton_skull", "dragon_head", "dragon_egg", "end_portal_frame", "suspicious_sand",
            "suspicious_gravel");
    private static final Set<String> REDSTONE = Set.of("redstone", "note_block", "daylight_detector", "rail", "sculk_shrieker");
    private static final Set<String> OP = Set.of("command_block", "barrier", "structure_void", "spawner", "trial_spawner", "knowledge_book");

    public static final ResourceKey<CreativeModeTab> BUILDING_BLOCKS = register("building_blocks", Items.BRICKS,
            id -> BuiltInRegistries.ITEM.get(id) instanceof BlockItem && !FUNCTIONAL.contains(id.getPath())
                    && !REDSTONE.contains(id.getPath()) && !OP.contains(id.getPath()));
    public static final ResourceKey<CreativeModeTab> FUNCTIONAL_BLOCKS = register("functional_blocks", Items.CRAFTING_TABLE,
            id -> FUNCTIONAL.contains(id.getPath()));
    public static final ResourceKey<CreativeModeTab> REDSTONE_BLOCKS = register("redstone_blocks", Items.REDSTONE,
            id -> REDSTONE.contains(id.getPath()));
    public static final ResourceKey<CreativeModeTab> TOOLS_AND_UTILITIES = register("tools_and_utilities", Items.DIAMOND_PICKAXE,
            id -> BuiltInRegistries.ITEM.get(id) instanceof DiggerItem || BuiltInRegistries.ITEM.get(id) instanceof BucketItem
                    || Set.of("shears", "fishing_rod", "compass", "clock", "spyglass", "brush", "map", "writable_book", "name_tag",
                    "saddle", "minecart", "oak_boat", "elytra").contains(id.getPath()));
    public static final ResourceKey<CreativeModeTab> COMBAT = register("combat", Items.NETHERITE_SWORD,
            id -> BuiltInRegistries.ITEM.get(id) instanceof SwordItem || BuiltInRegistries.ITEM.get(id) instanceof ArmorItem
                    || Set.of("crossbow", "snowball", "ender_pearl").contains(id.getPath()));
    public static final ResourceKey<CreativeModeTab> FOOD_AND_DRINKS = register("food_and_drinks", Items.APPLE,
            id -> new ItemStack(BuiltInRegistries.ITEM.get(id)).has(net.minecraft.core.component.DataComponents.FOOD)
                    || id.getPath().equals("potion"));
    public static final ResourceKey<CreativeModeTab> INGREDIENTS = register("ingredients", Items.IRON_INGOT,
            id -> Set.of("amethyst_shard", "coal", "diamond", "emerald", "iron_ingot", "gold_ingot", "netherite_ingot", "raw_iron",
                    "stick", "feather", "paper", "book", "sugar", "wheat", "glow_ink_sac", "nether_star", "heart_of_the_sea",
                    "glass_bottle", "experience_bottle", "enchanted_book", "netherite_upgrade_smithing_template", "trial_key")
                    .contains(id.getPath()));
    public static final ResourceKey<CreativeModeTab> SPAWN_EGGS = register("spawn_eggs", Items.VILLAGER_SPAWN_EGG,
            id -> BuiltInRegistries.ITEM.get(id) instanceof SpawnEggItem);
    public static final ResourceKey<CreativeModeTab> OP_BLOCKS = register("op_blocks", Items.COMMAND_BLOCK,
            id -> OP.contains(id.getPath()));
    public static final ResourceKey<CreativeModeTab> SEARCH = key("search");

    private static final CreativeModeTab SEARCH_TAB = Registry.register(BuiltInRegistries.CREATIVE_MODE_TAB, SEARCH,
            CreativeModeTab.builder().title(Component.translatable("itemGroup.search")).icon(() -> new ItemStack(Items.COMPASS))
                    .type(CreativeModeTab.Type.SEARCH).build());

    /**
     * Called for every tab while its contents are built, with the tab's key and a sink for extra
     * stacks; the host sets it to post NeoForge's BuildCreativeModeTabContentsEvent on the mod bus.
     */
    public static BiConsumer<ResourceKey<CreativeModeTab>, Consumer<ItemStack>> buildContentsHook = (key, sink) -> {};

    private static CreativeModeTab.ItemDisplayParameters cachedParameters;

    static {
        KEYS.put(SEARCH_TAB, SEARCH);
    }

    private CreativeModeTabs() {}

    private static ResourceKey<CreativeModeTab> key(String name) {
        return ResourceKey.create(Registries.CREATIVE_MODE_TAB, ResourceLocation.withDefaultNamespace(name));
    }

    /** A vanilla category tab listing the vanilla items whose id matches. */
    private static ResourceKey<CreativeModeTab> register(String name, Item icon, Predicate<ResourceLocation> members) {
        ResourceKey<CreativeModeTab> key = key(name);
        CreativeModeTab tab = CreativeModeTab.builder()
                .title(Component.translatable("itemGroup." + name))
                .icon(() -> new ItemStack(icon))
                .displayItems((params, output) -> {
                    for (ResourceLocation id : BuiltInRegistries.ITEM.keySet()) {
                        if (!id.getNamespace().equals("minecraft") || id.getPath().equals("air")) continue;
                        if (OP.contains(id.getPath()) && !name.equals("op_blocks")) continue;
                        if (name.equals("op_blocks") && !params.hasPermissions()) continue;
                        if (members.test(id)) output.accept(BuiltInRegistries.ITEM.get(id));
                    }
                })
                .build();
        Registry.register(BuiltInRegistries.CREATIVE_MODE_TAB, key, tab);
        KEYS.put(tab, key);
        return key;
    }

    static void postBuildContents(CreativeModeTab tab, Consumer<ItemStack> sink) {
        ResourceKey<CreativeModeTab> key = KEYS.get(tab);
        if (key == null) key = BuiltInRegistries.CREATIVE_MODE_TAB.getResourceKey(tab).orElse(null);
        if (key != null) buildContentsHook.accept(key, sink);
    }

    /** Every registered tab, vanilla and modded, in registration order. */
    public static List<CreativeModeTab> tabs() {
        List<CreativeModeTab> out = new ArrayList<>();
        BuiltInRegistries.CREATIVE_MODE_TAB.forEach(out::add);
        return out;
    }

    public static CreativeModeTab searchTab() {
        return SEARCH_TAB;
    }

    /** Rebuilds every tab when the parameters changed (always the first time); true if it rebuilt. */
    public static boolean tryRebuildTabContents(FeatureFlagSet enabledFeatures, boolean hasPermissions, HolderLookup.Provider holders) {
        CreativeModeTab.ItemDisplayParameters params = new CreativeModeTab.ItemDisplayParameters(enabledFeatures, hasPermissions, holders);
        if (params.equals(cachedParameters)) return false;
        cachedParameters = params;
        Map<String, ItemStack> search = new LinkedHashMap<>();
        for (CreativeModeTab tab : tabs()) {
            if (tab.getType() != CreativeModeTab.Type.CATEGORY) continue;
            tab.buildContents(params);
            for (ItemStack s : tab.getSearchTabDisplayItems()) search.putIfAbsent(s.getItem() + "|" + s.getComponentsPatch(), s);
        }
        SEARCH_TAB.setSearchItems(new ArrayList<>(search.values()));
        return true;
    }
}
