// Stand-in for Minecraft's net.minecraft.world.inventory.ResultSlot: the crafting output slot; taking from it posts ItemCraftedEvent and uses up the grid.
package net.minecraft.world.inventory;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class ResultSlot extends Slot {
    private final CraftingContainer craftSlots;

    /**
     * The player argument is not kept here, unlike vanilla's result slot, which stores it for its
     * craft bookkeeping.
     */
    public ResultSlot(Player player, CraftingContainer craftSlots, Container container, int slot, int x, int y) {
        super(container, slot, x, y);
        this.craftSlots = craftSlots;
    }

    @Override
    public boolean mayPlace(ItemStack stack) {
        return false;
    }

    /**
     * One craft: posts ItemCraftedEvent (player, taken stack, grid), then takes one of each grid stack
     * and puts back the remainders (e.g. empty buckets).
     */
    @Override
    public void onTake(Player player, ItemStack stack) {
        // Unlike vanilla, this stub does not award the used recipe to the player when a craft is
        // taken.
        stack.onCraftedBy(player.level(), player, stack.getCount());
        NeoForge.EVENT_BUS.post(new PlayerEvent.ItemCraftedEvent(player, stack, craftSlots));
        CraftingInput.Positioned positioned = craftSlots.asPositionedCraftInput();
        CraftingInput input = positioned.input();
        NonNullList<ItemStack> remaining = remainingItems(input);
        for (int y = 0; y < input.height(); y++) {
            for (int x = 0; x < input.width(); x++) {
                int slot = x + positioned.left() + (y + positioned.top()) * craftSlots.getWidth();
                ItemStack cur = craftSlots.getItem(slot);
                ItemStack rest = remaining.get(x + y * input.width());
                if (!cur.isEmpty()) {
                    craftSlots.removeItem(slot, 1);
                    cur = craftSlots.getItem(slot);
                }
                if (!rest.isEmpty()) {
                    if (cur.isEmpty()) craftSlots.setItem(slot, rest);
                    else if (ItemStack.isSameItemSameComponents(cur, rest)) {
                        rest.grow(cur.getCount());
                        craftSlots.setItem(slot, rest);
                    } else if (!player.getInventory().add(rest)) player.drop(rest, false);
                }
            }
        }
        setChanged();
    }

    /** Remainders of the recipe the result came from, else each input item's crafting remainder. */
    @SuppressWarnings("unchecked")
    private NonNullList<ItemStack> remainingItems(CraftingInput input) {
        // Remainders come from the recipe this container recorded or from each item's own
        // remainder; vanilla instead looks up the matching crafting recipe in the level's recipe
        // manager.
        if (container instanceof RecipeCraftingHolder holder && holder.getRecipeUsed() != null
                && holder.getRecipeUsed().value() instanceof CraftingRecipe recipe) {
            return recipe.getRemainingItems(input);
        }
        NonNullList<ItemStack> out = NonNullList.withSize(input.size(), ItemStack.EMPTY);
        for (int i = 0; i < input.size(); i++) out.set(i, input.getItem(i).getItem().getCraftingRemainingItem(input.getItem(i)));
        return out;
    }
}
