package dev.velvevo.material;

import dev.velvevo.Features;
import dev.velvevo.compat.Compat;
import dev.velvevo.compat.curios.CuriosRules;
import dev.velvevo.network.Payloads;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.BundleContents;
import net.minecraft.world.item.component.ItemContainerContents;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Nested materials: what is inside the bags a player is carrying or
 * wearing, counted and sent to the client.
 *
 * Reads the three ways a held thing stores items, container component,
 * bundle component, item handler capability, and no-ops for anything
 * else. Nesting depth is capped.
 */
public final class BagCount {

	private BagCount() {}

	/** minimum milliseconds between two refreshes for one player */
	private static final long MIN_INTERVAL_MS = 500;
	private static final Map<UUID, Long> LAST = new HashMap<>();

	/**
	 * Container and bundle contents are combined. The item handler is read only when both give
	 * nothing, and may yield empty stacks. An exception returns what was collected so far.
	 */
	public static List<ItemStack> contents(ItemStack bag) {
		List<ItemStack> content = new ArrayList<>();
		if (bag.isEmpty()) return content;
		try {
			ItemContainerContents c = bag.get(DataComponents.CONTAINER);
			if (c != null) c.stream().forEach(content::add);
			BundleContents b = bag.get(DataComponents.BUNDLE_CONTENTS);
			if (b != null) b.items().forEach(content::add);
			if (content.isEmpty()) {
				// no component content: fall back to the item handler capability
				IItemHandler h = bag.getCapability(Capabilities.ItemHandler.ITEM);
				if (h != null) for (int i = 0; i < h.getSlots(); i++) content.add(h.getStackInSlot(i));
			}
		} catch (Exception ignored) {
		}
		return content;
	}

	/** add this bag's (and its bags') materials into the map */
	public static void add(Map<Item, Integer> out, ItemStack bag, int depth) {
		if (depth > 3) return;
		for (ItemStack s : contents(bag)) {
			if (s.isEmpty()) continue;
			out.merge(s.getItem(), s.getCount(), Integer::sum);
			// Each counted stack is also opened, in case it is a bag too.
			add(out, s, depth + 1);
		}
	}

	public static void onLogout(UUID id) {
		LAST.remove(id);
	}

	public static void handle(ServerPlayer player) {
		if (!Features.on(player, "materials")) return;
		long now = System.currentTimeMillis();
		Long last = LAST.get(player.getUUID());
		// Unlike look-at, skipped requests do not update the time, so one request gets through
		// every 500 ms.
		if (last != null && now - last < MIN_INTERVAL_MS) return;
		LAST.put(player.getUUID(), now);
		Map<Item, Integer> inside = new HashMap<>();
		for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
			// Empty slots return at once, since contents gives an empty list.
			add(inside, player.getInventory().getItem(i), 0);
		}
		if (Compat.curios()) {
			for (ItemStack s : CuriosRules.worn(player)) add(inside, s, 0);
		}
		CompoundTag root = new CompoundTag();
		ListTag list = new ListTag();
		// Sends one entry per item, with the count summed over all bags.
		inside.forEach((item, n) -> {
			CompoundTag t = new CompoundTag();
			t.putString("Id", BuiltInRegistries.ITEM.getKey(item).toString());
			t.putInt("N", n);
			list.add(t);
		});
		root.put("Items", list);
		PacketDistributor.sendToPlayer(player, new Payloads.MaterialBags(root));
	}
}
