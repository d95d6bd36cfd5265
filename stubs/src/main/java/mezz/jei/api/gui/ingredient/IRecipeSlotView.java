// Stand-in for JEI's mezz.jei.api.gui.ingredient.IRecipeSlotView.
package mezz.jei.api.gui.ingredient;

public class IRecipeSlotView {
}
