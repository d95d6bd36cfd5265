/*
 * Draws small posed entity previews for GUIs. render first tries the Cobblemon renderer for
 * "pokemon/" ids when that compat is present. Next it tries one shared NPC entity for the player
 * model or custom looks, then a cached instance of the registered entity type. As a last resort it
 * draws a spawn egg or name tag item. Instances are created against the current client level and
 * kept in static maps until clearCache. draw overrides an entity's rotations only while rendering
 * and then restores them, so cached instances can be redrawn every frame.
 */
package dev.velvevo.client.screen;

import dev.velvevo.compat.Compat;
import dev.velvevo.compat.cobblemon.CobblemonClient;
import dev.velvevo.npc.NpcEntity;
import dev.velvevo.quest.npc.NpcDef;
import dev.velvevo.registry.ModEntities;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SpawnEggItem;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Renders a live miniature of any entity. */
public final class EntityIcon {
    private EntityIcon() {}

    /**
     * Stores Optional.empty for ids that failed or aren't living entities, so they are not
     * recreated each frame.
     */
    private static final Map<ResourceLocation, Optional<LivingEntity>> CACHE = new HashMap<>();
    /**
     * One NPC entity reused for every NPC preview, reconfigured by preview() before each draw.
     */
    private static @Nullable NpcEntity preview;

    private static Optional<LivingEntity> entity(ResourceLocation id) {
        var level = Minecraft.getInstance().level;
        // With no level loaded nothing is created or cached; otherwise an entry stays bound to the
        // level present at its first lookup.
        if (level == null) return Optional.empty();
        return CACHE.computeIfAbsent(id, key -> {
            try {
                Entity e = BuiltInRegistries.ENTITY_TYPE.getOptional(key)
                        .map(t -> t.create(level)).orElse(null);
                return e instanceof LivingEntity le ? Optional.of(le) : Optional.empty();
            } catch (Exception ex) { return Optional.empty(); }
        });
    }

    /** @param spin extra yaw degrees added to the default pose. */
    public static void render(GuiGraphics g, ResourceLocation id, int cx, int cy, int size, float spin) {
        render(g, id, cx, cy, size, spin, null);
    }

    public static void render(GuiGraphics g, ResourceLocation id, int cx, int cy, int size, float spin,
            @Nullable NpcDef.Looks looks) {
        // Ids like "cobblemon:pokemon/pikachu" become species "cobblemon:pikachu"; if the
        // Cobblemon renderer returns false, rendering falls through to the generic paths.
        if (id.getPath().startsWith("pokemon/") && Compat.cobblemon()) {
            String species = id.getNamespace() + ":" + id.getPath().substring("pokemon/".length());
            if (CobblemonClient.render(g, species, cx - size / 2, cy - size / 2, size, spin))
                return;
        }
        // Explicit looks or the player model use the NPC entity, with default looks when none are
        // given.
        if (looks != null || NpcDef.PLAYER_MODEL.equals(id)) {
            NpcEntity npc = previewNpc();
            if (npc != null) {
                npc.preview(id, looks == null ? NpcDef.Looks.DEFAULT : looks);
                draw(g, npc, cx, cy, size, spin);
                return;
            }
        }
        var opt = entity(id);
        if (opt.isEmpty()) {
            // Entities that can't be built fall back to their spawn egg, or a name tag when the
            // type has no egg, drawn at most 16px.
            var egg = BuiltInRegistries.ENTITY_TYPE.getOptional(id).map(SpawnEggItem::byId).orElse(null);
            Ui.item(g, egg != null ? new ItemStack(egg) : new ItemStack(Items.NAME_TAG), cx, cy, Math.min(16, size));
            return;
        }
        draw(g, opt.get(), cx, cy, size, spin);
    }

    private static @Nullable NpcEntity previewNpc() {
        var level = Minecraft.getInstance().level;
        if (level == null) return null;
        // The preview is recreated after the client level changes, so it is never drawn against an
        // old level.
        if (preview == null || preview.level() != level)
            preview = ModEntities.NPC.get().create(level);
        return preview;
    }

