// Stand-in for Minecraft's net.minecraft.world.item.SwordItem: a tiered weapon.
package net.minecraft.world.item;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.component.ItemAttributeModifiers;

public class SwordItem extends TieredItem {
    /**
     * Adds no tool component to the properties, unlike Minecraft's sword, whose tool component
     * lets it break cobwebs quickly.
     */
    public SwordItem(Tier tier, Properties properties) {
        super(tier, properties);
    }

    public static ItemAttributeModifiers createAttributes(Tier tier, int attackDamage, float attackSpeed) {
        return ItemAttributeModifiers.builder()
                .add(ResourceLocation.withDefaultNamespace("generic.attack_damage"), attackDamage + tier.getAttackDamageBonus(), "mainhand")
                .add(ResourceLocation.withDefaultNamespace("generic.attack_speed"), attackSpeed, "mainhand")
                .build();
    }

    @Override
    public boolean hurtEnemy(ItemStack stack, LivingEntity target, LivingEntity attacker) {
        return true;
    }
}
