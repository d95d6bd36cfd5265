/*
 * Builds tool and armor items from item definitions by wrapping the vanilla tool and armor
 * classes. createTool turns tool stats into a CustomTier plus attack attributes and picks a
 * subclass by type. createArmor turns armor stats into an ArmorMaterial wrapped in an Armor. Each
 * subclass stores only its definition id and sends name, glint and tooltip to CustomItem's static
 * lookups, which read the current definition on every call. Melee hits go through onHit, and worn
 * armor re-applies its wear effects from inventoryTick once every 20 game ticks.
 */
package dev.velvevo.content;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.DiggerItem;
import net.minecraft.world.item.HoeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.PickaxeItem;
import net.minecraft.world.item.ShovelItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

/**
 * Custom tools/weapons/armor built from item definitions ({@code type:
 * sword/pickaxe/axe/shovel/hoe/helmet/chestplate/leggings/boots}). Gear keeps
 * base vanilla behaviour (mining, attacking, protection) but gains a custom
 * name, glint, lore, durability, enchantability and a configurable repair
 * item — all data-driven. Per-hit effects come from the tool-stats
 * {@code hit-effects} fields.
 */
public final class CustomGear {

    /**
     * Holds only static factories and nested item classes, so it is never instantiated.
     */
    private CustomGear() {}

    /** A {@link Tier} assembled entirely from an item definition's tool stats. */
    record CustomTier(int uses, float speed, TagKey<Block> incorrect, int enchantability,
                      String repair) implements Tier {
        public int getUses() {
            return uses;
        }

        public float getSpeed() {
            return speed;
        }

        public float getAttackDamageBonus() {
            return 0.0f; // damage is supplied per-tool via the attribute modifier
        }

        public TagKey<Block> getIncorrectBlocksForDrops() {
            return incorrect;
        }

        public int getEnchantmentValue() {
            return enchantability;
        }

        public Ingredient getRepairIngredient() {
            // The repair id is resolved on each call rather than when the tier is built, so the
            // registry lookup happens only when repair is actually checked.
            return repairIngredient(repair);
        }
    }

    /**
     * A blank or unparsable id short-circuits to AIR, and the item registry is defaulted to air,
     * so an unknown id also lands on AIR; each of these yields Ingredient.EMPTY, which matches
     * nothing, while "minecraft:diamond" yields an ingredient of diamonds.
     */
    static Ingredient repairIngredient(String id) {
        ResourceLocation rl = id.isBlank() ? null : ResourceLocation.tryParse(id);
        Item item = rl == null ? Items.AIR : BuiltInRegistries.ITEM.get(rl);
        return item == Items.AIR ? Ingredient.EMPTY : Ingredient.of(item);
    }

    /**
     * Matches exact lowercase names only; "iron", "gold", a typo or "Diamond" with a capital all
     * fall to the iron tag.
     */
    static TagKey<Block> incorrectFor(String tier) {
        return switch (tier) {
            case "stone" -> BlockTags.INCORRECT_FOR_STONE_TOOL;
            case "diamond" -> BlockTags.INCORRECT_FOR_DIAMOND_TOOL;
            case "netherite" -> BlockTags.INCORRECT_FOR_NETHERITE_TOOL;
            case "wood" -> BlockTags.INCORRECT_FOR_WOODEN_TOOL;
            default -> BlockTags.INCORRECT_FOR_IRON_TOOL;
        };
    }

    /** Create a custom tool item of the given {@code type}. */
    static Item createTool(ContentDefs.ItemDef def, Item.Properties props) {
        ContentDefs.ToolStats t = def.tool();
        // The tier carries durability, mining speed, the drop-block tag, enchantability and the
        // repair id; its damage bonus is 0, so a tool with damage 7 and attack speed 1.6 gets
        // modifiers 6.0 and -2.4, giving 1 + 6 = 7 attack and 4 - 2.4 = 1.6 speed, and a damage
        // below 1 is clamped to a bonus of 0.
        Tier tier = new CustomTier(t.durability(), t.miningSpeed(), incorrectFor(t.tier()),
                t.enchantability(), t.repair());
        // Vanilla base attack: 1 + damage bonus, attack speed ends at speed - 4.
        props.attributes(net.minecraft.world.item.DiggerItem.createAttributes(tier,
                Math.max(0.0f, t.damage() - 1.0f), t.attackSpeed() - 4.0f));
        String id = def.id();
        // Only the exact strings sword, pickaxe, axe and shovel pick their class, and any other
        // type becomes a Hoe; props already carry the attributes, so every branch gets them.
        return switch (def.type()) {
            case "sword" -> new Sword(tier, props, id);
            case "pickaxe" -> new Pickaxe(tier, props, id);
            case "axe" -> new Axe(tier, props, id);
            case "shovel" -> new Shovel(tier, props, id);
            default -> new Hoe(tier, props, id);
        };
    }

