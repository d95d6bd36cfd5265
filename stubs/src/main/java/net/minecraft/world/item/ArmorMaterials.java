// Stand-in for Minecraft's net.minecraft.world.item.ArmorMaterials: the vanilla armour materials the named armour uses.
package net.minecraft.world.item;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.crafting.Ingredient;

public final class ArmorMaterials {
    /**
     * Leather here repairs with an empty ingredient and has one plain layer; vanilla repairs it
     * with leather and gives it a dyeable layer plus an overlay.
     */
    public static final Holder<ArmorMaterial> LEATHER = make("leather", 1, 2, 3, 1, 15, SoundEvents.ARMOR_EQUIP_LEATHER, 0f, 0f, () -> Ingredient.EMPTY);
    public static final Holder<ArmorMaterial> GOLD = make("gold", 1, 3, 5, 2, 25, SoundEvents.ARMOR_EQUIP_GOLD, 0f, 0f, () -> Ingredient.of(Items.GOLD_INGOT));
    public static final Holder<ArmorMaterial> IRON = make("iron", 2, 5, 6, 2, 9, SoundEvents.ARMOR_EQUIP_IRON, 0f, 0f, () -> Ingredient.of(Items.IRON_INGOT));
    public static final Holder<ArmorMaterial> DIAMOND = make("diamond", 3, 6, 8, 3, 10, SoundEvents.ARMOR_EQUIP_DIAMOND, 2f, 0f, () -> Ingredient.of(Items.DIAMOND));

    private ArmorMaterials() {}

    private static Holder<ArmorMaterial> make(String name, int boots, int legs, int chest, int helmet, int enchantability,
                                              Holder<SoundEvent> sound, float toughness, float knockback, Supplier<Ingredient> repair) {
        Map<ArmorItem.Type, Integer> defense = new EnumMap<>(ArmorItem.Type.class);
        defense.put(ArmorItem.Type.BOOTS, boots);
        defense.put(ArmorItem.Type.LEGGINGS, legs);
        defense.put(ArmorItem.Type.CHESTPLATE, chest);
        defense.put(ArmorItem.Type.HELMET, helmet);
        // Direct holders leave these materials unregistered, whereas vanilla registers each one.
        return Holder.direct(new ArmorMaterial(defense, enchantability, sound, repair,
                List.of(new ArmorMaterial.Layer(ResourceLocation.withDefaultNamespace(name))), toughness, knockback));
    }
}
