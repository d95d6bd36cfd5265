// Stand-in for Minecraft's net.minecraft.client.renderer.RenderType: a named render state (nothing is drawn).
package net.minecraft.client.renderer;

public class RenderType {
    private static final RenderType DEBUG_QUADS = new RenderType("debug_quads");
    private final String name;

    protected RenderType(String name) {
        this.name = name;
    }

    public static RenderType debugQuads() {
        return DEBUG_QUADS;
    }

    @Override
    public String toString() {
        return name;
    }
}
