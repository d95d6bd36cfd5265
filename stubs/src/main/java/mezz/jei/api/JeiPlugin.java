// Stand-in for JEI's mezz.jei.api.JeiPlugin.
package mezz.jei.api;

public @interface JeiPlugin {
}
