// Stand-in for Minecraft's net.minecraft.world.item.ItemCooldowns (created minimal by G6 for Player.getCooldowns): per-item use cooldowns in ticks.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

/**
 * Cooldown percent here is the remaining ticks over 20, so 40 ticks left gives 2.0. Minecraft's is
 * the remaining share of the cooldown, from 0 to 1.
 */
public class ItemCooldowns {
    private final Map<Item, Integer> endTicks = new HashMap<>();
    private int tickCount;

    public boolean isOnCooldown(Item item) { return getCooldownPercent(item) > 0.0f; }

    public float getCooldownPercent(Item item) {
        Integer end = endTicks.get(item);
        return end == null ? 0.0f : Math.max(0.0f, (end - tickCount) / 20.0f);
    }

    public void addCooldown(Item item, int ticks) { endTicks.put(item, tickCount + ticks); }

    public void removeCooldown(Item item) { endTicks.remove(item); }

    public void tick() {
        tickCount++;
        endTicks.values().removeIf(end -> end <= tickCount);
    }
}
