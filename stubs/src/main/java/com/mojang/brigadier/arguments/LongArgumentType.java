// Stand-in for Brigadier's com.mojang.brigadier.arguments.LongArgumentType.
package com.mojang.brigadier.arguments;

public class LongArgumentType {
}
