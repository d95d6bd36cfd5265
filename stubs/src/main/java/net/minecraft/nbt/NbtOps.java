// Stand-in for Minecraft's net.minecraft.nbt.NbtOps: DynamicOps over NBT tags.
package net.minecraft.nbt;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;
import java.util.stream.LongStream;
import java.util.stream.Stream;

/**
 * Converts NBT tags to and from other DynamicOps formats. Unlike Minecraft's NbtOps, a
 * ByteArrayTag passed to convertTo reaches the default branch, so the target format receives a
 * generic list of single byte values rather than a createByteList call.
 */
public class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    protected NbtOps() {}

    @Override public Tag empty() { return EndTag.INSTANCE; }

    @Override public Tag createNumeric(Number value) { return DoubleTag.valueOf(value.doubleValue()); }
    @Override public Tag createByte(byte value) { return ByteTag.valueOf(value); }
    @Override public Tag createShort(short value) { return ShortTag.valueOf(value); }
    @Override public Tag createInt(int value) { return IntTag.valueOf(value); }
    @Override public Tag createLong(long value) { return LongTag.valueOf(value); }
    @Override public Tag createFloat(float value) { return FloatTag.valueOf(value); }
    @Override public Tag createDouble(double value) { return DoubleTag.valueOf(value); }
    @Override public Tag createBoolean(boolean value) { return ByteTag.valueOf(value); }
    @Override public Tag createString(String value) { return StringTag.valueOf(value); }

    @Override
    public DataResult<Number> getNumberValue(Tag input) {
        if (input instanceof NumericTag n) return DataResult.success(n.getAsNumber());
        return DataResult.error(() -> "Not a number: " + input);
    }

    @Override
    public DataResult<String> getStringValue(Tag input) {
        if (input instanceof StringTag s) return DataResult.success(s.getAsString());
        return DataResult.error(() -> "Not a string: " + input);
    }

    /**
     * NBT lists hold one element type: mixed numbers become doubles, other mixes wrap each
     * non-compound element as {"": element} (unwrapped again by getStream).
     */
    @Override
    public Tag createList(Stream<Tag> values) {
        List<Tag> in = values.toList();
        ListTag list = new ListTag();
        long types = in.stream().map(Tag::getId).distinct().count();
        if (types <= 1) {
            list.addAll(in);
        } else if (in.stream().allMatch(t -> t instanceof NumericTag)) {
            in.forEach(t -> list.add(DoubleTag.valueOf(((NumericTag) t).getAsDouble())));
        } else {
            for (Tag t : in) {
                if (t instanceof CompoundTag c && !isWrapped(c)) {
                    list.add(c);
                } else {
                    CompoundTag wrapper = new CompoundTag();
                    wrapper.put("", t);
                    list.add(wrapper);
                }
            }
        }
        return list;
    }

    private static boolean isWrapped(CompoundTag c) {
        return c.size() == 1 && c.contains("");
    }

    @Override
    public Tag createIntList(IntStream values) {
        return new IntArrayTag(values.toArray());
    }

    @Override
    public Tag createLongList(LongStream values) {
        return new LongArrayTag(values.toArray());
    }

    @Override
    public DataResult<Stream<Tag>> getStream(Tag input) {
        if (input instanceof ListTag l) {
            return DataResult.success(new ArrayList<>(l).stream().map(t -> t instanceof CompoundTag c && isWrapped(c) ? c.get("") : t));
        }
        if (input instanceof IntArrayTag a) return DataResult.success(IntStream.of(a.getAsIntArray()).mapToObj(IntTag::valueOf));
        if (input instanceof LongArrayTag a) return DataResult.success(LongStream.of(a.getAsLongArray()).mapToObj(LongTag::valueOf));
        if (input instanceof ByteArrayTag a) {
            byte[] data = a.getAsByteArray();
            return DataResult.success(IntStream.range(0, data.length).mapToObj(i -> ByteTag.valueOf(data[i])));
        }
        return DataResult.error(() -> "Not a list: " + input);
    }

    @Override
    public Tag createMap(Stream<Pair<Tag, Tag>> entries) {
        CompoundTag tag = new CompoundTag();
        entries.forEach(p -> tag.put(p.getFirst().getAsString(), p.getSecond()));
        return tag;
    }

    @Override
    public DataResult<Tag> mergeToMap(Tag map, Map<Tag, Tag> values) {
        if (!(map instanceof CompoundTag) && map != EndTag.INSTANCE) {
            return DataResult.error(() -> "mergeToMap called with not a map: " + map, map);
        }
        CompoundTag out = map instanceof CompoundTag c ? c.copy() : new CompoundTag();
        for (Map.Entry<Tag, Tag> e : values.entrySet()) {
            // Stops at the first key that is not a string and returns the untouched input map as
            // the partial result; Minecraft's NbtOps puts every string key, then reports the
            // others together ("some keys are not strings") with the merged map as the partial
            // result.
            if (!(e.getKey() instanceof StringTag key)) return DataResult.error(() -> "key is not a string: " + e.getKey(), map);
            out.put(key.getAsString(), e.getValue());
        }
        return DataResult.success(out);
    }

    @Override
    public DataResult<Stream<Pair<Tag, Tag>>> getMapValues(Tag input) {
        if (input instanceof CompoundTag c) {
            List<Pair<Tag, Tag>> entries = new ArrayList<>();
            for (String key : c.getAllKeys()) entries.add(Pair.of(StringTag.valueOf(key), c.get(key)));
            return DataResult.success(entries.stream());
        }
        return DataResult.error(() -> "Not a map: " + input);
    }

    @Override
    public Tag remove(Tag input, String key) {
        if (input instanceof CompoundTag c) {
            CompoundTag out = c.copy();
            out.remove(key);
            return out;
        }
        return input;
    }

    @Override
    public <U> U convertTo(DynamicOps<U> outOps, Tag input) {
        if (outOps instanceof NbtOps) {
            @SuppressWarnings("unchecked") U same = (U) input;
            return same;
        }
        return switch (input) {
            case EndTag e -> outOps.empty();
            case ByteTag b -> outOps.createByte(b.getAsByte());
            case ShortTag s -> outOps.createShort(s.getAsShort());
            case IntTag i -> outOps.createInt(i.getAsInt());
            case LongTag l -> outOps.createLong(l.getAsLong());
            case FloatTag f -> outOps.createFloat(f.getAsFloat());
            case DoubleTag d -> outOps.createDouble(d.getAsDouble());
            case StringTag s -> outOps.createString(s.getAsString());
            case IntArrayTag a -> outOps.createIntList(IntStream.of(a.getAsIntArray()));
            case LongArrayTag a -> outOps.createLongList(LongStream.of(a.getAsLongArray()));
            case CompoundTag c -> convertMap(outOps, c);
            default -> convertList(outOps, input);
        };
    }

    @Override
    public String toString() { return "NBT"; }
}
