// Stand-in for Minecraft's net.minecraft.world.level.Explosion: one explosion: centre, radius, and the blocks it blew up.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class Explosion {
    private final Level level;
    @Nullable
    private final Entity source;
    private final Vec3 center;
    private final float radius;
    private final boolean fire;
    private final List<BlockPos> toBlow = new ArrayList<>();

    public Explosion(Level level, @Nullable Entity source, double x, double y, double z, float radius, boolean fire) {
        this.level = level;
        this.source = source;
        this.center = new Vec3(x, y, z);
        this.radius = radius;
        this.fire = fire;
    }

    public Level level() {
        return level;
    }

    @Nullable
    public Entity getDirectSourceEntity() {
        return source;
    }

    public Vec3 center() {
        return center;
    }

    public float radius() {
        return radius;
    }

    public boolean fire() {
        return fire;
    }

    /** The blocks destroyed by the explosion (filled when it detonates). */
    public List<BlockPos> getToBlow() {
        // Nothing here fills this list, which starts empty and changes only through the returned
        // reference; Minecraft's explode() fills it.
        return toBlow;
    }
}
