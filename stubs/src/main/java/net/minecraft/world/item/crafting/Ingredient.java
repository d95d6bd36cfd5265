// Stand-in for Minecraft's net.minecraft.world.item.crafting.Ingredient: a test for recipe inputs (items, item tags, or NeoForge's component/compound kinds).
package net.minecraft.world.item.crafting;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapLike;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import org.jetbrains.annotations.Nullable;

public final class Ingredient implements Predicate<ItemStack> {
    public static final Ingredient EMPTY = new Ingredient(new Value[0], null);

    /** JSON: {"item": id}, {"tag": id}, a list of those, NeoForge's {"type": ...} kinds; [] is the empty ingredient. */
    public static final Codec<Ingredient> CODEC = codec(true);
    public static final Codec<Ingredient> CODEC_NONEMPTY = codec(false);
    private final Value[] values;
    @Nullable
    private final Custom custom;
    @Nullable
    private ItemStack[] itemStacks;

    private Ingredient(Value[] values, @Nullable Custom custom) {
        this.values = values;
        this.custom = custom;
    }

    // ---- factories ----

    public static Ingredient of() {
        return EMPTY;
    }

    public static Ingredient of(ItemLike... items) {
        return of(Arrays.stream(items).map(ItemStack::new));
    }

    public static Ingredient of(ItemStack... stacks) {
        return of(Arrays.stream(stacks));
    }

    public static Ingredient of(Stream<ItemStack> stacks) {
        Value[] values = stacks.filter(s -> !s.isEmpty()).map(ItemValue::new).toArray(Value[]::new);
        return values.length == 0 ? EMPTY : new Ingredient(values, null);
    }

    public static Ingredient of(TagKey<Item> tag) {
        return new Ingredient(new Value[]{new TagValue(tag)}, null);
    }

    /**
     * NeoForge's component ingredient (used by DataComponentIngredient): the stack's item carrying at least
     * the stack's changed components, or exactly them when {@code strict}.
     */
    public static Ingredient ofComponents(boolean strict, ItemStack stack) {
        return new Ingredient(new Value[0], new Components(List.of(stack.getItem()), stack.getComponentsPatch(), strict));
    }

    /** NeoForge's compound ingredient: any of the children. */
    public static Ingredient compound(List<Ingredient> children) {
        return new Ingredient(new Value[0], new Compound(List.copyOf(children)));
    }

    // ---- queries ----

    @Override
    public boolean test(@Nullable ItemStack stack) {
        if (stack == null) return false;
        if (custom != null) return custom.test(stack);
        if (values.length == 0) return stack.isEmpty();
        for (Value v : values) {
            if (v instanceof TagValue t ? stack.is(t.tag()) : stack.is(((ItemValue) v).item().getItem())) return true;
        }
        return false;
    }

    /** Every stack this ingredient accepts (for display and loading into editors). */
    public ItemStack[] getItems() {
        if (itemStacks == null) {
            List<ItemStack> out = new ArrayList<>();
            if (custom != null) custom.stacks().forEach(out::add);
            else for (Value v : values) out.addAll(v.getItems());
            itemStacks = out.toArray(ItemStack[]::new);
        }
        return itemStacks;
    }

    public boolean isEmpty() {
        return custom == null && values.length == 0;
    }

    /** True for NeoForge's non-vanilla kinds (component, compound). */
    public boolean isCustom() {
        return custom != null;
    }

    /** The vanilla values (item or tag); empty for custom kinds. */
    public Value[] getValues() {
        return values;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Ingredient i && Arrays.equals(i.values, values) && java.util.Objects.equals(i.custom, custom);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(values) * 31 + java.util.Objects.hashCode(custom);
    }

    @Override
    public String toString() {
        return custom != null ? "Ingredient" + custom : "Ingredient" + Arrays.toString(values);
    }

    // ---- values ----

    public interface Value {
        Collection<ItemStack> getItems();
    }

    public record ItemValue(ItemStack item) implements Value {
        @Override
        public Collection<ItemStack> getItems() {
            return List.of(item);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof ItemValue v && ItemStack.matches(v.item, item);
        }

