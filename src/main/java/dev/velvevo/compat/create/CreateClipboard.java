package dev.velvevo.compat.create;

import com.simibubi.create.content.equipment.clipboard.ClipboardEntry;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Create compat: reads the item amounts written on a clipboard and which
 * of them are ticked off. Read errors leave an empty result.
 */
public final class CreateClipboard {

	private CreateClipboard() {}

	public record Result(Map<Item, Integer> amounts, Set<Item> checked) {
		public boolean isEmpty() {
			return amounts.isEmpty();
		}
	}

	/**
	 * Rows with no icon or a non-positive amount are skipped, and amounts for the same item are
	 * summed across rows and pages. An exception stops the read and returns whatever was gathered
	 * before it.
	 */
	private static Result read(ItemStack stack) {
		Map<Item, Integer> amounts = new LinkedHashMap<>();
		Set<Item> checked = new LinkedHashSet<>();
		try {
			for (List<ClipboardEntry> page : ClipboardEntry.readAll(stack)) {
				for (ClipboardEntry e : page) {
					if (e.icon == null || e.icon.isEmpty()) continue;
					// itemAmount: the number written directly in the row, 0
					// when there is none, in which case the icon count is the
					// amount.
					int n = e.itemAmount > 0 ? e.itemAmount : e.icon.getCount();
					if (n <= 0) continue;
					amounts.merge(e.icon.getItem(), n, Integer::sum);
					// An item counts as checked if any one of its rows is ticked.
					if (e.checked) checked.add(e.icon.getItem());
				}
			}
		} catch (Exception ignored) {}
		return new Result(amounts, checked);
	}

	/** first clipboard the player has, main hand, off hand, inventory */
	public static Result find(Player player) {
		// Hands come before the inventory. A stack with no readable amounts is treated as not a
		// clipboard, so the search moves on.
		for (ItemStack s : new ItemStack[]{player.getMainHandItem(), player.getOffhandItem()}) {
			Result r = read(s);
			if (!r.isEmpty()) return r;
		}
		for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
			ItemStack s = player.getInventory().getItem(i);
			if (s.isEmpty()) continue;
			Result r = read(s);
			if (!r.isEmpty()) return r;
		}
		// Returns null, not an empty Result, when no clipboard has amounts.
		return null;
	}
}
