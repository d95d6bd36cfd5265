// Stand-in for Cobblemon's com.cobblemon.mod.common.api.battles.model.actor.ActorType: who stands behind a battle side.
package com.cobblemon.mod.common.api.battles.model.actor;

public enum ActorType {
    PLAYER,
    WILD,
    NPC
}
