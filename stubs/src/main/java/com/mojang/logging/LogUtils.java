// Stand-in for Minecraft's com.mojang.logging.LogUtils.
package com.mojang.logging;

public class LogUtils {
}
