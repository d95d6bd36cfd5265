// Stand-in for Minecraft's net.minecraft.world.item.ItemStack: item, count and a patch of data components over the item's defaults.
package net.minecraft.world.item;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapLike;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.mojang.datafixers.util.Pair;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.ItemCapability;
import org.jetbrains.annotations.Nullable;

/**
 * Stores changed components in its own map over the item's defaults. Unlike Minecraft's, which
 * reads its component map whatever the count, every component lookup on an empty stack here,
 * including one with an item and a count of zero, returns nothing.
 */
public final class ItemStack {
    /** Codec for a non-air item id. */
    private static final Codec<Holder<Item>> ITEM_NON_AIR_CODEC = BuiltInRegistries.ITEM.holderByNameCodec()
            .validate(h -> h.value() == Items.AIR ? DataResult.error(() -> "Item must not be minecraft:air") : DataResult.success(h));

    /** {"id": ..., "count": n, "components": {...}}; never empty. */
    public static final Codec<ItemStack> CODEC = RecordCodecBuilder.create(i -> i.group(
            ITEM_NON_AIR_CODEC.fieldOf("id").forGetter(ItemStack::getItemHolder),
            Codec.intRange(1, 99).optionalFieldOf("count").xmap(o -> o.orElse(1), java.util.Optional::of).forGetter(ItemStack::getCount),
            DataComponentPatch.CODEC.optionalFieldOf("components", DataComponentPatch.EMPTY).forGetter(ItemStack::getComponentsPatch)
    ).apply(i, ItemStack::new));

    /** Like {@link #CODEC} but count is always 1 and not written. */
    public static final Codec<ItemStack> SINGLE_ITEM_CODEC = RecordCodecBuilder.create(i -> i.group(
            ITEM_NON_AIR_CODEC.fieldOf("id").forGetter(ItemStack::getItemHolder),
            DataComponentPatch.CODEC.optionalFieldOf("components", DataComponentPatch.EMPTY).forGetter(ItemStack::getComponentsPatch)
    ).apply(i, (item, patch) -> new ItemStack(item, 1, patch)));

    /** Like {@link #CODEC} but the empty stack is written as an empty object. */
    public static final Codec<ItemStack> OPTIONAL_CODEC = new Codec<>() {
        @Override
        public <T> DataResult<Pair<ItemStack, T>> decode(DynamicOps<T> ops, T input) {
            DataResult<MapLike<T>> map = ops.getMap(input);
            if (map.result().isPresent() && map.result().get().entries().findAny().isEmpty()) {
                return DataResult.success(Pair.of(EMPTY, input));
            }
            return CODEC.decode(ops, input);
        }

        @Override
        public <T> DataResult<T> encode(ItemStack input, DynamicOps<T> ops, T prefix) {
            if (input.isEmpty()) return DataResult.success(ops.emptyMap());
            return CODEC.encode(input, ops, prefix);
        }

        @Override
        public String toString() {
            return "OptionalItemStack";
        }
    };

