// Stand-in for Cobblemon's com.cobblemon.mod.common.client.gui.summary.widgets.ModelWidget.
package com.cobblemon.mod.common.client.gui.summary.widgets;

public class ModelWidget {
}
