/*
 * Server and client menu for editing one recipe: a 3x3 ghost grid and an output ghost cell sit
 * above the player's inventory. Ghost slots hold copies of whatever the cursor carries and never
 * take real items, so editing does not move items out of the inventory. The mode lives in a data
 * slot and changes through menu button ids; it decides which ghost slots are active and usable. On
 * the client, fromNetwork reads recipe id, mode, lock, xp, cook time and then nine grid tags, so
 * the writer must send them in that order.
 */
package dev.velvevo.menu;

import dev.velvevo.EditModes;
import dev.velvevo.recipe.RecipeEditing;
import dev.velvevo.registry.ModMenus;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Recipe editor server side menu. 10 ghost slots: 9 grid slots plus a 10th slot
 * for the recipe output item. Which grid slots are active depends on the current mode.
 */
public class RecipeEditorMenu extends AbstractContainerMenu {
    public static final int WIDTH = 210;
    public static final int HEIGHT = 252;

    /**
     * Slot positions in screen pixels; neighbouring cells are 18 pixels apart, so the grid spans
     * 54 pixels each way from here.
     */
    public static final int GRID_X = 15;
    public static final int GRID_Y = 26;
    public static final int OUTPUT_X = 104;
    public static final int OUTPUT_Y = 44;

    public static final int INV_X = 25;
    public static final int INV_Y = 169;

    /** 10 ghost slots; index 9 is the output. */
    public final Container grid = new SimpleContainer(10);
    /** Tag per grid cell; empty for plain items. */
    public final String[] slotTags = {"", "", "", "", "", "", "", "", ""};

    /**
     * Registered with addDataSlot so the server's mode reaches the client menu; all code reads it
     * through mode().
     */
    private final DataSlot mode = DataSlot.standalone();
    public final String recipeId;
    public final String lock;
    public final float xp;
    public final int cookTime;

    public RecipeEditorMenu(
            int containerId,
            Inventory inv,
            String recipeId,
            int mode,
            String lock,
            float xp,
            int cookTime) {
        super(ModMenus.RECIPE_EDITOR.get(), containerId);
        this.recipeId = recipeId;
        this.lock = lock;
        this.xp = xp;
        this.cookTime = cookTime;
        this.mode.set(mode);
        addDataSlot(this.mode);

        // 3x3 ghost grid, container slots 0..8 row-major.
        for (int y = 0; y < 3; y++) {
            for (int x = 0; x < 3; x++) {
                // Container index is row-major: x=2, y=1 gives index 5 drawn at (15+36, 26+18) =
                // (51, 44).
                addSlot(new GhostSlot(grid, y * 3 + x, GRID_X + x * 18, GRID_Y + y * 18));
            }
        }
        // Output ghost slot at container index 9.
        addSlot(new GhostSlot(grid, RecipeEditing.OUTPUT_SLOT, OUTPUT_X, OUTPUT_Y));

        // Main inventory rows: x + y*9 + 9 maps row 0, column 0 to inventory index 9 and the last
        // cell to 35; these become menu slots 10..36.
        for (int y = 0; y < 3; y++) {
            for (int x = 0; x < 9; x++) {
                addSlot(new Slot(inv, x + y * 9 + 9, INV_X + x * 18, INV_Y + y * 18));
            }
        }
        // Hotbar uses inventory indices 0..8 as menu slots 37..45, drawn 58 pixels below the top
        // main row.
        for (int x = 0; x < 9; x++) {
            addSlot(new Slot(inv, x, INV_X + x * 18, INV_Y + 58));
        }
    }

    /**
     * Java evaluates the arguments left to right, so the buffer is read as recipe id, mode, lock,
     * xp, cook time; the output cell's tag is never sent.
     */
    public static RecipeEditorMenu fromNetwork(
            int containerId, Inventory inv, RegistryFriendlyByteBuf buf) {
        RecipeEditorMenu menu =
                new RecipeEditorMenu(
                        containerId,
                        inv,
                        buf.readUtf(),
                        buf.readVarInt(),
                        buf.readUtf(),
                        buf.readFloat(),
                        buf.readVarInt());
        // Grid tags only.
        for (int i = 0; i < 9; i++) menu.slotTags[i] = buf.readUtf();
        return menu;
    }

    public int mode() {
        return mode.get();
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // Button ids double as mode indices: any id from 0 up to MODE_COUNT-1 switches the mode,
        // and any other id is rejected.
        if (id >= 0 && id < RecipeEditing.MODE_COUNT) {
            this.mode.set(id);
            return true;
        }
        return false;
    }

    @Override
    public void clicked(int slotId, int button, ClickType clickType, Player player) {
        // Menu slots 0..9 are exactly the ghost slots; inventory slots and negative ids such as
        // clicks outside the window use vanilla handling.
        if (slotId < 0 || slotId >= 10) {
            super.clicked(slotId, button, clickType, player);
            return;
        }
        Slot slot = this.slots.get(slotId);
        // A ghost slot that the current mode disables ignores every click.
        if (!slot.isActive()) return;
        ItemStack carried = getCarried();
        boolean output = slotId == RecipeEditing.OUTPUT_SLOT;

        if (clickType == ClickType.PICKUP || clickType == ClickType.QUICK_MOVE) {
            // With an empty cursor a right click on an output holding more than one item removes
            // one, so 3 becomes 2; any other click clears the cell.
            if (carried.isEmpty()) {
                ItemStack cur = slot.getItem();
                if (output && button == 1 && cur.getCount() > 1) cur.shrink(1);
                else slot.set(ItemStack.EMPTY);
            } else if (output) {
                ItemStack cur = slot.getItem();
                if (button == 1 && ItemStack.isSameItemSameComponents(cur, carried)) cur.grow(1);
                else slot.set(button == 1 ? carried.copyWithCount(1) : carried.copy());
            } else {
                // Grid cells always hold a single-item copy, whatever the cursor count.
                slot.set(carried.copyWithCount(1));
            }
            slot.setChanged();
        } else if (clickType == ClickType.CLONE
                && !slot.getItem().isEmpty()
                && carried.isEmpty()
                && player.isCreative()) {
            // Creative middle click with an empty cursor hands out a full max-size stack of the
            // ghost item.
            setCarried(slot.getItem().copyWithCount(slot.getItem().getMaxStackSize()));
        }
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // Shift click from the inventory puts one copy into the first empty active grid cell 0..8,
        // never the output; returning EMPTY ends vanilla's quick-move loop and leaves the source
        // stack untouched.
        if (index >= 10) {
            ItemStack stack = this.slots.get(index).getItem();
            if (!stack.isEmpty()) {
                for (int s = 0; s < 9; s++) {
                    if (RecipeEditing.isSlotActive(mode(), s) && grid.getItem(s).isEmpty()) {
                        grid.setItem(s, stack.copyWithCount(1));
                        break;
                    }
                }
            }
        }
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        // Only server players are checked; when one leaves edit mode the menu stops being valid
        // and vanilla closes it.
        return !(player instanceof ServerPlayer sp) || EditModes.isActive(sp);
    }

    /**
     * Activity follows the current mode; refusing pickup and placement keeps vanilla slot logic
     * from moving items in or out.
     */
    private class GhostSlot extends Slot {
        GhostSlot(Container container, int index, int x, int y) {
            super(container, index, x, y);
        }

        @Override
        public boolean isActive() {
            return RecipeEditing.isSlotActive(mode(), getContainerSlot());
        }

        @Override
        public boolean mayPickup(Player player) {
            return false;
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return false;
        }
    }
}
