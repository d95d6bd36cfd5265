/*
 * Holds the client's copy of the waypoint settings and exposes the waypoint list from
 * ClientQuestData, deriving slot usage and a default colour from that list. The icon and label
 * helpers turn a Waypoint into the item and text that the HUD and the edit screen draw. Add, edit,
 * remove and ping requests are each packed into a payload and sent to the server without changing
 * the local list. quickAdd and ping read the player's aim through target and a ray pick before
 * sending.
 */
package dev.velvevo.client.waypoint;

import dev.velvevo.client.ClientQuestData;
import dev.velvevo.network.Payloads;
import dev.velvevo.registry.ModItems;
import dev.velvevo.waypoint.Waypoint;
import dev.velvevo.waypoint.WaypointEngine;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/** Client view of server-synced waypoint settings and list, plus the shared add/edit actions. */
public final class ClientWaypoints {
    private ClientWaypoints() {}

    /**
     * Initial settings, replaced by assigning a new record. WaypointHud reads distance() from it
     * and treats 0 as no range limit.
     */
    public static Payloads.WaypointInfo info = new Payloads.WaypointInfo(true, 5, 0);
    /** Waypoint ids hidden on this client. */
    public static final Set<String> hidden = new HashSet<>();

    /**
     * Seven RGB colours with no alpha. Callers OR in 0xFF000000 or a computed alpha before
     * drawing.
     */
    public static final int[] PALETTE = {
            0x4FD2FF, 0x46E09A, 0xFFC857, 0xFF5470, 0xA77BFF, 0xFF9F43, 0xFFFFFF
    };

    public static List<Waypoint> list() {
        return ClientQuestData.progress.waypoints;
    }

    public static boolean enabled() {
        return info.enabled();
    }

    public static int slots() {
        return info.slots();
    }

    public static int used() {
        return WaypointEngine.used(list());
    }

    /**
     * Uses the client's list, so with 5 slots and 5 used it reports full and quickAdd refuses.
     */
    public static boolean full() {
        return used() >= slots();
    }

    /** Item shown for a waypoint; unknown icon ids fall back to a compass. */
    public static ItemStack icon(Waypoint w) {
        // Death waypoints always use the death marker. Otherwise a malformed id, where tryParse
        // gives null, or an id missing from the item registry yields a compass.
        if (w.isDeath()) return new ItemStack(ModItems.DEATH_MARKER.get());
        ResourceLocation id = ResourceLocation.tryParse(w.icon());
        if (id != null && BuiltInRegistries.ITEM.containsKey(id)) {
            return new ItemStack(BuiltInRegistries.ITEM.get(id));
        }
        return new ItemStack(Items.COMPASS);
    }

    public static Component label(Waypoint w) {
        if (w.isDeath()) return Component.translatable("velvevo.waypoint.death");
        // A name is shown only for job waypoints. Other waypoints, including those sent with an
        // empty name by quickAdd or the edit screen, are labelled with their icon item's name.
        if (w.isJob() && !w.name().isBlank()) return Component.literal(w.name());
        return icon(w).getHoverName();
    }

    /** Palette colour picked by the number of used slots. */
    public static int nextColor() {
        // Cycles through the palette by slot count: with 9 slots used, 9 % 7 = 2 picks 0xFFC857.
        return PALETTE[used() % PALETTE.length];
    }

