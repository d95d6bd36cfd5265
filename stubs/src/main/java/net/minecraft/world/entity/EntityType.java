// Stand-in for Minecraft's net.minecraft.world.entity.EntityType: factory, category and size of an entity kind; vanilla types registered in BuiltInRegistries.ENTITY_TYPE.
package net.minecraft.world.entity;

import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;

public class EntityType<T extends Entity> {
    /**
     * Player dimensions here are only width, height and eye height; the real entity's
     * pose-dependent sizes are not modelled.
     */
    public static final EntityType<Player> PLAYER = register("player",
            Builder.<Player>createNothing(MobCategory.MISC).sized(0.6f, 1.8f).eyeHeight(1.62f).noSave().noSummon());
    public static final EntityType<ItemEntity> ITEM = register("item",
            Builder.<ItemEntity>of(ItemEntity::new, MobCategory.MISC).sized(0.25f, 0.25f));
    public static final EntityType<LightningBolt> LIGHTNING_BOLT = register("lightning_bolt",
            Builder.of(LightningBolt::new, MobCategory.MISC).sized(0.0f, 0.0f).noSave());
    public static final EntityType<ArmorStand> ARMOR_STAND = register("armor_stand",
            Builder.<ArmorStand>of(ArmorStand::new, MobCategory.MISC).sized(0.5f, 1.975f));
    public static final EntityType<Zombie> ZOMBIE = register("zombie",
            Builder.<Zombie>of(Zombie::new, MobCategory.MONSTER).sized(0.6f, 1.95f));
    /**
     * Skeleton, creeper, spider, enderman, dragon and wither all create a plain Monster here,
     * whereas Minecraft gives each kind its own entity class.
     */
    public static final EntityType<Monster> SKELETON = monster("skeleton", 0.6f, 1.99f);
    public static final EntityType<Monster> CREEPER = monster("creeper", 0.6f, 1.7f);
    public static final EntityType<Monster> SPIDER = monster("spider", 1.4f, 0.9f);
    public static final EntityType<Monster> ENDERMAN = monster("enderman", 0.6f, 2.9f);
    /**
     * Unlike Minecraft, neither the dragon nor the wither is marked fireImmune() in this stub, so
     * fireImmune() returns false for both.
     */
    public static final EntityType<Monster> ENDER_DRAGON = monster("ender_dragon", 16.0f, 8.0f);
    public static final EntityType<Monster> WITHER = monster("wither", 0.9f, 3.5f);
    public static final EntityType<Cow> COW = register("cow",
            Builder.<Cow>of(Cow::new, MobCategory.CREATURE).sized(0.9f, 1.4f));
    /**
     * The pig, sheep, chicken and golem types all create a plain Animal here; in Minecraft each
     * has its own class.
     */
    public static final EntityType<Animal> PIG = animal("pig", MobCategory.CREATURE, 0.9f, 0.9f);
    public static final EntityType<Animal> SHEEP = animal("sheep", MobCategory.CREATURE, 0.9f, 1.3f);
    public static final EntityType<Animal> CHICKEN = animal("chicken", MobCategory.CREATURE, 0.4f, 0.7f);
    public static final EntityType<Animal> IRON_GOLEM = animal("iron_golem", MobCategory.MISC, 1.4f, 2.7f);
    public static final EntityType<Animal> SNOW_GOLEM = animal("snow_golem", MobCategory.MISC, 0.7f, 1.9f);
    public static final EntityType<Villager> VILLAGER = register("villager",
            Builder.<Villager>of(Villager::new, MobCategory.MISC).sized(0.6f, 1.95f));
    /**
     * The wandering trader creates a Villager in this stub, while Minecraft uses a separate
     * wandering trader class.
     */
    public static final EntityType<Villager> WANDERING_TRADER = register("wandering_trader",
            Builder.<Villager>of(Villager::new, MobCategory.CREATURE).sized(0.6f, 1.95f));

    @Nullable private final EntityFactory<T> factory;
    private final MobCategory category;
    private final EntityDimensions dimensions;
    private final boolean serialize;
    private final boolean summon;
    private final boolean fireImmune;
    @Nullable private String descriptionId;
    @Nullable private Component description;

    public EntityType(@Nullable EntityFactory<T> factory, MobCategory category, EntityDimensions dimensions,
                      boolean serialize, boolean summon, boolean fireImmune) {
        this.factory = factory;
        this.category = category;
        this.dimensions = dimensions;
        this.serialize = serialize;
        this.summon = summon;
        this.fireImmune = fireImmune;
    }

