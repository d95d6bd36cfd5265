// Stand-in for Minecraft's net.minecraft.world.item.crafting.RecipeSerializer: codecs of one recipe class, registered by id ("type" in JSON).
package net.minecraft.world.item.crafting;

import com.mojang.serialization.MapCodec;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;

public interface RecipeSerializer<T extends Recipe<?>> {
    RecipeSerializer<ShapedRecipe> SHAPED_RECIPE = register("crafting_shaped", ShapedRecipe.MAP_CODEC);
    RecipeSerializer<ShapelessRecipe> SHAPELESS_RECIPE = register("crafting_shapeless", ShapelessRecipe.MAP_CODEC);
    RecipeSerializer<SmeltingRecipe> SMELTING_RECIPE = register("smelting", AbstractCookingRecipe.codec(SmeltingRecipe::new, 200));
    RecipeSerializer<BlastingRecipe> BLASTING_RECIPE = register("blasting", AbstractCookingRecipe.codec(BlastingRecipe::new, 100));
    RecipeSerializer<SmokingRecipe> SMOKING_RECIPE = register("smoking", AbstractCookingRecipe.codec(SmokingRecipe::new, 100));
    RecipeSerializer<CampfireCookingRecipe> CAMPFIRE_COOKING_RECIPE = register("campfire_cooking", AbstractCookingRecipe.codec(CampfireCookingRecipe::new, 100));
    RecipeSerializer<StonecutterRecipe> STONECUTTER = register("stonecutting", StonecutterRecipe.MAP_CODEC);
    RecipeSerializer<SmithingTransformRecipe> SMITHING_TRANSFORM = register("smithing_transform", SmithingTransformRecipe.MAP_CODEC);

    MapCodec<T> codec();

    /** The codec of every recipe: the serializer's id under "type", then the serializer's fields. */
    static com.mojang.serialization.Codec<Recipe<?>> recipeCodec() {
        return BuiltInRegistries.RECIPE_SERIALIZER.byNameCodec().dispatch("type", Recipe::getSerializer, RecipeSerializer::codec);
    }

    StreamCodec<RegistryFriendlyByteBuf, T> streamCodec();

    /** Registers a serializer whose network form is its codec's NBT form. */
    static <T extends Recipe<?>> RecipeSerializer<T> register(String name, MapCodec<T> codec) {
        // The network form here is the codec's NBT encoding, unlike Minecraft, where each
        // serializer has its own field-by-field stream codec.
        StreamCodec<RegistryFriendlyByteBuf, T> stream = ByteBufCodecs.fromCodecWithRegistries(codec.codec());
        RecipeSerializer<T> serializer = new RecipeSerializer<>() {
            @Override
            public MapCodec<T> codec() {
                return codec;
            }

            @Override
            public StreamCodec<RegistryFriendlyByteBuf, T> streamCodec() {
                return stream;
            }

            @Override
            public String toString() {
                return "minecraft:" + name;
            }
        };
        return Registry.register(BuiltInRegistries.RECIPE_SERIALIZER, ResourceLocation.withDefaultNamespace(name), serializer);
    }
}
