// Stand-in for JEI's mezz.jei.api.recipe.category.IRecipeCategory.
package mezz.jei.api.recipe.category;

public class IRecipeCategory<T> {
}
