package dev.velvevo.client.npc;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.velvevo.Velvevo;
import dev.velvevo.compat.Compat;
import dev.velvevo.compat.cobblemon.CobblemonClient;
import dev.velvevo.npc.NpcEntity;
import dev.velvevo.quest.npc.NpcDef;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidArmorModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Draws a quest NPC. Real-player NPCs get a player model with the wanted skin.
 * Entity NPCs are backed by a real entity of the configured type (via {@code modelFor}),
 * which renders with its actual geometry, skin and animation.
 */
public class NpcRenderer extends EntityRenderer<NpcEntity> {

    /** Cached per-NPC non-player model — recreated only when the configured type changes. */
    private record Model(ResourceLocation type,
                         Entity entity) {
    }

    /**
     * Weak keys let cached model entities go once their NPC entity is unreachable.
     */
    private final Map<NpcEntity, Model> models = new WeakHashMap<>();
    /** Last tickCount we stepped an NPC model's walk animation, so we advance it once per tick only. */
    private final Map<NpcEntity, Integer> animTicks = new WeakHashMap<>();

    // One player renderer per arm width (wide / slim).
    private final PlayerLike playerWide;
    private final PlayerLike playerSlim;

    public NpcRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        // One renderer instance serves every NPC, so render sets the radius on every call.
        this.shadowRadius = 0.0f;
        this.playerWide = new PlayerLike(ctx, false);
        this.playerSlim = new PlayerLike(ctx, true);
    }

    @Override
    public boolean shouldRender(NpcEntity npc, Frustum frustum,
            double camX, double camY, double camZ) {
        // Hidden NPCs stay in the world but aren't drawn.
        return Velvevo.clientHooks.npcVisible(npc) && super.shouldRender(npc, frustum, camX, camY, camZ);
    }

    /** The model entity backing this NPC, or {@code null} if none could be created. */
    @Nullable
    private Entity modelFor(NpcEntity npc) {
        var type = npc.model();
        Model m = models.get(npc);
        // A cache hit only when the configured type is unchanged. A new type replaces the entry.
        if (m != null && m.type().equals(type)) {
            return m.entity();
        }
        // "pokemon/<species>" → the Cobblemon model entity for that species.
        if (type.getPath().startsWith("pokemon/") && Compat.cobblemon()) {
            var e = CobblemonClient.modelEntity(npc.level(),
                    type.getNamespace() + ":" + type.getPath().substring("pokemon/".length()));
            // Failures are not cached, so creation is retried every frame until it succeeds.
            if (e != null) {
                models.put(npc, new Model(type, e));
            }
            return e;
        }
        // Unknown type ids, and types whose creation throws, both end as null.
        Entity e = BuiltInRegistries.ENTITY_TYPE.getOptional(type)
                .map(t -> {
                    try {
                        return t.create(npc.level());
                    } catch (Exception ex) {
                        return null;
                    }
                })
                .orElse(null);
        if (e != null) {
            models.put(npc, new Model(type, e));
        }
        return e;
    }

    @Override
    public void render(NpcEntity npc, float yaw, float partialTick, PoseStack pose,
            MultiBufferSource buffers, int light) {
        if (NpcDef.PLAYER_MODEL.equals(npc.model())) {
            // Pick the arm width from the skin (Steve until it loads), then use the renderer
            // whose model was baked with that width.
            boolean slim = NpcSkins.get(npc.skin()).model() == PlayerSkin.Model.SLIM;
            // The shadow is read from this renderer, not from the delegate, so it is sized here to
            // match the delegate's 0.5.
            shadowRadius = 0.5f * npc.npcScale();
            (slim ? playerSlim : playerWide).render(npc, yaw, partialTick, pose, buffers, light);
            // Returns before super.render because the delegate draws its own nameplate, which
            // avoids a second one.
            return;
        }
        shadowRadius = 0.0f;

        Entity model = modelFor(npc);
        if (model != null) {
            model.setPos(npc.getX(), npc.getY(), npc.getZ());
            // Sync the interpolation baselines too, so the model doesn't lerp from a stale position.
            model.xo = npc.xo;
            model.yo = npc.yo;
            model.zo = npc.zo;
            model.setYRot(npc.getYRot());
            model.yRotO = npc.yRotO;
            model.setXRot(npc.getXRot());
            model.xRotO = npc.xRotO;
            // Live age so time-dependent idle animations run.
            model.tickCount = npc.tickCount;
            if (model instanceof LivingEntity living) {
                living.yBodyRot = npc.yBodyRot;
                living.yBodyRotO = npc.yBodyRotO;
                living.yHeadRot = npc.yHeadRot;
                living.yHeadRotO = npc.yHeadRotO;
                // Mirror the NPC's gear onto the model.
                for (var slot : EquipmentSlot.values()) {
                    if (slot.getType() == EquipmentSlot.Type.ANIMAL_ARMOR) {
                        continue;
                    }
                    ItemStack want = npc.getItemBySlot(slot);
                    // Copies only on change, which avoids a per-frame allocation and keeps the
                    // model from sharing the NPC's stack.
                    if (!ItemStack.matches(living.getItemBySlot(slot), want)) {
                        living.setItemSlot(slot, want.copy());
                    }
                }
            }
            // Mirror baby/adult onto the model.
            if (model instanceof Mob mob && mob.isBaby() != npc.isBaby()) {
                mob.setBaby(npc.isBaby());
            }
            // Mirror the NPC's own attack/swing onto the model.
            if (model instanceof LivingEntity al) {
                al.swinging = npc.swinging;
                al.attackAnim = npc.attackAnim;
                al.oAttackAnim = npc.oAttackAnim;
                // Vanilla models only advance their walk swing via WalkAnimationState, so drive it
                // from the NPC's own movement.
                Integer last = animTicks.put(npc, npc.tickCount);
                if (last == null || last != npc.tickCount) { // step once per tick, not per frame
                    // Horizontal blocks per tick, scaled by 4 and capped at 1. Moving 0.1 per tick
                    // gives 0.4.
                    float speed = (float) Mth.length(npc.getX() - npc.xo, 0, npc.getZ() - npc.zo);
                    al.walkAnimation.update(Math.min(speed * 4.0f, 1.0f), 0.4f);
                }
            }
            float s = npc.npcScale();
            // The pose is already at the NPC's position, so the model is drawn at 0,0,0 and scaled
            // about the NPC's feet.
            pose.pushPose();
            pose.scale(s, s, s);
            PoseStack.Pose base = pose.last();
            try {
                Minecraft.getInstance().getEntityRenderDispatcher()
                        .render(model, 0, 0, 0, yaw, partialTick, pose, buffers, light);
            } catch (Exception ignored) {
                // entity that fails to render — skip drawing, keep its nameplate
            } finally {
                // Pops sit in finally, unwinding any poses a throwing model left pushed, so the
                // pose stack cannot be left unbalanced.
                while (pose.last() != base) {
                    pose.popPose();
                }
                pose.popPose();
            }
        }
        // Reached even when no model could be created, so the nameplate still shows.
        super.render(npc, yaw, partialTick, pose, buffers, light);
    }

    /** Player model set to the NPC's skin, for real-player NPCs. */
    private static final class PlayerLike extends HumanoidMobRenderer<NpcEntity, PlayerModel<NpcEntity>> {
        PlayerLike(EntityRendererProvider.Context ctx, boolean slim) {
            super(ctx, new PlayerModel<>(
                    ctx.bakeLayer(slim ? ModelLayers.PLAYER_SLIM : ModelLayers.PLAYER), slim), 0.5f);
            // Draw worn armour on the model like real players get.
            addLayer(new HumanoidArmorLayer<>(this,
                    new HumanoidArmorModel<>(ctx.bakeLayer(
                            slim ? ModelLayers.PLAYER_SLIM_INNER_ARMOR : ModelLayers.PLAYER_INNER_ARMOR)),
                    new HumanoidArmorModel<>(ctx.bakeLayer(
                            slim ? ModelLayers.PLAYER_SLIM_OUTER_ARMOR : ModelLayers.PLAYER_OUTER_ARMOR)),
                    ctx.getModelManager()));
        }

        @Override
        public void render(NpcEntity npc, float yaw, float partialTick, PoseStack pose,
                MultiBufferSource buffers, int light) {
            // Hold-item arm pose when a hand has an item, so it reads as in-hand.
            ItemStack main = npc.getMainHandItem();
            ItemStack off = npc.getOffhandItem();
            // Set before every draw because this model is shared by all NPCs using this arm width.
            this.model.rightArmPose = main.isEmpty()
                    ? HumanoidModel.ArmPose.EMPTY
                    : HumanoidModel.ArmPose.ITEM;
            this.model.leftArmPose = off.isEmpty()
                    ? HumanoidModel.ArmPose.EMPTY
                    : HumanoidModel.ArmPose.ITEM;
            super.render(npc, yaw, partialTick, pose, buffers, light);
        }

        @Override
        protected void scale(NpcEntity npc, PoseStack pose, float partialTick) {
            // Vanilla player scale, times the NPC's own scale.
            float s = 0.9375f * npc.npcScale();
            pose.scale(s, s, s);
        }

        @Override
        protected void renderNameTag(NpcEntity npc, Component name,
                PoseStack pose, MultiBufferSource buffers, int light, float partialTick) {
            if (npc.isAway()) {
                // Mark away NPCs on their nameplate.
                name = name.copy().append(Component.translatable("velvevo.npc.away_tag")
                        .withStyle(ChatFormatting.GRAY));
            }
            super.renderNameTag(npc, name, pose, buffers, light, partialTick);
        }

        @Override
        public ResourceLocation getTextureLocation(NpcEntity npc) {
            return NpcSkins.get(npc.skin()).texture();
        }
    }

    @Override
    protected void renderNameTag(NpcEntity npc, Component name, PoseStack pose,
            MultiBufferSource buffers, int light, float partialTick) {
        // Same away tag as the player path, for NPCs drawn through the model entity.
        if (npc.isAway()) {
            name = name.copy().append(Component.translatable("velvevo.npc.away_tag")
                    .withStyle(ChatFormatting.GRAY));
        }
        super.renderNameTag(npc, name, pose, buffers, light, partialTick);
    }

    @Override
    public ResourceLocation getTextureLocation(NpcEntity npc) {
        return ResourceLocation.withDefaultNamespace("textures/entity/villager/villager.png");
    }
}
