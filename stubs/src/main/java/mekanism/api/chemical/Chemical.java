// Stand-in for Mekanism's mekanism.api.chemical.Chemical: a chemical type (tint, name) registered in MekanismAPI.CHEMICAL_REGISTRY.
package mekanism.api.chemical;

import java.util.Arrays;
import java.util.Locale;
import java.util.stream.Collectors;

import mekanism.api.MekanismAPI;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class Chemical {
    private final int tint;
    private final boolean empty;

    public Chemical(int tint, boolean empty) {
        this.tint = tint;
        this.empty = empty;
    }

    public boolean isEmptyType() {
        return empty;
    }

    /** RGB colour, without alpha. */
    public int getTint() {
        return tint;
    }

    /** "chemical.<ns>.<path>", falling back to the path in title case (sulfuric_acid → Sulfuric Acid). */
    public Component getTextComponent() {
        ResourceLocation id = MekanismAPI.CHEMICAL_REGISTRY.getKey(this);
        if (id == null) return Component.literal("?");
        String fallback = Arrays.stream(id.getPath().split("_"))
                .map(w -> w.isEmpty() ? w : w.substring(0, 1).toUpperCase(Locale.ROOT) + w.substring(1))
                .collect(Collectors.joining(" "));
        return Component.translatableWithFallback("chemical." + id.getNamespace() + "." + id.getPath(), fallback);
    }

    @Override
    public String toString() {
        return "Chemical[" + MekanismAPI.CHEMICAL_REGISTRY.getKey(this) + "]";
    }
}
