// Stand-in for Minecraft's net.minecraft.world.item.Items: the vanilla items the mod names, registered in BuiltInRegistries.ITEM.
package net.minecraft.world.item;

import java.util.Objects;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluids;

/**
 * Registers a few dozen vanilla items into BuiltInRegistries.ITEM in field order, far fewer than
 * Minecraft's Items, then fills two item tags in code. When a block id is missing from
 * BuiltInRegistries.BLOCK, block() falls back to a plain Item. Minecraft's own Items builds its
 * block items from the Block objects themselves, so it has no such fallback.
 */
public final class Items {
    static {
        // Block items look their block up in BuiltInRegistries.BLOCK, so the blocks must be registered first.
        Objects.requireNonNull(Blocks.AIR);
    }

    public static final Item AIR = item("air", new Item.Properties());

    // ---- block items (a plain item if the block itself is not registered) ----
    public static final Item ANVIL = block("anvil", new Item.Properties());
    public static final Item BARRIER = block("barrier", new Item.Properties().rarity(Rarity.EPIC));
    public static final Item BELL = block("bell", new Item.Properties());
    public static final Item BIRCH_PLANKS = block("birch_planks", new Item.Properties());
    public static final Item BLAST_FURNACE = block("blast_furnace", new Item.Properties());
    public static final Item BRICKS = block("bricks", new Item.Properties());
    public static final Item CAMPFIRE = block("campfire", new Item.Properties());
    public static final Item CHEST = block("chest", new Item.Properties());
    public static final Item CHISELED_SANDSTONE = block("chiseled_sandstone", new Item.Properties());
    public static final Item COMMAND_BLOCK = block("command_block", new Item.Properties().rarity(Rarity.EPIC));
    public static final Item CRAFTING_TABLE = block("crafting_table", new Item.Properties());
    public static final Item CRYING_OBSIDIAN = block("crying_obsidian", new Item.Properties());
    public static final Item DARK_OAK_LOG = block("dark_oak_log", new Item.Properties());
    public static final Item DAYLIGHT_DETECTOR = block("daylight_detector", new Item.Properties());
    public static final Item DIAMOND_BLOCK = block("diamond_block", new Item.Properties());
    public static final Item DIAMOND_ORE = block("diamond_ore", new Item.Properties());
    public static final Item DIRT = block("dirt", new Item.Properties());
    public static final Item DRAGON_EGG = block("dragon_egg", new Item.Properties().rarity(Rarity.EPIC));
    public static final Item DRAGON_HEAD = block("dragon_head", new Item.Properties().rarity(Rarity.UNCOMMON));
    public static final Item ENCHANTING_TABLE = block("enchanting_table", new Item.Properties());
    public static final Item END_PORTAL_FRAME = block("end_portal_frame", new Item.Properties());
    public static final Item END_STONE = block("end_stone", new Item.Properties());
    public static final Item FURNACE = block("furnace", new Item.Properties());
    public static final Item GILDED_BLACKSTONE = block("gilded_blackstone", new Item.Properties());
    public static final Item GRASS_BLOCK = block("grass_block", new Item.Properties());
    public static final Item MOSSY_COBBLESTONE = block("mossy_cobblestone", new Item.Properties());
    public static final Item NETHERRACK = block("netherrack", new Item.Properties());
    public static final Item NETHER_BRICKS = block("nether_bricks", new Item.Properties());
    public static final Item NOTE_BLOCK = block("note_block", new Item.Properties());
    public static final Item OAK_LOG = block("oak_log", new Item.Properties());
    public static final Item OAK_PLANKS = block("oak_planks", new Item.Properties());
    public static final Item OBSIDIAN = block("obsidian", new Item.Properties());
    public static final Item PLAYER_HEAD = block("player_head", new Item.Properties().rarity(Rarity.UNCOMMON));
    public static final Item POPPY = block("poppy", new Item.Properties());
    public static final Item PRISMARINE_BRICKS = block("prismarine_bricks", new Item.Properties());
    public static final Item PURPUR_BLOCK = block("purpur_block", new Item.Properties());
    public static final Item RAIL = block("rail", new Item.Properties());
    public static final Item SCULK_SHRIEKER = block("sculk_shrieker", new Item.Properties());
    public static final Item SHULKER_BOX = block("shulker_box", new Item.Properties().stacksTo(1));
    public static final Item SKELETON_SKULL = block("skeleton_skull", new Item.Properties().rarity(Rarity.UNCOMMON));
    public static final Item SMITHING_TABLE = block("smithing_table", new Item.Properties());
    public static final Item SMOKER = block("smoker", new Item.Properties());
    public static final Item SNOW_BLOCK = block("snow_block", new Item.Properties());
    public static final Item SPAWNER = block("spawner", new Item.Properties().rarity(Rarity.EPIC));
    public static final Item SPRUCE_LOG = block("spruce_log", new Item.Properties());
    public static final Item STONE = block("stone", new Item.Properties());
    public static final Item STONECUTTER = block("stonecutter", new Item.Properties());
    public static final Item STONE_BRICKS = block("stone_bricks", new Item.Properties());
    public static final Item STRUCTURE_VOID = block("structure_void", new Item.Properties().rarity(Rarity.EPIC));
    public static final Item SUSPICIOUS_GRAVEL = block("suspicious_gravel", new Item.Properties());
    public static final Item SUSPICIOUS_SAND = block("suspicious_sand", new Item.Properties());
    public static final Item TRIAL_SPAWNER = block("trial_spawner", new Item.Properties().rarity(Rarity.EPIC));
    public static final Item WITHER_SKELETON_SKULL = block("wither_skeleton_skull", new Item.Properties().rarity(Rarity.UNCOMMON));
    public static final Item ZOMBIE_HEAD = block("zombie_head", new Item.Properties().rarity(Rarity.UNCOMMON));
    public static final Item WHITE_BANNER = block("white_banner", new Item.Properties().stacksTo(16));
    public static final Item REDSTONE = register("redstone", BuiltInRegistries.BLOCK.containsKey(ResourceLocation.withDefaultNamespace("redstone_wire"))
            ? new BlockItem(BuiltInRegistries.BLOCK.get(ResourceLocation.withDefaultNamespace("redstone_wire")), new Item.Properties())
            : new Item(new Item.Properties()));

