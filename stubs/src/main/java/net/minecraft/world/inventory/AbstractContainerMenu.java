// Stand-in for Minecraft's net.minecraft.world.inventory.AbstractContainerMenu: a menu's slots, data slots, carried stack and click handling.
package net.minecraft.world.inventory;

import java.util.Optional;
import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractContainerMenu {
    public static final int SLOT_CLICKED_OUTSIDE = -999;

    public final NonNullList<Slot> slots = NonNullList.create();
    private ItemStack carried = ItemStack.EMPTY;
    @Nullable
    private final MenuType<?> menuType;
    public final int containerId;

    protected AbstractContainerMenu(@Nullable MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() {
        if (menuType == null) throw new UnsupportedOperationException("Unable to construct this menu by type");
        return menuType;
    }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        return slot;
    }

    /** Data slots need no syncing here (client and server share the menu object). */
    protected DataSlot addDataSlot(DataSlot slot) {
        return slot;
    }

    /** Adds the 27 main inventory slots and then the 9 hotbar slots (18 px grid, hotbar 58 px below). */
    void addStandardInventorySlots(Inventory inventory, int x, int y) {
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) addSlot(new Slot(inventory, col + row * 9 + 9, x + col * 18, y + row * 18));
        }
        for (int col = 0; col < 9; col++) addSlot(new Slot(inventory, col, x + col * 18, y + 58));
    }

    public Slot getSlot(int index) {
        return slots.get(index);
    }

    public NonNullList<ItemStack> getItems() {
        NonNullList<ItemStack> out = NonNullList.create();
        for (Slot s : slots) out.add(s.getItem());
        return out;
    }

    public abstract ItemStack quickMoveStack(Player player, int index);

    public abstract boolean stillValid(Player player);

    public boolean clickMenuButton(Player player, int id) {
        return false;
    }

    public ItemStack getCarried() {
        return carried;
    }

    public void setCarried(ItemStack stack) {
        this.carried = stack;
    }

    /** Called when a container behind the slots changed (crafting menus recompute their result). */
    public void slotsChanged(Container container) {}

    /** The menu was closed: the carried stack goes back to the player. */
    public void removed(Player player) {
        if (!carried.isEmpty()) {
            ItemStack stack = carried;
            carried = ItemStack.EMPTY;
            if (!player.getInventory().add(stack)) player.drop(stack, false);
        }
    }

    public boolean canTakeItemForPickAll(ItemStack stack, Slot slot) {
        return true;
    }

    // ---- synchronisation ----

    /** The client shows the server's own menu object here, so there is nothing to send. */
    public void sendAllDataToRemote() {}

    /** The client shows the server's own menu object here, so there is nothing to send. */
    public void broadcastChanges() {}

    // ---- clicks ----

    public void clicked(int slotId, int button, ClickType clickType, Player player) {
        switch (clickType) {
            case PICKUP -> pickup(slotId, button, player);
            case QUICK_MOVE -> {
                if (slotId < 0) return;
                Slot slot = slots.get(slotId);
                if (!slot.mayPickup(player)) return;
                ItemStack moved = quickMoveStack(player, slotId);
                while (!moved.isEmpty() && ItemStack.isSameItem(slot.getItem(), moved)) moved = quickMoveStack(player, slotId);
            }
            case SWAP -> swap(slotId, button, player);
            case CLONE -> {
                if (slotId < 0 || !player.isCreative() || !carried.isEmpty()) return;
                Slot slot = slots.get(slotId);
                if (slot.hasItem()) setCarried(slot.getItem().copyWithCount(slot.getItem().getMaxStackSize()));
            }
            case THROW -> {
                if (slotId < 0 || !carried.isEmpty()) return;
                Slot slot = slots.get(slotId);
                ItemStack thrown = slot.safeTake(button == 0 ? 1 : slot.getItem().getCount(), Integer.MAX_VALUE, player);
                player.drop(thrown, true);
            }
            case PICKUP_ALL -> pickupAll(slotId, player);
            // Dragging across slots does nothing in this stub. Minecraft spreads the carried stack
            // over the dragged slots.
            case QUICK_CRAFT -> { }
        }
    }

    private void pickup(int slotId, int button, Player player) {
        if (slotId == SLOT_CLICKED_OUTSIDE) {
            if (carried.isEmpty()) return;
            player.drop(button == 0 ? carried : carried.split(1), true);
            if (button == 0) setCarried(ItemStack.EMPTY);
            return;
        }
        if (slotId < 0) return;
        Slot slot = slots.get(slotId);
        ItemStack inSlot = slot.getItem();
        if (inSlot.isEmpty()) {
            if (!carried.isEmpty()) setCarried(slot.safeInsert(carried, button == 0 ? carried.getCount() : 1));
        } else if (slot.mayPickup(player)) {
            if (carried.isEmpty()) {
                int n = button == 0 ? inSlot.getCount() : (inSlot.getCount() + 1) / 2;
                Optional<ItemStack> taken = slot.tryRemove(n, Integer.MAX_VALUE, player);
                taken.ifPresent(s -> {
                    setCarried(s);
                    slot.onTake(player, s);
                });
            } else if (slot.mayPlace(carried)) {
                if (ItemStack.isSameItemSameComponents(inSlot, carried)) {
                    setCarried(slot.safeInsert(carried, button == 0 ? carried.getCount() : 1));
                } else if (carried.getCount() <= slot.getMaxStackSize(carried)) {
                    ItemStack old = inSlot;
                    slot.setByPlayer(carried);
                    setCarried(old);
                }
            } else if (ItemStack.isSameItemSameComponents(inSlot, carried)) {
                int room = carried.getMaxStackSize() - carried.getCount();
                slot.tryRemove(inSlot.getCount(), room, player).ifPresent(s -> {
                    carried.grow(s.getCount());
                    slot.onTake(player, s);
                });
            }
        }
        slot.setChanged();
    }

    private void swap(int slotId, int button, Player player) {
        if (slotId < 0) return;
        Inventory inv = player.getInventory();
        Slot slot = slots.get(slotId);
        ItemStack fromInv = inv.getItem(button);
        ItemStack inSlot = slot.getItem();
        if (fromInv.isEmpty() && inSlot.isEmpty()) return;
        if (!inSlot.isEmpty() && !slot.mayPickup(player)) return;
        if (!fromInv.isEmpty() && !slot.mayPlace(fromInv)) return;
        inv.setItem(button, inSlot);
        slot.setByPlayer(fromInv);
        if (!inSlot.isEmpty()) slot.onTake(player, inSlot);
    }

    private void pickupAll(int slotId, Player player) {
        if (slotId < 0 || carried.isEmpty()) return;
        // This stub makes one forward pass. Minecraft makes two passes, taking from partial stacks
        // before full ones, and runs backwards through the slots for button 1.
        for (Slot s : slots) {
            if (carried.getCount() >= carried.getMaxStackSize()) break;
            if (s.hasItem() && ItemStack.isSameItemSameComponents(s.getItem(), carried) && s.mayPickup(player)
                    && canTakeItemForPickAll(carried, s)) {
                ItemStack taken = s.safeTake(s.getItem().getCount(), carried.getMaxStackSize() - carried.getCount(), player);
                carried.grow(taken.getCount());
            }
        }
    }

    /** Moves the stack into slots [start, end): first onto matching stacks, then into empty slots. */
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        if (stack.isStackable()) {
            for (int k = 0; k < end - start && !stack.isEmpty(); k++) {
                Slot slot = slots.get(reverse ? end - 1 - k : start + k);
                ItemStack cur = slot.getItem();
                if (!cur.isEmpty() && ItemStack.isSameItemSameComponents(stack, cur)) {
                    int max = slot.getMaxStackSize(cur);
                    int n = Math.min(stack.getCount(), max - cur.getCount());
                    if (n > 0) {
                        stack.shrink(n);
                        cur.grow(n);
                        slot.setChanged();
                        moved = true;
                    }
                }
            }
        }
        // This pass can fill several empty slots in one call. Minecraft stops after placing into
        // the first empty slot that accepts the stack.
        for (int k = 0; k < end - start && !stack.isEmpty(); k++) {
            Slot slot = slots.get(reverse ? end - 1 - k : start + k);
            if (slot.getItem().isEmpty() && slot.mayPlace(stack)) {
                int n = Math.min(stack.getCount(), slot.getMaxStackSize(stack));
                slot.setByPlayer(stack.split(n));
                slot.setChanged();
                moved = true;
            }
        }
        return moved;
    }
}
