// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent: a mob is about to be finalised and spawned.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;

public class FinalizeSpawnEvent extends LivingEvent {
    private final SpawnLevel level;
    private final double x;
    private final double y;
    private final double z;
    private final MobSpawnType spawnType;
    private boolean spawnCancelled;

    /** difficulty, spawnData and spawner are accepted for call-site compatibility and not kept. */
    public FinalizeSpawnEvent(Mob entity, ServerLevel level, double x, double y, double z,
                              Object difficulty, MobSpawnType spawnType, Object spawnData, Object spawner) {
        super(entity);
        this.level = new SpawnLevel(level);
        this.x = x;
        this.y = y;
        this.z = z;
        this.spawnType = spawnType;
    }

    @Override
    public Mob getEntity() {
        return (Mob) super.getEntity();
    }

    /** The level the mob spawns in; {@code getLevel().getLevel()} is the ServerLevel. */
    public SpawnLevel getLevel() {
        return level;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public MobSpawnType getSpawnType() {
        return spawnType;
    }

    /** true = the mob is not added to the level. */
    public void setSpawnCancelled(boolean cancel) {
        this.spawnCancelled = cancel;
    }

    public boolean isSpawnCancelled() {
        return spawnCancelled;
    }

    /** Level view of the spawn. */
    public record SpawnLevel(ServerLevel getLevel) {
    }
}
