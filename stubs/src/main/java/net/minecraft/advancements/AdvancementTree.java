// Stand-in for Minecraft's net.minecraft.advancements.AdvancementTree: advancements linked to their parents (orphans dropped).
package net.minecraft.advancements;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import org.jetbrains.annotations.Nullable;

public class AdvancementTree {
    private final Map<ResourceLocation, AdvancementNode> nodes = new LinkedHashMap<>();

    /** Adds the advancements whose parents are known (or that have none); the rest are dropped. */
    public void addAll(Collection<AdvancementHolder> holders) {
        Map<ResourceLocation, AdvancementHolder> pending = new LinkedHashMap<>();
        for (AdvancementHolder h : holders) pending.put(h.id(), h);
        boolean progress = true;
        while (!pending.isEmpty() && progress) {
            progress = false;
            for (var it = pending.values().iterator(); it.hasNext(); ) {
                AdvancementHolder h = it.next();
                ResourceLocation parentId = h.value().parent().orElse(null);
                AdvancementNode parent = parentId == null ? null : nodes.get(parentId);
                if (parentId != null && parent == null) continue;
                AdvancementNode node = new AdvancementNode(h, parent);
                if (parent != null) parent.addChild(node);
                nodes.put(h.id(), node);
                it.remove();
                progress = true;
            }
        }
    }

    public void clear() { nodes.clear(); }

    @Nullable
    public AdvancementNode get(ResourceLocation id) { return nodes.get(id); }

    @Nullable
    public AdvancementNode get(AdvancementHolder holder) { return nodes.get(holder.id()); }

    public Collection<AdvancementNode> nodes() { return nodes.values(); }

    public List<AdvancementNode> roots() { return nodes.values().stream().filter(n -> n.parent() == null).toList(); }
}
