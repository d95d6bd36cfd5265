// Stand-in for Minecraft's net.minecraft.world.inventory.InventoryMenu: the player's own menu (2x2 crafting, armour, inventory, offhand).
package net.minecraft.world.inventory;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class InventoryMenu extends AbstractContainerMenu {
    public static final ResourceLocation BLOCK_ATLAS = ResourceLocation.withDefaultNamespace("textures/atlas/blocks.png");
    public static final int RESULT_SLOT = 0;
    private static final EquipmentSlot[] ARMOR_SLOTS = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};

    private final CraftingContainer craftSlots = new TransientCraftingContainer(this, 2, 2);
    private final ResultContainer resultSlots = new ResultContainer();
    public final boolean active;
    private final Player owner;

    /**
     * Slot 0 result, 1-4 the 2x2 grid, 5-8 armour (head to feet; inventory slots 39-36), 9-35 main inventory,
     * 36-44 hotbar, 45 offhand.
     */
    public InventoryMenu(Inventory inventory, boolean active, Player owner) {
        super(null, 0);
        this.active = active;
        this.owner = owner;
        addSlot(new ResultSlot(owner, craftSlots, resultSlots, 0, 154, 28));
        for (int y = 0; y < 2; y++) {
            for (int x = 0; x < 2; x++) addSlot(new Slot(craftSlots, x + y * 2, 98 + x * 18, 18 + y * 18));
        }
        for (int i = 0; i < 4; i++) addSlot(new ArmorSlot(inventory, owner, ARMOR_SLOTS[i], 39 - i, 8, 8 + i * 18));
        addStandardInventorySlots(inventory, 8, 84);
        addSlot(new Slot(inventory, Inventory.SLOT_OFFHAND, 77, 62));
    }

    @Override
    public void slotsChanged(Container container) {
        CraftingMenu.slotChangedCraftingGrid(this, owner.level(), owner, craftSlots, resultSlots, null);
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        resultSlots.setItem(0, ItemStack.EMPTY);
        for (int i = 0; i < craftSlots.getContainerSize(); i++) {
            ItemStack stack = craftSlots.removeItemNoUpdate(i);
            if (!stack.isEmpty() && !player.getInventory().add(stack)) player.drop(stack, false);
        }
    }

    @Override
    public boolean stillValid(Player player) {
        return true;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();
        EquipmentSlot target = stack.getItem().getEquipmentSlot(stack);
        // Unlike vanilla, this stub has no branch that sends an offhand item such as a shield to
        // the empty offhand slot 45.
        if (index == RESULT_SLOT) {
            if (!moveItemStackTo(stack, 9, 45, true)) return ItemStack.EMPTY;
        } else if (index < 9) {
            if (!moveItemStackTo(stack, 9, 45, false)) return ItemStack.EMPTY;
        } else if (target != null && target.getType() == EquipmentSlot.Type.HUMANOID_ARMOR
                && !slots.get(8 - target.getIndex()).hasItem()) {
            int armor = 8 - target.getIndex();
            if (!moveItemStackTo(stack, armor, armor + 1, false)) return ItemStack.EMPTY;
        } else if (index < 36) {
            if (!moveItemStackTo(stack, 36, 45, false)) return ItemStack.EMPTY;
        } else if (index < 45) {
            if (!moveItemStackTo(stack, 9, 36, false)) return ItemStack.EMPTY;
        } else if (!moveItemStackTo(stack, 9, 45, false)) {
            return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) slot.set(ItemStack.EMPTY);
        else slot.setChanged();
        // Vanilla calls onTake after a move from any slot, not only from the result slot.
        if (index == RESULT_SLOT) slot.onTake(player, original);
        return original;
    }
}
