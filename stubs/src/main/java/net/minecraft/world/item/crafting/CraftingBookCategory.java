// Stand-in for Minecraft's net.minecraft.world.item.crafting.CraftingBookCategory: recipe-book tab of a crafting recipe ("category" in JSON).
package net.minecraft.world.item.crafting;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import java.util.Locale;

public enum CraftingBookCategory {
    BUILDING,
    REDSTONE,
    EQUIPMENT,
    MISC;

    public static final Codec<CraftingBookCategory> CODEC = Codec.STRING.comapFlatMap(s -> {
        for (CraftingBookCategory c : values()) if (c.getSerializedName().equals(s)) return DataResult.success(c);
        return DataResult.error(() -> "Unknown crafting category: " + s);
    }, CraftingBookCategory::getSerializedName);

    public String getSerializedName() {
        return name().toLowerCase(Locale.ROOT);
    }
}
