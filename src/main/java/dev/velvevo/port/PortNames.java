package dev.velvevo.port;

import dev.velvevo.compat.Compat;
import dev.velvevo.compat.mekanism.MekanismCompat;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/** Display names of port resources: fluids, chemicals and resource tags. Unknown ids show as typed. */
public final class PortNames {

    private PortNames() {}

    /** A fluid id's name through its fluid type key, e.g. "fluid_type.minecraft.water". */
    public static Component fluid(String id) {
        ResourceLocation rl = ResourceLocation.tryParse(id);
        if (rl == null || !BuiltInRegistries.FLUID.containsKey(rl)) return Component.literal(id);
        return BuiltInRegistries.FLUID.get(rl).getFluidType().getDescription();
    }

    /** A chemical id's name from Mekanism; the id itself without Mekanism. */
    public static Component chemical(String id) {
        Component name = Compat.mekanism() ? MekanismCompat.chemicalName(id) : null;
        return name != null ? name : Component.literal(id);
    }

    /** A resource tag, shown with its # prefix. */
    public static Component tag(String tag) {
        return Component.literal("#" + tag);
    }
}
