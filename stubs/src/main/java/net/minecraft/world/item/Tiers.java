// Stand-in for Minecraft's net.minecraft.world.item.Tiers: the vanilla tool materials.
package net.minecraft.world.item;

import java.util.function.Supplier;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.block.Block;

/**
 * Has no GOLD tier, unlike Minecraft's Tiers, which also lists gold.
 */
public enum Tiers implements Tier {
    /**
     * Repairs with oak planks only, where Minecraft accepts any item in the planks tag.
     */
    WOOD(59, 2.0f, 0.0f, 15, () -> BlockTags.INCORRECT_FOR_WOODEN_TOOL, () -> Ingredient.of(Items.OAK_PLANKS)),
    /**
     * Has an empty repair ingredient, where Minecraft repairs stone tools with its stone tool
     * materials tag.
     */
    STONE(131, 4.0f, 1.0f, 5, () -> BlockTags.INCORRECT_FOR_STONE_TOOL, () -> Ingredient.EMPTY),
    IRON(250, 6.0f, 2.0f, 14, () -> BlockTags.INCORRECT_FOR_IRON_TOOL, () -> Ingredient.of(Items.IRON_INGOT)),
    DIAMOND(1561, 8.0f, 3.0f, 10, () -> BlockTags.INCORRECT_FOR_DIAMOND_TOOL, () -> Ingredient.of(Items.DIAMOND)),
    NETHERITE(2031, 9.0f, 4.0f, 15, () -> BlockTags.INCORRECT_FOR_NETHERITE_TOOL, () -> Ingredient.of(Items.NETHERITE_INGOT));

    private final int uses;
    private final float speed;
    private final float damage;
    private final int enchantmentValue;
    private final Supplier<TagKey<Block>> incorrect;
    private final Supplier<Ingredient> repair;

    Tiers(int uses, float speed, float damage, int enchantmentValue, Supplier<TagKey<Block>> incorrect, Supplier<Ingredient> repair) {
        this.uses = uses;
        this.speed = speed;
        this.damage = damage;
        this.enchantmentValue = enchantmentValue;
        this.incorrect = incorrect;
        this.repair = repair;
    }

    @Override
    public int getUses() {
        return uses;
    }

    @Override
    public float getSpeed() {
        return speed;
    }

    @Override
    public float getAttackDamageBonus() {
        return damage;
    }

    @Override
    public TagKey<Block> getIncorrectBlocksForDrops() {
        return incorrect.get();
    }

    @Override
    public int getEnchantmentValue() {
        return enchantmentValue;
    }

    @Override
    public Ingredient getRepairIngredient() {
        return repair.get();
    }
}
