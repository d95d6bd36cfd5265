// Stand-in for Minecraft's net.minecraft.world.inventory.CraftingMenu: the crafting table's 3x3 grid, result slot and player inventory.
package net.minecraft.world.inventory;

import java.util.Optional;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public class CraftingMenu extends AbstractContainerMenu {
    public static final int RESULT_SLOT = 0;

    private final CraftingContainer craftSlots = new TransientCraftingContainer(this, 3, 3);
    private final ResultContainer resultSlots = new ResultContainer();
    private final ContainerLevelAccess access;
    private final Player player;

    public CraftingMenu(int containerId, Inventory inventory) {
        this(containerId, inventory, ContainerLevelAccess.NULL);
    }

    /** Slot 0 is the result, 1-9 the grid, 10-36 the main inventory and 37-45 the hotbar. */
    public CraftingMenu(int containerId, Inventory inventory, ContainerLevelAccess access) {
        super(MenuType.CRAFTING, containerId);
        this.access = access;
        this.player = inventory.player;
        addSlot(new ResultSlot(inventory.player, craftSlots, resultSlots, 0, 124, 35));
        for (int y = 0; y < 3; y++) {
            for (int x = 0; x < 3; x++) addSlot(new Slot(craftSlots, x + y * 3, 30 + x * 18, 17 + y * 18));
        }
        addStandardInventorySlots(inventory, 8, 84);
    }

    /**
     * Server side: puts the result of the matching crafting recipe (if any) into the result slot; {@code last}, or
     * else the recipe the result slot used so far, is tried first.
     */
    @SuppressWarnings("unchecked")
    protected static void slotChangedCraftingGrid(AbstractContainerMenu menu, Level level, Player player, CraftingContainer craftSlots,
            ResultContainer resultSlots, @Nullable RecipeHolder<CraftingRecipe> last) {
        if (level.isClientSide) return;
        MinecraftServer server = level.getServer();
        if (server == null) return;
        CraftingInput input = craftSlots.asCraftInput();
        if (last == null && resultSlots.getRecipeUsed() != null && resultSlots.getRecipeUsed().value() instanceof CraftingRecipe)
            last = (RecipeHolder<CraftingRecipe>) resultSlots.getRecipeUsed();
        Optional<RecipeHolder<CraftingRecipe>> recipe = server.getRecipeManager().getRecipeFor(RecipeType.CRAFTING, input, level, last);
        ItemStack result = recipe.map(h -> h.value().assemble(input, level.registryAccess())).orElse(ItemStack.EMPTY);
        // The recipe is stored without Minecraft's check, so recipes locked by the
        // limited-crafting game rule still give a result here.
        resultSlots.setRecipeUsed(recipe.orElse(null));
        resultSlots.setItem(0, result);
        menu.broadcastChanges();
    }

    @Override
    public void slotsChanged(Container container) {
        access.execute((level, pos) -> slotChangedCraftingGrid(this, level, player, craftSlots, resultSlots, null));
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        for (int i = 0; i < craftSlots.getContainerSize(); i++) {
            ItemStack stack = craftSlots.removeItemNoUpdate(i);
            if (!stack.isEmpty() && !player.getInventory().add(stack)) player.drop(stack, false);
        }
    }

    @Override
    public boolean stillValid(Player player) {
        // This always returns true in this stub. Minecraft ends the menu once the player is too
        // far from the crafting table or it is gone.
        return true;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();
        if (index == RESULT_SLOT) {
            if (!moveItemStackTo(stack, 10, 46, true)) return ItemStack.EMPTY;
        } else if (index >= 10) {
            // When the grid takes nothing, this stub leaves the item in place. Minecraft then
            // moves it between the main inventory and the hotbar.
            if (!moveItemStackTo(stack, 1, 10, false)) return ItemStack.EMPTY;
        } else if (!moveItemStackTo(stack, 10, 46, false)) {
            return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) slot.set(ItemStack.EMPTY);
        else slot.setChanged();
        if (index == RESULT_SLOT) slot.onTake(player, original);
        return original;
    }

}
