// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.LookAtPlayerGoal: turn the head toward the nearest entity of a class in range.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import org.jetbrains.annotations.Nullable;

public class LookAtPlayerGoal extends Goal {
    protected final Mob mob;
    protected final Class<? extends LivingEntity> lookAtType;
    protected final float lookDistance;
    @Nullable protected Entity lookAt;

    public LookAtPlayerGoal(Mob mob, Class<? extends LivingEntity> lookAtType, float lookDistance) {
        this.mob = mob;
        this.lookAtType = lookAtType;
        this.lookDistance = lookDistance;
    }

    /**
     * Starts on every call with any live target in range, while Minecraft's goal also rolls a
     * start chance and ends after a random look time.
     */
    @Override
    public boolean canUse() {
        lookAt = null;
        double best = lookDistance * (double) lookDistance;
        for (Entity e : mob.level().getEntities(mob, mob.getBoundingBox().inflate(lookDistance),
                e -> lookAtType.isInstance(e) && e.isAlive())) {
            double d = mob.distanceToSqr(e);
            if (d <= best) {
                best = d;
                lookAt = e;
            }
        }
        return lookAt != null;
    }

    @Override
    public boolean canContinueToUse() {
        return lookAt != null && lookAt.isAlive() && mob.distanceToSqr(lookAt) <= lookDistance * (double) lookDistance;
    }

    @Override
    public void stop() { lookAt = null; }

    @Override
    public void tick() {
        if (lookAt == null) return;
        double dx = lookAt.getX() - mob.getX(), dz = lookAt.getZ() - mob.getZ();
        mob.setYHeadRot((float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0));
    }
}
