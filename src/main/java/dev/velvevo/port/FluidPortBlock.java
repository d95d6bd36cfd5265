/*
 * Makes the fluid variant of the resource port block: it creates a FluidPortBlockEntity for each
 * placed block and gives it a ticker on the server only, which hands each tick to
 * ResourcePortBlockEntity.serverTick. It also fills in the base class's two container hooks. An
 * item counts as a container when it carries a fluid-handler capability. The transfer itself is
 * left to NeoForge's FluidUtil, which works with the port's handler on the face that was clicked.
 */
package dev.velvevo.port;

import dev.velvevo.registry.ModBlocks;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidUtil;

import org.jetbrains.annotations.Nullable;

/**
 * Fluid port. Right-click with a fluid container interacts with the port's
 * fluid handler on the clicked face.
 */
public class FluidPortBlock extends ResourcePortBlock {
    /**
     * Built by simpleCodec from the properties constructor; codec() returns this single shared
     * instance.
     */
    public static final com.mojang.serialization.MapCodec<FluidPortBlock> CODEC = simpleCodec(FluidPortBlock::new);

    public FluidPortBlock(BlockBehaviour.Properties props) {
        super(props);
    }

    @Override
    protected com.mojang.serialization.MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    @Nullable
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new FluidPortBlockEntity(pos, state);
    }

    @Override
    @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Clients get no ticker. createTickerHelper yields null unless the type is FLUID_PORT_BE,
        // so only fluid port entities are ticked.
        return level.isClientSide ? null : createTickerHelper(type, ModBlocks.FLUID_PORT_BE.get(),
                (l, p, s, be) -> ResourcePortBlockEntity.serverTick(l, p, s, be));
    }

    @Override
    protected boolean isContainer(ItemStack stack) {
        // Any item with the fluid item capability qualifies, empty or full, so the base class
        // treats an empty bucket as a container too.
        return stack.getCapability(Capabilities.FluidHandler.ITEM) != null;
    }

    @Override
    protected boolean interactContainer(ResourcePortBlockEntity be, Player player, InteractionHand hand, BlockHitResult hit) {
        // Returning false lets useItemOn in the base class pass the click on to default block
        // interaction.
        if (!isContainer(player.getItemInHand(hand))) return false;
        // FluidUtil looks up the block's fluid handler at the port's position for the hit face, so
        // the per-face handler chosen matches where the player clicked. This returns true for any
        // container, whether or not fluid moved.
        FluidUtil.interactWithFluidHandler(player, hand, be.getLevel(), be.getBlockPos(), hit.getDirection());
        return true;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        // Four translated lines are added in a fixed order, each with its own colour.
        tooltip.add(Component.translatable("velvevo.fluid.tooltip.1").withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("velvevo.fluid.tooltip.input").withStyle(ChatFormatting.AQUA));
        tooltip.add(Component.translatable("velvevo.fluid.tooltip.output").withStyle(ChatFormatting.GREEN));
        tooltip.add(Component.translatable("velvevo.fluid.tooltip.2").withStyle(ChatFormatting.DARK_GRAY));
    }
}
