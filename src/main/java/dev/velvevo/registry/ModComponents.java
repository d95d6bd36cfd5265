package dev.velvevo.registry;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Data components attached to items by the quest system. The treasure
 * payload is stored as plain fields (id, name, icon stack, color).
 *
 * <p>Icons are stored as {@link ItemStack} via vanilla's persistent and
 * network stack codecs.
 */
public final class ModComponents {

    public static final DeferredRegister.DataComponents COMPONENTS =
            DeferredRegister.createDataComponents(Registries.DATA_COMPONENT_TYPE, "velvevo");

    /**
     * Immutable snapshot of a treasure as embedded in a treasure crate.
     */
    public record TreasureRef(String id, String name, ItemStack icon, int color) {

        /**
         * Only id is required. A saved ref without name, icon or color decodes with "", an empty
         * stack or 0xFFFFFFFF.
         */
        public static final Codec<TreasureRef> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("id").forGetter(TreasureRef::id),
                Codec.STRING.optionalFieldOf("name", "").forGetter(TreasureRef::name),
                ItemStack.OPTIONAL_CODEC.optionalFieldOf("icon", ItemStack.EMPTY).forGetter(TreasureRef::icon),
                Codec.INT.optionalFieldOf("color", 0xFFFFFFFF).forGetter(TreasureRef::color)
        ).apply(i, TreasureRef::new));

        /**
         * Field order here is the wire order and both sides must agree. Unlike CODEC, all four
         * fields are always sent.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, TreasureRef> STREAM_CODEC =
                StreamCodec.composite(
                        ByteBufCodecs.STRING_UTF8, TreasureRef::id,
                        ByteBufCodecs.STRING_UTF8, TreasureRef::name,
                        ItemStack.OPTIONAL_STREAM_CODEC, TreasureRef::icon,
                        ByteBufCodecs.INT, TreasureRef::color,
                        TreasureRef::new);

        /**
         * Compares icons with {@link ItemStack#isSameItemSameComponents} rather than
         * by object identity, so refs with equal content are equal.
         */
        @Override
        public boolean equals(Object o) {
            if (!(o instanceof TreasureRef r)) return false;
            // Icons are compared by item and components only, so their counts never affect
            // equality.
            return r.id.equals(id)
                    && r.name.equals(name)
                    && r.color == color
                    && ItemStack.isSameItemSameComponents(r.icon, icon);
        }

        @Override
        public int hashCode() {
            // Hashes only id and name, so equal refs always hash alike. Refs that differ only in
            // icon or color share a hash.
            return id.hashCode() * 31 + name.hashCode();
        }
    }

    /**
     * Saved with CODEC and synced to clients with STREAM_CODEC under the id velvevo:treasure.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<TreasureRef>> TREASURE =
            COMPONENTS.registerComponentType("treasure", b -> b
                    .persistent(TreasureRef.CODEC)
                    .networkSynchronized(TreasureRef.STREAM_CODEC));

    /** Progress counter for a quest book. The item glints when {@code >= 100}. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Integer>> BOOK_PROGRESS =
            COMPONENTS.registerComponentType("book_progress", b -> b
                    .persistent(Codec.INT)
                    .networkSynchronized(ByteBufCodecs.VAR_INT));

    private ModComponents() {}
}
