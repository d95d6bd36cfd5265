// Stand-in for JEI's mezz.jei.api.recipe.IFocusGroup.
package mezz.jei.api.recipe;

public class IFocusGroup {
}
