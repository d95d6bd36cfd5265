// Stand-in for Cobblemon's com.cobblemon.mod.common.CobblemonEntities.
package com.cobblemon.mod.common;

public class CobblemonEntities {
}
