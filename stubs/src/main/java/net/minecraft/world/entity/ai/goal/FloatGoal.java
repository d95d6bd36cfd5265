// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.FloatGoal: swim up in liquids (no fluids here, so never usable).
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.Mob;

public class FloatGoal extends Goal {
    protected final Mob mob;

    public FloatGoal(Mob mob) {
        this.mob = mob;
    }

    @Override
    public boolean canUse() { return mob.isInWater(); }

    @Override
    public void tick() {
        mob.setDeltaMovement(mob.getDeltaMovement().x, 0.04, mob.getDeltaMovement().z);
    }
}
