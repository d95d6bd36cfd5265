// Stand-in for JEI's mezz.jei.api.recipe.IFocusFactory: creates focus groups.
package mezz.jei.api.recipe;

public interface IFocusFactory {
    IFocusGroup getEmptyFocusGroup();
}
