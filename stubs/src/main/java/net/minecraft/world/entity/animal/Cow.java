// Stand-in for Minecraft's net.minecraft.world.entity.animal.Cow.
package net.minecraft.world.entity.animal;

public class Cow {
}
