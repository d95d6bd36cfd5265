// Stand-in for Cobblemon's com.cobblemon.mod.common.api.battles.model.actor.ActorType.
package com.cobblemon.mod.common.api.battles.model.actor;

public class ActorType {
}
