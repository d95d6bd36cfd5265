/*
 * Read-only view of Cobblemon species data. It maps species IDs to rule identifiers, looks up
 * hitboxes, lists the implemented species sorted by national dex number, and fixes the eighteen
 * type names.
 */
package dev.velvevo.compat.cobblemon;

import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.pokemon.Species;

import java.util.Comparator;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityDimensions;

import org.jetbrains.annotations.Nullable;

/**
 * Reine Datenansicht auf Cobblemon-Spezies und -Typen.
 */
public final class CobblemonData {
    private CobblemonData() {}

    /**
     * One list entry: the full species ID, its translated name, its national dex number and the
     * name of its primary type.
     */
    public record SpeciesInfo(String id, Component name, int dex, String primaryType) {}

    /**
     * Fixed order of the eighteen type names, independent of what Cobblemon registers.
     */
    public static final List<String> TYPES = List.of(
            "normal", "fire", "water", "grass", "electric", "ice", "fighting", "poison",
            "ground", "flying", "psychic", "bug", "rock", "ghost", "dragon", "dark",
            "steel", "fairy");

    /** Velvevo-Regelbezeichner einer Cobblemon-Spezies-ID ("cobblemon:xy" → "cobblemon:pokemon/xy"). */
    public static ResourceLocation ruleId(String species) {
        // Unlike Compat.cobblemonRuleId, this throws on an unparsable ID instead of returning
        // null.
        ResourceLocation parsed = ResourceLocation.parse(species);
        return ResourceLocation.fromNamespaceAndPath(parsed.getNamespace(), "pokemon/" + parsed.getPath());
    }

    /**
     * Hitbox der Spezies, skaliert mit ihrer Grundgröße; null bei unbekannter Spezies.
     */
    public static @Nullable EntityDimensions dimensions(String species) {
        Species s = PokemonSpecies.getByIdentifier(ResourceLocation.parse(species));
        // Width and height are multiplied by the base scale, so a base scale of 2 doubles both.
        return s == null ? null : s.getHitbox().scale(s.getBaseScale());
    }

    public static List<SpeciesInfo> species() {
        // The stream is ordered by dex number, and sorted keeps the source order for species that
        // share a number.
        return PokemonSpecies.getImplemented().stream()
                .sorted(Comparator.comparingInt(Species::getNationalPokedexNumber))
                .map(s -> new SpeciesInfo(s.getResourceIdentifier().toString(), s.getTranslatedName(),
                        s.getNationalPokedexNumber(), s.getPrimaryType().getName()))
                .toList();
    }
}
