package dev.velvevo.content;

import dev.velvevo.registry.ModEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

import org.jetbrains.annotations.Nullable;

/**
 * A thrown custom-content projectile. The impact behaviour is data-driven
 * from the throwing item's {@code thrown} stats:
 * <ul>
 *   <li>{@code explosion} — explosion power (0 = none)</li>
 *   <li>{@code fire} — ignite on hit</li>
 *   <li>{@code lightning} — strike lightning on impact</li>
 *   <li>{@code drop} — drop a copy of the item on impact</li>
 *   <li>{@code damage} / {@code effects} — entity hit</li>
 * </ul>
 */
public class ThrownContent extends ThrowableItemProjectile {

    /**
     * Used by the entity type when spawning or loading the entity.
     */
    public ThrownContent(EntityType<? extends ThrownContent> type, Level level) {
        super(type, level);
    }

    public ThrownContent(Level level, LivingEntity owner) {
        super(ModEntities.THROWN_ITEM.get(), owner, level);
    }

    @Override
    protected Item getDefaultItem() {
        return Items.SNOWBALL; // placeholder until setItem() swaps the real stack in
    }

    /** The thrown stat block for the projectile's item, if it is custom content. */
    @Nullable
    private ContentDefs.ThrowStats stats() {
        ResourceLocation key = BuiltInRegistries.ITEM.getKey(getItem().getItem());
        // Only items in the "velvevo" namespace have stats. Their registry path is the definition
        // id, and any other item makes the projectile behave as plain.
        if (!"velvevo".equals(key.getNamespace())) return null;
        ContentDefs.ItemDef d = CustomContent.current().item(key.getPath());
        return d == null ? null : d.thrown();
    }

    @Override
    protected void onHitEntity(EntityHitResult result) {
        super.onHitEntity(result);
        ContentDefs.ThrowStats t = stats();
        if (t == null) return;
        net.minecraft.world.entity.Entity hit = result.getEntity();
        if (t.damage() > 0) {
            // Damage is attributed to this projectile and its owner.
            hit.hurt(damageSources().thrown(this, getOwner()), t.damage());
        }
        if (hit instanceof LivingEntity living) {
            ContentEffects.apply(living, t.effects(), t.seconds() * 20);
        }
        // Fire sets entities burning for 4 seconds.
        if (t.fire()) hit.igniteForSeconds(4);
    }

    @Override
    protected void onHit(HitResult result) {
        // The superclass dispatches to onHitEntity first, so entity damage and effects land before
        // the explosion.
        super.onHit(result);
        // The client copy returns without discarding; removal comes from the server.
        if (level().isClientSide) {
            return;
        }
        ContentDefs.ThrowStats t = stats();
        if (t != null) {
            if (t.explosion() > 0) {
                // The fire flag also makes the explosion start fires.
                level().explode(this, getX(), getY(), getZ(), t.explosion(), t.fire(),
                        Level.ExplosionInteraction.TNT);
            }
            if (t.fire() && result instanceof BlockHitResult bhr) {
                // Fire goes in the block adjacent to the struck face, and only if that block is
                // empty.
                BlockPos pos = bhr.getBlockPos().relative(bhr.getDirection());
                if (level().isEmptyBlock(pos)) {
                    level().setBlockAndUpdate(pos, BaseFireBlock.getState(level(), pos));
                }
            }
            if (t.lightning()) {
                LightningBolt bolt = EntityType.LIGHTNING_BOLT.create(level());
                if (bolt != null) {
                    bolt.moveTo(getX(), getY(), getZ());
                    level().addFreshEntity(bolt);
                }
            }
            if (t.drop()) {
                level().addFreshEntity(new ItemEntity(level(), getX(), getY(), getZ(),
                        getItem().copyWithCount(1)));
            }
        }
        // Always discarded on the first hit, with or without stats.
        discard();
    }
}
