// Stand-in for Cobblemon's com.cobblemon.mod.common.Cobblemon.
package com.cobblemon.mod.common;

public class Cobblemon {
}
