// Stand-in for Minecraft's net.minecraft.world.entity.EntitySelector: common entity predicates.
package net.minecraft.world.entity;

import java.util.function.Predicate;
import net.minecraft.world.item.ItemStack;

public final class EntitySelector {
    public static final Predicate<Entity> ENTITY_STILL_ALIVE = Entity::isAlive;
    public static final Predicate<Entity> NO_SPECTATORS = e -> !e.isSpectator();

    private EntitySelector() {}

    /** Living entities that could wear the given stack (a dispenser equipping armour picks from these). */
    public static class MobCanWearArmorEntitySelector implements Predicate<Entity> {
        private final ItemStack itemStack;

        public MobCanWearArmorEntitySelector(ItemStack stack) {
            this.itemStack = stack;
        }

        @Override
        public boolean test(Entity entity) {
            return entity.isAlive() && entity instanceof LivingEntity living
                    && living.getItemBySlot(living.getEquipmentSlotForItem(itemStack)).isEmpty();
        }
    }
}
