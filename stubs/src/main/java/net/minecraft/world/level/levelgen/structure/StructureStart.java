// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.StructureStart: a placed structure (this world generates none).
package net.minecraft.world.level.levelgen.structure;

import org.jetbrains.annotations.Nullable;

public class StructureStart {
    public static final StructureStart INVALID_START = new StructureStart(null);

    @Nullable
    private final Structure structure;

    public StructureStart(@Nullable Structure structure) {
        this.structure = structure;
    }

    @Nullable
    public Structure getStructure() {
        return structure;
    }

    /**
     * Validity rests on a non-null structure here, where Minecraft tests whether the start has any
     * pieces.
     */
    public boolean isValid() {
        return structure != null;
    }
}
