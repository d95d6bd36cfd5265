// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.parameters.LootContextParamSets: the vanilla kinds of loot rolls.
package net.minecraft.world.level.storage.loot.parameters;

import java.util.Set;

import static net.minecraft.world.level.storage.loot.parameters.LootContextParams.*;

/**
 * Only some vanilla sets are defined here; vanilla also has others, such as the ones for
 * advancement rewards and piglin bartering.
 */
public final class LootContextParamSets {
    public static final LootContextParamSet EMPTY = new LootContextParamSet(Set.of(), Set.of());
    public static final LootContextParamSet CHEST = new LootContextParamSet(Set.of(ORIGIN), Set.of(THIS_ENTITY));
    public static final LootContextParamSet COMMAND = new LootContextParamSet(Set.of(ORIGIN), Set.of(THIS_ENTITY));
    public static final LootContextParamSet GIFT = new LootContextParamSet(Set.of(ORIGIN, THIS_ENTITY), Set.of());
    public static final LootContextParamSet FISHING = new LootContextParamSet(Set.of(ORIGIN, TOOL), Set.of(THIS_ENTITY));
    public static final LootContextParamSet ENTITY = new LootContextParamSet(Set.of(THIS_ENTITY, ORIGIN, DAMAGE_SOURCE),
            Set.of(ATTACKING_ENTITY, DIRECT_ATTACKING_ENTITY, LAST_DAMAGE_PLAYER));
    public static final LootContextParamSet BLOCK = new LootContextParamSet(Set.of(BLOCK_STATE, ORIGIN, TOOL),
            Set.of(THIS_ENTITY, BLOCK_ENTITY, EXPLOSION_RADIUS));
    public static final LootContextParamSet ALL_PARAMS = new LootContextParamSet(Set.of(),
            Set.of(THIS_ENTITY, LAST_DAMAGE_PLAYER, DAMAGE_SOURCE, ATTACKING_ENTITY, DIRECT_ATTACKING_ENTITY, ORIGIN,
                    BLOCK_STATE, BLOCK_ENTITY, TOOL, EXPLOSION_RADIUS));

    private LootContextParamSets() {}
}
