// Stand-in for JEI's mezz.jei.api.gui.builder.ITooltipBuilder.
package mezz.jei.api.gui.builder;

public class ITooltipBuilder {
}
