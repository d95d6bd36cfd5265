// Stand-in for Cobblemon's com.cobblemon.mod.common.api.types.ElementalType.
package com.cobblemon.mod.common.api.types;

public class ElementalType {
}
