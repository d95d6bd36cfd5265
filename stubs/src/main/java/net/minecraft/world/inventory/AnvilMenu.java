// Stand-in for Minecraft's net.minecraft.world.inventory.AnvilMenu: left and right inputs, the result (the left item with the right one's enchantments, unless AnvilUpdateEvent refuses) and the player inventory; no levels asked.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AnvilUpdateEvent;

public class AnvilMenu extends AbstractContainerMenu {
    private final Container inputSlots = new SimpleContainer(2) {
        @Override
        public void setChanged() {
            AnvilMenu.this.slotsChanged(this);
        }
    };
    private final ResultContainer resultSlots = new ResultContainer();
    private final Player player;

    public AnvilMenu(int containerId, Inventory inventory) {
        this(containerId, inventory, ContainerLevelAccess.NULL);
    }

    /** Slot 0 the left item, 1 the right one, 2 the result, 3-29 the main inventory, 30-38 the hotbar. */
    public AnvilMenu(int containerId, Inventory inventory, ContainerLevelAccess access) {
        super(MenuType.ANVIL, containerId);
        this.player = inventory.player;
        addSlot(new Slot(inputSlots, 0, 27, 47));
        addSlot(new Slot(inputSlots, 1, 76, 47));
        addSlot(new Slot(resultSlots, 0, 134, 47) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return false;
            }

            @Override
            public void onTake(Player player, ItemStack stack) {
                inputSlots.setItem(0, ItemStack.EMPTY);
                inputSlots.removeItem(1, 1);
            }
        });
        addStandardInventorySlots(inventory, 8, 84);
    }

    @Override
    public void slotsChanged(Container container) {
        createResult();
    }

    /** With both inputs in, AnvilUpdateEvent is posted; cancelled, there is no result. */
    public void createResult() {
        ItemStack left = inputSlots.getItem(0);
        ItemStack right = inputSlots.getItem(1);
        resultSlots.setItem(0, ItemStack.EMPTY);
        // Only cancellation is read here. In NeoForge an output or cost set by an AnvilUpdateEvent
        // handler replaces the anvil's own result, which this stub ignores; repair and renaming
        // are also absent.
        if (left.isEmpty() || right.isEmpty() || NeoForge.EVENT_BUS.post(new AnvilUpdateEvent(left, right, player)).isCanceled()) return;
        ItemEnchantments added = right.getOrDefault(EnchantmentHelper.getComponentType(right), ItemEnchantments.EMPTY);
        if (added.isEmpty()) return;
        ItemStack result = left.copy();
        EnchantmentHelper.updateEnchantments(result, m -> added.entrySet().forEach(e -> m.upgrade(e.getKey(), e.getIntValue())));
        resultSlots.setItem(0, result);
        broadcastChanges();
    }

    @Override
    public boolean stillValid(Player player) {
        // This always returns true in this stub. Minecraft ends the menu once the player is too
        // far away or the anvil block is gone.
        return true;
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        for (int i = 0; i < inputSlots.getContainerSize(); i++) {
            ItemStack stack = inputSlots.removeItemNoUpdate(i);
            if (!stack.isEmpty() && !player.getInventory().add(stack)) player.drop(stack, false);
        }
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();
        boolean moved = index < 3 ? moveItemStackTo(stack, 3, 39, true) : moveItemStackTo(stack, 0, 2, false);
        if (!moved) return ItemStack.EMPTY;
        if (stack.isEmpty()) slot.set(ItemStack.EMPTY);
        else slot.setChanged();
        if (index == 2) slot.onTake(player, original);
        return original;
    }
}
