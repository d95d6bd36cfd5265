package dev.velvevo.quest.task;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.velvevo.quest.Ids;

import java.util.List;
import java.util.Optional;

/**
 * A Pokémon task. The action selects what to count, and {@code filter}
 * narrows it: empty matches any Pokémon, otherwise the species id or
 * {@code type:<name>} (e.g. type:fire). {@code shiny} only counts shinies.
 */
public record PokemonTask(String id, String action, String filter, long count, boolean shiny) implements Task {

    public static final String CATCH = "catch";
    public static final String DEFEAT = "defeat";
    public static final String EVOLVE = "evolve";
    public static final String LEVEL = "level";
    public static final String SEE = "see";

    /**
     * The codec below keeps any action string as given and does not check it against this list.
     */
    public static final List<String> ACTIONS = List.of(CATCH, DEFEAT, EVOLVE, LEVEL, SEE);

    public static final MapCodec<PokemonTask> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.STRING.optionalFieldOf("id").forGetter(t -> Optional.of(t.id())),
            Codec.STRING.optionalFieldOf("action", CATCH).forGetter(PokemonTask::action),
            Codec.STRING.optionalFieldOf("target", "").forGetter(PokemonTask::filter),
            Codec.LONG.optionalFieldOf("count", 1L).forGetter(PokemonTask::count),
            Codec.BOOL.optionalFieldOf("shiny", false).forGetter(PokemonTask::shiny)
    ).apply(i, (id, action, target, count, shiny) ->
            new PokemonTask(id.orElseGet(Ids::random), action, target, Math.max(1, count), shiny)));

    @Override public Type type() { return Type.POKEMON; }
    @Override public long target() { return count; }

    /** Whether a Pokémon with this species/types/shininess counts toward the task. */
    public boolean matches(String species, List<String> types, boolean isShiny) {
        // The shiny rule is checked first, so a non-shiny never matches, even with a blank filter.
        if (shiny && !isShiny) return false;
        if (filter.isBlank()) return true;
        // The part after type: must equal an entry in types exactly, so type:fire needs fire and
        // case matters.
        if (filter.startsWith("type:")) return types.contains(filter.substring("type:".length()));
        // Any other filter must equal the species id exactly.
        return filter.equals(species);
    }
}
