// Stand-in for JEI's mezz.jei.api.IModPlugin.
package mezz.jei.api;

public interface IModPlugin {
}
