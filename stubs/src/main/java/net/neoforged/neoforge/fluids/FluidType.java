// Stand-in for NeoForge's net.neoforged.neoforge.fluids.FluidType: shared properties of a fluid (here: its name).
package net.neoforged.neoforge.fluids;

import net.minecraft.network.chat.Component;

public class FluidType {
    private final String descriptionId;

    public FluidType(String descriptionId) {
        this.descriptionId = descriptionId;
    }

    public Component getDescription() {
        return Component.translatable(descriptionId);
    }
}
