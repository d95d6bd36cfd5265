// Stand-in for JEI's mezz.jei.api.gui.ingredient.IRecipeSlotDrawable: a recipe slot with a position on screen.
package mezz.jei.api.gui.ingredient;

import net.minecraft.client.renderer.Rect2i;

public interface IRecipeSlotDrawable extends IRecipeSlotView {
    boolean isMouseOver(double mouseX, double mouseY);

    Rect2i getRect();
}