    private static void draw(GuiGraphics g, LivingEntity e, int cx, int cy, int size, float spin) {
        // The age scale is floored at 0.01 to avoid dividing by zero. The fit uses the taller of
        // height and 1.25× width, e.g. size 32 with h 1.8 and w 0.6 gives 32 × 0.9 / 1.8 = 16.
        float age = Math.max(0.01f, e.getAgeScale());
        float h = e.getBbHeight() / age;    // baby mobs scale their pose — undo it for framing
        float w = e.getBbWidth() / age;
        // Fit by height or widened bounding-box width so tall and wide mobs don't clip.
        float scale = (float) size * 0.9f / Math.max(h, w * 1.25f);
        // A base yaw of 205 degrees sets the default facing, and spin is added to it.
        float yaw = 205f + spin; // turntable spin

        // The pose is turned 180° about Z for the GUI's downward y axis, then tilted by the -12°
        // camera rotation, which is also passed on separately.
        Quaternionf pose = new Quaternionf().rotateZ((float) Math.PI);
        Quaternionf cam = new Quaternionf().rotateX((float) Math.toRadians(-12));
        pose.mul(cam);

        // These rotations are saved so the finally block can put them back after the forced pose.
        float bodyRot = e.yBodyRot, yRot = e.getYRot(), xRot = e.getXRot();
        float headO = e.yHeadRotO, head = e.yHeadRot;
        e.yBodyRot = e.yBodyRotO = yaw; e.setYRot(yaw); e.yRotO = yaw; e.setXRot(0);
        e.yHeadRot = e.yHeadRotO = yaw;

        // Marks the current pose so a renderer that throws can be unwound back to exactly this
        // point.
        var base = g.pose().last();
        try {
            InventoryScreen.renderEntityInInventory(g, cx, cy, scale,
                    new Vector3f(0, h / 2f, 0), pose, cam, e);
        } catch (Exception ignored) {
            // Entity renderers can throw on some states — never crash the whole frame over one icon.
        } finally {
            // A renderer that throws leaves its poses pushed; they are unwound here.
            while (g.pose().last() != base) g.pose().popPose();
            // Restores the entity's own rotations so a cached or shared instance keeps its state
            // between draws.
            e.yBodyRot = bodyRot; e.setYRot(yRot); e.setXRot(xRot);
            e.yHeadRotO = headO; e.yHeadRot = head;
        }
    }

    public static boolean wearsArmor(ResourceLocation id) {
        // The player model always counts as humanoid; other ids are checked by whether their
        // renderer uses a HumanoidModel, and return false when no entity can be made.
        if (NpcDef.PLAYER_MODEL.equals(id)) return true;
        var e = entity(id);
        if (e.isEmpty()) return false;
        var r = Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(e.get());
        return r instanceof LivingEntityRenderer<?, ?> lr && lr.getModel() instanceof HumanoidModel;
    }

    /**
     * Separate cache keyed by profession id, holding empty when creation fails.
     */
    private static final Map<ResourceLocation, Optional<LivingEntity>> VILLAGERS = new HashMap<>();

    /** Renders a villager with the given profession, or a wandering trader for minecraft:wandering_trader. */
    public static boolean renderVillager(GuiGraphics g, ResourceLocation profession, int cx, int cy, int size, float spin) {
        var level = Minecraft.getInstance().level;
        if (level == null) return false;
        var e = VILLAGERS.computeIfAbsent(profession, p -> {
            try {
                // The wandering trader id makes a trader instead of a villager. Unknown
                // professions fall back to NONE, and each villager is set to level 2.
                if (p.equals(ResourceLocation.withDefaultNamespace("wandering_trader")))
                    return Optional.ofNullable(EntityType.WANDERING_TRADER.create(level));
                var villager = EntityType.VILLAGER.create(level);
                if (villager == null) return Optional.empty();
                var prof = BuiltInRegistries.VILLAGER_PROFESSION.getOptional(p)
                        .orElse(VillagerProfession.NONE);
                villager.setVillagerData(villager.getVillagerData().setProfession(prof).setLevel(2));
                return Optional.of(villager);
            } catch (Exception ex) { return Optional.empty(); }
        });
        // Returns false when no entity could be made, so the caller can draw something else.
        if (e.isEmpty()) return false;
        draw(g, e.get(), cx, cy, size, spin);
        return true;
    }

    /**
     * Empties both maps; the shared preview NPC is kept and only replaced when the level changes.
     */
    public static void clearCache() { CACHE.clear(); VILLAGERS.clear(); }
}
