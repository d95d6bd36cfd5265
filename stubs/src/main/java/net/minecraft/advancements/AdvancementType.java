// Stand-in for Minecraft's net.minecraft.advancements.AdvancementType: the frame of an advancement (task, challenge, goal).
package net.minecraft.advancements;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import java.util.Locale;

public enum AdvancementType {
    TASK, CHALLENGE, GOAL;

    public static final Codec<AdvancementType> CODEC = Codec.STRING.comapFlatMap(s -> {
        for (AdvancementType t : values()) if (t.getSerializedName().equals(s)) return DataResult.success(t);
        return DataResult.error(() -> "Unknown advancement frame: " + s);
    }, AdvancementType::getSerializedName);

    public String getSerializedName() { return name().toLowerCase(Locale.ROOT); }
}
