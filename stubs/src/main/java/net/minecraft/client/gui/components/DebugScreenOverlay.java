// Stand-in for Minecraft's net.minecraft.client.gui.components.DebugScreenOverlay: only the F3 on/off flag.
package net.minecraft.client.gui.components;

public class DebugScreenOverlay {
    private boolean shown;

    public boolean showDebugScreen() {
        return shown;
    }

    public void toggleOverlay() {
        shown = !shown;
    }
}
