// Stand-in for Minecraft's net.minecraft.advancements.AdvancementRewards: what completing an advancement gives (experience).
package net.minecraft.advancements;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public record AdvancementRewards(int experience, List<ResourceLocation> loot, List<ResourceLocation> recipes) {
    public static final AdvancementRewards EMPTY = new AdvancementRewards(0, List.of(), List.of());

    public static final Codec<AdvancementRewards> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.INT.optionalFieldOf("experience", 0).forGetter(AdvancementRewards::experience),
            ResourceLocation.CODEC.listOf().optionalFieldOf("loot", List.of()).forGetter(AdvancementRewards::loot),
            ResourceLocation.CODEC.listOf().optionalFieldOf("recipes", List.of()).forGetter(AdvancementRewards::recipes)
    ).apply(i, AdvancementRewards::new));

    /**
     * Only gives experience and ignores loot and recipes, while Minecraft also rolls those loot
     * tables and awards those recipes.
     */
    public void grant(ServerPlayer player) {
        if (experience > 0) player.giveExperiencePoints(experience);
    }
}
