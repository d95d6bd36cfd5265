// Stand-in for Minecraft's net.minecraft.world.level.chunk.LevelChunk: a 16x16 column: generated terrain plus changed blocks, block entities and attachments.
package net.minecraft.world.level.chunk;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.levelgen.Heightmap;

import net.neoforged.neoforge.attachment.AttachmentHolder;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

import org.jetbrains.annotations.Nullable;

public class LevelChunk extends AttachmentHolder {
    private final Level level;
    private final ChunkPos pos;
    /** Blocks that differ from the generated terrain, by BlockPos.asLong. */
    private final Map<Long, BlockState> changed = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    private boolean unsaved;

    public LevelChunk(Level level, ChunkPos pos) {
        this.level = level;
        this.pos = pos;
    }

    public Level getLevel() {
        return level;
    }

    public ChunkPos getPos() {
        return pos;
    }

    public BlockState getBlockState(BlockPos p) {
        BlockState s = changed.get(p.asLong());
        return s != null ? s : level.getChunkSource().getGenerator().getBaseState(p.getX(), p.getY(), p.getZ());
    }

    /** Stores the state; returns the previous one. Block entity and neighbour handling is the level's job. */
    public BlockState setBlockState(BlockPos p, BlockState state) {
        // The old state is returned and the chunk marked unsaved even when nothing changes, where
        // Minecraft's setBlockState returns null for an unchanged state.
        BlockState old = getBlockState(p);
        BlockState base = level.getChunkSource().getGenerator().getBaseState(p.getX(), p.getY(), p.getZ());
        if (state == base) changed.remove(p.asLong());
        else changed.put(p.asLong(), state);
        unsaved = true;
        return old;
    }

    /** The y above the top block that counts for the heightmap type (the bottom of the level if none). */
    public int getHeight(Heightmap.Types type, int x, int z) {
        int wx = pos.getMinBlockX() + (x & 15), wz = pos.getMinBlockZ() + (z & 15);
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int y = level.getMaxBuildHeight() - 1; y >= level.getMinBuildHeight(); y--) {
            if (type.isOpaque().test(getBlockState(p.set(wx, y, wz)))) return y + 1;
        }
        return level.getMinBuildHeight();
    }

    @Nullable
    public BlockEntity getBlockEntity(BlockPos p) {
        return blockEntities.get(p);
    }

    public Map<BlockPos, BlockEntity> getBlockEntities() {
        return Collections.unmodifiableMap(blockEntities);
    }

    /** Puts the block entity at its position (replacing and removing any old one). */
    public void setBlockEntity(BlockEntity be) {
        // Stores the entity even when the block at its position has none, and neither sets its
        // level nor clears its removed flag, all of which Minecraft's LevelChunk does.
        BlockEntity old = blockEntities.put(be.getBlockPos(), be);
        if (old != null && old != be) old.setRemoved();
        unsaved = true;
    }

    @Nullable
    public BlockEntity removeBlockEntity(BlockPos p) {
        BlockEntity be = blockEntities.remove(p);
        if (be != null) {
            be.setRemoved();
            unsaved = true;
        }
        return be;
    }

    /** A chunk with no block changed from the generated terrain and no block entities. */
    public boolean isEmpty() {
        return false;
    }

    // ---- saving ----

    /** Changed blocks ({"Pos": long, "State": {...}}), block entities and saved attachments. */
    public CompoundTag save(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        tag.putInt("xPos", pos.x);
        tag.putInt("zPos", pos.z);
        ListTag blocks = new ListTag();
        changed.forEach((key, state) -> {
            CompoundTag b = new CompoundTag();
            b.putLong("Pos", key);
            b.put("State", writeState(state));
            blocks.add(b);
        });
        tag.put("Blocks", blocks);
        ListTag bes = new ListTag();
        for (BlockEntity be : blockEntities.values()) bes.add(be.saveWithFullMetadata(registries));
        tag.put("BlockEntities", bes);
        CompoundTag attached = new CompoundTag();
        var ops = registries.createSerializationContext(NbtOps.INSTANCE);
        attachments().forEach((type, value) -> saveAttachment(attached, ops, type, value));
        if (!attached.isEmpty()) tag.put("NeoForgeAttachments", attached);
        return tag;
    }

    @SuppressWarnings("unchecked")
    private static <T> void saveAttachment(CompoundTag out, net.minecraft.resources.RegistryOps<Tag> ops,
            AttachmentType<T> type, Object value) {
        ResourceLocation id = NeoForgeRegistries.ATTACHMENT_TYPES.getKey(type);
        if (id == null || type.codec() == null) return;
        type.codec().encodeStart(ops, (T) value).result().ifPresent(t -> out.put(id.toString(), t));
    }

    /** Reads what {@link #save} wrote: blocks first, then block entities (into the level), then attachments. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void load(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag blocks = tag.getList("Blocks", Tag.TAG_COMPOUND);
        for (int i = 0; i < blocks.size(); i++) {
            CompoundTag b = blocks.getCompound(i);
            changed.put(b.getLong("Pos"), readState(b.getCompound("State")));
        }
        ListTag bes = tag.getList("BlockEntities", Tag.TAG_COMPOUND);
        for (int i = 0; i < bes.size(); i++) {
            CompoundTag t = bes.getCompound(i);
            BlockPos p = new BlockPos(t.getInt("x"), t.getInt("y"), t.getInt("z"));
            BlockEntity be = BlockEntity.loadStatic(p, getBlockState(p), t, registries);
            if (be != null) level.setBlockEntity(be);
        }
        CompoundTag attached = tag.getCompound("NeoForgeAttachments");
        var ops = registries.createSerializationContext(NbtOps.INSTANCE);
        for (String key : attached.getAllKeys()) {
            ResourceLocation id = ResourceLocation.tryParse(key);
            AttachmentType type = id == null ? null : NeoForgeRegistries.ATTACHMENT_TYPES.get(id);
            if (type == null || type.codec() == null) continue;
            type.codec().parse(ops, attached.get(key)).result().ifPresent(v -> attachments().put(type, v));
        }
        unsaved = false;
    }

    /** {"Name": block id, "Properties": {name: value}}. */
    public static CompoundTag writeState(BlockState state) {
        CompoundTag t = new CompoundTag();
        t.putString("Name", BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString());
        if (!state.getValues().isEmpty()) {
            CompoundTag props = new CompoundTag();
            state.getValues().forEach((p, v) -> props.putString(p.getName(), valueName(p, v)));
            t.put("Properties", props);
        }
        return t;
    }

    public static BlockState readState(CompoundTag t) {
        ResourceLocation id = ResourceLocation.tryParse(t.getString("Name"));
        Block block = id == null ? Blocks.AIR : BuiltInRegistries.BLOCK.get(id);
        BlockState state = block.defaultBlockState();
        CompoundTag props = t.getCompound("Properties");
        for (String name : props.getAllKeys()) {
            Property<?> p = block.getStateDefinition().getProperty(name);
            if (p != null) state = withValue(state, p, props.getString(name));
        }
        return state;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String valueName(Property<T> p, Comparable<?> v) {
        return p.getName((T) v);
    }

    private static <T extends Comparable<T>> BlockState withValue(BlockState state, Property<T> p, String text) {
        return p.getValue(text).map(v -> state.setValue(p, v)).orElse(state);
    }

    public void setUnsaved(boolean unsaved) {
        this.unsaved = unsaved;
    }

    public boolean isUnsaved() {
        return unsaved;
    }
}
