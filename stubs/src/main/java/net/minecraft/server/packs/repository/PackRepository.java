// Stand-in for Minecraft's net.minecraft.server.packs.repository.PackRepository: the available packs (built-in "vanilla" class-path pack plus added ones) and the selected, ordered subset.
package net.minecraft.server.packs.repository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.ClasspathPackResources;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackSelectionConfig;
import net.minecraft.server.packs.PackType;
import org.jetbrains.annotations.Nullable;

public class PackRepository {
    private final PackType type;
    private final Map<String, Pack> available = new LinkedHashMap<>();
    private final List<Pack> selected = new ArrayList<>();

    /** A repository with the built-in "vanilla" pack: the class path's data/ (or assets/) folders. */
    public PackRepository(PackType type) {
        this.type = type;
        PackLocationInfo info = new PackLocationInfo("vanilla", Component.literal("Default"), PackSource.BUILT_IN, Optional.empty());
        ClasspathPackResources res = new ClasspathPackResources("vanilla");
        addPack(new Pack(info, new Pack.ResourcesSupplier() {
            @Override public PackResources openPrimary(PackLocationInfo location) { return res; }

            @Override public PackResources openFull(PackLocationInfo location, Pack.Metadata metadata) { return res; }
        }, new Pack.Metadata(info.title()), new PackSelectionConfig(true, Pack.Position.BOTTOM, false)));
    }

    public PackType getPackType() { return type; }

    /** Adds (or replaces) an available pack, e.g. from AddPackFindersEvent; a required pack is selected at once. */
    public void addPack(Pack pack) {
        available.put(pack.getId(), pack);
        selected.removeIf(p -> p.getId().equals(pack.getId()));
        if (pack.isRequired()) {
            selected.add(pack);
            sortSelected();
        }
    }

    /** Drops selected packs that are no longer available (packs are kept; their files are read on open). */
    public void reload() {
        selected.removeIf(p -> available.get(p.getId()) != p);
    }

    public Collection<String> getAvailableIds() { return List.copyOf(available.keySet()); }

    public Collection<Pack> getAvailablePacks() { return List.copyOf(available.values()); }

    public Collection<String> getSelectedIds() { return selected.stream().map(Pack::getId).toList(); }

    public Collection<Pack> getSelectedPacks() { return List.copyOf(selected); }

    public boolean isAvailable(String id) { return available.containsKey(id); }

    @Nullable
    public Pack getPack(String id) { return available.get(id); }

    /** Selects these packs (unknown ids ignored) plus every required one; bottom packs first, then the given order. */
    public void setSelected(Collection<String> ids) {
        selected.clear();
        for (String id : ids) {
            Pack p = available.get(id);
            if (p != null && !selected.contains(p)) selected.add(p);
        }
        for (Pack p : available.values()) if (p.isRequired() && !selected.contains(p)) selected.add(p);
        sortSelected();
    }

    public boolean addPack(String id) {
        Pack p = available.get(id);
        if (p == null || selected.contains(p)) return false;
        selected.add(p);
        sortSelected();
        return true;
    }

    public boolean removePack(String id) {
        return selected.removeIf(p -> p.getId().equals(id) && !p.isRequired());
    }

    private void sortSelected() {
        List<Pack> bottom = new ArrayList<>(), top = new ArrayList<>();
        for (Pack p : selected) (p.getDefaultPosition() == Pack.Position.BOTTOM ? bottom : top).add(p);
        selected.clear();
        selected.addAll(bottom);
        selected.addAll(top);
    }

    /** Opens the selected packs, bottom first. */
    public List<PackResources> openAllSelected() {
        return selected.stream().map(Pack::open).toList();
    }
}
