/*
 * Enforces two id-based rule sets: one for mob spawns, and one for enchantments at the enchanting
 * table, the anvil, enchantment-level lookups and loot. An id can be disabled outright, or locked
 * behind an unlock key that RecipeOverrides checks per player. Spawns consult EventEngine first,
 * then the mob rules. Enchantment checks go through IdRuleSet.ENCHANTMENTS.allowed with the
 * relevant player, which may be null for table offers and loot.
 */
package dev.velvevo.recipe;

import dev.velvevo.event.EventEngine;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentInstance;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.neoforged.neoforge.event.AnvilUpdateEvent;
import net.neoforged.neoforge.event.enchanting.GetEnchantmentLevelEvent;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Welt-Regeln: Spawn-Sperren (MOBS) und Verzauberungen (ENCHANTMENTS)
 * auf Basis von IdRuleSet - hier keine eigene Konfig.
 */
public final class WorldRules {

    /**
     * Compared squared (16384) against distanceToSqr: a player 100 blocks away (10000) counts, one
     * 130 blocks away (16900) does not.
     */
    private static final double LOCK_RADIUS = 128.0;

    private WorldRules() {}

    // ---------- Spawns ----------

    public static void onFinalizeSpawn(FinalizeSpawnEvent event) {
        // Command spawns bypass every rule below.
        if (event.getSpawnType() == MobSpawnType.COMMAND) {
            return;
        }
        ResourceLocation type = BuiltInRegistries.ENTITY_TYPE.getKey(event.getEntity().getType());
        if (!spawnAllowed(event.getLevel().getLevel(), event.getX(), event.getY(), event.getZ(), type)) {
            event.setSpawnCancelled(true);
        }
    }

    /** Globale Mob-Regeln + Freischaltung: gesperrte Mobs spawnen nur in der
     *  Nähe eines Spielers, der sie freigeschaltet hat (oder im Kreativmodus ist). */
    public static boolean spawnAllowed(ServerLevel level, double x, double y, double z, ResourceLocation id) {
        // Checks run in order: EventEngine veto, disabled set, then lock. A locked mob needs a
        // nearby player who is in creative mode or has the unlock, so with no player in range it
        // never spawns.
        if (!EventEngine.mobAllowed(id)) {
            return false;
        }
        IdRuleSet rules = IdRuleSet.MOBS;
        if (rules.disabled.contains(id)) {
            return false;
        }
        String lock = rules.locked.get(id);
        if (lock == null) {
            return true;
        }
        for (ServerPlayer p : level.players()) {
            if (p.distanceToSqr(x, y, z) > LOCK_RADIUS * LOCK_RADIUS) {
                continue;
            }
            if (p.isCreative() || RecipeOverrides.isUnlocked(p, lock)) {
                return true;
            }
        }
        return false;
    }

    // ---------- Verzauberungen ----------

    private static @Nullable ResourceLocation id(Holder<Enchantment> h) {
        // Holders without a registry key give null, and every caller then treats that enchantment
        // as allowed.
        return h.unwrapKey().map(k -> k.location()).orElse(null);
    }

    /** Deaktivierte Verzauberungen wirken nicht (Level 0). */
    public static void onGetEnchantmentLevel(GetEnchantmentLevelEvent event) {
        // Only disabled enchantments are zeroed here; locked ones keep their level in this lookup.
        if (IdRuleSet.ENCHANTMENTS.disabled.isEmpty()) {
            return;
        }
        var ench = event.getEnchantments();
        // The key set is copied because ench.set modifies the same map during the loop.
        for (Holder<Enchantment> h : new ArrayList<>(ench.keySet())) {
            var id = id(h);
            if (id != null && IdRuleSet.ENCHANTMENTS.disabled.contains(id)) {
                ench.set(h, 0);
            }
        }
    }

    /** Verzauberungstisch: Angebote entfernen, die für den Spieler nicht erlaubt sind. */
    public static List<EnchantmentInstance> filterOffers(List<EnchantmentInstance> offers,
                                                         @Nullable ServerPlayer player) {
        // With no rules the input list itself is returned; otherwise a new filtered list is
        // returned.
        if (IdRuleSet.ENCHANTMENTS.disabled.isEmpty() && IdRuleSet.ENCHANTMENTS.locked.isEmpty()) {
            return offers;
        }
        var out = new ArrayList<EnchantmentInstance>();
        for (EnchantmentInstance e : offers) {
            var id = id(e.enchantment);
            if (id == null || IdRuleSet.ENCHANTMENTS.allowed(player, id)) {
                out.add(e);
            }
        }
        return out;
    }