    /** Create a custom armor piece of the given {@code type}. */
    static Item createArmor(ContentDefs.ItemDef def, Item.Properties props) {
        ContentDefs.ArmorStats a = def.armor();
        // Any type other than helmet, leggings or boots, including an unexpected string, is
        // treated as a chestplate.
        ArmorItem.Type slot = switch (def.type()) {
            case "helmet" -> ArmorItem.Type.HELMET;
            case "leggings" -> ArmorItem.Type.LEGGINGS;
            case "boots" -> ArmorItem.Type.BOOTS;
            default -> ArmorItem.Type.CHESTPLATE;
        };
        // Every slot type gets the same defense value; the item only reads its own slot, so each
        // piece's defense comes from its own definition.
        Map<ArmorItem.Type, Integer> defense = new EnumMap<>(ArmorItem.Type.class);
        for (ArmorItem.Type t : ArmorItem.Type.values()) {
            defense.put(t, a.defense());
        }
        // "custom" uses the item's own art; any other value is a vanilla set name.
        ResourceLocation layer = "custom".equals(a.look())
                ? CustomContent.rl(def.id())
                : ResourceLocation.withDefaultNamespace(a.look());
        // The equip sound follows the look name; "custom" and any unlisted name get the iron
        // sound.
        Holder<SoundEvent> sound = switch (a.look()) {
            case "leather" -> SoundEvents.ARMOR_EQUIP_LEATHER;
            case "gold" -> SoundEvents.ARMOR_EQUIP_GOLD;
            case "diamond" -> SoundEvents.ARMOR_EQUIP_DIAMOND;
            case "turtle" -> SoundEvents.ARMOR_EQUIP_TURTLE;
            case "netherite" -> SoundEvents.ARMOR_EQUIP_NETHERITE;
            case "chainmail" -> SoundEvents.ARMOR_EQUIP_CHAIN;
            default -> SoundEvents.ARMOR_EQUIP_IRON;
        };
        // Copied into a local so the supplier captures only the string, and the ingredient is
        // built lazily when the material asks for it.
        String repair = a.repair();
        ArmorMaterial material = new ArmorMaterial(defense, a.enchantability(), sound,
                () -> repairIngredient(repair),
                List.of(new ArmorMaterial.Layer(layer)),
                a.toughness(), a.knockback());
        // getDurability scales the definition value by the slot's multiplier, so a helmet with
        // durability 15 gets 15 × 11 = 165 uses.
        props.durability(slot.getDurability(a.durability()));
        // Holder.direct wraps a material that is never registered, so each armor item owns its own
        // material.
        return new Armor(Holder.direct(material), slot, props, def.id());
    }

    /** Apply a tool's per-hit effects to the struck target. */
    static void onHit(String id, LivingEntity target) {
        // The definition is looked up on every hit, so an id without a definition, or a tool with
        // no hit effects, does nothing.
        ContentDefs.ItemDef def = CustomItem.def(id);
        if (def == null || def.tool().hitEffects().isEmpty()) return;
        if (target.level().isClientSide) return; // effects are server-authoritative
        // Seconds become ticks at 20 per second, so 3 seconds gives a 60-tick effect.
        ContentEffects.apply(target, def.tool().hitEffects(), def.tool().hitSeconds() * 20);
    }

    /** Sword with data-driven name, glint, lore, hit effects and use ability. */
    public static class Sword extends SwordItem {
        /**
         * Definition id used as the key for every lookup on this item.
         */
        final String id;

        Sword(Tier tier, Item.Properties p, String id) {
            super(tier, p);
            this.id = id;
        }

        public Component getName(ItemStack stack) {
            // Falls back to the vanilla translated name when the definition is missing or its name
            // is blank.
            return CustomItem.name(id, super.getName(stack));
        }

        public boolean isFoil(ItemStack stack) {
            // ORed with the vanilla check so enchanted stacks still shine when the definition has
            // no glint.
            return CustomItem.glint(id) || super.isFoil(stack);
        }

        public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> tip,
                TooltipFlag flag) {
            // The vanilla tooltip is not called; only the definition's lines are added.
            CustomItem.tooltip(id, tip);
        }

        public boolean hurtEnemy(ItemStack stack, LivingEntity target, LivingEntity attacker) {
            // Hit effects are applied before the vanilla handler runs.
            CustomGear.onHit(id, target);
            return super.hurtEnemy(stack, target, attacker);
        }

