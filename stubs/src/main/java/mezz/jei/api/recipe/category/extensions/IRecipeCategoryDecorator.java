// Stand-in for JEI's mezz.jei.api.recipe.category.extensions.IRecipeCategoryDecorator.
package mezz.jei.api.recipe.category.extensions;

public interface IRecipeCategoryDecorator<T> {
}