    private static <T extends Entity> EntityType<T> register(String id, Builder<T> builder) {
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, ResourceLocation.withDefaultNamespace(id), builder.build(id));
    }

    private static EntityType<Monster> monster(String id, float w, float h) {
        return register(id, Builder.<Monster>of(Monster::new, MobCategory.MONSTER).sized(w, h));
    }

    private static EntityType<Animal> animal(String id, MobCategory category, float w, float h) {
        return register(id, Builder.<Animal>of(Animal::new, category).sized(w, h));
    }

    public static ResourceLocation getKey(EntityType<?> type) { return BuiltInRegistries.ENTITY_TYPE.getKey(type); }

    public static Optional<EntityType<?>> byString(String id) {
        ResourceLocation rl = ResourceLocation.tryParse(id);
        return rl == null ? Optional.empty() : BuiltInRegistries.ENTITY_TYPE.getOptional(rl);
    }

    /** Creates an entity from saved data (its "id" names the type); empty when unknown. */
    public static Optional<Entity> create(CompoundTag tag, Level level) {
        return byString(tag.getString("id")).map(t -> t.create(level)).map(e -> {
            e.load(tag);
            return e;
        });
    }

    @Nullable
    public T create(Level level) {
        return factory == null ? null : factory.create(this, level);
    }

    /** Creates the entity at the block's bottom centre and adds it to the level; a mob first goes through FinalizeSpawnEvent (cancelled = not added). */
    @Nullable
    public T spawn(ServerLevel level, BlockPos pos, MobSpawnType reason) {
        T e = create(level);
        if (e == null) return null;
        // This stub posts FinalizeSpawnEvent but never calls the mob's own finalizeSpawn, which
        // Minecraft's spawn does.
        e.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, level.getRandom().nextFloat() * 360.0f, 0.0f);
        if (e instanceof Mob mob && net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent(mob, level, e.getX(), e.getY(), e.getZ(),
                        null, reason, null, null)).isSpawnCancelled()) return null;
        level.addFreshEntity(e);
        return e;
    }

    public MobCategory getCategory() { return category; }

    public EntityDimensions getDimensions() { return dimensions; }

    public float getWidth() { return dimensions.width(); }

    public float getHeight() { return dimensions.height(); }

    public boolean canSerialize() { return serialize; }

    public boolean canSummon() { return summon; }

    public boolean fireImmune() { return fireImmune; }

    public String getDescriptionId() {
        if (descriptionId == null) {
            ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(this);
            descriptionId = "entity." + id.getNamespace() + "." + id.getPath().replace('/', '.');
        }
        return descriptionId;
    }

    public Component getDescription() {
        if (description == null) description = Component.translatable(getDescriptionId());
        return description;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public Holder.Reference<EntityType<?>> builtInRegistryHolder() {
        Registry reg = BuiltInRegistries.ENTITY_TYPE;
        // The holder is looked up from the registry on each call and throws for an unregistered
        // type; in Minecraft it is created along with the type.
        return (Holder.Reference<EntityType<?>>) reg.getHolder(getKey(this)).orElseThrow();
    }

    public boolean is(TagKey<EntityType<?>> tag) { return builtInRegistryHolder().is(tag); }

    public String toShortString() { return getKey(this).getPath(); }

    @Override
    public String toString() { return getDescriptionId(); }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        @Nullable
        T create(EntityType<T> type, Level level);
    }

    public static class Builder<T extends Entity> {
        @Nullable private final EntityFactory<T> factory;
        private final MobCategory category;
        private EntityDimensions dimensions = EntityDimensions.scalable(0.6f, 1.8f);
        private boolean serialize = true;
        private boolean summon = true;
        private boolean fireImmune;

        private Builder(@Nullable EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory, category);
        }

        public static <T extends Entity> Builder<T> createNothing(MobCategory category) {
            return new Builder<>(null, category);
        }

        public Builder<T> sized(float width, float height) {
            this.dimensions = EntityDimensions.scalable(width, height);
            return this;
        }

        public Builder<T> eyeHeight(float eyeHeight) {
            this.dimensions = dimensions.withEyeHeight(eyeHeight);
            return this;
        }

        public Builder<T> noSave() {
            this.serialize = false;
            return this;
        }

        public Builder<T> noSummon() {
            this.summon = false;
            return this;
        }

        public Builder<T> fireImmune() {
            this.fireImmune = true;
            return this;
        }

        /**
         * The range is ignored here; in Minecraft it sets how far away clients track the entity.
         */
        public Builder<T> clientTrackingRange(int range) { return this; }

        /**
         * The interval is ignored here; in Minecraft it sets how often position updates are sent
         * to clients.
         */
        public Builder<T> updateInterval(int interval) { return this; }

        public EntityType<T> build(String id) {
            return new EntityType<>(factory, category, dimensions, serialize, summon, fireImmune);
        }
    }
}