    /** Amboss: Items mit nicht erlaubten Verzauberungen lassen sich nicht verarbeiten. */
    public static void onAnvil(AnvilUpdateEvent event) {
        // Events without a server player are left untouched.
        var player = event.getPlayer() instanceof ServerPlayer sp ? sp : null;
        if (player == null) {
            return;
        }
        // Both inputs are checked, including enchantments stored in books. The first disallowed
        // one cancels the event and sends a single message.
        for (ItemStack s : List.of(event.getLeft(), event.getRight())) {
            for (Holder<Enchantment> h : allEnchantments(s)) {
                var id = id(h);
                if (id != null && !IdRuleSet.ENCHANTMENTS.allowed(player, id)) {
                    event.setCanceled(true);
                    // gesperrt mit Freischaltung -> Hinweis darauf, sonst "deaktiviert"
                    String lock = IdRuleSet.ENCHANTMENTS.locked.get(id);
                    // Disabled takes precedence: the unlock hint appears only when the id is
                    // locked and not also disabled. The true flag shows the message on the action
                    // bar.
                    player.displayClientMessage(lock != null
                            && !IdRuleSet.ENCHANTMENTS.disabled.contains(id)
                            ? Component.translatable("velvevo.enchant.locked",
                            RecipeOverrides.describe(lock))
                            : Component.translatable("velvevo.enchant.disabled"), true);
                    return;
                }
            }
        }
    }

    /**
     * Merges applied and stored enchantments; an id present in both appears twice, which is
     * harmless for the checks above.
     */
    private static List<Holder<Enchantment>> allEnchantments(ItemStack stack) {
        var out = new ArrayList<Holder<Enchantment>>();
        var e = stack.get(DataComponents.ENCHANTMENTS);
        if (e != null) {
            out.addAll(e.keySet());
        }
        var s = stack.get(DataComponents.STORED_ENCHANTMENTS);
        if (s != null) {
            out.addAll(s.keySet());
        }
        return out;
    }

    /** Loot: nicht erlaubte Verzauberungen entfernen (Item + gespeicherte). */
    public static ObjectArrayList<ItemStack> stripLoot(ObjectArrayList<ItemStack> loot,
                                                       @Nullable ServerPlayer player) {
        // Stacks are changed in place and the same list is returned, except that a stripped
        // enchanted book is swapped for a new stack.
        if (IdRuleSet.ENCHANTMENTS.disabled.isEmpty()
                && IdRuleSet.ENCHANTMENTS.locked.isEmpty()) {
            return loot;
        }
        for (int i = 0; i < loot.size(); i++) {
            var s = loot.get(i);
            strip(s, DataComponents.ENCHANTMENTS, player);
            // Captured before stripping, because strip writes the reduced component back rather
            // than removing it.
            boolean hadStored = s.has(DataComponents.STORED_ENCHANTMENTS);
            strip(s, DataComponents.STORED_ENCHANTMENTS, player);
            // Buch ohne Zauber ist wertlos -> zu normalem Buch machen
            if (hadStored && s.is(Items.ENCHANTED_BOOK)
                    && s.getOrDefault(DataComponents.STORED_ENCHANTMENTS, ItemEnchantments.EMPTY).isEmpty()) {
                // The new plain book keeps only the count; any other components of the old stack
                // are not copied.
                loot.set(i, new ItemStack(Items.BOOK, s.getCount()));
            }
        }
        return loot;
    }

    private static void strip(ItemStack stack, DataComponentType<ItemEnchantments> type,
                              @Nullable ServerPlayer player) {
        var ench = stack.get(type);
        if (ench == null || ench.isEmpty()) {
            return;
        }
        // Component values are immutable, so a mutable copy is filtered. It is written back only
        // when something was removed, which leaves untouched stacks as they were.
        var m = new ItemEnchantments.Mutable(ench);
        int before = m.keySet().size();
        m.removeIf(h -> {
            var id = id(h);
            return id != null && !IdRuleSet.ENCHANTMENTS.allowed(player, id);
        });
        if (m.keySet().size() != before) {
            stack.set(type, m.toImmutable());
        }
    }
}
