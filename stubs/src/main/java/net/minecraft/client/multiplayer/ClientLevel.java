// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientLevel: the client's world. In the single-process host it is a read-through view of the server level of the same dimension ("source"): chunks, blocks, block entities, entities, time and weather come from it.
package net.minecraft.client.multiplayer;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

public class ClientLevel extends Level {
    @Nullable private final Level source;

    /** A client level showing {@code source} (a server level), or an empty void world when null. */
    public ClientLevel(ResourceKey<Level> dimension, @Nullable Level source) {
        super(dimension, true, ChunkGenerator.VOID);
        this.source = source;
    }

    @Nullable
    public Level source() {
        return source;
    }

    @Override
    public RegistryAccess registryAccess() {
        return source != null ? source.registryAccess() : RegistryAccess.shared();
    }

    @Override
    public ChunkSource getChunkSource() {
        return source != null ? source.getChunkSource() : super.getChunkSource();
    }

    @Override
    public List<Entity> getAllEntities() {
        return source != null ? source.getAllEntities() : super.getAllEntities();
    }

    /** The local player stands for its server player in this view: leaving one out leaves out the other. */
    @Override
    public List<Entity> getEntities(@Nullable Entity except, AABB box, Predicate<? super Entity> predicate) {
        Entity mirror = except instanceof LocalPlayer lp ? lp.source() : null;
        return super.getEntities(except, box, e -> e != mirror && predicate.test(e));
    }

    @Override
    @Nullable
    public Entity getEntity(int id) {
        return source != null ? source.getEntity(id) : super.getEntity(id);
    }

    @Override
    public List<? extends Player> players() {
        return source != null ? source.players() : super.players();
    }

    @Override
    public long getGameTime() {
        return source != null ? source.getGameTime() : super.getGameTime();
    }

    @Override
    public long getDayTime() {
        return source != null ? source.getDayTime() : super.getDayTime();
    }

    @Override
    public float getRainLevel(float partialTick) {
        return source != null ? source.getRainLevel(partialTick) : super.getRainLevel(partialTick);
    }

    @Override
    public float getThunderLevel(float partialTick) {
        return source != null ? source.getThunderLevel(partialTick) : super.getThunderLevel(partialTick);
    }
}
