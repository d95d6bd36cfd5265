// Stand-in for JEI's mezz.jei.api.gui.ingredient.IRecipeSlotDrawable.
package mezz.jei.api.gui.ingredient;

public class IRecipeSlotDrawable {
}
