// Stand-in for Cobblemon's com.cobblemon.mod.common.api.events.battles.BattleVictoryEvent: a battle ended with winners and losers.
package com.cobblemon.mod.common.api.events.battles;

import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;

import java.util.List;

/**
 * Holds no battle, unlike Cobblemon's event, which also carries the battle that ended.
 */
public class BattleVictoryEvent {
    private final List<BattleActor> winners;
    private final List<BattleActor> losers;
    private final boolean wasWildCapture;

    public BattleVictoryEvent(List<BattleActor> winners, List<BattleActor> losers, boolean wasWildCapture) {
        this.winners = winners;
        this.losers = losers;
        this.wasWildCapture = wasWildCapture;
    }

    public List<BattleActor> getWinners() {
        return winners;
    }

    public List<BattleActor> getLosers() {
        return losers;
    }

    public boolean getWasWildCapture() {
        return wasWildCapture;
    }
}
