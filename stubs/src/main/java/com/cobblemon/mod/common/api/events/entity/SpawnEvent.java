// Stand-in for Cobblemon's com.cobblemon.mod.common.api.events.entity.SpawnEvent: an entity is about to spawn; cancel() stops it.
package com.cobblemon.mod.common.api.events.entity;

import com.cobblemon.mod.common.api.events.Cancelable;

import net.minecraft.world.entity.Entity;

public class SpawnEvent<T extends Entity> extends Cancelable {
    private final T entity;

    public SpawnEvent(T entity) {
        this.entity = entity;
    }

    public T getEntity() {
        return entity;
    }
}
