// Stand-in for Create's com.simibubi.create.content.kinetics.crusher.CrushingRecipe: one input crushed into results; type and serializer create:crushing, registered when Create counts as installed.
package com.simibubi.create.content.kinetics.crusher;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.Level;

public class CrushingRecipe implements Recipe<SingleRecipeInput> {
    public static final MapCodec<CrushingRecipe> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Ingredient.CODEC_NONEMPTY.fieldOf("ingredient").forGetter(r -> r.ingredient),
            ItemStack.CODEC.listOf().fieldOf("results").forGetter(r -> r.results),
            Codec.INT.optionalFieldOf("processing_time", 100).forGetter(r -> r.processingTime)
    ).apply(i, CrushingRecipe::new));
    private static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("create", "crushing");
    /**
     * TYPE and SERIALIZER stay null until register() has run, since this stub fills them only
     * there, while Create registers its recipe types at its own start-up.
     */
    public static RecipeType<CrushingRecipe> TYPE;
    public static RecipeSerializer<CrushingRecipe> SERIALIZER;

    final Ingredient ingredient;
    /**
     * Results are plain stacks with no drop chance in this stub, unlike Create's processing
     * outputs, which may carry a chance of being produced.
     */
    final List<ItemStack> results;
    final int processingTime;

    public CrushingRecipe(Ingredient ingredient, List<ItemStack> results, int processingTime) {
        this.ingredient = ingredient;
        this.results = results;
        this.processingTime = processingTime;
    }

    /** Host: registers the type and the serializer, as Create does at its start. */
    public static void register() {
        TYPE = Registry.register(BuiltInRegistries.RECIPE_TYPE, ID, RecipeType.simple(ID));
        StreamCodec<RegistryFriendlyByteBuf, CrushingRecipe> stream = ByteBufCodecs.fromCodecWithRegistries(CODEC.codec());
        SERIALIZER = Registry.register(BuiltInRegistries.RECIPE_SERIALIZER, ID, new RecipeSerializer<>() {
            @Override
            public MapCodec<CrushingRecipe> codec() {
                return CODEC;
            }

            @Override
            public StreamCodec<RegistryFriendlyByteBuf, CrushingRecipe> streamCodec() {
                return stream;
            }
        });
    }

    @Override
    public boolean matches(SingleRecipeInput input, Level level) {
        return ingredient.test(input.item());
    }

    @Override
    public ItemStack assemble(SingleRecipeInput input, HolderLookup.Provider registries) {
        return results.getFirst().copy();
    }

    @Override
    public boolean canCraftInDimensions(int width, int height) {
        return true;
    }

    @Override
    public ItemStack getResultItem(HolderLookup.Provider registries) {
        return results.getFirst();
    }

    @Override
    public NonNullList<Ingredient> getIngredients() {
        NonNullList<Ingredient> list = NonNullList.create();
        list.add(ingredient);
        return list;
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        return SERIALIZER;
    }

    @Override
    public RecipeType<?> getType() {
        return TYPE;
    }
}
