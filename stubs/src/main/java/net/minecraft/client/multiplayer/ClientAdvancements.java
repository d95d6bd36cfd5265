// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientAdvancements: the advancement tree the client knows.
package net.minecraft.client.multiplayer;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementNode;
import net.minecraft.advancements.AdvancementTree;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

public class ClientAdvancements {
    private final AdvancementTree tree;

    /**
     * Takes a ready tree; Minecraft's builds one from server packets.
     */
    public ClientAdvancements(AdvancementTree tree) {
        this.tree = tree;
    }

    public AdvancementTree getTree() {
        return tree;
    }

    @Nullable
    public AdvancementHolder get(ResourceLocation id) {
        AdvancementNode node = tree.get(id);
        return node == null ? null : node.holder();
    }
}
