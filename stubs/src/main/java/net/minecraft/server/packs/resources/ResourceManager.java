// Stand-in for Minecraft's net.minecraft.server.packs.resources.ResourceManager: files of several packs, top pack winning.
package net.minecraft.server.packs.resources;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackResources;

public interface ResourceManager {
    Optional<Resource> getResource(ResourceLocation id);

    /** Files under {@code path} whose id passes the filter, the top pack's copy of each. */
    Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter);

    Set<String> getNamespaces();

    Stream<PackResources> listPacks();
}
