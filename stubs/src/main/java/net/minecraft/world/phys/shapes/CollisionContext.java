// Stand-in for Minecraft's net.minecraft.world.phys.shapes.CollisionContext.
package net.minecraft.world.phys.shapes;

public class CollisionContext {
}
