// Stand-in for JEI's mezz.jei.api.ingredients.IIngredientType: a kind of ingredient (items, fluids, ...).
package mezz.jei.api.ingredients;

public interface IIngredientType<T> {
}
