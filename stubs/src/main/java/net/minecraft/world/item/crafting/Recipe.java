// Stand-in for Minecraft's net.minecraft.world.item.crafting.Recipe: matches an input and produces a result.
package net.minecraft.world.item.crafting;

import com.mojang.serialization.Codec;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public interface Recipe<T extends RecipeInput> {
    /** {"type": serializer id, ...serializer's fields}. */
    Codec<Recipe<?>> CODEC = RecipeSerializer.recipeCodec();
    /**
     * This stub sends each recipe as its codec's NBT form, while Minecraft sends the serializer id
     * and then uses that serializer's own stream codec.
     */
    StreamCodec<RegistryFriendlyByteBuf, Recipe<?>> STREAM_CODEC = ByteBufCodecs.fromCodecWithRegistries(CODEC);

    boolean matches(T input, Level level);

    ItemStack assemble(T input, HolderLookup.Provider registries);

    boolean canCraftInDimensions(int width, int height);

    ItemStack getResultItem(HolderLookup.Provider registries);

    RecipeSerializer<?> getSerializer();

    RecipeType<?> getType();

    /** Stacks left in the grid after crafting (e.g. empty buckets). */
    default NonNullList<ItemStack> getRemainingItems(T input) {
        NonNullList<ItemStack> out = NonNullList.withSize(input.size(), ItemStack.EMPTY);
        for (int i = 0; i < out.size(); i++) out.set(i, input.getItem(i).getItem().getCraftingRemainingItem(input.getItem(i)));
        return out;
    }

    default NonNullList<Ingredient> getIngredients() {
        return NonNullList.create();
    }

}
