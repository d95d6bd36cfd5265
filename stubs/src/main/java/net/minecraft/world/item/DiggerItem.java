// Stand-in for Minecraft's net.minecraft.world.item.DiggerItem: a tool that mines a tag of blocks faster and correctly.
package net.minecraft.world.item;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Mining speed comes from the block tag and tier here, and a hit costs no durability. Minecraft's
 * digger tools read a tool component for speed and drops, and lose durability on hits and on mined
 * blocks.
 */
public class DiggerItem extends TieredItem {
    private final TagKey<Block> blocks;

    public DiggerItem(Tier tier, TagKey<Block> blocks, Properties properties) {
        super(tier, properties);
        this.blocks = blocks;
    }

    /** Attack damage (on top of the base 1 and the tier's bonus) and attack speed (added to the base 4). */
    public static ItemAttributeModifiers createAttributes(Tier tier, float attackDamage, float attackSpeed) {
        return ItemAttributeModifiers.builder()
                .add(ResourceLocation.withDefaultNamespace("generic.attack_damage"), attackDamage + tier.getAttackDamageBonus(), "mainhand")
                .add(ResourceLocation.withDefaultNamespace("generic.attack_speed"), attackSpeed, "mainhand")
                .build();
    }

    static TagKey<Block> mineable(String tool) {
        return TagKey.create(Registries.BLOCK, ResourceLocation.withDefaultNamespace("mineable/" + tool));
    }

    @Override
    public float getDestroySpeed(ItemStack stack, BlockState state) {
        return state.is(blocks) ? getTier().getSpeed() : 1.0f;
    }

    @Override
    public boolean isCorrectToolForDrops(ItemStack stack, BlockState state) {
        return state.is(blocks) && !state.is(getTier().getIncorrectBlocksForDrops());
    }

    @Override
    public boolean hurtEnemy(ItemStack stack, net.minecraft.world.entity.LivingEntity target, net.minecraft.world.entity.LivingEntity attacker) {
        return true;
    }
}
