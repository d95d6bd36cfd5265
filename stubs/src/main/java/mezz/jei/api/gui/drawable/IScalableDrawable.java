// Stand-in for JEI's mezz.jei.api.gui.drawable.IScalableDrawable: something drawn into a rectangle of any size.
package mezz.jei.api.gui.drawable;

import net.minecraft.client.gui.GuiGraphics;

@FunctionalInterface
public interface IScalableDrawable {
    void draw(GuiGraphics guiGraphics, int x, int y, int width, int height);
}
