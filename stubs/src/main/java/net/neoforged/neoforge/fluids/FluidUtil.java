// Stand-in for NeoForge's net.neoforged.neoforge.fluids.FluidUtil: moves fluid between a held container and a block.
package net.neoforged.neoforge.fluids;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.IFluidHandlerItem;
import net.neoforged.neoforge.items.ItemHandlerHelper;
import org.jetbrains.annotations.Nullable;

public class FluidUtil {
    /**
     * Fills the held container from the block's fluid handler, or else empties it into the block.
     * One item of the held stack is used; the result replaces it. Returns whether fluid moved.
     */
    public static boolean interactWithFluidHandler(Player player, InteractionHand hand, Level level, BlockPos pos,
                                                   @Nullable Direction side) {
        ItemStack held = player.getItemInHand(hand);
        if (held.isEmpty()) return false;
        IFluidHandler block = Capabilities.FluidHandler.BLOCK.getCapability(level, pos, null, null, side);
        if (block == null) return false;
        IFluidHandlerItem item = Capabilities.FluidHandler.ITEM.getCapability(held.copyWithCount(1), null);
        if (item == null) return false;
        if (!transfer(block, item) && !transfer(item, block)) return false;
        ItemStack result = item.getContainer();
        if (held.getCount() == 1) {
            player.setItemInHand(hand, result);
        } else {
            held.shrink(1);
            ItemHandlerHelper.giveItemToPlayer(player, result);
        }
        return true;
    }

    /** Moves as much as both sides allow; true if anything moved. */
    private static boolean transfer(IFluidHandler from, IFluidHandler to) {
        FluidStack offer = from.drain(Integer.MAX_VALUE, IFluidHandler.FluidAction.SIMULATE);
        if (offer.isEmpty()) return false;
        int accepted = to.fill(offer, IFluidHandler.FluidAction.SIMULATE);
        if (accepted <= 0) return false;
        FluidStack taken = from.drain(offer.copyWithAmount(accepted), IFluidHandler.FluidAction.SIMULATE);
        if (taken.isEmpty() || to.fill(taken, IFluidHandler.FluidAction.SIMULATE) != taken.getAmount()) return false;
        taken = from.drain(offer.copyWithAmount(accepted), IFluidHandler.FluidAction.EXECUTE);
        to.fill(taken, IFluidHandler.FluidAction.EXECUTE);
        return true;
    }
}
