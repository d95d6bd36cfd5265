// Stand-in for JEI's mezz.jei.api.gui.handlers.IGuiContainerHandler.
package mezz.jei.api.gui.handlers;

public class IGuiContainerHandler<T> {
}
