// Stand-in for Curios' top.theillusivec4.curios.api.CuriosApi: per-entity curio slots (ring ×2, necklace, belt, head, back, charm), kept in memory.
package top.theillusivec4.curios.api;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

/**
 * Unlike Curios, whose slots come from data, every living entity here gets the same fixed slot
 * types on its first request. The entries are kept only while the entity is otherwise reachable.
 */
public class CuriosApi {
    private static final Map<LivingEntity, ICuriosItemHandler> INVENTORIES = new WeakHashMap<>();

    public static Optional<ICuriosItemHandler> getCuriosInventory(LivingEntity entity) {
        return Optional.of(INVENTORIES.computeIfAbsent(entity, e -> {
            Map<String, ICurioStacksHandler> curios = new LinkedHashMap<>();
            curios.put("ring", slots(2));
            curios.put("necklace", slots(1));
            curios.put("belt", slots(1));
            curios.put("head", slots(1));
            curios.put("back", slots(1));
            curios.put("charm", slots(1));
            Map<String, ICurioStacksHandler> fixed = Collections.unmodifiableMap(curios);
            return () -> fixed;
        }));
    }

    private static ICurioStacksHandler slots(int size) {
        ItemStack[] stacks = new ItemStack[size];
        Arrays.fill(stacks, ItemStack.EMPTY);
        IDynamicStackHandler handler = new IDynamicStackHandler() {
            @Override
            public int getSlots() {
                return stacks.length;
            }

            @Override
            public ItemStack getStackInSlot(int slot) {
                return stacks[slot];
            }

            @Override
            public void setStackInSlot(int slot, ItemStack stack) {
                stacks[slot] = stack;
            }
        };
        return () -> handler;
    }
}
