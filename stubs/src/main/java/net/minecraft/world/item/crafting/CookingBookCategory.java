// Stand-in for Minecraft's net.minecraft.world.item.crafting.CookingBookCategory: recipe-book tab of a cooking recipe ("category" in JSON).
package net.minecraft.world.item.crafting;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import java.util.Locale;

public enum CookingBookCategory {
    FOOD,
    BLOCKS,
    MISC;

    public static final Codec<CookingBookCategory> CODEC = Codec.STRING.comapFlatMap(s -> {
        for (CookingBookCategory c : values()) if (c.getSerializedName().equals(s)) return DataResult.success(c);
        return DataResult.error(() -> "Unknown cooking category: " + s);
    }, CookingBookCategory::getSerializedName);

    public String getSerializedName() {
        return name().toLowerCase(Locale.ROOT);
    }
}
