// Stand-in for Cobblemon's com.cobblemon.mod.common.api.pokemon.PokemonSpecies: the species list (the 151 species of generation one).
package com.cobblemon.mod.common.api.pokemon;

import com.cobblemon.mod.common.api.types.ElementalTypes;
import com.cobblemon.mod.common.pokemon.Species;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityDimensions;

import org.jetbrains.annotations.Nullable;

/**
 * Knows only the species listed in DATA, unlike Cobblemon, which loads its species from data. An
 * identifier outside the list gives null.
 */
public class PokemonSpecies {
    /** "name:type[/type]" in National Pokedex order, starting at number 1. */
    private static final String DATA = """
            bulbasaur:grass/poison ivysaur:grass/poison venusaur:grass/poison charmander:fire charmeleon:fire
            charizard:fire/flying squirtle:water wartortle:water blastoise:water caterpie:bug metapod:bug
            butterfree:bug/flying weedle:bug/poison kakuna:bug/poison beedrill:bug/poison pidgey:normal/flying
            pidgeotto:normal/flying pidgeot:normal/flying rattata:normal raticate:normal spearow:normal/flying
            fearow:normal/flying ekans:poison arbok:poison pikachu:electric raichu:electric sandshrew:ground
            sandslash:ground nidoranf:poison nidorina:poison nidoqueen:poison/ground nidoranm:poison nidorino:poison
            nidoking:poison/ground clefairy:fairy clefable:fairy vulpix:fire ninetales:fire jigglypuff:normal/fairy
            wigglytuff:normal/fairy zubat:poison/flying golbat:poison/flying oddish:grass/poison gloom:grass/poison
            vileplume:grass/poison paras:bug/grass parasect:bug/grass venonat:bug/poison venomoth:bug/poison
            diglett:ground dugtrio:ground meowth:normal persian:normal psyduck:water golduck:water mankey:fighting
            primeape:fighting growlithe:fire arcanine:fire poliwag:water poliwhirl:water poliwrath:water/fighting
            abra:psychic kadabra:psychic alakazam:psychic machop:fighting machoke:fighting machamp:fighting
            bellsprout:grass/poison weepinbell:grass/poison victreebel:grass/poison tentacool:water/poison
            tentacruel:water/poison geodude:rock/ground graveler:rock/ground golem:rock/ground ponyta:fire
            rapidash:fire slowpoke:water/psychic slowbro:water/psychic magnemite:electric/steel
            magneton:electric/steel farfetchd:normal/flying doduo:normal/flying dodrio:normal/flying seel:water
            dewgong:water/ice grimer:poison muk:poison shellder:water cloyster:water/ice gastly:ghost/poison
            haunter:ghost/poison gengar:ghost/poison onix:rock/ground drowzee:psychic hypno:psychic krabby:water
            kingler:water voltorb:electric electrode:electric exeggcute:grass/psychic exeggutor:grass/psychic
            cubone:ground marowak:ground hitmonlee:fighting hitmonchan:fighting lickitung:normal koffing:poison
            weezing:poison rhyhorn:ground/rock rhydon:ground/rock chansey:normal tangela:grass kangaskhan:normal
            horsea:water seadra:water goldeen:water seaking:water staryu:water starmie:water/psychic
            mrmime:psychic/fairy scyther:bug/flying jynx:ice/psychic electabuzz:electric magmar:fire pinsir:bug
            tauros:normal magikarp:water gyarados:water/flying lapras:water/ice ditto:normal eevee:normal
            vaporeon:water jolteon:electric flareon:fire porygon:normal omanyte:rock/water omastar:rock/water
            kabuto:rock/water kabutops:rock/water aerodactyl:rock/flying snorlax:normal articuno:ice/flying
            zapdos:electric/flying moltres:fire/flying dratini:dragon dragonair:dragon dragonite:dragon/flying
            mewtwo:psychic mew:psychic
            """;

    private static final Map<ResourceLocation, Species> BY_ID = new LinkedHashMap<>();

    static {
        int dex = 0;
        for (String entry : DATA.trim().split("\\s+")) {
            String[] nameTypes = entry.split(":");
            String[] types = nameTypes[1].split("/");
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath("cobblemon", nameTypes[0]);
            // Every species gets 1×1 dimensions and a scale of 1, unlike Cobblemon's per-species
            // sizes. Pokedex numbers come purely from list order, so bulbasaur gets 1 and ivysaur
            // 2.
            BY_ID.put(id, new Species(id, ++dex, ElementalTypes.get(types[0]),
                    types.length > 1 ? ElementalTypes.get(types[1]) : null, EntityDimensions.scalable(1f, 1f), 1f));
        }
    }

    @Nullable
    public static Species getByIdentifier(ResourceLocation id) {
        return BY_ID.get(id);
    }

    /**
     * Returns a fresh copy of every listed species, whereas Cobblemon's implemented list holds
     * only the species flagged as implemented.
     */
    public static List<Species> getImplemented() {
        return new ArrayList<>(BY_ID.values());
    }
}
