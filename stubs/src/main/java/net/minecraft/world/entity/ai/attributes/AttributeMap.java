// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.AttributeMap: the attribute instances of one living entity.
package net.minecraft.world.entity.ai.attributes;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Holder;
import org.jetbrains.annotations.Nullable;

public class AttributeMap {
    private final Map<Holder<Attribute>, AttributeInstance> instances = new LinkedHashMap<>();

    public AttributeMap(AttributeSupplier supplier) {
        supplier.values().forEach((a, v) -> instances.put(a, new AttributeInstance(a, v)));
    }

    @Nullable
    public AttributeInstance getInstance(Holder<Attribute> attribute) { return instances.get(attribute); }

    public boolean hasAttribute(Holder<Attribute> attribute) { return instances.containsKey(attribute); }

    public double getValue(Holder<Attribute> attribute) {
        AttributeInstance i = instances.get(attribute);
        // A missing attribute yields its default here, while Minecraft asks the supplier, which
        // throws IllegalArgumentException for an attribute it lacks.
        return i != null ? i.getValue() : attribute.value().getDefaultValue();
    }

    public double getBaseValue(Holder<Attribute> attribute) {
        AttributeInstance i = instances.get(attribute);
        return i != null ? i.getBaseValue() : attribute.value().getDefaultValue();
    }

    public Collection<AttributeInstance> getSyncableAttributes() { return instances.values(); }
}
