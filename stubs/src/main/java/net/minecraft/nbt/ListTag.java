// Stand-in for Minecraft's net.minecraft.nbt.ListTag: an ordered list of tags of one type.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list;

    public ListTag() {
        this.list = new ArrayList<>();
    }

    ListTag(List<Tag> list) {
        this.list = list;
    }

    /** Type id of the elements (TAG_END when empty). */
    public byte getElementType() {
        return list.isEmpty() ? TAG_END : list.getFirst().getId();
    }

    @Override public Tag get(int index) { return list.get(index); }
    @Override public int size() { return list.size(); }
    @Override public Tag set(int index, Tag tag) { return list.set(index, tag); }
    /**
     * There is no element-type check here, so any tag can be added or set. Minecraft's ListTag
     * throws UnsupportedOperationException when a tag's type differs from the list's.
     */
    @Override public void add(int index, Tag tag) { list.add(index, tag); }
    @Override public Tag remove(int index) { return list.remove(index); }

    public CompoundTag getCompound(int index) {
        return index >= 0 && index < list.size() && list.get(index) instanceof CompoundTag c ? c : new CompoundTag();
    }

    public String getString(int index) {
        if (index < 0 || index >= list.size()) return "";
        Tag t = list.get(index);
        return t instanceof StringTag ? t.getAsString() : t.toString();
    }

    /**
     * Any numeric element is converted here. Minecraft gives 0 unless the element is an IntTag,
     * and getDouble and getFloat likewise want DoubleTag and FloatTag.
     */
    public int getInt(int index) {
        return index >= 0 && index < list.size() && list.get(index) instanceof NumericTag n ? n.getAsInt() : 0;
    }

    public double getDouble(int index) {
        return index >= 0 && index < list.size() && list.get(index) instanceof NumericTag n ? n.getAsDouble() : 0;
    }

    public float getFloat(int index) {
        return index >= 0 && index < list.size() && list.get(index) instanceof NumericTag n ? n.getAsFloat() : 0;
    }

    @Override public byte getId() { return TAG_LIST; }

    @Override
    public ListTag copy() {
        List<Tag> copy = new ArrayList<>();
        for (Tag t : list) copy.add(t.copy());
        return new ListTag(copy);
    }

    @Override
    public String getAsString() {
        return list.stream().map(Tag::toString).collect(Collectors.joining(",", "[", "]"));
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeByte(getElementType());
        out.writeInt(list.size());
        for (Tag t : list) t.write(out);
    }

    @Override public String toString() { return getAsString(); }
}
