// Stand-in for Minecraft's net.minecraft.world.entity.ai.navigation.PathNavigation: straight-line walking toward a target (no pathfinding).
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

public class PathNavigation {
    protected final Mob mob;
    @Nullable private Vec3 target;
    private double speed;

    public PathNavigation(Mob mob) {
        this.mob = mob;
    }

    public boolean moveTo(double x, double y, double z, double speed) {
        this.target = new Vec3(x, y, z);
        this.speed = speed;
        return true;
    }

    public boolean isDone() { return target == null; }

    public boolean isInProgress() { return target != null; }

    public void stop() { target = null; }

    /** Steps the mob toward the target by its movement speed times the requested speed. */
    public void tick() {
        if (target == null) return;
        Vec3 pos = mob.position();
        Vec3 d = target.subtract(pos);
        double step = Math.max(0.05, mob.getSpeed() * speed);
        if (d.length() <= step) {
            mob.setPos(target);
            target = null;
        } else {
            mob.setPos(pos.add(d.normalize().scale(step)));
        }
    }
}
