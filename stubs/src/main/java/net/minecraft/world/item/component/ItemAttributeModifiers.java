// Stand-in for Minecraft's net.minecraft.world.item.component.ItemAttributeModifiers: attack damage/speed bonuses a tool gives (by attribute id).
package net.minecraft.world.item.component;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.resources.ResourceLocation;

public record ItemAttributeModifiers(List<Entry> modifiers, boolean showInTooltip) {
    public static final ItemAttributeModifiers EMPTY = new ItemAttributeModifiers(List.of(), true);

    /** One modifier: attribute id (e.g. minecraft:generic.attack_damage), amount, slot group name. */
    public record Entry(ResourceLocation attribute, double amount, String slot) {}

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private final List<Entry> entries = new ArrayList<>();

        public Builder add(ResourceLocation attribute, double amount, String slot) {
            entries.add(new Entry(attribute, amount, slot));
            return this;
        }

        public ItemAttributeModifiers build() {
            return new ItemAttributeModifiers(List.copyOf(entries), true);
        }
    }
}
