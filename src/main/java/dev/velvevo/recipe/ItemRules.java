/*
 * Enforces per-item restrictions for players, where an item listed in IdRuleSet.ITEMS is either
 * disabled outright or locked behind an unlock tag. init registers listeners for right-clicks,
 * entity interaction, use start, attacks, block breaking and equipment changes. Each listener
 * except the equipment one goes through deny, which on the server evaluates blockedReason, sends a
 * throttled action-bar message and lets the handler cancel the event. Blocked armor is taken off
 * and handed back through unequip and giveBack, and checkArmor runs the same sweep on demand,
 * passing curios slots to CuriosRules when that compat is active.
 */
package dev.velvevo.recipe;

import dev.velvevo.Velvevo;
import dev.velvevo.compat.Compat;
import dev.velvevo.compat.curios.CuriosRules;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.living.LivingEquipmentChangeEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Per-Item Sperren (deaktiviert oder an ein Freischalt-Tag gebunden).
 * Greift beim Benutzen, Angreifen, Abbauen und Ausrüsten.
 */
public final class ItemRules {

    private ItemRules() {}

    /**
     * Time in milliseconds of the last block message sent to each player, read and updated only by
     * tell to throttle repeated messages.
     */
    private static final Map<UUID, Long> LAST_MESSAGE = new HashMap<>();

    // ── Zentrale Auswertung ─────────────────────────────────────

    public static void init() {
        NeoForge.EVENT_BUS.addListener(ItemRules::onRightClickItem);
        NeoForge.EVENT_BUS.addListener(ItemRules::onRightClickBlock);
        NeoForge.EVENT_BUS.addListener(ItemRules::onEntityInteract);
        NeoForge.EVENT_BUS.addListener(ItemRules::onEntityInteractSpecific);
        NeoForge.EVENT_BUS.addListener(ItemRules::onUseStart);
        NeoForge.EVENT_BUS.addListener(ItemRules::onAttack);
        NeoForge.EVENT_BUS.addListener(ItemRules::onBreak);
        NeoForge.EVENT_BUS.addListener(ItemRules::onEquip);
        // Curios slots are handled only when the compat layer reports the mod is present.
        if (Compat.curios()) {
            CuriosRules.init();
        }
    }

    /** Sperrtag / "" (deaktiviert) / null (frei). */
    @Nullable
    public static String blockedReason(ServerPlayer player, ItemStack stack) {
        // Empty stacks and creative players are never restricted, so callers can pass any slot's
        // contents without checking first.
        if (stack.isEmpty() || player.isCreative()) return null;
        IdRuleSet rules = IdRuleSet.ITEMS;
        // Skips the registry lookup entirely when no item rules exist.
        if (rules.disabled.isEmpty() && rules.locked.isEmpty()) return null;
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        // Disabled takes precedence over locked; the empty string is how callers tell "disabled"
        // apart from a lock tag.
        if (rules.disabled.contains(id)) return "";
        String lock = rules.locked.get(id);
        // A locked item is free once the player has its tag unlocked, so the result is null in
        // that case rather than the tag.
        if (lock != null && !RecipeOverrides.isUnlocked(player, lock)) return lock;
        return null;
    }

    /** Verweigert nur bestätigt gesperrte Stacks, lässt bei Unklarheit alles durch. */
    public static boolean isBlocked(@Nullable Player player, ItemStack stack) {
        if (player == null || stack.isEmpty()) return false;
        // Server players get the authoritative answer; any other player falls through to the
        // client-side hooks, and a missing hook counts as not blocked.
        if (player instanceof ServerPlayer sp) return blockedReason(sp, stack) != null;
        // Client: Auswertung über die Client-Hooks
        return player.level().isClientSide
                && Velvevo.clientHooks != null
                && Velvevo.clientHooks.itemBlocked(stack);
    }

    private static void tell(ServerPlayer player, ItemStack stack, String reason) {
        long now = System.currentTimeMillis();
        Long last = LAST_MESSAGE.get(player.getUUID());
        // Example: a message at 1000 ms suppresses one at 2400 ms (1400 < 1500) but not one at
        // 2600 ms; a suppressed call also leaves the stored time unchanged.
        if (last != null && now - last < 1500L) return;
        LAST_MESSAGE.put(player.getUUID(), now);
        // An empty reason selects the disabled text, otherwise the locked text with the described
        // tag; the true flag shows it above the hotbar instead of in chat.
        player.displayClientMessage(reason.isEmpty()
                ? Component.translatable("velvevo.item.disabled", stack.getHoverName())
                : Component.translatable("velvevo.item.locked", stack.getHoverName(),
                        RecipeOverrides.describe(reason)), true);
    }

