// Stand-in for Minecraft's net.minecraft.world.inventory.FurnaceMenu: a furnace's input, fuel and result slots plus the player inventory.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;

public class FurnaceMenu extends AbstractContainerMenu {
    private final Container container;

    public FurnaceMenu(int containerId, Inventory inventory) {
        this(containerId, inventory, new SimpleContainer(3));
    }

    /** Slot 0 the input, 1 the fuel, 2 the result, 3-29 the main inventory, 30-38 the hotbar. */
    public FurnaceMenu(int containerId, Inventory inventory, Container container) {
        super(MenuType.FURNACE, containerId);
        this.container = container;
        addSlot(new Slot(container, 0, 56, 17));
        addSlot(new Slot(container, 1, 56, 53));
        addSlot(new Slot(container, 2, 116, 35) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return false;
            }
        });
        addStandardInventorySlots(inventory, 8, 84);
    }

    @Override
    public boolean stillValid(Player player) {
        return container.stillValid(player);
    }

    /** From the furnace into the inventory; from the inventory a fuel to the fuel slot, anything else to the input. */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();
        int to = AbstractFurnaceBlockEntity.burnTime(stack) > 0 ? 1 : 0;
        if (index < 3 ? !moveItemStackTo(stack, 3, 39, true) : !moveItemStackTo(stack, to, to + 1, false)) return ItemStack.EMPTY;
        if (stack.isEmpty()) slot.set(ItemStack.EMPTY);
        else slot.setChanged();
        return original;
    }
}
