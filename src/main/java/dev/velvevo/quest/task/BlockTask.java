/*
 * Gives block-based tasks a shared block filter: implementers supply a list of block ids or #tags,
 * and an empty list accepts every block.
 */
package dev.velvevo.quest.task;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.Block;

/** Shared block matching for block tasks: empty = any block. */
public interface BlockTask {

    List<String> blocks();

    default boolean anyBlock() {
        return blocks().isEmpty();
    }

    default boolean matchesBlock(Holder<Block> holder) {
        List<String> list = blocks();
        if (list.isEmpty()) return true;
        for (String entry : list) {
            // An entry matches the holder's exact registry id, or a block tag when it starts with
            // #; the first match ends the search.
            if (ItemFilter.matchesHolder(holder, Registries.BLOCK, entry)) return true;
        }
        return false;
    }
}
