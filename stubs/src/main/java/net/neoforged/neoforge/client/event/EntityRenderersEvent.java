// Stand-in for NeoForge's net.neoforged.neoforge.client.event.EntityRenderersEvent: renderer registration (mod bus).
package net.neoforged.neoforge.client.event;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public abstract class EntityRenderersEvent extends Event implements IModBusEvent {
    public static class RegisterRenderers extends EntityRenderersEvent {
        private final Minecraft minecraft;

        public RegisterRenderers(Minecraft minecraft) {
            this.minecraft = minecraft;
        }

        public <T extends Entity> void registerEntityRenderer(EntityType<? extends T> entityType,
                                                              EntityRendererProvider<T> provider) {
            // The provider goes straight to this Minecraft's dispatcher, whereas NeoForge hands it
            // to the static EntityRenderers registry.
            minecraft.getEntityRenderDispatcher().register(entityType, provider);
        }

        public <T extends BlockEntity> void registerBlockEntityRenderer(BlockEntityType<? extends T> type,
                                                                       BlockEntityRendererProvider<T> provider) {
            minecraft.getBlockEntityRenderDispatcher().register(type, provider);
        }
    }
}
