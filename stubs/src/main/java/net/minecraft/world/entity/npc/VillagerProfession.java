// Stand-in for Minecraft's net.minecraft.world.entity.npc.VillagerProfession: a profession and the job site it works at.
package net.minecraft.world.entity.npc;

import java.util.function.Predicate;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;

/**
 * Carries only the name and the two job-site tests, while the game's record also holds requested
 * items, secondary work blocks and a work sound.
 */
public record VillagerProfession(String name, Predicate<Holder<PoiType>> heldJobSite,
                                 Predicate<Holder<PoiType>> acquirableJobSite) {
    /**
     * Any point of interest in the minecraft namespace other than home counts here, whereas the
     * game tests the acquirable-job-site tag instead.
     */
    public static final Predicate<Holder<PoiType>> ALL_ACQUIRABLE_JOBS = h -> h.unwrapKey()
            .map(k -> k.location().getNamespace().equals("minecraft") && !k.location().getPath().equals("home"))
            .orElse(false);

    public static final VillagerProfession NONE = register("none", h -> false, ALL_ACQUIRABLE_JOBS);
    public static final VillagerProfession ARMORER = register("armorer", PoiTypes.ARMORER);
    public static final VillagerProfession BUTCHER = register("butcher", PoiTypes.BUTCHER);
    public static final VillagerProfession CARTOGRAPHER = register("cartographer", PoiTypes.CARTOGRAPHER);
    public static final VillagerProfession CLERIC = register("cleric", PoiTypes.CLERIC);
    public static final VillagerProfession FARMER = register("farmer", PoiTypes.FARMER);
    public static final VillagerProfession FISHERMAN = register("fisherman", PoiTypes.FISHERMAN);
    public static final VillagerProfession FLETCHER = register("fletcher", PoiTypes.FLETCHER);
    public static final VillagerProfession LEATHERWORKER = register("leatherworker", PoiTypes.LEATHERWORKER);
    public static final VillagerProfession LIBRARIAN = register("librarian", PoiTypes.LIBRARIAN);
    public static final VillagerProfession MASON = register("mason", PoiTypes.MASON);
    public static final VillagerProfession NITWIT = register("nitwit", h -> false, h -> false);
    public static final VillagerProfession SHEPHERD = register("shepherd", PoiTypes.SHEPHERD);
    public static final VillagerProfession TOOLSMITH = register("toolsmith", PoiTypes.TOOLSMITH);
    public static final VillagerProfession WEAPONSMITH = register("weaponsmith", PoiTypes.WEAPONSMITH);

    private static VillagerProfession register(String name, ResourceKey<PoiType> jobSite) {
        Predicate<Holder<PoiType>> site = h -> h.is(jobSite);
        return register(name, site, site);
    }

    private static VillagerProfession register(String name, Predicate<Holder<PoiType>> held,
                                               Predicate<Holder<PoiType>> acquirable) {
        return Registry.register(BuiltInRegistries.VILLAGER_PROFESSION, ResourceLocation.withDefaultNamespace(name),
                new VillagerProfession(name, held, acquirable));
    }

    @Override
    public String toString() { return name; }
}
