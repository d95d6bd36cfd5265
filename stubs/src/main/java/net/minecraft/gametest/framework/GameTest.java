// Stand-in for Minecraft's net.minecraft.gametest.framework.GameTest.
package net.minecraft.gametest.framework;

public @interface GameTest {
}
