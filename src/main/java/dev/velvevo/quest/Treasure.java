package dev.velvevo.quest;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Optional;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jetbrains.annotations.Nullable;

/**
 * A loot box: a collection of {@link Entry entries} with per-entry chances.
 * A draw picks one entry weighted by its chance ({@link #roll(RandomSource)}).
 * {@code color} is {@code -1} when not configured.
 */
public record Treasure(String id, String name, ItemStack icon, List<Entry> entries, int color) {

    public record Entry(ItemStack item, double chance) {
        public static final Codec<Entry> CODEC = RecordCodecBuilder.create(i -> i.group(
                ItemStack.CODEC.fieldOf("item").forGetter(Entry::item),
                Codec.DOUBLE.optionalFieldOf("chance", 10.0).forGetter(Entry::chance)
        ).apply(i, (item, chance) -> new Entry(item, Math.max(0, chance))));
    }

    public static final int DEFAULT_COLOR = 13466438;

    public static final Codec<Treasure> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.optionalFieldOf("id").forGetter(t -> Optional.of(t.id())),
            Codec.STRING.optionalFieldOf("name", "Loot Box").forGetter(Treasure::name),
            ItemStack.OPTIONAL_CODEC.optionalFieldOf("icon", ItemStack.EMPTY).forGetter(Treasure::icon),
            Entry.CODEC.listOf().optionalFieldOf("entries", List.of()).forGetter(Treasure::entries),
            Codec.INT.optionalFieldOf("color", -1).forGetter(Treasure::color)
    ).apply(i, (id, name, icon, entries, color) -> new Treasure(id.orElseGet(Ids::random), name, icon, entries, color)));

    public static final StreamCodec<RegistryFriendlyByteBuf, Treasure> STREAM_CODEC =
            ByteBufCodecs.fromCodecWithRegistries(CODEC);

    /** Creates a box without an explicit color ({@code -1}). */
    public Treasure(String id, String name, ItemStack icon, List<Entry> entries) {
        this(id, name, icon, entries, -1);
    }

    public Treasure {
        // Stores an unmodifiable copy, so later changes to the caller's list do not affect the
        // box.
        entries = List.copyOf(entries);
    }

    /** The displayed icon: the configured icon, otherwise the first content item, otherwise a chest. */
    public ItemStack displayIcon() {
        if (!icon.isEmpty()) return icon;
        // Returns the stored stacks themselves rather than copies, unlike roll.
        return entries.isEmpty() ? new ItemStack(Items.CHEST) : entries.getFirst().item();
    }

    /** Sum of all chances. */
    public double totalChance() {
        return entries.stream().mapToDouble(Entry::chance).sum();
    }

    /** {@code entry.chance} as a percentage of the total chance (for display). */
    public double percent(Entry e) {
        double total = totalChance();
        // All chances at 0 would divide by zero, so this shows 0%.
        return total <= 0 ? 0 : e.chance() / total * 100.0;
    }

    /** The entry for the current draw, or {@code null} if there are no valid entries. */
    @Nullable
    public Entry rollEntry(RandomSource random) {
        double total = totalChance();
        if (entries.isEmpty() || total <= 0) return null;
        // Walks the cumulative chances. For example, chances 10 and 30 give a total of 40. r = 15
        // leaves 5 after the first entry and goes negative at the second, so the second is drawn.
        double r = random.nextDouble() * total;
        for (Entry e : entries) {
            r -= e.chance();
            if (r < 0) return e;
        }
        // Floating-point sums can leave r at or just above 0 after the last entry.
        return entries.getLast(); // rounding guard
    }

    /** Draws one item (a copy) or {@code null} if there are no valid entries. */
    @Nullable
    public ItemStack roll(RandomSource random) {
        double total = totalChance();
        if (entries.isEmpty() || total <= 0) return null;
        // Uses the same draw as rollEntry, consuming one nextDouble. It returns a copy so callers
        // can modify the stack freely.
        double r = random.nextDouble() * total;
        for (Entry e : entries) {
            r -= e.chance();
            if (r < 0) return e.item().copy();
        }
        return entries.getLast().item().copy(); // rounding guard
    }
}
