// Stand-in for Minecraft's net.minecraft.gametest.framework.GameTestHelper.
package net.minecraft.gametest.framework;

public class GameTestHelper {
}
