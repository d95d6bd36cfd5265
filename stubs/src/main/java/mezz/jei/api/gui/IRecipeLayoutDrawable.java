// Stand-in for JEI's mezz.jei.api.gui.IRecipeLayoutDrawable.
package mezz.jei.api.gui;

public class IRecipeLayoutDrawable<T> {
}
