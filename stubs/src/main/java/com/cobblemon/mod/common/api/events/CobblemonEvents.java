// Stand-in for Cobblemon's com.cobblemon.mod.common.api.events.CobblemonEvents.
package com.cobblemon.mod.common.api.events;

public class CobblemonEvents {
}