        @Override
        public int hashCode() {
            return item.getItem().hashCode();
        }
    }

    public record TagValue(TagKey<Item> tag) implements Value {
        @Override
        public Collection<ItemStack> getItems() {
            // An empty or unknown tag gives no stacks here, whereas NeoForge's version adds a
            // barrier stack named after the empty tag so it still shows.
            List<ItemStack> out = new ArrayList<>();
            for (Holder<Item> h : BuiltInRegistries.ITEM.getTagOrEmpty(tag)) out.add(new ItemStack(h));
            return out;
        }
    }

    private sealed interface Custom permits Components, Compound {
        boolean test(ItemStack stack);

        Stream<ItemStack> stacks();
    }

    private record Components(List<Item> items, DataComponentPatch components, boolean strict) implements Custom {
        @Override
        public boolean test(ItemStack stack) {
            if (!items.contains(stack.getItem())) return false;
            if (strict) return stack.getComponentsPatch().equals(components);
            for (Map.Entry<DataComponentType<?>, Optional<?>> e : components.entrySet()) {
                Object want = e.getValue().orElse(null);
                if (!java.util.Objects.equals(stack.get(e.getKey()), want)) return false;
            }
            return true;
        }

        @Override
        public Stream<ItemStack> stacks() {
            return items.stream().map(item -> {
                ItemStack s = new ItemStack(item);
                s.applyComponents(components);
                return s;
            });
        }
    }

    private record Compound(List<Ingredient> children) implements Custom {
        @Override
        public boolean test(ItemStack stack) {
            return children.stream().anyMatch(c -> c.test(stack));
        }

        @Override
        public Stream<ItemStack> stacks() {
            return children.stream().flatMap(c -> Arrays.stream(c.getItems()));
        }
    }

    // ---- codec ----

    private static Codec<Ingredient> codec(boolean allowEmpty) {
        return new Codec<>() {
            @Override
            public <T> DataResult<Pair<Ingredient, T>> decode(DynamicOps<T> ops, T input) {
                return read(ops, input).flatMap(i -> !allowEmpty && i.isEmpty()
                        ? DataResult.error(() -> "Item array cannot be empty, at least one item must be defined")
                        : DataResult.success(Pair.of(i, input)));
            }

            @Override
            public <T> DataResult<T> encode(Ingredient input, DynamicOps<T> ops, T prefix) {
                if (!allowEmpty && input.isEmpty()) return DataResult.error(() -> "Item array cannot be empty");
                return write(input, ops);
            }

            @Override
            public String toString() {
                return "Ingredient";
            }
        };
    }

    private static <T> DataResult<Ingredient> read(DynamicOps<T> ops, T input) {
        DataResult<Stream<T>> list = ops.getStream(input);
        if (list.result().isPresent()) {
            List<Ingredient> parts = new ArrayList<>();
            for (T el : list.result().get().toList()) {
                DataResult<Ingredient> part = read(ops, el);
                if (part.error().isPresent()) return part;
                parts.add(part.result().get());
            }
            if (parts.stream().allMatch(p -> p.custom == null)) {
                return DataResult.success(new Ingredient(parts.stream().flatMap(p -> Arrays.stream(p.values)).toArray(Value[]::new), null));
            }
            return DataResult.success(compound(parts));
        }
        DataResult<MapLike<T>> mapResult = ops.getMap(input);
        if (mapResult.result().isEmpty()) return DataResult.error(() -> "Not an ingredient: " + input);
        MapLike<T> map = mapResult.result().get();
        T type = map.get("type");
        if (type != null) {
            String t = ops.getStringValue(type).result().orElse("");
            if (t.equals("neoforge:components")) return readComponents(ops, map);
            if (t.equals("neoforge:compound")) {
                T children = map.get("children");
                if (children == null) return DataResult.error(() -> "Compound ingredient without children");
                return read(ops, children).map(c -> c.custom instanceof Compound ? c : compound(List.of(c)));
            }
            // Only the components and compound kinds are read, so NeoForge's other registered
            // kinds, such as difference and intersection, end in this error here.
            return DataResult.error(() -> "Unknown ingredient type: " + t);
        }
        T item = map.get("item");
        if (item != null) {
            return BuiltInRegistries.ITEM.byNameCodec().parse(ops, item).map(i -> new Ingredient(new Value[]{new ItemValue(new ItemStack(i))}, null));
        }
        T tag = map.get("tag");
        if (tag != null) {
            return ResourceLocation.CODEC.parse(ops, tag).map(id -> of(TagKey.create(Registries.ITEM, id)));
        }
        return DataResult.error(() -> "Ingredient needs \"item\" or \"tag\": " + input);
    }

