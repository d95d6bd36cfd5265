// Stand-in for Minecraft's com.mojang.authlib.GameProfile.
package com.mojang.authlib;

public class GameProfile {
}
