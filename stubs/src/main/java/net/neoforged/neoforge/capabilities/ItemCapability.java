// Stand-in for NeoForge's net.neoforged.neoforge.capabilities.ItemCapability: a capability of item stacks.
package net.neoforged.neoforge.capabilities;

import java.util.function.Function;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import org.jetbrains.annotations.Nullable;

public final class ItemCapability<T, C> {
    private final ResourceLocation name;
    /** Built-in provider (e.g. buckets for fluid handlers); null = no stack has this capability. */
    @Nullable
    final Function<ItemStack, T> builtIn;

    private ItemCapability(ResourceLocation name, @Nullable Function<ItemStack, T> builtIn) {
        this.name = name;
        this.builtIn = builtIn;
    }

    /** A capability without context, answered by the given built-in provider (may be null). */
    static <T> ItemCapability<T, Void> createVoid(ResourceLocation name, @Nullable Function<ItemStack, T> builtIn) {
        return new ItemCapability<>(name, builtIn);
    }

    /** The capability of the stack, or null. This is what {@code ItemStack.getCapability(cap)} does. */
    @Nullable
    public T getCapability(ItemStack stack, @Nullable C context) {
        return builtIn == null || stack.isEmpty() ? null : builtIn.apply(stack);
    }

    @Override
    public String toString() {
        return "ItemCapability{" + name + "}";
    }
}
