// Stand-in for Cobblemon's com.cobblemon.mod.common.api.types.ElementalTypes: the eighteen Pokemon types by name.
package com.cobblemon.mod.common.api.types;

import java.util.LinkedHashMap;
import java.util.Map;

public class ElementalTypes {
    private static final Map<String, ElementalType> BY_NAME = new LinkedHashMap<>();

    static {
        for (String name : new String[] {"normal", "fire", "water", "grass", "electric", "ice", "fighting", "poison",
                "ground", "flying", "psychic", "bug", "rock", "ghost", "dragon", "dark", "steel", "fairy"}) {
            BY_NAME.put(name, new ElementalType(name));
        }
    }

    /** The type with this name, or null. */
    public static ElementalType get(String name) {
        return BY_NAME.get(name);
    }
}