    /** The block above the one the player is looking at, or their feet position as a fallback. */
    public static BlockPos target() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return BlockPos.ZERO;
        // Casts a 256-block ray at the full-tick pose and ignores fluids. A miss returns a MISS
        // result, so the type check sends it to the feet fallback.
        HitResult hit = mc.player.pick(256.0, 1.0F, false);
        if (hit instanceof BlockHitResult b && hit.getType() == HitResult.Type.BLOCK) {
            // Takes the block above the hit one so the waypoint is placed in the space on top of
            // it, not inside it.
            return b.getBlockPos().above();
        }
        return mc.player.blockPosition();
    }

    public static void add(String name, BlockPos pos, String icon, int color) {
        PacketDistributor.sendToServer(new Payloads.WaypointAction(
                WaypointEngine.ADD, "", name, pos.getX(), pos.getY(), pos.getZ(), icon, color));
    }

    public static void edit(Waypoint w, String name, String icon, int color) {
        PacketDistributor.sendToServer(new Payloads.WaypointAction(
                WaypointEngine.EDIT, w.id(), name, w.x(), w.y(), w.z(), icon, color));
    }

    public static void remove(Waypoint w) {
        // Drops the local hidden flag so a removed id does not linger in the set.
        hidden.remove(w.id());
        PacketDistributor.sendToServer(new Payloads.WaypointAction(
                WaypointEngine.REMOVE, w.id(), "", 0, 0, 0, "", 0));
    }

    /** Ray-picks the targeted block or entity and sends it as a ping. */
    public static void ping() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;
        Vec3 eye = mc.player.getEyePosition();
        Vec3 look = mc.player.getViewVector(1.0F);
        Vec3 end = eye.add(look.scale(256.0));

        HitResult blockHit = mc.player.pick(256.0, 1.0F, false);
        // Squared distance, matching the squared limit ProjectileUtil compares against, so
        // entities behind the hit block are not picked.
        double blockDist = blockHit.getLocation().distanceToSqr(eye);
        // The search box covers the whole 256-block ray and is grown by one block, so entities
        // beside the ray are also candidates.
        AABB box = mc.player.getBoundingBox()
                .expandTowards(look.scale(256.0)).inflate(1.0);
        EntityHitResult entityHit =
                ProjectileUtil.getEntityHitResult(
                        mc.player, eye, end, box,
                        e -> !e.isSpectator() && e.isPickable(), blockDist);

        BlockPos pos;
        String label, icon;
        if (entityHit != null) {
            pos = entityHit.getEntity().blockPosition();
            label = entityHit.getEntity().getName().getString();
            // The entity: prefix tells PingHud to draw a mob glyph. PingHud strips these 7
            // characters to get the entity type id.
            icon = "entity:" + BuiltInRegistries.ENTITY_TYPE
                    .getKey(entityHit.getEntity().getType());
        } else if (blockHit instanceof BlockHitResult b && blockHit.getType() == HitResult.Type.BLOCK) {
            pos = b.getBlockPos();
            label = mc.level.getBlockState(pos).getBlock().getName().getString();
            Item item = mc.level.getBlockState(pos).getBlock().asItem();
            // Blocks with no item form give AIR, which falls back to a compass icon.
            icon = item == Items.AIR ? "minecraft:compass"
                    : BuiltInRegistries.ITEM.getKey(item).toString();
        } else {
            mc.player.displayClientMessage(
                    Component.translatable("velvevo.ping.nothing"), true);
            return;
        }
        PacketDistributor.sendToServer(new Payloads.PingSend(pos, label, icon));
    }

    /** Quick-add a waypoint where the player looks, with the held item as icon. */
    public static void quickAdd() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        if (!enabled()) {
            mc.player.displayClientMessage(Component.translatable("velvevo.waypoint.disabled"), true);
            return;
        }
        // Checked after enabled, so a disabled feature reports disabled rather than full.
        if (full()) {
            mc.player.displayClientMessage(Component.translatable("velvevo.waypoint.full"), true);
            return;
        }
        ItemStack held = mc.player.getMainHandItem();
        String icon = held.isEmpty() ? "minecraft:compass"
                : BuiltInRegistries.ITEM.getKey(held.getItem()).toString();
        // The confirmation is shown right after sending, without waiting for any reply.
        add("", target(), icon, nextColor());
        mc.player.displayClientMessage(Component.translatable("velvevo.waypoint.set"), true);
    }
}
