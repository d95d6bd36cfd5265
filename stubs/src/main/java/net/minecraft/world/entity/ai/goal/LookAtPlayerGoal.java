// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.LookAtPlayerGoal.
package net.minecraft.world.entity.ai.goal;

public class LookAtPlayerGoal {
}
