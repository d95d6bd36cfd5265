// Stand-in for Create's com.simibubi.create.content.equipment.clipboard.ClipboardEntry: one line on a clipboard page. No Create clipboard item exists here, so no stack has pages.
package com.simibubi.create.content.equipment.clipboard;

import java.util.List;

import net.minecraft.world.item.ItemStack;

public class ClipboardEntry {
    public boolean checked;
    public ItemStack icon = ItemStack.EMPTY;
    public int itemAmount;

    /** The pages written on a clipboard stack; empty for anything that is not a clipboard. */
    public static List<List<ClipboardEntry>> readAll(ItemStack stack) {
        return List.of();
    }
}
