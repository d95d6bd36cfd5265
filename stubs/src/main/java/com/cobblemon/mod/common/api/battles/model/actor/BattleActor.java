// Stand-in for Cobblemon's com.cobblemon.mod.common.api.battles.model.actor.BattleActor.
package com.cobblemon.mod.common.api.battles.model.actor;

public class BattleActor {
}