    private static <T> DataResult<Ingredient> readComponents(DynamicOps<T> ops, MapLike<T> map) {
        T itemsEl = map.get("items");
        if (itemsEl == null) return DataResult.error(() -> "Component ingredient without items");
        List<Item> items = new ArrayList<>();
        Optional<Stream<T>> many = ops.getStream(itemsEl).result();
        // Each entry must parse as an item id, so a "#" tag reference, which NeoForge's holder-set
        // reading of "items" accepts, fails here.
        for (T el : many.isPresent() ? many.get().toList() : List.of(itemsEl)) {
            DataResult<Item> item = BuiltInRegistries.ITEM.byNameCodec().parse(ops, el);
            if (item.error().isPresent()) return DataResult.error(() -> item.error().get().message());
            items.add(item.result().get());
        }
        DataComponentPatch patch = DataComponentPatch.EMPTY;
        T comps = map.get("components");
        if (comps != null) {
            DataResult<DataComponentPatch> p = DataComponentPatch.CODEC.parse(ops, comps);
            if (p.error().isPresent()) return DataResult.error(() -> p.error().get().message());
            patch = p.result().get();
        }
        T strictEl = map.get("strict");
        boolean strict = strictEl != null && ops.getBooleanValue(strictEl).result().orElse(false);
        return DataResult.success(new Ingredient(new Value[0], new Components(List.copyOf(items), patch, strict)));
    }

    private static <T> DataResult<T> write(Ingredient ing, DynamicOps<T> ops) {
        if (ing.custom instanceof Components c) {
            Map<T, T> map = new LinkedHashMap<>();
            map.put(ops.createString("type"), ops.createString("neoforge:components"));
            List<T> ids = c.items().stream().map(i -> ops.createString(BuiltInRegistries.ITEM.getKey(i).toString())).toList();
            map.put(ops.createString("items"), ids.size() == 1 ? ids.getFirst() : ops.createList(ids.stream()));
            DataResult<T> comps = DataComponentPatch.CODEC.encodeStart(ops, c.components());
            if (comps.error().isPresent()) return comps;
            map.put(ops.createString("components"), comps.result().get());
            if (c.strict()) map.put(ops.createString("strict"), ops.createBoolean(true));
            return DataResult.success(ops.createMap(map));
        }
        if (ing.custom instanceof Compound c) {
            List<T> children = new ArrayList<>();
            for (Ingredient child : c.children()) {
                DataResult<T> r = write(child, ops);
                if (r.error().isPresent()) return r;
                children.add(r.result().get());
            }
            Map<T, T> map = new LinkedHashMap<>();
            map.put(ops.createString("type"), ops.createString("neoforge:compound"));
            map.put(ops.createString("children"), ops.createList(children.stream()));
            return DataResult.success(ops.createMap(map));
        }
        List<T> out = new ArrayList<>();
        for (Value v : ing.values) {
            Map<T, T> map = new LinkedHashMap<>();
            if (v instanceof TagValue t) map.put(ops.createString("tag"), ops.createString(t.tag().location().toString()));
            else map.put(ops.createString("item"), ops.createString(BuiltInRegistries.ITEM.getKey(((ItemValue) v).item().getItem()).toString()));
            out.add(ops.createMap(map));
        }
        return DataResult.success(out.size() == 1 ? out.getFirst() : ops.createList(out.stream()));
    }
}