    // ---- plain items ----
    public static final Item AMETHYST_SHARD = item("amethyst_shard", new Item.Properties());
    /**
     * Items made through item() are bare Item objects with no use behavior of their own. Minecraft
     * gives several of them dedicated subclasses, such as ShearsItem, FishingRodItem,
     * CrossbowItem, MapItem and CompassItem, so right-click and similar logic for them does
     * nothing here.
     */
    public static final Item BOOK = item("book", new Item.Properties());
    public static final Item CLOCK = item("clock", new Item.Properties());
    public static final Item COAL = item("coal", new Item.Properties());
    public static final Item COMPASS = item("compass", new Item.Properties());
    public static final Item DIAMOND = item("diamond", new Item.Properties());
    public static final Item EMERALD = item("emerald", new Item.Properties());
    public static final Item FEATHER = item("feather", new Item.Properties());
    public static final Item GLASS_BOTTLE = item("glass_bottle", new Item.Properties());
    public static final Item GLOW_INK_SAC = item("glow_ink_sac", new Item.Properties());
    public static final Item GOLD_INGOT = item("gold_ingot", new Item.Properties());
    public static final Item IRON_INGOT = item("iron_ingot", new Item.Properties());
    public static final Item MAP = item("map", new Item.Properties());
    public static final Item NAME_TAG = item("name_tag", new Item.Properties());
    public static final Item NETHERITE_UPGRADE_SMITHING_TEMPLATE = item("netherite_upgrade_smithing_template", new Item.Properties());
    public static final Item PAPER = item("paper", new Item.Properties());
    public static final Item RAW_IRON = item("raw_iron", new Item.Properties());
    public static final Item STICK = item("stick", new Item.Properties());
    public static final Item SUGAR = item("sugar", new Item.Properties());
    public static final Item TRIAL_KEY = item("trial_key", new Item.Properties());
    public static final Item WHEAT = item("wheat", new Item.Properties());
    public static final Item ENDER_PEARL = item("ender_pearl", new Item.Properties().stacksTo(16));
    public static final Item SNOWBALL = item("snowball", new Item.Properties().stacksTo(16));
    public static final Item EXPERIENCE_BOTTLE = item("experience_bottle", new Item.Properties().rarity(Rarity.UNCOMMON));
    public static final Item HEART_OF_THE_SEA = item("heart_of_the_sea", new Item.Properties().rarity(Rarity.UNCOMMON));
    public static final Item NETHER_STAR = item("nether_star", new Item.Properties().rarity(Rarity.UNCOMMON).fireResistant());
    public static final Item NETHERITE_INGOT = item("netherite_ingot", new Item.Properties().fireResistant());
    public static final Item KNOWLEDGE_BOOK = item("knowledge_book", new Item.Properties().stacksTo(1).rarity(Rarity.EPIC));
    public static final Item WRITABLE_BOOK = item("writable_book", new Item.Properties().stacksTo(1));
    public static final Item ENCHANTED_BOOK = register("enchanted_book", new EnchantedBookItem(new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON)));
    public static final Item FILLED_MAP = item("filled_map", new Item.Properties());
    public static final Item POTION = item("potion", new Item.Properties().stacksTo(1));
    public static final Item SADDLE = item("saddle", new Item.Properties().stacksTo(1));
    public static final Item MINECART = item("minecart", new Item.Properties().stacksTo(1));
    public static final Item OAK_BOAT = item("oak_boat", new Item.Properties().stacksTo(1));
    public static final Item SPYGLASS = register("spyglass", new SpyglassItem(new Item.Properties().stacksTo(1)));
    public static final Item ELYTRA = item("elytra", new Item.Properties().durability(432).rarity(Rarity.UNCOMMON));
    public static final Item FISHING_ROD = item("fishing_rod", new Item.Properties().durability(64));
    public static final Item CROSSBOW = item("crossbow", new Item.Properties().durability(465));
    public static final Item BRUSH = item("brush", new Item.Properties().durability(64));
    public static final Item SHEARS = item("shears", new Item.Properties().durability(238));
    public static final Item FLINT_AND_STEEL = register("flint_and_steel", new FlintAndSteelItem(new Item.Properties().durability(64)));

    // ---- buckets ----
    public static final Item BUCKET = register("bucket", new BucketItem(Fluids.EMPTY, new Item.Properties().stacksTo(16)));
    public static final Item WATER_BUCKET = register("water_bucket", new BucketItem(Fluids.WATER, new Item.Properties().craftRemainder(BUCKET).stacksTo(1)));
    public static final Item LAVA_BUCKET = register("lava_bucket", new BucketItem(Fluids.LAVA, new Item.Properties().craftRemainder(BUCKET).stacksTo(1)));
    /**
     * Minecraft builds the axolotl bucket as a MobBucketItem that releases an axolotl when
     * emptied. Here it is a plain water BucketItem and spawns no entity.
     */
    public static final Item AXOLOTL_BUCKET = register("axolotl_bucket", new BucketItem(Fluids.WATER, new Item.Properties().stacksTo(1)));

    // ---- food ----
    public static final Item APPLE = item("apple", new Item.Properties().food(food(4, 0.3f)));
    public static final Item BREAD = item("bread", new Item.Properties().food(food(5, 0.6f)));
    public static final Item COOKED_BEEF = item("cooked_beef", new Item.Properties().food(food(8, 0.8f)));
    public static final Item TROPICAL_FISH = item("tropical_fish", new Item.Properties().food(food(1, 0.1f)));

    // ---- tools and weapons ----
    public static final Item IRON_SWORD = register("iron_sword", new SwordItem(Tiers.IRON,
            new Item.Properties().attributes(SwordItem.createAttributes(Tiers.IRON, 3, -2.4f))));
    public static final Item DIAMOND_SWORD = register("diamond_sword", new SwordItem(Tiers.DIAMOND,
            new Item.Properties().attributes(SwordItem.createAttributes(Tiers.DIAMOND, 3, -2.4f))));
    public static final Item NETHERITE_SWORD = register("netherite_sword", new SwordItem(Tiers.NETHERITE,
            new Item.Properties().fireResistant().attributes(SwordItem.createAttributes(Tiers.NETHERITE, 3, -2.4f))));
    public static final Item IRON_PICKAXE = register("iron_pickaxe", new PickaxeItem(Tiers.IRON,
            new Item.Properties().attributes(DiggerItem.createAttributes(Tiers.IRON, 1.0f, -2.8f))));
    public static final Item DIAMOND_PICKAXE = register("diamond_pickaxe", new PickaxeItem(Tiers.DIAMOND,
            new Item.Properties().attributes(DiggerItem.createAttributes(Tiers.DIAMOND, 1.0f, -2.8f))));

    // ---- armour ----
    public static final Item LEATHER_HELMET = armor("leather_helmet", ArmorMaterials.LEATHER, ArmorItem.Type.HELMET, 5);
    public static final Item LEATHER_BOOTS = armor("leather_boots", ArmorMaterials.LEATHER, ArmorItem.Type.BOOTS, 5);
    public static final Item GOLDEN_HELMET = armor("golden_helmet", ArmorMaterials.GOLD, ArmorItem.Type.HELMET, 7);
    public static final Item IRON_HELMET = armor("iron_helmet", ArmorMaterials.IRON, ArmorItem.Type.HELMET, 15);
    public static final Item DIAMOND_CHESTPLATE = armor("diamond_chestplate", ArmorMaterials.DIAMOND, ArmorItem.Type.CHESTPLATE, 33);

    // ---- spawn eggs ----
    public static final Item BAT_SPAWN_EGG = egg("bat");
    public static final Item SQUID_SPAWN_EGG = egg("squid");
    public static final Item VILLAGER_SPAWN_EGG = egg("villager");

    static {
        // Minecraft binds item tags from data-pack JSON when tags are loaded. Here planks and logs
        // are bound once during class initialization and hold only the listed items, far fewer
        // than the vanilla tags contain.
        tag("planks", OAK_PLANKS, BIRCH_PLANKS);
        tag("logs", OAK_LOG, SPRUCE_LOG, DARK_OAK_LOG);
    }

    private Items() {}

    private static Item register(String name, Item item) {
        return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.withDefaultNamespace(name), item);
    }

    private static Item item(String name, Item.Properties properties) {
        return register(name, new Item(properties));
    }

    /** The block's item; a plain item when no block with that id is registered. */
    private static Item block(String name, Item.Properties properties) {
        ResourceLocation id = ResourceLocation.withDefaultNamespace(name);
        return register(name, BuiltInRegistries.BLOCK.containsKey(id)
                ? new BlockItem(BuiltInRegistries.BLOCK.get(id), properties) : new Item(properties));
    }

    private static Item armor(String name, net.minecraft.core.Holder<ArmorMaterial> material, ArmorItem.Type type, int durabilityFactor) {
        return register(name, new ArmorItem(material, type, new Item.Properties().durability(type.getDurability(durabilityFactor))));
    }

    private static Item egg(String entity) {
        return register(entity + "_spawn_egg", new SpawnEggItem(ResourceLocation.withDefaultNamespace(entity), new Item.Properties()));
    }

    private static FoodProperties food(int nutrition, float saturationModifier) {
        return new FoodProperties.Builder().nutrition(nutrition).saturationModifier(saturationModifier).build();
    }

    /** Fills a vanilla item tag (minecraft:name) with these items. */
    private static void tag(String name, Item... items) {
        ((MappedRegistry<Item>) BuiltInRegistries.ITEM).addToTag(TagKey.create(Registries.ITEM, ResourceLocation.withDefaultNamespace(name)), items);
    }
}