    /**
     * Only server players receive a message; for other players the result comes from isBlocked
     * alone.
     */
    private static boolean deny(Player player, ItemStack stack) {
        if (player instanceof ServerPlayer sp) {
            String reason = blockedReason(sp, stack);
            if (reason == null) return false;
            tell(sp, stack, reason);
            return true;
        }
        return isBlocked(player, stack);
    }

    // ── Events ──────────────────────────────────────────────────

    private static void onRightClickItem(PlayerInteractEvent.RightClickItem e) {
        if (deny(e.getEntity(), e.getItemStack())) {
            e.setCanceled(true);
            e.setCancellationResult(InteractionResult.FAIL);
            // Pushes the full inventory menu to the client so its view of the stack matches the
            // server after the cancelled use.
            if (e.getEntity() instanceof ServerPlayer p) p.inventoryMenu.sendAllDataToRemote();
        }
    }

    private static void onRightClickBlock(PlayerInteractEvent.RightClickBlock e) {
        if (deny(e.getEntity(), e.getItemStack())) {
            // Only item use is forbidden here; the event is not cancelled, so the block's own
            // interaction is left to run.
            e.setUseItem(TriState.FALSE);
            if (e.getEntity() instanceof ServerPlayer p) p.inventoryMenu.sendAllDataToRemote();
        }
    }

    private static void onEntityInteract(PlayerInteractEvent.EntityInteract e) {
        if (deny(e.getEntity(), e.getItemStack())) {
            e.setCanceled(true);
            e.setCancellationResult(InteractionResult.FAIL);
        }
    }

    private static void onEntityInteractSpecific(PlayerInteractEvent.EntityInteractSpecific e) {
        if (deny(e.getEntity(), e.getItemStack())) {
            e.setCanceled(true);
            e.setCancellationResult(InteractionResult.FAIL);
        }
    }

    private static void onUseStart(LivingEntityUseItemEvent.Start e) {
        if (e.getEntity() instanceof Player p && deny(p, e.getItem())) e.setCanceled(true);
    }

    private static void onAttack(AttackEntityEvent e) {
        // Attacks are judged by the main-hand item.
        if (deny(e.getEntity(), e.getEntity().getMainHandItem())) e.setCanceled(true);
    }

    private static void onBreak(BlockEvent.BreakEvent e) {
        // After cancelling, BlockRules.resync is handed the player and position so the client is
        // told about the block that was not removed.
        if (e.getPlayer() instanceof ServerPlayer p && deny(p, p.getMainHandItem())) {
            e.setCanceled(true);
            BlockRules.resync(p, e.getPos());
        }
    }

    /** Wird ein gesperrtes Item ausgerüstet, landet es im Inventar + Hinweis. */
    private static void onEquip(LivingEquipmentChangeEvent e) {
        // Only humanoid armor slots are checked here; hand slots are covered by the use and attack
        // listeners.
        if (!(e.getEntity() instanceof ServerPlayer p)
                || e.getSlot().getType() != EquipmentSlot.Type.HUMANOID_ARMOR) return;
        ItemStack worn = e.getTo();
        // An empty new stack yields null, so taking armor off never triggers anything.
        String reason = blockedReason(p, worn);
        if (reason == null) return;
        unequip(p, e.getSlot(), worn, reason);
    }

    /** Prüft alle Rüstungsslots (und Curios) und legt gesperrte Items ab. */
    public static void checkArmor(ServerPlayer p) {
        // Same early exits as blockedReason, applied once before looping over all slots.
        if (p.isCreative() || (IdRuleSet.ITEMS.disabled.isEmpty() && IdRuleSet.ITEMS.locked.isEmpty()))
            return;
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (slot.getType() != EquipmentSlot.Type.HUMANOID_ARMOR) continue;
            ItemStack worn = p.getItemBySlot(slot);
            String reason = blockedReason(p, worn);
            if (reason != null) unequip(p, slot, worn, reason);
        }
        if (Compat.curios()) CuriosRules.check(p);
    }

    private static void unequip(ServerPlayer p, EquipmentSlot slot, ItemStack worn, String reason) {
        // The stack is copied before the slot is cleared so the copy can be handed back as the
        // player's item.
        ItemStack copy = worn.copy();
        p.setItemSlot(slot, ItemStack.EMPTY);
        giveBack(p, copy, reason);
    }

    /** Gibt einen Stack zurück: Inventar, sonst Boden. */
    public static void giveBack(ServerPlayer p, ItemStack stack, String reason) {
        // Because tell is throttled, unequipping several pieces in one sweep usually produces a
        // single message.
        tell(p, stack, reason);
        // Whatever Inventory.add could not place is dropped at the player's position.
        if (!p.getInventory().add(stack)) p.drop(stack, false);
        // Resyncs the inventory so the client sees the emptied slot and the returned stack.
        p.inventoryMenu.sendAllDataToRemote();
    }
}
