/*
 * Turns data definitions into block behaviour. Every block and block item here stores only a
 * content id. Each time the game calls one of its hooks, it looks the definition up again through
 * CustomContent.current(), so nothing from the definition is held in the block itself. The
 * package-level static helpers hold the shared rules for bounce, hot-floor damage, redstone level,
 * flammability and xp, and use Physics.DEFAULT when the id has no definition. The block classes
 * differ in which of those helpers they wire into their vanilla base class and in the fire numbers
 * they report.
 */
package dev.velvevo.content;

import com.mojang.serialization.MapCodec;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * Custom block classes. Each reads its {@link ContentDefs.BlockDef} by id for physics, xp and name;
 * without a def the default physics apply.
 */
public final class CustomBlocks {
    /**
     * Holds only static helpers and nested classes, so it is never instantiated.
     */
    private CustomBlocks() {}

    /**
     * Returns null when the current content has no block with this id, so every caller must check,
     * as physics and exp below do.
     */
    @Nullable
    static ContentDefs.BlockDef def(String id) {
        return CustomContent.current().block(id);
    }

    /**
     * Substitutes Physics.DEFAULT for a missing definition, so the physics hooks below never deal
     * with null.
     */
    private static ContentDefs.Physics physics(String id) {
        ContentDefs.BlockDef d = def(id);
        return d == null ? ContentDefs.Physics.DEFAULT : d.physics();
    }

    // ---- physics hooks shared by the block classes ----

    static boolean fallOn(String id, Entity e) {
        // A landing counts as a bounce only when the def enables bounce and the entity is not
        // suppressing it; callers then replace the normal fall handling.
        return physics(id).bounce() && !e.isSuppressingBounce();
    }

    /**
     * Reflects downward motion and returns true so the caller skips the base landing step, which
     * would otherwise end the vertical movement. Living entities keep full speed and others keep
     * 80 percent. For example, an item falling at y = -0.5 leaves at 0.4, while a mob leaves at
     * 0.5. Motion that is already zero or upward is left alone but still counts as handled.
     */
    static boolean bounce(String id, Entity e) {
        if (physics(id).bounce() && !e.isSuppressingBounce()) {
            Vec3 v = e.getDeltaMovement();
            if (v.y < 0.0) e.setDeltaMovement(v.x, -v.y * (e instanceof LivingEntity ? 1.0 : 0.8), v.z);
            return true;
        }
        return false;
    }

    static void stepOn(String id, Level level, Entity e) {
        // Deals the def's stepDamage as hot-floor damage. It does this only on the server, only to
        // living entities, never to entities stepping carefully, and only when the amount is above
        // zero, so zero or a negative value switches it off.
        float d = physics(id).stepDamage();
        if (d > 0 && !level.isClientSide && !e.isSteppingCarefully() && e instanceof LivingEntity) {
            e.hurt(level.damageSources().hotFloor(), d);
        }
    }

    /**
     * The blocks report this same level toward every direction and count as a signal source only
     * when it is above zero.
     */
    static int signal(String id) { return physics(id).redstone(); }

    static boolean flammable(String id) { return physics(id).flammable(); }

    // random xp within the def's range; none with silk touch
    static int exp(String id, LevelAccessor level, ItemStack tool) {
        // No xp without a def, or when xpMax is zero or below, whatever xpMin says.
        ContentDefs.BlockDef d = def(id);
        if (d == null || d.drops().xpMax() <= 0) return 0;
        // Silk touch is resolved through the level's enchantment registry. If no holder is found,
        // the tool check is skipped and xp is still awarded.
        var silk = level.registryAccess().registryOrThrow(Registries.ENCHANTMENT)
                .getHolder(Enchantments.SILK_TOUCH);
        if (silk.isPresent() && EnchantmentHelper.getItemEnchantmentLevel(silk.get(), tool) > 0) return 0;
        // Taking the smaller bound keeps the range ordered. With xpMin 5 and xpMax 3 the draw is
        // from 3 to 3, so it is always 3. With xpMin 1 and xpMax 4 the result is one of 1, 2, 3 or
        // 4.
        int min = Math.min(d.drops().xpMin(), d.drops().xpMax());
        return Mth.randomBetweenInclusive(level.getRandom(), min, d.drops().xpMax());
    }

    /**
     * Full block with def-driven bounce, step damage, redstone signal, flammability and xp;
     * optionally rendered like glass.
     */
    public static class Simple extends Block {
        /**
         * Content id used for every def lookup; the transparency flag is fixed at construction and
         * does not come from the def.
         */
        final String id;
        final boolean transparent;
        public Simple(BlockBehaviour.Properties props, String id, boolean transparent) {
            super(props); this.id = id; this.transparent = transparent;
        }

