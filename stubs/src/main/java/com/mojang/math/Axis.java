// Stand-in for Minecraft's com.mojang.math.Axis.
package com.mojang.math;

public class Axis {
}
