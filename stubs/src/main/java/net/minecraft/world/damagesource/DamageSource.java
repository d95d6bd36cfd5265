// Stand-in for Minecraft's net.minecraft.world.damagesource.DamageSource: damage type plus causing/direct entity.
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

public class DamageSource {
    private final Holder<DamageType> type;
    @Nullable private final Entity causingEntity;
    @Nullable private final Entity directEntity;
    @Nullable private final Vec3 damageSourcePosition;

    public DamageSource(Holder<DamageType> type, @Nullable Entity directEntity, @Nullable Entity causingEntity) {
        this(type, directEntity, causingEntity, null);
    }

    public DamageSource(Holder<DamageType> type, @Nullable Entity directEntity, @Nullable Entity causingEntity,
                        @Nullable Vec3 position) {
        this.type = type;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
        this.damageSourcePosition = position;
    }

    public DamageSource(Holder<DamageType> type, @Nullable Entity entity) {
        this(type, entity, entity);
    }

    public DamageSource(Holder<DamageType> type) {
        this(type, null, null);
    }

    public Holder<DamageType> typeHolder() { return type; }

    public DamageType type() { return type.value(); }

    public String getMsgId() { return type.value().msgId(); }

    /** The entity responsible (the shooter for projectiles). */
    @Nullable
    public Entity getEntity() { return causingEntity; }

    /** The entity that hit (the projectile itself for projectiles). */
    @Nullable
    public Entity getDirectEntity() { return directEntity; }

    @Nullable
    public Vec3 getSourcePosition() {
        return damageSourcePosition != null ? damageSourcePosition : directEntity != null ? directEntity.position() : null;
    }

    public boolean isDirect() { return causingEntity == directEntity; }

    /**
     * Besides the holder's own tags, this stub answers bypasses_invulnerability from the fixed
     * list in DamageTypes; Minecraft asks only the holder.
     */
    public boolean is(TagKey<DamageType> tag) { return type.is(tag) || DamageTypes.builtinTag(type, tag); }

    public boolean is(ResourceKey<DamageType> key) { return type.is(key); }

    @Override
    public String toString() { return "DamageSource (" + getMsgId() + ")"; }
}
