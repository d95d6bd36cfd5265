// Stand-in for NeoForge's net.neoforged.neoforge.client.ItemDecoratorHandler: item -> registered decorators, run by GuiGraphics.renderItemDecorations.
package net.neoforged.neoforge.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class ItemDecoratorHandler {
    private static final Map<Item, List<IItemDecorator>> DECORATORS = new HashMap<>();

    private ItemDecoratorHandler() {}

    public static void register(Item item, IItemDecorator decorator) {
        DECORATORS.computeIfAbsent(item, i -> new ArrayList<>()).add(decorator);
    }

    public static void render(GuiGraphics graphics, Font font, ItemStack stack, int x, int y) {
        // The decorator's boolean result is ignored here, whereas NeoForge resets the render state
        // after a decorator returns true.
        for (IItemDecorator d : DECORATORS.getOrDefault(stack.getItem(), List.of())) d.render(graphics, font, stack, x, y);
    }
}
