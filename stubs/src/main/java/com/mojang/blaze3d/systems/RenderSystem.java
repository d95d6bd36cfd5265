// Stand-in for Minecraft's com.mojang.blaze3d.systems.RenderSystem: render state calls that do nothing.
package com.mojang.blaze3d.systems;

public final class RenderSystem {
    private RenderSystem() {}

    public static void enableBlend() {}

    public static void disableBlend() {}

    public static void defaultBlendFunc() {}
}
