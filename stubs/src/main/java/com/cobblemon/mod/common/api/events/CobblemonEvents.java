// Stand-in for Cobblemon's com.cobblemon.mod.common.api.events.CobblemonEvents: the event streams the mod subscribes to.
package com.cobblemon.mod.common.api.events;

import com.cobblemon.mod.common.api.events.battles.BattleVictoryEvent;
import com.cobblemon.mod.common.api.events.entity.SpawnEvent;
import com.cobblemon.mod.common.api.events.pokemon.evolution.EvolutionCompleteEvent;
import com.cobblemon.mod.common.api.events.pokemon.LevelUpEvent;
import com.cobblemon.mod.common.api.events.pokemon.PokemonCapturedEvent;
import com.cobblemon.mod.common.api.events.pokemon.PokemonSeenEvent;
import com.cobblemon.mod.common.api.reactive.Observable;

import net.minecraft.world.entity.Entity;

/**
 * Only six event streams are declared in this stub, while Cobblemon's own CobblemonEvents declares
 * many more.
 */
public class CobblemonEvents {
    public static final Observable<PokemonCapturedEvent> POKEMON_CAPTURED = new Observable<>();
    public static final Observable<EvolutionCompleteEvent> EVOLUTION_COMPLETE = new Observable<>();
    public static final Observable<LevelUpEvent> LEVEL_UP_EVENT = new Observable<>();
    public static final Observable<PokemonSeenEvent> POKEMON_SEEN = new Observable<>();
    public static final Observable<BattleVictoryEvent> BATTLE_VICTORY = new Observable<>();
    public static final Observable<SpawnEvent<Entity>> ENTITY_SPAWN = new Observable<>();
}
