// Stand-in for Minecraft's net.minecraft.advancements.AdvancementNode: an advancement's place in the tree.
package net.minecraft.advancements;

import java.util.ArrayList;
import java.util.List;
import org.jetbrains.annotations.Nullable;

public class AdvancementNode {
    private final AdvancementHolder holder;
    @Nullable private final AdvancementNode parent;
    private final List<AdvancementNode> children = new ArrayList<>();

    public AdvancementNode(AdvancementHolder holder, @Nullable AdvancementNode parent) {
        this.holder = holder;
        this.parent = parent;
    }

    public AdvancementHolder holder() { return holder; }

    public Advancement advancement() { return holder.value(); }

    @Nullable
    public AdvancementNode parent() { return parent; }

    public AdvancementNode root() { return parent == null ? this : parent.root(); }

    public Iterable<AdvancementNode> children() { return children; }

    void addChild(AdvancementNode child) { children.add(child); }
}
