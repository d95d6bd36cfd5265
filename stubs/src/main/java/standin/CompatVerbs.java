// Stand-in host: the console verbs for what a player does in the other mods — Cobblemon (catch, see, battle, evolve, level up, spawn) and Curios (put the held item into a curio slot) — posting those mods' events.
package standin;

import java.util.List;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.CobblemonEntities;
import com.cobblemon.mod.common.api.battles.model.actor.ActorType;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.api.events.CobblemonEvents;
import com.cobblemon.mod.common.api.events.battles.BattleVictoryEvent;
import com.cobblemon.mod.common.api.events.entity.SpawnEvent;
import com.cobblemon.mod.common.api.events.pokemon.LevelUpEvent;
import com.cobblemon.mod.common.api.events.pokemon.PokemonCapturedEvent;
import com.cobblemon.mod.common.api.events.pokemon.PokemonSeenEvent;
import com.cobblemon.mod.common.api.events.pokemon.evolution.EvolutionCompleteEvent;
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.Species;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.TriState;
import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.event.CurioCanEquipEvent;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

final class CompatVerbs {

    private CompatVerbs() {
    }

    private static void needs(String mod) {
        if (!ModList.get().isLoaded(mod)) throw new IllegalStateException(mod + " is not installed (start with --mods " + mod + ")");
    }

    /**
     * {@code pokemon <catch|see|defeat|evolve|level|spawn> <species> [level] [shiny]}: the player catches a wild
     * Pokemon (it joins the party, else the PC), sees one, wins a battle against a wild one, has one of the party
     * evolve into the species or level up to the level; spawn lets Cobblemon's spawner place a wild one beside the player.
     */
    static void pokemon(ServerPlayer player, String[] a) {
        needs("cobblemon");
        if (a.length < 3) throw new IllegalArgumentException("pokemon <catch|see|defeat|evolve|level|spawn> <species> [level] [shiny]");
        ResourceLocation id = a[2].contains(":") ? ResourceLocation.parse(a[2]) : ResourceLocation.fromNamespaceAndPath("cobblemon", a[2]);
        Species species = PokemonSpecies.getByIdentifier(id);
        if (species == null) throw new IllegalArgumentException("Unknown species " + id);
        Pokemon p = new Pokemon();
        p.setSpecies(species);
        p.setLevel(a.length > 3 ? Integer.parseInt(a[3]) : 5);
        p.initialize();
        if (a.length > 4) p.setShiny(Boolean.parseBoolean(a[4]) || a[4].equals("shiny"));
        switch (a[1]) {
            case "catch" -> {
                // No ball or battle is involved, unlike a real capture: the new Pokemon goes
                // straight into storage and the captured event is emitted by hand.
                own(player, p);
                CobblemonEvents.POKEMON_CAPTURED.emit(new PokemonCapturedEvent(p, player));
            }
            case "see" -> CobblemonEvents.POKEMON_SEEN.emit(new PokemonSeenEvent(player.getUUID(), p));
            // A victory event is built around a wild side of one Pokemon while no battle is
            // running, so only BATTLE_VICTORY listeners see anything happen.
            case "defeat" -> CobblemonEvents.BATTLE_VICTORY.emit(new BattleVictoryEvent(
                    List.of(new BattleActor(ActorType.PLAYER, List.of(player.getUUID()), List.of())),
                    List.of(new BattleActor(ActorType.WILD, List.of(), List.of(new BattlePokemon(p)))), false));
            case "evolve" -> {
                own(player, p);
                // No evolution takes place: a fresh Pokemon already of the target species is
                // stored, and EVOLUTION_COMPLETE is emitted for it.
                CobblemonEvents.EVOLUTION_COMPLETE.emit(new EvolutionCompleteEvent(p));
            }
            case "level" -> {
                own(player, p);
                CobblemonEvents.LEVEL_UP_EVENT.emit(new LevelUpEvent(p, p.getLevel()));
            }
            case "spawn" -> {
                PokemonEntity e = new PokemonEntity(player.level(), p, CobblemonEntities.POKEMON);
                e.moveTo(player.getX() + 2, player.getY(), player.getZ(), 0, 0);
                SpawnEvent<Entity> event = new SpawnEvent<>(e);
                CobblemonEvents.ENTITY_SPAWN.emit(event);
                if (!event.isCanceled()) player.level().addFreshEntity(e);
                Host.out().println("[pokemon] " + id + (event.isCanceled() ? " did not spawn" : " spawned, entity " + e.getId()));
                return;
            }
            default -> throw new IllegalArgumentException("Unknown pokemon action " + a[1]);
        }
        Host.out().println("[pokemon] " + a[1] + " " + p);
    }

    private static void own(ServerPlayer player, Pokemon p) {
        if (!Cobblemon.INSTANCE.getStorage().getParty(player).add(p)) Cobblemon.INSTANCE.getStorage().getPC(player).add(p);
    }

    /** {@code curio <slot type>}: puts the held item into the first free curio slot of that type, if Curios lets it. */
    static void curio(ServerPlayer player, String type) {
        needs("curios");
        ICurioStacksHandler slots = CuriosApi.getCuriosInventory(player).orElseThrow().getCurios().get(type);
        if (slots == null) throw new IllegalArgumentException("No curio slot type " + type);
        ItemStack held = player.getMainHandItem();
        if (held.isEmpty()) throw new IllegalArgumentException("Nothing in hand");
        String item = BuiltInRegistries.ITEM.getKey(held.getItem()).toString();
        CurioCanEquipEvent event = NeoForge.EVENT_BUS.post(new CurioCanEquipEvent(player, held));
        // Only FALSE refuses, so DEFAULT and TRUE both let the item in, and the slot checks that
        // Curios itself applies after the event are not made.
        if (event.getEquipResult() == TriState.FALSE) {
            Host.out().println("[curio] " + item + " can't go in " + type);
            return;
        }
        IDynamicStackHandler stacks = slots.getStacks();
        for (int i = 0; i < stacks.getSlots(); i++) {
            if (!stacks.getStackInSlot(i).isEmpty()) continue;
            stacks.setStackInSlot(i, held.split(1));
            player.setItemInHand(InteractionHand.MAIN_HAND, held);
            Host.out().println("[curio] " + item + " in " + type + " " + i);
            return;
        }
        Host.out().println("[curio] no free " + type + " slot");
    }
}
