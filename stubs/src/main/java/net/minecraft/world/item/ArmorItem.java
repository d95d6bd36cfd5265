// Stand-in for Minecraft's net.minecraft.world.item.ArmorItem: a piece of armour for one equipment slot.
package net.minecraft.world.item;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.EquipmentSlot;

public class ArmorItem extends Item {
    private final Holder<ArmorMaterial> material;
    private final Type type;

    public ArmorItem(Holder<ArmorMaterial> material, Type type, Properties properties) {
        super(properties);
        this.material = material;
        this.type = type;
    }

    public Type getType() {
        return type;
    }

    public int getDefense() {
        return material.value().getDefense(type);
    }

    public EquipmentSlot getEquipmentSlot() {
        return type.getSlot();
    }

    @Override
    public EquipmentSlot getEquipmentSlot(ItemStack stack) {
        return type.getSlot();
    }

    /** The armour slots with their durability base (multiplied by a material's factor). */
    public enum Type {
        HELMET(EquipmentSlot.HEAD, 11, "helmet"),
        CHESTPLATE(EquipmentSlot.CHEST, 16, "chestplate"),
        LEGGINGS(EquipmentSlot.LEGS, 15, "leggings"),
        /**
         * Vanilla also has a BODY type for animal armour after BOOTS; this stub has only these
         * four.
         */
        BOOTS(EquipmentSlot.FEET, 13, "boots");

        private final EquipmentSlot slot;
        private final int durabilityBase;
        private final String name;

        Type(EquipmentSlot slot, int durabilityBase, String name) {
            this.slot = slot;
            this.durabilityBase = durabilityBase;
            this.name = name;
        }

        public EquipmentSlot getSlot() {
            return slot;
        }

        public int getDurability(int factor) {
            return durabilityBase * factor;
        }

        public String getName() {
            return name;
        }
    }
}
