/*
 * Holds custom items, blocks and achievements as immutable records that decode and encode through
 * Mojang serialization codecs, with almost every field falling back to a default when absent.
 * Edits go through the with and without methods, each of which copies the affected list and
 * returns a new ContentDefs, so callers must keep the returned value. Item and block definitions
 * spread their fields over two MapCodecs that share one map, and each builds a registrationKey
 * string from a chosen subset of its properties. sameRegistration compares sorted lists of those
 * keys.
 */
package dev.velvevo.content;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Pattern;

import net.minecraft.resources.ResourceLocation;

/**
 * The complete custom-content model: items, blocks and achievements.
 *
 *  ITEMS  — item type (basic / sword / pickaxe / axe / shovel / hoe /
 *           helmet / chestplate / leggings / boots / throwable), tool stats
 *           (tier, durability, damage, attack & mining speed, enchantability,
 *           repair material) and armour stats (defense, toughness,
 *           enchantability, knockback resistance, durability, and an
 *           armour "look" — iron, gold, diamond, netherite, chainmail,
 *           leather, turtle, or custom with a pair of textures),
 *           plus use actions, food, fuel and throwable settings.
 *  BLOCKS — physics (friction, bounce, speed multiplier, jump multiplier,
 *           step damage, redstone output, flammability, beacon base),
 *           shape (cube / pillar / slab / stairs / plant), and drops
 *           (what it drops, how many, XP, Fortune, Silk Touch).
 *
 * sameRegistration compares only the properties that are fixed at
 * registration, so content that differs elsewhere counts as the same.
 *
 * Instances are immutable — every edit produces a new record.
 */
