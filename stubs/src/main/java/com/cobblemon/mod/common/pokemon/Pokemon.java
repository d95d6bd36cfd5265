// Stand-in for Cobblemon's com.cobblemon.mod.common.pokemon.Pokemon: one Pokemon (species, level, shininess, owner).
package com.cobblemon.mod.common.pokemon;

import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.api.types.ElementalType;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.jetbrains.annotations.Nullable;

public class Pokemon {
    /** Chance of 1 in this many that initialize() makes the Pokemon shiny. */
    private static final int SHINY_RATE = 8192;

    private Species species = PokemonSpecies.getImplemented().getFirst();
    private int level = 1;
    private boolean shiny;
    @Nullable private UUID ownerUUID;

    public Species getSpecies() {
        return species;
    }

    public void setSpecies(Species species) {
        this.species = species;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public boolean getShiny() {
        return shiny;
    }

    public void setShiny(boolean shiny) {
        this.shiny = shiny;
    }

    public Iterable<ElementalType> getTypes() {
        return List.copyOf(species.getTypes());
    }

    /** Rolls the random parts of a fresh Pokemon (here: shininess). */
    public void initialize() {
        shiny = ThreadLocalRandom.current().nextInt(SHINY_RATE) == 0;
    }

    /** Set by the party/PC store the Pokemon is added to. */
    public void setOwnerUUID(@Nullable UUID ownerUUID) {
        this.ownerUUID = ownerUUID;
    }

    /** The owner if the Pokemon belongs to a player who is online, else null. */
    @Nullable
    public ServerPlayer getOwnerPlayer() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        return ownerUUID == null || server == null ? null : server.getPlayerList().getPlayer(ownerUUID);
    }

    @Override
    public String toString() {
        return species + " lv" + level + (shiny ? " shiny" : "");
    }
}
