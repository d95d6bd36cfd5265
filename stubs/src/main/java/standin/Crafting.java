// Stand-in host: the craft verb — a player crafts a recipe at a crafting table or smelts it, with the ingredients taken from the inventory.
package standin;

import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.AbstractCookingRecipe;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

final class Crafting {

    private Crafting() {
    }

    static void craft(ServerPlayer p, ResourceLocation id) {
        RecipeHolder<?> holder = p.server.getRecipeManager().byKey(id).orElse(null);
        if (holder == null) {
            Host.out().println("[craft] no recipe " + id);
            return;
        }
        Recipe<?> recipe = holder.value();
        if (recipe instanceof CraftingRecipe) atTable(p, recipe);
        else if (recipe instanceof AbstractCookingRecipe cooking) smelt(p, cooking);
        else Host.out().println("[craft] " + id + " is not a crafting or smelting recipe");
    }

    /** Lays the ingredients into a crafting table's grid and shift-clicks the result, as a player does. */
    private static void atTable(ServerPlayer p, Recipe<?> recipe) {
        CraftingMenu menu = new CraftingMenu(0, p.getInventory(), ContainerLevelAccess.create(p.level(), p.blockPosition()));
        NonNullList<Ingredient> ingredients = recipe.getIngredients();
        int width = recipe instanceof ShapedRecipe shaped ? shaped.getWidth() : 3;
        boolean complete = true;
        for (int i = 0; i < ingredients.size(); i++) {
            Ingredient ing = ingredients.get(i);
            if (ing.isEmpty()) continue;
            ItemStack one = takeOne(p.getInventory(), ing);
            if (one.isEmpty()) {
                complete = false;
                break;
            }
            menu.getSlot(1 + i % width + (i / width) * 3).set(one);
        }
        ItemStack result = menu.getSlot(CraftingMenu.RESULT_SLOT).getItem().copy();
        if (complete && !result.isEmpty()) {
            menu.clicked(CraftingMenu.RESULT_SLOT, 0, ClickType.QUICK_MOVE, p);
            Host.out().println("[craft] " + result.getCount() + " " + Host.itemId(result));
        } else {
            Host.out().println(complete ? "[craft] no result" : "[craft] missing ingredients");
        }
        menu.removed(p);
    }

    /** Smelting as a furnace would, with the output taken at once. */
    private static void smelt(ServerPlayer p, AbstractCookingRecipe recipe) {
        List<Ingredient> ingredients = recipe.getIngredients();
        // Only the first ingredient is used, and one input item becomes the result at once. No
        // fuel is burned, no cooking time passes and no experience is awarded. A vanilla furnace,
        // by contrast, needs fuel and the recipe's cooking time, and grants the recipe's
        // experience when the output is taken.
        ItemStack input = takeOne(p.getInventory(), ingredients.get(0));
        if (input.isEmpty()) {
            Host.out().println("[craft] missing ingredients");
            return;
        }
        ItemStack result = recipe.getResultItem(p.level().registryAccess()).copy();
        NeoForge.EVENT_BUS.post(new PlayerEvent.ItemSmeltedEvent(p, result));
        if (!p.getInventory().add(result.copy())) p.drop(result, false);
        Host.out().println("[craft] " + result.getCount() + " " + Host.itemId(result) + " (smelted)");
    }

    private static ItemStack takeOne(Inventory inv, Ingredient ing) {
        for (int slot = 0; slot < inv.items.size(); slot++) {
            if (ing.test(inv.items.get(slot))) return inv.removeItem(slot, 1);
        }
        return ItemStack.EMPTY;
    }
}
