// Stand-in for Minecraft's net.minecraft.world.item.crafting.RecipeHolder: a recipe with its id.
package net.minecraft.world.item.crafting;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;

public record RecipeHolder<T extends Recipe<?>>(ResourceLocation id, T value) {
    public static final StreamCodec<RegistryFriendlyByteBuf, RecipeHolder<?>> STREAM_CODEC = StreamCodec.composite(
            ResourceLocation.STREAM_CODEC, RecipeHolder::id,
            Recipe.STREAM_CODEC, RecipeHolder::value,
            RecipeHolder::new);

    @Override
    public boolean equals(Object o) {
        return o instanceof RecipeHolder<?> h && h.id.equals(id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
