// Stand-in for Minecraft's net.minecraft.world.entity.projectile.ProjectileUtil: ray-vs-entity-box hit search.
package net.minecraft.world.entity.projectile;

import java.util.function.Predicate;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

public final class ProjectileUtil {
    private ProjectileUtil() {}

    /** Nearest entity (other than the shooter) whose box the segment from..to enters, within maxDistanceSqr. */
    @Nullable
    public static EntityHitResult getEntityHitResult(Entity shooter, Vec3 from, Vec3 to, AABB area,
                                                     Predicate<Entity> filter, double maxDistanceSqr) {
        // In this stub each entity box is used at its own size. Minecraft grows each box by that
        // entity's pick radius first.
        return nearest(shooter.level(), shooter, from, to, area, filter, maxDistanceSqr, 0.0);
    }

    /** Projectile variant: boxes grow by 0.3, no distance limit beyond the segment. */
    @Nullable
    public static EntityHitResult getEntityHitResult(Level level, Entity projectile, Vec3 from, Vec3 to, AABB area,
                                                     Predicate<Entity> filter) {
        return nearest(level, projectile, from, to, area, filter, Double.MAX_VALUE, 0.3);
    }

    @Nullable
    private static EntityHitResult nearest(Level level, Entity self, Vec3 from, Vec3 to, AABB area,
                                           Predicate<Entity> filter, double maxDistanceSqr, double grow) {
        double best = maxDistanceSqr;
        Entity hit = null;
        Vec3 where = null;
        for (Entity e : level.getEntities(self, area, filter)) {
            AABB box = e.getBoundingBox().inflate(grow);
            Vec3 p = box.contains(from) ? from : box.clip(from, to).orElse(null);
            if (p == null) continue;
            double d = from.distanceToSqr(p);
            if (d < best || best == 0.0 && hit == null) {
                best = d;
                hit = e;
                where = p;
            }
        }
        return hit == null ? null : new EntityHitResult(hit, where);
    }
}
