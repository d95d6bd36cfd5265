// Stand-in for Cobblemon's com.cobblemon.mod.common.entity.pokemon.PokemonEntity: a Pokemon in the world; its species id is synched data.
package com.cobblemon.mod.common.entity.pokemon;

import com.cobblemon.mod.common.pokemon.Pokemon;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

public class PokemonEntity extends PathfinderMob {
    private static final EntityDataAccessor<String> SPECIES =
            SynchedEntityData.defineId(PokemonEntity.class, EntityDataSerializers.STRING);

    private final Pokemon pokemon;

    public PokemonEntity(Level level, Pokemon pokemon, EntityType<? extends PokemonEntity> type) {
        super(type, level);
        this.pokemon = pokemon;
        getEntityData().set(SPECIES, pokemon.getSpecies().getResourceIdentifier().toString());
    }

    public static EntityDataAccessor<String> getSPECIES() {
        return SPECIES;
    }

    public Pokemon getPokemon() {
        return pokemon;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Only the species id is defined as synched data in this stub, while Cobblemon's entity
        // defines many more entries here.
        builder.define(SPECIES, "");
    }
}