        @Override public MutableComponent getName() { return CustomContent.blockName(id, super.getName()); }

        // glass-like when transparent: faces against the same block are culled, full brightness,
        // skylight passes through and the visual shape is empty
        @Override protected boolean skipRendering(BlockState state, BlockState adjacent, Direction dir) {
            return this.transparent && adjacent.is(this) || super.skipRendering(state, adjacent, dir);
        }

        @Override protected float getShadeBrightness(BlockState state, BlockGetter level, BlockPos pos) {
            return this.transparent ? 1.0F : super.getShadeBrightness(state, level, pos);
        }

        @Override protected boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos pos) {
            return this.transparent || super.propagatesSkylightDown(state, level, pos);
        }

        @Override protected VoxelShape getVisualShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
            return this.transparent ? Shapes.empty() : super.getVisualShape(state, level, pos, ctx);
        }

        /**
         * On a bounce the fall is still processed, but with a damage multiplier of 0.0; without a
         * bounce the base fall handling runs unchanged.
         */
        @Override public void fallOn(Level level, BlockState state, BlockPos pos, Entity e, float distance) {
            if (CustomBlocks.fallOn(this.id, e)) e.causeFallDamage(distance, 0.0F, level.damageSources().fall());
            else super.fallOn(level, state, pos, e, distance);
        }

        /**
         * Pairs with fallOn: the bounce helper both changes the motion and reports whether the
         * base handler should be skipped.
         */
        @Override public void updateEntityAfterFallOn(BlockGetter level, Entity e) {
            if (!CustomBlocks.bounce(this.id, e)) super.updateEntityAfterFallOn(level, e);
        }

        /**
         * The def's damage is added on top of the base behaviour, which still runs afterwards.
         */
        @Override public void stepOn(Level level, BlockPos pos, BlockState state, Entity e) {
            CustomBlocks.stepOn(this.id, level, e);
            super.stepOn(level, pos, state, e);
        }

        /**
         * The signal level comes from the def on every call, so a level of zero also makes the
         * block stop counting as a source.
         */
        protected boolean isSignalSource(BlockState state) { return CustomBlocks.signal(this.id) > 0; }
        protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction dir) { return CustomBlocks.signal(this.id); }

        /**
         * All three fire hooks follow the def's flammable flag. When it is off both numbers are
         * zero; when it is on this block reports 20 for flammability and 5 for spread speed.
         */
        public boolean isFlammable(BlockState state, BlockGetter level, BlockPos pos, Direction dir) { return CustomBlocks.flammable(this.id); }
        public int getFlammability(BlockState state, BlockGetter level, BlockPos pos, Direction dir) { return CustomBlocks.flammable(this.id) ? 20 : 0; }
        public int getFireSpreadSpeed(BlockState state, BlockGetter level, BlockPos pos, Direction dir) { return CustomBlocks.flammable(this.id) ? 5 : 0; }

        /**
         * Only the tool matters here, for the silk touch check; the block entity and the breaker
         * are ignored.
         */
        public int getExpDrop(BlockState state, LevelAccessor level, BlockPos pos,
                              @Nullable BlockEntity be, @Nullable Entity breaker, ItemStack tool) {
            return CustomBlocks.exp(this.id, level, tool);
        }
    }

    /** Gravity variant of {@link Simple}: transparency, step damage and xp, but no bounce, redstone or flammability. */
    public static class Falling extends FallingBlock {
        /**
         * The codec rebuilds the block from properties alone, so an instance made through it
         * carries an empty id and has transparency off.
         */
        public static final MapCodec<Falling> CODEC = simpleCodec(p -> new Falling(p, "", false));
        final String id;
        final boolean transparent;
        public Falling(BlockBehaviour.Properties props, String id, boolean transparent) {
            super(props); this.id = id; this.transparent = transparent;
        }
        /**
         * FallingBlock asks each subclass for its codec; this returns the shared static one.
         */
        protected MapCodec<? extends FallingBlock> codec() { return CODEC; }
        @Override public MutableComponent getName() { return CustomContent.blockName(id, super.getName()); }
        @Override protected boolean skipRendering(BlockState state, BlockState adjacent, Direction dir) {
            return this.transparent && adjacent.is(this) || super.skipRendering(state, adjacent, dir);
        }
        @Override protected float getShadeBrightness(BlockState state, BlockGetter level, BlockPos pos) {
            return this.transparent ? 1.0F : super.getShadeBrightness(state, level, pos);
        }
        @Override protected boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos pos) {
            return this.transparent || super.propagatesSkylightDown(state, level, pos);
        }
        @Override protected VoxelShape getVisualShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
            return this.transparent ? Shapes.empty() : super.getVisualShape(state, level, pos, ctx);
        }
        /**
         * Falling blocks keep hot-floor damage, but without fallOn overrides the def's bounce
         * never applies to them.
         */
        @Override public void stepOn(Level level, BlockPos pos, BlockState state, Entity e) {
            CustomBlocks.stepOn(this.id, level, e);
            super.stepOn(level, pos, state, e);
        }
        public int getExpDrop(BlockState state, LevelAccessor level, BlockPos pos,
                              @Nullable BlockEntity be, @Nullable Entity breaker, ItemStack tool) {
            return CustomBlocks.exp(this.id, level, tool);
        }
    }

    /** Axis-rotated pillar with the def-driven behaviour of {@link Simple}, without transparency. */
    public static class Pillar extends RotatedPillarBlock {
        /**
         * Content id for def lookups; pillars have no transparency flag.
         */
        final String id;
        public Pillar(BlockBehaviour.Properties props, String id) { super(props); this.id = id; }

        @Override public MutableComponent getName() { return CustomContent.blockName(id, super.getName()); }

        @Override public void fallOn(Level level, BlockState state, BlockPos pos, Entity e, float distance) {
            if (CustomBlocks.fallOn(this.id, e)) e.causeFallDamage(distance, 0.0F, level.damageSources().fall());
            else super.fallOn(level, state, pos, e, distance);
        }

        @Override public void updateEntityAfterFallOn(BlockGetter level, Entity e) {
            if (!CustomBlocks.bounce(this.id, e)) super.updateEntityAfterFallOn(level, e);
        }

        @Override public void stepOn(Level level, BlockPos pos, BlockState state, Entity e) {
            CustomBlocks.stepOn(this.id, level, e);
            super.stepOn(level, pos, state, e);
        }

        protected boolean isSignalSource(BlockState state) { return CustomBlocks.signal(this.id) > 0; }
        protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction dir) { return CustomBlocks.signal(this.id); }

        public boolean isFlammable(BlockState state, BlockGetter level, BlockPos pos, Direction dir) { return CustomBlocks.flammable(this.id); }
        /**
         * When flammable, pillars report 5 for both flammability and spread speed, lower than the
         * 20 that Simple, Slab and Stairs report.
         */
        public int getFlammability(BlockState state, BlockGetter level, BlockPos pos, Direction dir) { return CustomBlocks.flammable(this.id) ? 5 : 0; }
        public int getFireSpreadSpeed(BlockState state, BlockGetter level, BlockPos pos, Direction dir) { return CustomBlocks.flammable(this.id) ? 5 : 0; }

        public int getExpDrop(BlockState state, LevelAccessor level, BlockPos pos,
                              @Nullable BlockEntity be, @Nullable Entity breaker, ItemStack tool) {
            return CustomBlocks.exp(this.id, level, tool);
        }
    }

    /** Slab with def-driven step damage, redstone signal, flammability and xp. */
    public static class Slab extends SlabBlock {
        /**
         * Slabs do not override the fall hooks, so a def with bounce enabled changes nothing for
         * them.
         */
        final String id;
        public Slab(BlockBehaviour.Properties props, String id) { super(props); this.id = id; }

        @Override public MutableComponent getName() { return CustomContent.blockName(id, super.getName()); }

        @Override public void stepOn(Level level, BlockPos pos, BlockState state, Entity e) {
            CustomBlocks.stepOn(this.id, level, e);
            super.stepOn(level, pos, state, e);
        }

        protected boolean isSignalSource(BlockState state) { return CustomBlocks.signal(this.id) > 0; }
        protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction dir) { return CustomBlocks.signal(this.id); }

        public boolean isFlammable(BlockState state, BlockGetter level, BlockPos pos, Direction dir) { return CustomBlocks.flammable(this.id); }
        public int getFlammability(BlockState state, BlockGetter level, BlockPos pos, Direction dir) { return CustomBlocks.flammable(this.id) ? 20 : 0; }
        public int getFireSpreadSpeed(BlockState state, BlockGetter level, BlockPos pos, Direction dir) { return CustomBlocks.flammable(this.id) ? 5 : 0; }

        public int getExpDrop(BlockState state, LevelAccessor level, BlockPos pos,
                              @Nullable BlockEntity be, @Nullable Entity breaker, ItemStack tool) {
            return CustomBlocks.exp(this.id, level, tool);
        }
    }

    /** Stairs based on the stone block state, with def-driven step damage, redstone signal, flammability and xp. */
    public static class Stairs extends StairBlock {
        final String id;
        public Stairs(BlockBehaviour.Properties props, String id) {
            // StairBlock needs a base state; the default state of stone is passed for every custom
            // stair, whatever its def says.
            super(Blocks.STONE.defaultBlockState(), props);
            this.id = id;
        }

        @Override public MutableComponent getName() { return CustomContent.blockName(id, super.getName()); }

        @Override public void stepOn(Level level, BlockPos pos, BlockState state, Entity e) {
            CustomBlocks.stepOn(this.id, level, e);
            super.stepOn(level, pos, state, e);
        }

        protected boolean isSignalSource(BlockState state) { return CustomBlocks.signal(this.id) > 0; }
        protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction dir) { return CustomBlocks.signal(this.id); }

        public boolean isFlammable(BlockState state, BlockGetter level, BlockPos pos, Direction dir) { return CustomBlocks.flammable(this.id); }
        public int getFlammability(BlockState state, BlockGetter level, BlockPos pos, Direction dir) { return CustomBlocks.flammable(this.id) ? 20 : 0; }
        public int getFireSpreadSpeed(BlockState state, BlockGetter level, BlockPos pos, Direction dir) { return CustomBlocks.flammable(this.id) ? 5 : 0; }

        public int getExpDrop(BlockState state, LevelAccessor level, BlockPos pos,
                              @Nullable BlockEntity be, @Nullable Entity breaker, ItemStack tool) {
            return CustomBlocks.exp(this.id, level, tool);
        }
    }

    /** Plant-sized block that lets skylight through; step damage hits entities inside it. */
    public static class Plant extends Block {
        /**
         * Block.box works in sixteenths of a block. This box is 12 wide on x and z, inset by 2 on
         * each side, and 13 tall from the floor.
         */
        private static final VoxelShape SHAPE = Block.box(2.0, 0.0, 2.0, 14.0, 13.0, 14.0);
        final String id;
        public Plant(BlockBehaviour.Properties props, String id) { super(props); this.id = id; }

        @Override public MutableComponent getName() { return CustomContent.blockName(id, super.getName()); }

        /**
         * The same shape is returned for every state and context.
         */
        protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
            return SHAPE;
        }

        /**
         * Skylight always passes, whereas Simple lets it through only when built as transparent.
         */
        @Override protected boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos pos) { return true; }

        /**
         * Damage is hooked into entityInside rather than stepOn, so it reaches entities occupying
         * the block's space. The base method is not called, and the same server-side, living-only
         * and careful-stepping rules from the helper apply.
         */
        public void entityInside(BlockState state, Level level, BlockPos pos, Entity e) {
            CustomBlocks.stepOn(this.id, level, e);
        }

        public boolean isFlammable(BlockState state, BlockGetter level, BlockPos pos, Direction dir) { return CustomBlocks.flammable(this.id); }
        /**
         * When flammable, plants report 60 for flammability and 100 for spread speed, the highest
         * values in this class.
         */
        public int getFlammability(BlockState state, BlockGetter level, BlockPos pos, Direction dir) { return CustomBlocks.flammable(this.id) ? 60 : 0; }
        public int getFireSpreadSpeed(BlockState state, BlockGetter level, BlockPos pos, Direction dir) { return CustomBlocks.flammable(this.id) ? 100 : 0; }

        public int getExpDrop(BlockState state, LevelAccessor level, BlockPos pos,
                              @Nullable BlockEntity be, @Nullable Entity breaker, ItemStack tool) {
            return CustomBlocks.exp(this.id, level, tool);
        }
    }

    /** Block item that takes its name and tooltip lines from the block's def. */
    public static class CustomBlockItem extends BlockItem {
        /**
         * Content id used to look up the def for the name and the tooltip.
         */
        final String id;
        public CustomBlockItem(Block block, Item.Properties props, String id) {
            super(block, props);
            this.id = id;
        }
        @Override public Component getName(ItemStack stack) {
            // copy() yields a MutableComponent, so the base name can be handed to blockName
            // without changing the component the superclass returned.
            net.minecraft.network.chat.MutableComponent base = super.getName(stack).copy();
            return CustomContent.blockName(this.id, base);
        }
        public void appendHoverText(ItemStack stack, Item.TooltipContext context,
                                    List<Component> tooltip, TooltipFlag flag) {
            // Adds one tooltip line per def entry, each built through tooltipLine. With no def
            // nothing is added, and the superclass's lines are not requested.
            var def = CustomContent.current().block(this.id);
            if (def != null) def.tooltip().forEach(line -> tooltip.add(CustomContent.tooltipLine(line)));
        }
    }
}
