/*
 * Reports whether each of four optional mods is loaded, asking the NeoForge mod list once per mod
 * and caching the answer, and maps Cobblemon species IDs to Velvevo rule identifiers.
 */
package dev.velvevo.compat;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.ModList;

import org.jetbrains.annotations.Nullable;

/**
 * Schalter für optionale Abhängigkeiten.
 */
public final class Compat {
    private Compat() {}

    /**
     * These are boxed so that null means the mod has not been checked yet. The first call stores
     * its result, so a false recorded while ModList.get() was still null stays for the rest of the
     * run.
     */
    private static Boolean mekanism, curios, create, cobblemon;

    public static boolean mekanism() {
        if (mekanism == null) mekanism = ModList.get() != null && ModList.get().isLoaded("mekanism");
        return mekanism;
    }

    public static boolean curios() {
        if (curios == null) curios = ModList.get() != null && ModList.get().isLoaded("curios");
        return curios;
    }

    public static boolean create() {
        if (create == null) create = ModList.get() != null && ModList.get().isLoaded("create");
        return create;
    }

    public static boolean cobblemon() {
        if (cobblemon == null) cobblemon = ModList.get() != null && ModList.get().isLoaded("cobblemon");
        return cobblemon;
    }

    /** Velvevo-Regel-Bezeichner für eine Spezies, z.B. cobblemon:pikachu → cobblemon:pokemon/pikachu; null bei ungültiger ID. */
    public static @Nullable ResourceLocation cobblemonRuleId(String species) {
        // tryParse gives null for text that cannot be parsed. A bare "pikachu" falls back to the
        // minecraft namespace, so it becomes minecraft:pokemon/pikachu.
        ResourceLocation rl = ResourceLocation.tryParse(species);
        return rl == null ? null : ResourceLocation.fromNamespaceAndPath(rl.getNamespace(), "pokemon/" + rl.getPath());
    }
}
