// Stand-in for Cobblemon's com.cobblemon.mod.common.pokemon.Species: a Pokemon species (id, dex number, types, hitbox).
package com.cobblemon.mod.common.pokemon;

import com.cobblemon.mod.common.api.types.ElementalType;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityDimensions;

import org.jetbrains.annotations.Nullable;

public class Species {
    private final ResourceLocation id;
    private final int nationalPokedexNumber;
    private final ElementalType primaryType;
    @Nullable private final ElementalType secondaryType;
    private final EntityDimensions hitbox;
    private final float baseScale;

    /**
     * Every field is fixed here when the object is built, and the class has no setters, whereas
     * Cobblemon fills its species from data files.
     */
    public Species(ResourceLocation id, int nationalPokedexNumber, ElementalType primaryType,
                   @Nullable ElementalType secondaryType, EntityDimensions hitbox, float baseScale) {
        this.id = id;
        this.nationalPokedexNumber = nationalPokedexNumber;
        this.primaryType = primaryType;
        this.secondaryType = secondaryType;
        this.hitbox = hitbox;
        this.baseScale = baseScale;
    }

    public ResourceLocation getResourceIdentifier() {
        return id;
    }

    public int getNationalPokedexNumber() {
        return nationalPokedexNumber;
    }

    public ElementalType getPrimaryType() {
        return primaryType;
    }

    /** Primary type, then the secondary one if the species has it. */
    public List<ElementalType> getTypes() {
        List<ElementalType> out = new ArrayList<>();
        out.add(primaryType);
        if (secondaryType != null) out.add(secondaryType);
        return out;
    }

    public EntityDimensions getHitbox() {
        return hitbox;
    }

    public float getBaseScale() {
        return baseScale;
    }

    /** "cobblemon.species.<name>.name", falling back to the capitalised name. */
    public MutableComponent getTranslatedName() {
        String name = id.getPath();
        return Component.translatableWithFallback(id.getNamespace() + ".species." + name + ".name",
                name.substring(0, 1).toUpperCase(Locale.ROOT) + name.substring(1));
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
