// Stand-in for JEI's mezz.jei.api.gui.IRecipeLayoutDrawable: a laid-out recipe that can be drawn.
package mezz.jei.api.gui;

import mezz.jei.api.gui.ingredient.IRecipeSlotsView;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.Rect2i;

public interface IRecipeLayoutDrawable<R> {
    void setPosition(int posX, int posY);

    Rect2i getRect();

    IRecipeSlotsView getRecipeSlotsView();

    void drawRecipe(GuiGraphics guiGraphics, int mouseX, int mouseY);

    void tick();
}
