// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundUpdateRecipesPacket: the full recipe list for clients.
package net.minecraft.network.protocol.game;

import java.util.Collection;
import java.util.List;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.item.crafting.RecipeHolder;

public record ClientboundUpdateRecipesPacket(List<RecipeHolder<?>> recipes) implements Packet<ClientGamePacketListener> {
    public ClientboundUpdateRecipesPacket(Collection<RecipeHolder<?>> recipes) {
        this(List.copyOf(recipes));
    }

    public List<RecipeHolder<?>> getRecipes() { return recipes; }
}
