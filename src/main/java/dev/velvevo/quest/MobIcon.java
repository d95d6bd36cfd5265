package dev.velvevo.quest;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.item.component.CustomData;

import org.jetbrains.annotations.Nullable;

/** Helpers for mob icons: a spawn egg or name tag carrying {@code velvevo_mob_icon} data. */
public final class MobIcon {
    private static final String KEY = "velvevo_mob_icon";

    private MobIcon() {}

    /** A mob icon for {@code entity}: its spawn egg if it has one, else a name tag; tagged with the id. */
    public static ItemStack of(ResourceLocation entity) {
        // An id missing from the registry, or an entity type without a spawn egg, falls back to
        // the name tag below.
        SpawnEggItem egg = BuiltInRegistries.ENTITY_TYPE.getOptional(entity)
                .map(SpawnEggItem::byId).orElse(null);
        ItemStack stack = new ItemStack(egg != null ? egg : Items.NAME_TAG);
        CompoundTag tag = new CompoundTag();
        tag.putString(KEY, entity.toString());
        stack.set(DataComponents.CUSTOM_DATA,
                CustomData.of(tag));
        return stack;
    }

    /** The entity id if {@code stack} is a mob icon, else null. */
    @Nullable
    public static ResourceLocation entity(ItemStack stack) {
        if (stack.isEmpty()) return null;
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (data != null && data.contains(KEY)) {
            // The id comes only from custom data, not from the item type; a malformed stored id
            // yields null via tryParse.
            return ResourceLocation.tryParse(data.copyTag().getString(KEY));
        }
        return null;
    }
}