    /** Network form: count (var int, 0 = empty), item id, component patch. */
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> OPTIONAL_STREAM_CODEC = new StreamCodec<>() {
        @Override
        public ItemStack decode(RegistryFriendlyByteBuf buf) {
            int count = buf.readVarInt();
            if (count <= 0) return EMPTY;
            Item item = BuiltInRegistries.ITEM.byId(buf.readVarInt());
            DataComponentPatch patch = DataComponentPatch.STREAM_CODEC.decode(buf);
            return new ItemStack(item.builtInRegistryHolder(), count, patch);
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buf, ItemStack stack) {
            if (stack.isEmpty()) {
                buf.writeVarInt(0);
                return;
            }
            buf.writeVarInt(stack.getCount());
            buf.writeVarInt(BuiltInRegistries.ITEM.getId(stack.getItem()));
            DataComponentPatch.STREAM_CODEC.encode(buf, stack.getComponentsPatch());
        }
    };

    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public ItemStack decode(RegistryFriendlyByteBuf buf) {
            ItemStack stack = OPTIONAL_STREAM_CODEC.decode(buf);
            if (stack.isEmpty()) throw new IllegalStateException("Empty ItemStack not allowed");
            return stack;
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buf, ItemStack stack) {
            if (stack.isEmpty()) throw new IllegalStateException("Empty ItemStack not allowed");
            OPTIONAL_STREAM_CODEC.encode(buf, stack);
        }
    };

    public static final StreamCodec<RegistryFriendlyByteBuf, List<ItemStack>> OPTIONAL_LIST_STREAM_CODEC =
            OPTIONAL_STREAM_CODEC.apply(ByteBufCodecs.collection(java.util.ArrayList::new));

    public static final StreamCodec<RegistryFriendlyByteBuf, List<ItemStack>> LIST_STREAM_CODEC =
            STREAM_CODEC.apply(ByteBufCodecs.collection(java.util.ArrayList::new));

    public static final ItemStack EMPTY = new ItemStack((Item) null, 0, DataComponentPatch.EMPTY);

    @Nullable
    private final Item item;
    private int count;
    /** Changed components: a value, or Optional.empty() for a default that was removed. */
    private final Map<DataComponentType<?>, Optional<?>> patch = new LinkedHashMap<>();

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this(item == null ? null : item.asItem(), count, DataComponentPatch.EMPTY);
    }

    public ItemStack(Holder<Item> item) {
        this(item.value(), 1, DataComponentPatch.EMPTY);
    }

    public ItemStack(Holder<Item> item, int count) {
        this(item.value(), count, DataComponentPatch.EMPTY);
    }

    public ItemStack(Holder<Item> item, int count, DataComponentPatch components) {
        this(item.value(), count, components);
    }

    private ItemStack(@Nullable Item item, int count, DataComponentPatch components) {
        this.item = item;
        this.count = count;
        applyComponents(components);
    }

    // ---- item and count ----

    public boolean isEmpty() {
        return this == EMPTY || item == null || item == Items.AIR || count <= 0;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public Holder<Item> getItemHolder() {
        return getItem().builtInRegistryHolder();
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        if (this != EMPTY) this.count = count;
    }

    public void grow(int n) {
        setCount(getCount() + n);
    }

    public void shrink(int n) {
        grow(-n);
    }

    /** A copy of this stack; this one becomes empty. */
    public ItemStack copyAndClear() {
        if (isEmpty()) return EMPTY;
        ItemStack out = copy();
        setCount(0);
        return out;
    }

    /** Takes {@code n} items off this stack and returns them as a new stack. */
    public ItemStack split(int n) {
        int take = Math.min(n, getCount());
        ItemStack out = copyWithCount(take);
        shrink(take);
        return out;
    }

    public ItemStack copy() {
        return copyWithCount(getCount());
    }

    public ItemStack copyWithCount(int count) {
        if (isEmpty()) return EMPTY;
        ItemStack out = new ItemStack(item, count, DataComponentPatch.EMPTY);
        out.patch.putAll(patch);
        return out;
    }

    /** A stack of another item with this stack's changed components. */
    public ItemStack transmuteCopy(ItemLike newItem, int count) {
        if (isEmpty()) return EMPTY;
        ItemStack out = new ItemStack(newItem.asItem(), count, DataComponentPatch.EMPTY);
        out.patch.putAll(patch);
        return out;
    }

    public boolean is(Item other) {
        return getItem() == other;
    }

    public boolean is(TagKey<Item> tag) {
        return getItemHolder().is(tag);
    }

    public boolean is(Predicate<Holder<Item>> predicate) {
        return predicate.test(getItemHolder());
    }

    public boolean is(Holder<Item> holder) {
        return getItem() == holder.value();
    }

    public boolean is(net.minecraft.core.HolderSet<Item> set) {
        return set.contains(getItemHolder());
    }

    // ---- components ----

    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        if (isEmpty()) return null;
        Optional<?> changed = patch.get(type);
        if (changed != null) return (T) changed.orElse(null);
        return item.components().get(type);
    }

    @Nullable
    public <T> T get(Supplier<? extends DataComponentType<? extends T>> type) {
        return get(type.get());
    }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T v = get(type);
        return v != null ? v : fallback;
    }

    public <T> T getOrDefault(Supplier<? extends DataComponentType<? extends T>> type, T fallback) {
        return getOrDefault(type.get(), fallback);
    }

    public boolean has(DataComponentType<?> type) {
        return get(type) != null;
    }

    public boolean has(Supplier<? extends DataComponentType<?>> type) {
        return has(type.get());
    }

    /** Sets a component (null removes it); returns the previous value. */
    @Nullable
    public <T> T set(DataComponentType<? super T> type, @Nullable T value) {
        if (this == EMPTY) return null;
        @SuppressWarnings("unchecked")
        T old = (T) get(type);
        Object base = item == null ? null : item.components().get(type);
        if (Objects.equals(base, value)) patch.remove(type);
        else patch.put(type, Optional.ofNullable(value));
        return old;
    }

    @Nullable
    public <T> T set(Supplier<? extends DataComponentType<? super T>> type, @Nullable T value) {
        return set(type.get(), value);
    }

    @Nullable
    public <T> T remove(DataComponentType<? extends T> type) {
        @SuppressWarnings("unchecked")
        T old = (T) get(type);
        set((DataComponentType<Object>) (DataComponentType<?>) type, null);
        return old;
    }

    @Nullable
    public <T> T remove(Supplier<? extends DataComponentType<? extends T>> type) {
        return remove(type.get());
    }

    @Nullable
    public <T> T update(DataComponentType<T> type, T fallback, UnaryOperator<T> updater) {
        return set(type, updater.apply(getOrDefault(type, fallback)));
    }

    /** The components that differ from the item's defaults. */
    public DataComponentPatch getComponentsPatch() {
        if (patch.isEmpty()) return DataComponentPatch.EMPTY;
        DataComponentPatch.Builder b = DataComponentPatch.builder();
        for (Map.Entry<DataComponentType<?>, Optional<?>> e : patch.entrySet()) putPatch(b, e.getKey(), e.getValue());
        return b.build();
    }

    @SuppressWarnings("unchecked")
    private static <T> void putPatch(DataComponentPatch.Builder b, DataComponentType<T> type, Optional<?> value) {
        if (value.isPresent()) b.set(type, (T) value.get());
        else b.remove(type);
    }

    /** All components: the item's defaults with this stack's changes applied. */
    @SuppressWarnings("unchecked")
    public DataComponentMap getComponents() {
        DataComponentMap.Builder b = DataComponentMap.builder();
        if (!isEmpty()) b.addAll(item.components());
        for (Map.Entry<DataComponentType<?>, Optional<?>> e : patch.entrySet()) {
            e.getValue().ifPresent(v -> b.set((DataComponentType<Object>) e.getKey(), v));
        }
        DataComponentMap all = b.build();
        if (patch.values().stream().anyMatch(Optional::isEmpty)) {
            DataComponentMap.Builder kept = DataComponentMap.builder();
            for (DataComponentType<?> t : all.keySet()) {
                Optional<?> p = patch.get(t);
                if (p == null || p.isPresent()) kept.set((DataComponentType<Object>) t, all.get(t));
            }
            return kept.build();
        }
        return all;
    }

    @SuppressWarnings("unchecked")
    public void applyComponents(DataComponentPatch components) {
        if (this == EMPTY && components != null && !components.isEmpty()) return;
        if (components == null) return;
        for (Map.Entry<DataComponentType<?>, Optional<?>> e : components.entrySet()) {
            set((DataComponentType<Object>) e.getKey(), e.getValue().orElse(null));
        }
    }

    // ---- stacking, damage ----

    public int getMaxStackSize() {
        return isEmpty() ? 1 : getItem().getMaxStackSize(this);
    }

    public boolean isStackable() {
        return getMaxStackSize() > 1 && (!isDamageableItem() || !isDamaged());
    }

    /**
     * Ignores the unbreakable component, so unbreakable tools count as damageable here. Minecraft
     * also requires the stack not to be unbreakable.
     */
    public boolean isDamageableItem() {
        return has(DataComponents.MAX_DAMAGE) && has(DataComponents.DAMAGE);
    }

    public boolean isDamaged() {
        return isDamageableItem() && getDamageValue() > 0;
    }

    public int getDamageValue() {
        return Math.max(0, Math.min(getOrDefault(DataComponents.DAMAGE, 0), getMaxDamage()));
    }

    public void setDamageValue(int damage) {
        set(DataComponents.DAMAGE, Math.max(0, Math.min(damage, getMaxDamage())));
    }

    public int getMaxDamage() {
        return getOrDefault(DataComponents.MAX_DAMAGE, 0);
    }

    // ---- names ----

    public Component getHoverName() {
        Component custom = get(DataComponents.CUSTOM_NAME);
        if (custom != null) return custom;
        return getItem().getName(this);
    }

    /** The hover name in square brackets, as shown in chat. */
    public Component getDisplayName() {
        return Component.literal("[").append(getHoverName()).append("]");
    }

    public String getDescriptionId() {
        return getItem().getDescriptionId(this);
    }

    // ---- enchantments ----

    public boolean isEnchanted() {
        ItemEnchantments e = get(DataComponents.ENCHANTMENTS);
        return e != null && !e.isEmpty();
    }

    public ItemEnchantments getTagEnchantments() {
        return getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY);
    }

    public void enchant(Holder<Enchantment> enchantment, int level) {
        ItemEnchantments.Mutable m = new ItemEnchantments.Mutable(getTagEnchantments());
        m.upgrade(enchantment, level);
        set(DataComponents.ENCHANTMENTS, m.toImmutable());
    }

    /** Effective level: the stored level, after NeoForge's GetEnchantmentLevelEvent listeners. */
    public int getEnchantmentLevel(Holder<Enchantment> enchantment) {
        return EnchantmentHelper.getItemEnchantmentLevel(enchantment, this);
    }

    // ---- behaviour ----

    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        return getItem().use(level, player, hand);
    }

    /**
     * Delegates straight to the item. Minecraft first refuses in adventure mode unless the block
     * is allowed, and awards the item-used statistic on success.
     */
    public net.minecraft.world.InteractionResult useOn(net.minecraft.world.item.context.UseOnContext context) {
        return getItem().useOn(context);
    }

    public ItemStack finishUsingItem(Level level, LivingEntity entity) {
        return getItem().finishUsingItem(this, level, entity);
    }

    public void releaseUsing(Level level, LivingEntity entity, int timeLeft) {
        getItem().releaseUsing(this, level, entity, timeLeft);
    }

    public int getUseDuration(LivingEntity entity) {
        return getItem().getUseDuration(this, entity);
    }

    public void inventoryTick(Level level, Entity entity, int slot, boolean selected) {
        if (!isEmpty()) getItem().inventoryTick(this, level, entity, slot, selected);
    }

    public boolean isCorrectToolForDrops(BlockState state) {
        return getItem().isCorrectToolForDrops(this, state);
    }

    public float getDestroySpeed(BlockState state) {
        return getItem().getDestroySpeed(this, state);
    }

    public int getBurnTime(@Nullable net.minecraft.world.item.crafting.RecipeType<?> type) {
        return getItem().getBurnTime(this, type);
    }

    /** NeoForge: may this stack go in that equipment slot? */
    public boolean canEquip(EquipmentSlot slot, LivingEntity entity) {
        return getItem().getEquipmentSlot(this) == slot;
    }

    /** NeoForge: the stack's capability (e.g. an item handler), or null. */
    @Nullable
    public <T> T getCapability(ItemCapability<T, Void> capability) {
        return capability.getCapability(this, null);
    }

    /**
     * The amount is ignored here. Minecraft uses it to award the item-crafted statistic before
     * calling the item's hook.
     */
    public void onCraftedBy(Level level, Player player, int amount) {
        getItem().onCraftedBy(this, level, player);
    }

    // ---- comparison ----

    public static boolean isSameItem(ItemStack a, ItemStack b) {
        return a.is(b.getItem());
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (!a.is(b.getItem())) return false;
        if (a.isEmpty() && b.isEmpty()) return true;
        return a.patch.equals(b.patch);
    }

    public static boolean matches(ItemStack a, ItemStack b) {
        if (a == b) return true;
        return a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }

    public static int hashItemAndComponents(@Nullable ItemStack stack) {
        return stack == null ? 0 : 31 * stack.getItem().hashCode() + stack.patch.hashCode();
    }

    // ---- NBT ----

    /** Encodes a non-empty stack to NBT with the given registries. */
    public Tag save(HolderLookup.Provider registries) {
        if (isEmpty()) throw new IllegalStateException("Cannot encode empty ItemStack");
        return CODEC.encodeStart(registries.createSerializationContext(NbtOps.INSTANCE), this).getOrThrow();
    }

    public Tag save(HolderLookup.Provider registries, Tag prefix) {
        if (isEmpty()) throw new IllegalStateException("Cannot encode empty ItemStack");
        return CODEC.encode(this, registries.createSerializationContext(NbtOps.INSTANCE), prefix).getOrThrow();
    }

    /**
     * A failed parse gives an empty Optional silently here, while Minecraft also logs the error.
     */
    public static Optional<ItemStack> parse(HolderLookup.Provider registries, Tag tag) {
        return CODEC.parse(registries.createSerializationContext(NbtOps.INSTANCE), tag).result();
    }

    public static ItemStack parseOptional(HolderLookup.Provider registries, CompoundTag tag) {
        return tag.isEmpty() ? EMPTY : parse(registries, tag).orElse(EMPTY);
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }
}