        @Override
        public net.minecraft.world.InteractionResultHolder<ItemStack> use(Level level,
                Player player, net.minecraft.world.InteractionHand hand) {
            ItemStack stack = player.getItemInHand(hand);
            // With an active use action the click is consumed and reported as success on both
            // sides; otherwise it falls through to vanilla.
            if (CustomItem.runUse(id, level, player, stack, this)) {
                return net.minecraft.world.InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
            }
            return super.use(level, player, hand);
        }
    }

    /**
     * Same hooks as Sword, including the use ability.
     */
    public static class Pickaxe extends PickaxeItem {
        final String id;

        Pickaxe(Tier tier, Item.Properties p, String id) {
            super(tier, p);
            this.id = id;
        }

        public Component getName(ItemStack stack) {
            return CustomItem.name(id, super.getName(stack));
        }

        public boolean isFoil(ItemStack stack) {
            return CustomItem.glint(id) || super.isFoil(stack);
        }

        public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> tip,
                TooltipFlag flag) {
            CustomItem.tooltip(id, tip);
        }

        public boolean hurtEnemy(ItemStack stack, LivingEntity target, LivingEntity attacker) {
            CustomGear.onHit(id, target);
            return super.hurtEnemy(stack, target, attacker);
        }

        @Override
        public net.minecraft.world.InteractionResultHolder<ItemStack> use(Level level,
                Player player, net.minecraft.world.InteractionHand hand) {
            ItemStack stack = player.getItemInHand(hand);
            if (CustomItem.runUse(id, level, player, stack, this)) {
                return net.minecraft.world.InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
            }
            return super.use(level, player, hand);
        }
    }

    /**
     * Axe, Shovel and Hoe have no use override, so their right-click stays vanilla.
     */
    public static class Axe extends AxeItem {
        final String id;

        Axe(Tier tier, Item.Properties p, String id) {
            super(tier, p);
            this.id = id;
        }

        public Component getName(ItemStack stack) {
            return CustomItem.name(id, super.getName(stack));
        }

        public boolean isFoil(ItemStack stack) {
            return CustomItem.glint(id) || super.isFoil(stack);
        }

        public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> tip,
                TooltipFlag flag) {
            CustomItem.tooltip(id, tip);
        }

        public boolean hurtEnemy(ItemStack stack, LivingEntity target, LivingEntity attacker) {
            CustomGear.onHit(id, target);
            return super.hurtEnemy(stack, target, attacker);
        }
    }

    public static class Shovel extends ShovelItem {
        final String id;

        Shovel(Tier tier, Item.Properties p, String id) {
            super(tier, p);
            this.id = id;
        }

        public Component getName(ItemStack stack) {
            return CustomItem.name(id, super.getName(stack));
        }

        public boolean isFoil(ItemStack stack) {
            return CustomItem.glint(id) || super.isFoil(stack);
        }

        public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> tip,
                TooltipFlag flag) {
            CustomItem.tooltip(id, tip);
        }

        public boolean hurtEnemy(ItemStack stack, LivingEntity target, LivingEntity attacker) {
            CustomGear.onHit(id, target);
            return super.hurtEnemy(stack, target, attacker);
        }
    }

    public static class Hoe extends HoeItem {
        final String id;

        Hoe(Tier tier, Item.Properties p, String id) {
            super(tier, p);
            this.id = id;
        }

        public Component getName(ItemStack stack) {
            return CustomItem.name(id, super.getName(stack));
        }

        public boolean isFoil(ItemStack stack) {
            return CustomItem.glint(id) || super.isFoil(stack);
        }

        public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> tip,
                TooltipFlag flag) {
            CustomItem.tooltip(id, tip);
        }

        public boolean hurtEnemy(ItemStack stack, LivingEntity target, LivingEntity attacker) {
            CustomGear.onHit(id, target);
            return super.hurtEnemy(stack, target, attacker);
        }
    }

    /**
     * Adds no hit hook; its extra behaviour is the wear effect in inventoryTick.
     */
    public static class Armor extends ArmorItem {
        final String id;

        Armor(Holder<ArmorMaterial> material, Type slot, Item.Properties p, String id) {
            super(material, slot, p);
            this.id = id;
        }

        public Component getName(ItemStack stack) {
            return CustomItem.name(id, super.getName(stack));
        }

        public boolean isFoil(ItemStack stack) {
            return CustomItem.glint(id) || super.isFoil(stack);
        }

        public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> tip,
                TooltipFlag flag) {
            CustomItem.tooltip(id, tip);
        }

        /** Refresh the worn-effects buff as a short auto-renewing potion. */
        @Override
        public void inventoryTick(ItemStack stack, Level level, Entity entity, int slotId,
                boolean selected) {
            super.inventoryTick(stack, level, entity, slotId, selected);
            // Server only, and only when global game time is a multiple of 20, so every wearer is
            // refreshed on the same tick once per second.
            if (level.isClientSide || level.getGameTime() % 20 != 0) return;
            if (!(entity instanceof LivingEntity living)) return;
            // An identity comparison, so the stack must be the very object in this armor's slot; a
            // piece that is only carried in the inventory fails here.
            if (living.getItemBySlot(getEquipmentSlot()) != stack) return; // must be worn
            ContentDefs.ItemDef def = CustomItem.def(id);
            if (def == null || def.armor().wearEffects().isEmpty()) return;
            // Duration is 260 ticks (13 seconds), far longer than the 20-tick gap between
            // refreshes.
            ContentEffects.apply(living, def.armor().wearEffects(), 260, true);
        }
    }
}
