// Stand-in for Minecraft's net.minecraft.world.phys.shapes.CollisionContext: who is asking for a shape (an entity or nobody).
package net.minecraft.world.phys.shapes;

import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;

public interface CollisionContext {
    static CollisionContext empty() {
        return () -> null;
    }

    static CollisionContext of(Entity entity) {
        return () -> entity;
    }

    /** The entity the shape is computed for, or null. */
    @Nullable
    Entity getEntity();
}
