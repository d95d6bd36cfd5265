// Stand-in for Minecraft's com.mojang.blaze3d.platform.Window.
package com.mojang.blaze3d.platform;

public class Window {
}
