// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.FloatGoal.
package net.minecraft.world.entity.ai.goal;

public class FloatGoal {
}
