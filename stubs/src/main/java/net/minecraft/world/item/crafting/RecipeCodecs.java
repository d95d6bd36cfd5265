// Helper of the recipe stand-ins (no Minecraft counterpart): codec pieces shared by the recipe serializers.
package net.minecraft.world.item.crafting;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import java.util.Optional;

final class RecipeCodecs {
    private RecipeCodecs() {}

    /** A field that falls back to the default when absent but is always written. */
    static <A> MapCodec<A> orElse(Codec<A> codec, String name, A fallback) {
        return codec.optionalFieldOf(name).xmap(o -> o.orElse(fallback), Optional::of);
    }
}
