// Stand-in for NeoForge's net.neoforged.neoforge.items.VanillaInventoryCodeHooks: hopper/dropper inventory lookups (target of a mod mixin).
package net.neoforged.neoforge.items;

import com.mojang.datafixers.util.Pair;
import java.util.Optional;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;

public class VanillaInventoryCodeHooks {
    /** The item handler at a point: none in the stand-in (no block offers an item handler capability). */
    public static Optional<Pair<IItemHandler, Object>> getItemHandlerAt(Level level, double x, double y, double z,
                                                                         @Nullable Direction side) {
        return Optional.empty();
    }
}
