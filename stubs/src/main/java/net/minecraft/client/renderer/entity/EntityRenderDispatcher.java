// Stand-in for Minecraft's net.minecraft.client.renderer.entity.EntityRenderDispatcher: entity type -> renderer, built from the registered providers.
package net.minecraft.client.renderer.entity;

import java.util.HashMap;
import java.util.Map;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public class EntityRenderDispatcher {
    private final Minecraft minecraft;
    private final Map<EntityType<?>, EntityRendererProvider<?>> providers = new HashMap<>();
    private final Map<EntityType<?>, EntityRenderer<?>> renderers = new HashMap<>();

    public EntityRenderDispatcher(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** Records the provider for a type (EntityRenderersEvent.RegisterRenderers). */
    public <T extends Entity> void register(EntityType<? extends T> type, EntityRendererProvider<T> provider) {
        providers.put(type, provider);
        renderers.remove(type);
    }

    /** The renderer for the entity's type; types without a registered one get a plain renderer. */
    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> getRenderer(T entity) {
        // Built lazily; a type without a provider gets a placeholder renderer, where Minecraft's
        // dispatcher gives null.
        return (EntityRenderer<? super T>) renderers.computeIfAbsent(entity.getType(), type -> {
            EntityRendererProvider<?> p = providers.get(type);
            EntityRendererProvider.Context ctx = new EntityRendererProvider.Context(minecraft);
            return p != null ? p.create(ctx) : new EntityRenderer<Entity>(ctx) {
                @Override
                public ResourceLocation getTextureLocation(Entity e) {
                    return ResourceLocation.withDefaultNamespace("textures/misc/unknown.png");
                }
            };
        });
    }

    public <E extends Entity> void render(E entity, double x, double y, double z, float rotationYaw, float partialTick,
                                          PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        EntityRenderer<? super E> renderer = getRenderer(entity);
        // Only translates and renders; Minecraft's also adds the render offset and draws fire,
        // shadow and hitboxes.
        poseStack.pushPose();
        poseStack.translate(x, y, z);
        renderer.render(entity, rotationYaw, partialTick, poseStack, buffer, packedLight);
        poseStack.popPose();
    }
}