public record ContentDefs(List<ItemDef> items, List<BlockDef> blocks,
                          List<AchievementDef> achievements) {

    /**
     * Shared starting value with three empty lists; the constructor turns them into unmodifiable
     * copies, so the same instance can be handed to every caller.
     */
    public static final ContentDefs EMPTY = new ContentDefs(List.of(), List.of(), List.of());

    /**
     * Accepted id form: one to 48 characters from lowercase ASCII letters, digits and underscore;
     * idFrom produces strings of this form, but no constructor here tests ids against it.
     */
    public static final Pattern ID = Pattern.compile("[a-z0-9_]{1,48}");

    /**
     * Allowed rarity names; ItemDef stores rarity as plain text, and its constructor does not
     * check the value against this list.
     */
    public static final List<String> RARITIES = List.of("common", "uncommon", "rare", "epic");
    /**
     * Block harvest tool names, including "none"; BlockDef.tool is decoded as plain text and is
     * not matched against this list here.
     */
    public static final List<String> TOOLS = List.of("none", "pickaxe", "axe", "shovel", "hoe");
    /**
     * Tier names used by ToolStats.tier and BlockDef.tier; both are plain strings that nothing
     * here matches against this list.
     */
    public static final List<String> TIERS = List.of("wood", "stone", "iron", "diamond", "netherite");
    /** Sound kinds a block can borrow. */
    public static final List<String> SOUNDS = List.of("stone", "wood", "metal", "glass",
            "wool", "grass", "sand", "gravel", "deepslate", "amethyst", "copper",
            "netherite", "bone", "honey", "slime");
    /** All item classes, tools and armour included. */
    public static final List<String> ITEM_TYPES = List.of("basic", "sword", "pickaxe", "axe",
            "shovel", "hoe", "helmet", "chestplate", "leggings", "boots", "throwable");
    /**
     * Sword counts as a tool here, so registrationKey appends ToolStats for swords as well as for
     * the four digging tools; any other string, including "throwable", gives false.
     */
    public static boolean isTool(String type) {
        return switch (type) {
            case "sword", "pickaxe", "axe", "shovel", "hoe" -> true;
            default -> false;
        };
    }
    /**
     * Armour slots; for these four types registrationKey appends ArmorStats instead of ToolStats.
     */
    public static boolean isArmor(String type) {
        return switch (type) {
            case "helmet", "chestplate", "leggings", "boots" -> true;
            default -> false;
        };
    }
    /** Vanilla armour materials, or "custom" for the look given by texture1/texture2. */
    public static final List<String> ARMOR_LOOKS = List.of("iron", "gold", "diamond",
            "netherite", "chainmail", "leather", "turtle", "custom");
    /**
     * Block shapes; BlockDef's constructor replaces anything outside this list with "cube".
     */
    public static final List<String> SHAPES = List.of("cube", "pillar", "slab", "stairs", "plant");

    /**
     * Top-level codec; each of the three lists is optional, so a map with none of the keys decodes
     * to content equal to EMPTY.
     */
    public static final Codec<ContentDefs> CODEC = RecordCodecBuilder.create(i -> i.group(
            ItemDef.CODEC.listOf().optionalFieldOf("items", List.of()).forGetter(ContentDefs::items),
            BlockDef.CODEC.listOf().optionalFieldOf("blocks", List.of()).forGetter(ContentDefs::blocks),
            AchievementDef.CODEC.listOf().optionalFieldOf("achievements", List.of())
                    .forGetter(ContentDefs::achievements)
    ).apply(i, ContentDefs::new));

    /**
     * List.copyOf makes unmodifiable snapshots, so later changes to a caller's list never reach
     * this record and the with and without methods must build fresh lists; a null list or a null
     * element throws NullPointerException.
     */
    public ContentDefs {
        items = List.copyOf(items);
        blocks = List.copyOf(blocks);
        achievements = List.copyOf(achievements);
    }

    /**
     * Linear scan that returns the first item with the given id, or null when none matches;
     * withItem keeps ids unique, but a decoded list may hold duplicates, and then the later ones
     * are never found.
     */
    public ItemDef item(String id) {
        for (ItemDef d : items) if (d.id().equals(id)) return d;
        return null;
    }

    public BlockDef block(String id) {
        for (BlockDef d : blocks) if (d.id().equals(id)) return d;
        return null;
    }

    /**
     * Checks items and blocks only, so an id used by an achievement alone gives false; an item and
     * a block may still share an id, since withItem and withBlock each look only at their own
     * list.
     */
    public boolean exists(String id) {
        return item(id) != null || block(id) != null;
    }

    /**
     * Replace-or-append: any item with the same id is removed and the new one is added at the end,
     * so editing an item moves it to the last position, unlike withAchievement, which keeps the
     * position.
     */
    public ContentDefs withItem(ItemDef def) {
        List<ItemDef> list = new ArrayList<>(items);
        list.removeIf(d -> d.id().equals(def.id()));
        list.add(def);
        return new ContentDefs(list, blocks, achievements);
    }

    /**
     * Same replace-then-append as withItem, applied to the block list; items and achievements
     * carry over unchanged.
     */
    public ContentDefs withBlock(BlockDef def) {
        List<BlockDef> list = new ArrayList<>(blocks);
        list.removeIf(d -> d.id().equals(def.id()));
        list.add(def);
        return new ContentDefs(items, list, achievements);
    }

    /**
     * Removes every item and every block with this id in one step; achievements are left as they
     * are, even ones whose icon or target names the removed content.
     */
    public ContentDefs without(String id) {
        List<ItemDef> i = new ArrayList<>(items);
        List<BlockDef> b = new ArrayList<>(blocks);
        i.removeIf(d -> d.id().equals(id));
        b.removeIf(d -> d.id().equals(id));
        return new ContentDefs(i, b, achievements);
    }

    /**
     * First achievement with the given id, or null when none matches.
     */
    public AchievementDef achievement(String id) {
        for (AchievementDef d : achievements) if (d.id().equals(id)) return d;
        return null;
    }

    /** Adds or updates an achievement. */
    public ContentDefs withAchievement(AchievementDef def) {
        List<AchievementDef> list = new ArrayList<>(achievements);
        // at ends as the index of the last match, or -1 when there is none; a match is replaced in
        // place, so the achievement order is kept.
        int at = -1;
        for (int k = 0; k < list.size(); k++) {
            if (list.get(k).id().equals(def.id())) at = k;
        }
        if (at >= 0) list.set(at, def);
        else list.add(def);
        return new ContentDefs(items, blocks, list);
    }

    /** Removes an achievement and re-parents its children to its parent. */
    public ContentDefs withoutAchievement(String id) {
        // When the id is unknown, up is blank, so any achievement whose parent equals that id
        // becomes a root (see root()).
        AchievementDef gone = achievement(id);
        String up = gone == null ? "" : gone.parent();
        List<AchievementDef> list = new ArrayList<>();
        for (AchievementDef d : achievements) {
            if (d.id().equals(id)) continue;
            // Only direct children are rebuilt with the removed achievement's parent. A chain A <-
            // B <- C becomes A <- C when B is removed, and children of C keep C as their parent.
            list.add(d.parent().equals(id)
                    ? new AchievementDef(d.id(), d.title(), d.description(), d.icon(), d.frame(),
                        up, d.background(), d.trigger(), d.target(), d.count(), d.hidden(),
                        d.announce(), d.toast(), d.xp())
                    : d);
        }
        return new ContentDefs(items, blocks, list);
    }

    /** Derives a valid id from any name: "Forbidden Chest" → forbidden_chest. */
    public static String idFrom(String name) {
        // Lowercases with the root locale, so the result does not depend on the system language.
        // Each run of characters outside a-z and 0-9 then becomes one underscore, and leading and
        // trailing underscores are stripped; for example "  Rock--Salt! " becomes rock_salt.
        String id = name.toLowerCase(Locale.ROOT).trim()
                .replaceAll("[^a-z0-9]+", "_").replaceAll("^_+|_+$", "");
        // Input with no ASCII letters or digits, such as "???", ends up empty and yields "custom".
        // Longer results are cut to 48 characters to fit ID, and a cut can leave a trailing
        // underscore.
        return id.isEmpty() ? "custom" : id.length() > 48 ? id.substring(0, 48) : id;
    }

    /* ==================================================================== */
    /*  Items — nested definitions                                          */
    /* ==================================================================== */

    /** Tool stats for sword and tool items. */
    public record ToolStats(String tier, int durability, float damage,
                            float attackSpeed, float miningSpeed, int enchantability,
                            String repair, List<String> hitEffects, int hitSeconds) {

        /**
         * Equals the codec fallbacks field by field, so a missing "tool" object and an empty one
         * decode to the same stats.
         */
        public static final ToolStats DEFAULT = new ToolStats("iron", 250, 6f, 1.6f,
                6f, 14, "", List.of(), 5);

        /**
         * The codec enforces the ranges on decode, for example durability 1 to 100000 and
         * attack_speed 0.1 to 20; the constructor clamps nothing, so values built in code are not
         * held to them.
         */
        public static final Codec<ToolStats> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.optionalFieldOf("tier", "iron").forGetter(ToolStats::tier),
                Codec.intRange(1, 100000).optionalFieldOf("durability", 250).forGetter(ToolStats::durability),
                Codec.floatRange(0f, 1000f).optionalFieldOf("damage", 6f).forGetter(ToolStats::damage),
                Codec.floatRange(0.1f, 20f).optionalFieldOf("attack_speed", 1.6f).forGetter(ToolStats::attackSpeed),
                Codec.floatRange(0.1f, 100f).optionalFieldOf("mining_speed", 6f).forGetter(ToolStats::miningSpeed),
                Codec.intRange(0, 100).optionalFieldOf("enchantability", 14).forGetter(ToolStats::enchantability),
                Codec.STRING.optionalFieldOf("repair", "").forGetter(ToolStats::repair),
                Codec.STRING.listOf().optionalFieldOf("hit_effects", List.of()).forGetter(ToolStats::hitEffects),
                Codec.intRange(1, 3600).optionalFieldOf("hit_seconds", 5).forGetter(ToolStats::hitSeconds)
        ).apply(i, ToolStats::new));

        /**
         * Only the list is copied and made unmodifiable; the effect strings are kept exactly as
         * given.
         */
        public ToolStats { hitEffects = List.copyOf(hitEffects); }

        /**
         * hitEffects and hitSeconds are left out, so changing them keeps the item's
         * registrationKey. Floats print in Java's default form, so DEFAULT gives
         * iron|250|6.0|1.6|6.0|14| with the blank repair at the end.
         */
        String key() {
            return tier + "|" + durability + "|" + damage + "|" + attackSpeed
                    + "|" + miningSpeed + "|" + enchantability + "|" + repair;
        }
    }

    /**
     * Armour protection. The look either names a vanilla material or is
     * "custom" with its own two textures.
     */
    public record ArmorStats(int defense, float toughness, float knockback,
                             int durability, int enchantability,
                             String look, String texture1, String texture2,
                             String repair, List<String> wearEffects) {

        /**
         * Equals the codec fallbacks field by field: defense 3, no toughness or knockback
         * resistance, durability 15, enchantability 9 and the iron look.
         */
        public static final ArmorStats DEFAULT = new ArmorStats(3, 0f, 0f, 15, 9,
                "iron", "", "", "", List.of());

        /**
         * knockback is limited to 0..1 and durability to 1..1000; look is plain text and is not
         * checked against ARMOR_LOOKS.
         */
        public static final Codec<ArmorStats> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.intRange(0, 100).optionalFieldOf("defense", 3).forGetter(ArmorStats::defense),
                Codec.floatRange(0f, 100f).optionalFieldOf("toughness", 0f).forGetter(ArmorStats::toughness),
                Codec.floatRange(0f, 1f).optionalFieldOf("knockback", 0f).forGetter(ArmorStats::knockback),
                Codec.intRange(1, 1000).optionalFieldOf("durability", 15).forGetter(ArmorStats::durability),
                Codec.intRange(0, 100).optionalFieldOf("enchantability", 9).forGetter(ArmorStats::enchantability),
                Codec.STRING.optionalFieldOf("look", "iron").forGetter(ArmorStats::look),
                Codec.STRING.optionalFieldOf("texture1", "").forGetter(ArmorStats::texture1),
                Codec.STRING.optionalFieldOf("texture2", "").forGetter(ArmorStats::texture2),
                Codec.STRING.optionalFieldOf("repair", "").forGetter(ArmorStats::repair),
                Codec.STRING.listOf().optionalFieldOf("wear_effects", List.of()).forGetter(ArmorStats::wearEffects)
        ).apply(i, ArmorStats::new));

        public ArmorStats { wearEffects = List.copyOf(wearEffects); }

        /**
         * Textures and wear effects are excluded, so swapping custom textures or changing effects
         * keeps the registration key, while changing the look or repair material changes it.
         */
        String key() {
            return defense + "|" + toughness + "|" + knockback + "|" + durability
                    + "|" + enchantability + "|" + look + "|" + repair;
        }
    }

    /** What happens when the item is used (right-click), and what it costs. */
    public record UseAction(List<String> effects, int seconds, float cooldown,
                            boolean consume, String command, String sound) {

        /**
         * No-op action: no effects and a blank command, so active() is false; seconds is 10,
         * matching the codec fallback, within the codec's 1..3600 range.
         */
        public static final UseAction NONE = new UseAction(List.of(), 10, 0f, false, "", "");

        public static final Codec<UseAction> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.listOf().optionalFieldOf("effects", List.of()).forGetter(UseAction::effects),
                Codec.intRange(1, 3600).optionalFieldOf("seconds", 10).forGetter(UseAction::seconds),
                Codec.floatRange(0f, 3600f).optionalFieldOf("cooldown", 0f).forGetter(UseAction::cooldown),
                Codec.BOOL.optionalFieldOf("consume", false).forGetter(UseAction::consume),
                Codec.STRING.optionalFieldOf("command", "").forGetter(UseAction::command),
                Codec.STRING.optionalFieldOf("sound", "").forGetter(UseAction::sound)
        ).apply(i, UseAction::new));

        public UseAction { effects = List.copyOf(effects); }

        /**
         * Sound, cooldown and consume alone do not make an action active; it needs at least one
         * effect or a command with non-whitespace text.
         */
        public boolean active() { return !effects.isEmpty() || !command.isBlank(); }
    }

    /** Throwable projectile behavior, only meaningful for "throwable" items. */
    public record ThrowStats(float damage, float velocity, float explosion,
                             boolean fire, boolean lightning, boolean drop,
                             List<String> effects, int seconds, float cooldown) {

        /**
         * Matches the codec fallbacks: 2 damage, velocity 1.5, no explosion, 5-second effects and
         * a 0.5 cooldown.
         */
        public static final ThrowStats DEFAULT = new ThrowStats(2f, 1.5f, 0f,
                false, false, false, List.of(), 5, 0.5f);

        /**
         * velocity must lie within 0.2..5 and explosion within 0..8 when decoded; none of these
         * stats feed the item's registrationKey.
         */
        public static final Codec<ThrowStats> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.floatRange(0f, 1000f).optionalFieldOf("damage", 2f).forGetter(ThrowStats::damage),
                Codec.floatRange(0.2f, 5f).optionalFieldOf("velocity", 1.5f).forGetter(ThrowStats::velocity),
                Codec.floatRange(0f, 8f).optionalFieldOf("explosion", 0f).forGetter(ThrowStats::explosion),
                Codec.BOOL.optionalFieldOf("fire", false).forGetter(ThrowStats::fire),
                Codec.BOOL.optionalFieldOf("lightning", false).forGetter(ThrowStats::lightning),
                Codec.BOOL.optionalFieldOf("drop", false).forGetter(ThrowStats::drop),
                Codec.STRING.listOf().optionalFieldOf("effects", List.of()).forGetter(ThrowStats::effects),
                Codec.intRange(1, 3600).optionalFieldOf("seconds", 5).forGetter(ThrowStats::seconds),
                Codec.floatRange(0f, 3600f).optionalFieldOf("cooldown", 0.5f).forGetter(ThrowStats::cooldown)
        ).apply(i, ThrowStats::new));

        public ThrowStats { effects = List.copyOf(effects); }
    }

    /** Appearance and logic of a custom item. */
    public record ItemDef(String id, String name, String texture, int maxStack,
                          String rarity, boolean glint, List<String> tooltip,
                          int food, float saturation, boolean alwaysEat, int burnTime,
                          boolean fireproof, String type, ToolStats tool, ArmorStats armor,
                          UseAction use, ThrowStats thrown) {

        /**
         * Core and Extra only carry the two halves through the codec; together they hold exactly
         * the seventeen ItemDef components, twelve in Core and five in Extra.
         */
        private record Core(String id, String name, String texture, int maxStack,
                String rarity, boolean glint, List<String> tooltip,
                int food, float saturation, boolean alwaysEat, int burnTime, boolean fireproof) {}

        private record Extra(String type, ToolStats tool, ArmorStats armor,
                UseAction use, ThrowStats thrown) {}

        /* Split in two halves: one RecordCodecBuilder group takes at most
           16 fields. */
        private static final MapCodec<Core> CORE = RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.STRING.fieldOf("id").forGetter(Core::id),
                Codec.STRING.optionalFieldOf("name", "Custom Item").forGetter(Core::name),
                Codec.STRING.optionalFieldOf("texture", "minecraft:item/paper").forGetter(Core::texture),
                Codec.intRange(1, 99).optionalFieldOf("max_stack", 64).forGetter(Core::maxStack),
                Codec.STRING.optionalFieldOf("rarity", "common").forGetter(Core::rarity),
                Codec.BOOL.optionalFieldOf("glint", false).forGetter(Core::glint),
                Codec.STRING.listOf().optionalFieldOf("tooltip", List.of()).forGetter(Core::tooltip),
                Codec.intRange(0, 40).optionalFieldOf("food", 0).forGetter(Core::food),
                Codec.floatRange(0f, 5f).optionalFieldOf("saturation", 0.6f).forGetter(Core::saturation),
                Codec.BOOL.optionalFieldOf("always_eat", false).forGetter(Core::alwaysEat),
                Codec.intRange(0, 100000).optionalFieldOf("burn_time", 0).forGetter(Core::burnTime),
                Codec.BOOL.optionalFieldOf("fireproof", false).forGetter(Core::fireproof)
        ).apply(i, Core::new));

        /**
         * Sub-objects live under "tool", "armor", "use" and "throw". Each falls back to its
         * default when absent, so a basic item still carries full tool and armour stats that
         * registrationKey ignores for that type.
         */
        private static final MapCodec<Extra> EXTRA = RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.STRING.optionalFieldOf("type", "basic").forGetter(Extra::type),
                ToolStats.CODEC.optionalFieldOf("tool", ToolStats.DEFAULT).forGetter(Extra::tool),
                ArmorStats.CODEC.optionalFieldOf("armor", ArmorStats.DEFAULT).forGetter(Extra::armor),
                UseAction.CODEC.optionalFieldOf("use", UseAction.NONE).forGetter(Extra::use),
                ThrowStats.CODEC.optionalFieldOf("throw", ThrowStats.DEFAULT).forGetter(Extra::thrown)
        ).apply(i, Extra::new));

        /**
         * Both MapCodecs read from and write to the same map, so the split does not show in the
         * data and all fields sit side by side. Encoding rebuilds Core and Extra from the record,
         * decoding reassembles the record from them, and id is the only required field.
         */
        public static final Codec<ItemDef> CODEC = RecordCodecBuilder.create(i -> i.group(
                CORE.forGetter(d -> new Core(d.id, d.name, d.texture, d.maxStack, d.rarity,
                        d.glint, d.tooltip, d.food, d.saturation, d.alwaysEat, d.burnTime, d.fireproof)),
                EXTRA.forGetter(d -> new Extra(d.type, d.tool, d.armor, d.use, d.thrown))
        ).apply(i, (c, e) -> new ItemDef(c.id, c.name, c.texture, c.maxStack, c.rarity,
                c.glint, c.tooltip, c.food, c.saturation, c.alwaysEat, c.burnTime, c.fireproof,
                e.type, e.tool, e.armor, e.use, e.thrown)));

        /**
         * An unknown type such as "spear" becomes "basic", so isTool and isArmor only ever see
         * listed types; rarity is not normalized in the same way.
         */
        public ItemDef {
            tooltip = List.copyOf(tooltip);
            if (!ITEM_TYPES.contains(type)) type = "basic";
        }

        /**
         * Builds a fresh item with the codec fallbacks, except that the name is "New Item" instead
         * of the decoded default "Custom Item".
         */
        public static ItemDef create(String id) {
            return new ItemDef(id, "New Item", "minecraft:item/paper", 64, "common",
                    false, List.of(), 0, 0.6f, false, 0, false,
                    "basic", ToolStats.DEFAULT, ArmorStats.DEFAULT, UseAction.NONE, ThrowStats.DEFAULT);
        }

        /**
         * The item's properties that are fixed at registration. Name,
         * texture, glint, tooltip and the use actions are not part of it.
         */
        public String registrationKey() {
            // The base part covers stack size, rarity, food, saturation, always-eat, fireproof and
            // type; burnTime is not included. A create(...) item gives
            // 64|common|0|0.6|false|false|basic.
            String base = maxStack + "|" + rarity + "|" + food + "|" + saturation + "|"
                    + alwaysEat + "|" + fireproof + "|" + type;
            // The two checks exclude each other, so at most one stats block is appended; throwable
            // and basic items add neither, which keeps ThrowStats out of the key.
            if (isTool(type)) base += "|" + tool.key();
            if (isArmor(type)) base += "|" + armor.key();
            return base;
        }
    }

    /* ==================================================================== */
    /*  Blocks — nested definitions                                         */
    /* ==================================================================== */

    /** Physical behavior of a custom block. */
    public record Physics(float friction, float speed, float jump, boolean bounce,
                          float stepDamage, int redstone, boolean flammable, boolean beaconBase) {

        /**
         * Matches the codec fallbacks: friction 0.6, normal speed and jump, and no bounce, step
         * damage, redstone output, flammability or beacon use.
         */
        public static final Physics DEFAULT = new Physics(0.6f, 1f, 1f, false, 0f, 0, false, false);

        /**
         * Friction is limited to 0.1..1.1, the speed and jump multipliers to 0.1..3, and redstone
         * to a 0..15 signal level.
         */
        public static final Codec<Physics> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.floatRange(0.1f, 1.1f).optionalFieldOf("friction", 0.6f).forGetter(Physics::friction),
                Codec.floatRange(0.1f, 3f).optionalFieldOf("speed", 1f).forGetter(Physics::speed),
                Codec.floatRange(0.1f, 3f).optionalFieldOf("jump", 1f).forGetter(Physics::jump),
                Codec.BOOL.optionalFieldOf("bounce", false).forGetter(Physics::bounce),
                Codec.floatRange(0f, 100f).optionalFieldOf("step_damage", 0f).forGetter(Physics::stepDamage),
                Codec.intRange(0, 15).optionalFieldOf("redstone", 0).forGetter(Physics::redstone),
                Codec.BOOL.optionalFieldOf("flammable", false).forGetter(Physics::flammable),
                Codec.BOOL.optionalFieldOf("beacon_base", false).forGetter(Physics::beaconBase)
        ).apply(i, Physics::new));

        /**
         * Only friction, speed, jump and whether redstone is above zero count. Raising the output
         * from 5 to 15, or changing bounce, step damage, flammability or beacon use, keeps the
         * block's key, while going from 0 to 1 changes it.
         */
        String key() {
            return friction + "|" + speed + "|" + jump + "|" + (redstone > 0);
        }
    }

    /**
     * What the block drops: the item, a count between min and max, an
     * experience range, and whether Fortune and Silk Touch apply.
     */
    public record Drops(String item, int min, int max, int xpMin, int xpMax,
                        boolean fortune, boolean silkTouch) {

        /**
         * Blank item, count 1, no experience, Fortune off and Silk Touch on; drops are not part of
         * the block's registrationKey.
         */
        public static final Drops DEFAULT = new Drops("", 1, 1, 0, 0, false, true);

        /**
         * Counts range over 0..64 and experience over 0..1000 on decode.
         */
        public static final Codec<Drops> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.optionalFieldOf("item", "").forGetter(Drops::item),
                Codec.intRange(0, 64).optionalFieldOf("min", 1).forGetter(Drops::min),
                Codec.intRange(0, 64).optionalFieldOf("max", 1).forGetter(Drops::max),
                Codec.intRange(0, 1000).optionalFieldOf("xp_min", 0).forGetter(Drops::xpMin),
                Codec.intRange(0, 1000).optionalFieldOf("xp_max", 0).forGetter(Drops::xpMax),
                Codec.BOOL.optionalFieldOf("fortune", false).forGetter(Drops::fortune),
                Codec.BOOL.optionalFieldOf("silk_touch", true).forGetter(Drops::silkTouch)
        ).apply(i, Drops::new));
    }

    /**
     * True when both sets hold the same item and block ids with equal registration keys, in any
     * list order. Achievements are ignored entirely, and names, textures, tooltips and drops do
     * not count.
     */
    public static boolean sameRegistration(ContentDefs a, ContentDefs b) {
        return Objects.equals(key(a), key(b));
    }

    /**
     * Registration fingerprint of all items and blocks, sorted by id, built
     * from their registration keys.
     */
    private static List<String> key(ContentDefs d) {
        // Items come first, then blocks, each sorted by id. The "i:" and "b:" prefixes keep an
        // item and a block that share an id from producing the same entry; duplicate ids each add
        // their own entry.
        List<String> out = new ArrayList<>();
        d.items.stream().sorted(Comparator.comparing(ItemDef::id))
                .forEach(i -> out.add("i:" + i.id() + "|" + i.registrationKey()));
        d.blocks.stream().sorted(Comparator.comparing(BlockDef::id))
                .forEach(b -> out.add("b:" + b.id() + "|" + b.registrationKey()));
        // sameRegistration compares the returned lists element by element, so order and count
        // matter, which is why both streams are sorted first.
        return out;
    }

    /**
     * A progression goal backed by an advancement (see advancementId),
     * with optional toast, chat announcement and XP.
     */
    public record AchievementDef(String id, String title, String description,
            String icon, String frame, String parent, String background,
            String trigger, String target, int count, boolean hidden,
            boolean announce, boolean toast, int xp) {

        /**
         * Only id is required; a missing trigger decodes as "obtain" and a missing target as an
         * empty string, and the constructor then normalizes frame, trigger and background.
         */
        public static final Codec<AchievementDef> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("id").forGetter(AchievementDef::id),
                Codec.STRING.optionalFieldOf("title", "New Achievement").forGetter(AchievementDef::title),
                Codec.STRING.optionalFieldOf("description", "").forGetter(AchievementDef::description),
                Codec.STRING.optionalFieldOf("icon", "minecraft:diamond").forGetter(AchievementDef::icon),
                Codec.STRING.optionalFieldOf("frame", "task").forGetter(AchievementDef::frame),
                Codec.STRING.optionalFieldOf("parent", "").forGetter(AchievementDef::parent),
                Codec.STRING.optionalFieldOf("background", "stone").forGetter(AchievementDef::background),
                Codec.STRING.optionalFieldOf("trigger", "obtain").forGetter(AchievementDef::trigger),
                Codec.STRING.optionalFieldOf("target", "").forGetter(AchievementDef::target),
                Codec.intRange(1, 10000).optionalFieldOf("count", 1).forGetter(AchievementDef::count),
                Codec.BOOL.optionalFieldOf("hidden", false).forGetter(AchievementDef::hidden),
                Codec.BOOL.optionalFieldOf("announce", true).forGetter(AchievementDef::announce),
                Codec.BOOL.optionalFieldOf("toast", true).forGetter(AchievementDef::toast),
                Codec.intRange(0, 100000).optionalFieldOf("xp", 0).forGetter(AchievementDef::xp)
        ).apply(i, AchievementDef::new));

        /**
         * Normalizes rather than rejects: an unknown frame becomes "task", an unknown trigger
         * becomes "manual" rather than the codec's "obtain" fallback, and an unknown background
         * becomes "stone".
         */
        public AchievementDef {
            if (!FRAMES.contains(frame)) frame = "task";
            if (!TRIGGERS.contains(trigger)) trigger = "manual";
            if (!BACKGROUNDS.contains(background)) background = "stone";
            // The codec already requires 1..10000, but direct construction may pass 0 or a
            // negative count; both become 1.
            count = Math.max(1, count);
        }

        /**
         * A decoded achievement without a target gets a blank one, but a new achievement targets
         * minecraft:diamond, matching its icon, with the obtain trigger.
         */
        public static AchievementDef create(String id) {
            return new AchievementDef(id, "New Achievement", "", "minecraft:diamond",
                    "task", "", "stone", "obtain", "minecraft:diamond", 1, false, true, true, 0);
        }

        /**
         * A blank or whitespace-only parent makes this a root; withoutAchievement turns children
         * into roots when the removed achievement had no parent.
         */
        public boolean root() { return parent.isBlank(); }

        /**
         * Gives "velvevo:achievements/<id>". The id is not checked against ID, so characters not
         * allowed in a resource path make ResourceLocation throw.
         */
        public ResourceLocation advancementId() {
            // For example, id first_iron gives velvevo:achievements/first_iron.
            return ResourceLocation.fromNamespaceAndPath("velvevo", "achievements/" + id);
        }
    }

    /** How an achievement gets achieved; unknown triggers fall back to "manual". */
    public static final List<String> TRIGGERS = List.of("obtain", "place", "consume",
            "kill", "dimension", "biome", "quest", "manual");
    /**
     * Frame names; the constructor turns anything else into "task".
     */
    public static final List<String> FRAMES = List.of("task", "goal", "challenge");
    /**
     * Background names; the constructor maps any other value to "stone".
     */
    public static final List<String> BACKGROUNDS = List.of("stone", "deepslate", "dirt",
            "sandstone", "oak_planks", "dark_oak_planks", "netherrack", "end_stone",
            "obsidian", "prismarine", "quartz_block_side", "amethyst_block", "black_concrete");

    /** Appearance and logic of a custom block. */
    public record BlockDef(String id, String name, String texture,
                           String top, String bottom, float hardness, float resistance,
                           String tool, String tier, boolean requiresTool, int light,
                           String sound, boolean transparent, boolean gravity, List<String> tooltip,
                           String shape, Physics physics, Drops drops) {

        /**
         * Fifteen fields in Core plus three in Extra give the eighteen BlockDef components, more
         * than one group can take.
         */
        private record Core(String id, String name, String texture, String top, String bottom,
                float hardness, float resistance, String tool, String tier, boolean requiresTool,
                int light, String sound, boolean transparent, boolean gravity, List<String> tooltip) {}

        private record Extra(String shape, Physics physics, Drops drops) {}

        /**
         * id is required; hardness may range from -1 to 1000 and resistance from 0 to 3600000 on
         * decode.
         */
        private static final MapCodec<Core> CORE = RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.STRING.fieldOf("id").forGetter(Core::id),
                Codec.STRING.optionalFieldOf("name", "Custom Block").forGetter(Core::name),
                Codec.STRING.optionalFieldOf("texture", "minecraft:block/stone").forGetter(Core::texture),
                Codec.STRING.optionalFieldOf("top", "").forGetter(Core::top),
                Codec.STRING.optionalFieldOf("bottom", "").forGetter(Core::bottom),
                Codec.floatRange(-1f, 1000f).optionalFieldOf("hardness", 1.5f).forGetter(Core::hardness),
                Codec.floatRange(0f, 3600000f).optionalFieldOf("resistance", 6f).forGetter(Core::resistance),
                Codec.STRING.optionalFieldOf("tool", "pickaxe").forGetter(Core::tool),
                Codec.STRING.optionalFieldOf("tier", "wood").forGetter(Core::tier),
                Codec.BOOL.optionalFieldOf("requires_tool", true).forGetter(Core::requiresTool),
                Codec.intRange(0, 15).optionalFieldOf("light", 0).forGetter(Core::light),
                Codec.STRING.optionalFieldOf("sound", "stone").forGetter(Core::sound),
                Codec.BOOL.optionalFieldOf("transparent", false).forGetter(Core::transparent),
                Codec.BOOL.optionalFieldOf("gravity", false).forGetter(Core::gravity),
                Codec.STRING.listOf().optionalFieldOf("tooltip", List.of()).forGetter(Core::tooltip)
        ).apply(i, Core::new));

        /**
         * shape, physics and drops each fall back on their own; a missing physics object decodes
         * to Physics.DEFAULT.
         */
        private static final MapCodec<Extra> EXTRA = RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.STRING.optionalFieldOf("shape", "cube").forGetter(Extra::shape),
                Physics.CODEC.optionalFieldOf("physics", Physics.DEFAULT).forGetter(Extra::physics),
                Drops.CODEC.optionalFieldOf("drops", Drops.DEFAULT).forGetter(Extra::drops)
        ).apply(i, Extra::new));

        /**
         * Same flat layout as ItemDef.CODEC: both halves read from and write to one map.
         */
        public static final Codec<BlockDef> CODEC = RecordCodecBuilder.create(i -> i.group(
                CORE.forGetter(d -> new Core(d.id, d.name, d.texture, d.top, d.bottom, d.hardness,
                        d.resistance, d.tool, d.tier, d.requiresTool, d.light, d.sound,
                        d.transparent, d.gravity, d.tooltip)),
                EXTRA.forGetter(d -> new Extra(d.shape, d.physics, d.drops))
        ).apply(i, (c, e) -> new BlockDef(c.id, c.name, c.texture, c.top, c.bottom, c.hardness,
                c.resistance, c.tool, c.tier, c.requiresTool, c.light, c.sound,
                c.transparent, c.gravity, c.tooltip, e.shape, e.physics, e.drops)));

        /**
         * Unknown shapes fall back to "cube"; tool, tier and sound stay as given even when they
         * are missing from TOOLS, TIERS or SOUNDS.
         */
        public BlockDef {
            tooltip = List.copyOf(tooltip);
            if (!SHAPES.contains(shape)) shape = "cube";
        }

        /**
         * Builds a fresh block with the codec fallbacks, except that the name is "New Block"
         * instead of "Custom Block".
         */
        public static BlockDef create(String id) {
            return new BlockDef(id, "New Block", "minecraft:block/stone", "", "",
                    1.5f, 6f, "pickaxe", "wood", true, 0, "stone", false, false, List.of(),
                    "cube", Physics.DEFAULT, Drops.DEFAULT);
        }

        /** A blank top or bottom falls back to the main texture. */
        public String topTexture() { return top.isBlank() ? texture : top; }
        /**
         * With only top set, the sides and the bottom both use texture.
         */
        public String bottomTexture() { return bottom.isBlank() ? texture : bottom; }

        /**
         * Covers hardness, resistance, tool, tier, light, sound, transparency, gravity, shape and
         * the physics key, but not name, textures, tooltip or drops. A create(...) block gives
         * 1.5|6.0|pickaxe|wood|true|0|stone|false|false|cube|0.6|1.0|1.0|false.
         */
        public String registrationKey() {
            return hardness + "|" + resistance + "|" + tool + "|" + tier
                    + "|" + requiresTool + "|" + light + "|" + sound + "|" + transparent
                    + "|" + gravity + "|" + shape + "|" + physics.key();
        }
    }
}
