// Stand-in for Minecraft's net.minecraft.world.entity.EntityDimensions: an entity's hitbox width/height.
package net.minecraft.world.entity;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Lacks Minecraft's attachments component, so passenger and name-tag attachment points cannot be
 * read from it.
 */
public record EntityDimensions(float width, float height, float eyeHeight, boolean fixed) {
    public static EntityDimensions scalable(float width, float height) {
        return new EntityDimensions(width, height, height * 0.85f, false);
    }

    public static EntityDimensions fixed(float width, float height) {
        return new EntityDimensions(width, height, height * 0.85f, true);
    }

    public EntityDimensions scale(float factor) {
        return scale(factor, factor);
    }

    public EntityDimensions scale(float fw, float fh) {
        return fixed || (fw == 1.0f && fh == 1.0f) ? this
                : new EntityDimensions(width * fw, height * fh, eyeHeight * fh, false);
    }

    public EntityDimensions withEyeHeight(float eye) {
        return new EntityDimensions(width, height, eye, fixed);
    }

    public AABB makeBoundingBox(Vec3 pos) {
        return makeBoundingBox(pos.x, pos.y, pos.z);
    }

    public AABB makeBoundingBox(double x, double y, double z) {
        float w = width / 2.0f;
        return new AABB(x - w, y, z - w, x + w, y + height, z + w);
    }
}
