// Stand-in for Minecraft's net.minecraft.world.level.block.NoteBlock: a note block (only its type matters here).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class NoteBlock extends Block {
    public NoteBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
