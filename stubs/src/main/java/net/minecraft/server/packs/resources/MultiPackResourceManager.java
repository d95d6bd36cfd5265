// Stand-in for Minecraft's net.minecraft.server.packs.resources.MultiPackResourceManager: a ResourceManager over a list of packs (later packs override earlier ones).
package net.minecraft.server.packs.resources;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;

/**
 * This stub applies no pack filter sections, whereas in Minecraft a higher pack's filter can hide
 * lower packs' files.
 */
public class MultiPackResourceManager implements ResourceManager, AutoCloseable {
    private final PackType type;
    private final List<PackResources> packs;

    public MultiPackResourceManager(PackType type, List<PackResources> packs) {
        this.type = type;
        this.packs = List.copyOf(packs);
    }

    @Override
    public Optional<Resource> getResource(ResourceLocation id) {
        for (int i = packs.size() - 1; i >= 0; i--) {
            IoSupplier<InputStream> s = packs.get(i).getResource(type, id);
            if (s != null) return Optional.of(new Resource(packs.get(i), s));
        }
        return Optional.empty();
    }

    @Override
    public Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Resource> out = new TreeMap<>();
        for (PackResources pack : packs)
            for (String ns : pack.getNamespaces(type))
                pack.listResources(type, ns, path, (id, s) -> {
                    if (filter.test(id)) out.put(id, new Resource(pack, s));
                });
        return out;
    }

    /** Every pack's copy of each file under {@code path}, bottom pack first (tags merge these). */
    public Map<ResourceLocation, List<Resource>> listResourceStacks(String path, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, List<Resource>> out = new TreeMap<>();
        for (PackResources pack : packs)
            for (String ns : pack.getNamespaces(type))
                pack.listResources(type, ns, path, (id, s) -> {
                    if (filter.test(id)) out.computeIfAbsent(id, k -> new ArrayList<>()).add(new Resource(pack, s));
                });
        return out;
    }

    @Override
    public Set<String> getNamespaces() {
        Set<String> out = new LinkedHashSet<>();
        for (PackResources p : packs) out.addAll(p.getNamespaces(type));
        return out;
    }

    @Override
    public Stream<PackResources> listPacks() { return packs.stream(); }

    @Override
    public void close() {
        packs.forEach(PackResources::close);
    }
}
