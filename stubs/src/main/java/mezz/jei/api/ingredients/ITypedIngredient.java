// Stand-in for JEI's mezz.jei.api.ingredients.ITypedIngredient.
package mezz.jei.api.ingredients;

public class ITypedIngredient {
}
