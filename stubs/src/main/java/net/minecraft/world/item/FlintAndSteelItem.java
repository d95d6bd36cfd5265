// Stand-in for Minecraft's net.minecraft.world.item.FlintAndSteelItem: used on a block, it lights fire on the clicked face.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseFireBlock;

/**
 * Lights fire only into an empty block and takes no durability, unlike Minecraft's, which also
 * lights candles and campfires.
 */
public class FlintAndSteelItem extends Item {
    public FlintAndSteelItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos().relative(context.getClickedFace());
        if (!level.isEmptyBlock(pos)) return InteractionResult.FAIL;
        level.setBlockAndUpdate(pos, BaseFireBlock.getState(level, pos));
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
