// Stand-in for Minecraft's net.minecraft.world.level.block.state.BlockState: one block with a set of property values.
package net.minecraft.world.level.block.state;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * One block plus a map of its property values. Most queries read the block's Properties or forward
 * to its BlockBehaviour methods. setValue finds the sibling state in the block's StateDefinition
 * instead of building a new one.
 */
public class BlockState {
    private final Block owner;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values) {
        this.owner = owner;
        this.values = values;
    }

    public Block getBlock() {
        return owner;
    }

    public Holder<Block> getBlockHolder() {
        return owner.builtInRegistryHolder();
    }

    public boolean is(Block block) {
        return owner == block;
    }

    public boolean is(TagKey<Block> tag) {
        return getBlockHolder().is(tag);
    }

    public boolean is(Holder<Block> holder) {
        return holder.value() == owner;
    }

    // ---- properties ----

    public Collection<Property<?>> getProperties() {
        return values.keySet();
    }

    public Map<Property<?>, Comparable<?>> getValues() {
        return values;
    }

    public <T extends Comparable<T>> boolean hasProperty(Property<T> property) {
        return values.containsKey(property);
    }

    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> v = values.get(property);
        if (v == null) {
            throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + owner);
        }
        return property.getValueClass().cast(v);
    }

    public <T extends Comparable<T>> Optional<T> getOptionalValue(Property<T> property) {
        return Optional.ofNullable(values.get(property)).map(v -> property.getValueClass().cast(v));
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        if (!values.containsKey(property)) {
            throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + owner);
        }
        if (!property.getPossibleValues().contains(value)) {
            throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + owner);
        }
        if (values.get(property).equals(value)) return this;
        Map<Property<?>, Comparable<?>> next = new LinkedHashMap<>(values);
        next.put(property, value);
        return owner.getStateDefinition().getState(next);
    }

    public <T extends Comparable<T>, V extends T> BlockState trySetValue(Property<T> property, V value) {
        return hasProperty(property) ? setValue(property, value) : this;
    }

    // ---- simple facts ----

    public boolean isAir() {
        return owner.properties().isAir;
    }

    public boolean canBeReplaced() {
        return owner.properties().replaceable;
    }

    /** Whether entities collide with it (not air, not passable). */
    public boolean blocksMotion() {
        return owner.properties().hasCollision && !isAir();
    }

    public boolean liquid() {
        return owner.properties().liquid;
    }

    public boolean hasBlockEntity() {
        return owner instanceof EntityBlock;
    }

    public int getLightEmission() {
        return owner.properties().lightEmission.applyAsInt(this);
    }

    public float getDestroySpeed(BlockGetter level, BlockPos pos) {
        return owner.properties().destroyTime;
    }

    public boolean requiresCorrectToolForDrops() {
        return owner.properties().requiresCorrectToolForDrops;
    }

    public boolean canOcclude() {
        return owner.properties().canOcclude;
    }

    /**
     * Share of the block broken per tick by the player: 1/hardness/30 with the right tool (or when
     * no tool is needed), 1/hardness/100 otherwise; 0 for unbreakable blocks.
     */
    public float getDestroyProgress(Player player, BlockGetter level, BlockPos pos) {
        // The player is ignored here. A block that needs a tool always gets the /100 rate, and the
        // numerator is 1. Minecraft divides the player's mining speed by hardness and picks 30
        // when the player holds a correct tool. Example here: hardness 1.5 with a tool required
        // gives 1/1.5/100 ≈ 0.0067 per tick, whatever the player holds.
        float hardness = getDestroySpeed(level, pos);
        if (hardness < 0) return 0.0F;
        if (hardness == 0) return 1.0F;
        return 1.0F / hardness / (requiresCorrectToolForDrops() ? 100 : 30);
    }

    public MapColor getMapColor(BlockGetter level, BlockPos pos) {
        return owner.defaultMapColor();
    }

    public SoundType getSoundType() {
        return owner.getSoundType(this);
    }

    public FluidState getFluidState() {
        return owner.getFluidState(this);
    }

    public RenderShape getRenderShape() {
        return owner.getRenderShape(this);
    }

    // ---- shapes ----

    public VoxelShape getShape(BlockGetter level, BlockPos pos) {
        return getShape(level, pos, CollisionContext.empty());
    }

    public VoxelShape getShape(BlockGetter level, BlockPos pos, CollisionContext context) {
        return owner.getShape(this, level, pos, context);
    }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
        return getCollisionShape(level, pos, CollisionContext.empty());
    }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos, CollisionContext context) {
        return owner.getCollisionShape(this, level, pos, context);
    }

    public VoxelShape getVisualShape(BlockGetter level, BlockPos pos, CollisionContext context) {
        return owner.getVisualShape(this, level, pos, context);
    }

    public boolean isCollisionShapeFullBlock(BlockGetter level, BlockPos pos) {
        VoxelShape s = getCollisionShape(level, pos);
        if (s.isEmpty()) return false;
        var b = s.bounds();
        // Counts one box reaching at least from 0 to 1 on every axis. Minecraft requires the shape
        // to equal the unit cube exactly, so a single box larger than the cube counts as full here
        // but not there.
        return s.toAabbs().size() == 1 && b.minX <= 0 && b.minY <= 0 && b.minZ <= 0 && b.maxX >= 1 && b.maxY >= 1 && b.maxZ >= 1;
    }

    /** Whether the collision shape covers the whole face on that side (things can stand or hang there). */
    public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction direction) {
        return getCollisionShape(level, pos).coversFace(direction);
    }

    public boolean isRedstoneConductor(BlockGetter level, BlockPos pos) {
        return owner.properties().isRedstoneConductor.test(this, level, pos);
    }

    public boolean isSuffocating(BlockGetter level, BlockPos pos) {
        return owner.properties().isSuffocating.test(this, level, pos);
    }

    public boolean isViewBlocking(BlockGetter level, BlockPos pos) {
        return owner.properties().isViewBlocking.test(this, level, pos);
    }

    public boolean skipRendering(BlockState adjacent, Direction direction) {
        return owner.skipRendering(this, adjacent, direction);
    }

    public boolean propagatesSkylightDown(BlockGetter level, BlockPos pos) {
        return owner.propagatesSkylightDown(this, level, pos);
    }

    public float getShadeBrightness(BlockGetter level, BlockPos pos) {
        return owner.getShadeBrightness(this, level, pos);
    }

    // ---- redstone ----

    public boolean isSignalSource() {
        return owner.isSignalSource(this);
    }

    public int getSignal(BlockGetter level, BlockPos pos, Direction direction) {
        return owner.getSignal(this, level, pos, direction);
    }

    // ---- behaviour entry points (used by levels and player interaction) ----

    public ItemInteractionResult useItemOn(ItemStack stack, Level level, Player player, InteractionHand hand, BlockHitResult hit) {
        return owner.useItemOn(stack, this, level, hit.getBlockPos(), player, hand, hit);
    }

    public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hit) {
        return owner.useWithoutItem(this, level, hit.getBlockPos(), player, hit);
    }

    public void entityInside(Level level, BlockPos pos, Entity entity) {
        owner.entityInside(this, level, pos, entity);
    }

    public void onPlace(Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        owner.onPlace(this, level, pos, oldState, movedByPiston);
    }

    public void tick(net.minecraft.server.level.ServerLevel level, BlockPos pos, net.minecraft.util.RandomSource random) {
        owner.tick(this, level, pos, random);
    }

    public void onRemove(Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        owner.onRemove(this, level, pos, newState, movedByPiston);
    }

    /** The ticker of this state's block entity, or null when the block has none. */
    @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockEntityType<T> type) {
        return owner instanceof EntityBlock eb ? eb.getTicker(level, this, type) : null;
    }

    /**
     * The items the block's loot table gives; the builder's level, origin and tool come from the
     * caller, the block state is added here. Nothing for blocks without a loot table.
     */
    public java.util.List<ItemStack> getDrops(net.minecraft.world.level.storage.loot.LootParams.Builder params) {
        if (owner.hasNoLootTable()) return java.util.List.of();
        var level = params.getLevel();
        var table = level.getServer().reloadableRegistries().getLootTable(owner.getLootTable());
        var built = params.withParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.BLOCK_STATE, this)
                .create(net.minecraft.world.level.storage.loot.parameters.LootContextParamSets.BLOCK);
        return table.getRandomItems(built);
    }

    /** The item a player picks with middle click: the block's item. */
    public ItemStack getCloneItemStack(HitResult target, BlockGetter level, BlockPos pos, Player player) {
        return new ItemStack(owner.asItem());
    }

    @Override
    public String toString() {
        String base = owner.toString();
        if (values.isEmpty()) return base;
        return base + values.entrySet().stream()
                .map(e -> e.getKey().getName() + "=" + nameOf(e.getKey(), e.getValue()))
                .collect(Collectors.joining(",", "[", "]"));
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String nameOf(Property<T> property, Comparable<?> value) {
        return property.getName((T) value);
    }
}
