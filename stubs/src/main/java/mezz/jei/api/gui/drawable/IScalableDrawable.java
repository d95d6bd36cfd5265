// Stand-in for JEI's mezz.jei.api.gui.drawable.IScalableDrawable.
package mezz.jei.api.gui.drawable;

public class IScalableDrawable {
}
