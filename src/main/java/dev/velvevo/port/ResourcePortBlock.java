/*
 * Serves as the abstract base for resource port blocks. It adds a MODE block-state property that
 * starts at INPUT, and records the placing player as owner. A right-click with an item first goes
 * through useItemOn. Sneaking, or an OUTPUT port used by someone who is neither owner nor
 * operator, passes the click through to useWithoutItem. In every other case, the server delegates
 * to the subclass's isContainer and interactContainer hooks. useWithoutItem shows the port status
 * when sneaking and otherwise opens the config menu through PortNet for the owner or an operator.
 */
package dev.velvevo.port;

import dev.velvevo.energy.EnergyPortBlock;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * Shared base for the resource ports. Right-click with a matching container
 * interacts with the port; otherwise the owner (or an op) gets the config menu,
 * and Shift-right-click shows the port's status.
 */
public abstract class ResourcePortBlock extends BaseEntityBlock {
    /**
     * This is the same property object as EnergyPortBlock.MODE, so PortNet's setValue with
     * EnergyPortBlock.MODE works on these blocks.
     */
    public static final EnumProperty<EnergyPortBlock.Mode> MODE = EnergyPortBlock.MODE;

    protected ResourcePortBlock(BlockBehaviour.Properties props) {
        super(props);
        // Newly placed ports start in INPUT mode.
        registerDefaultState(this.stateDefinition.any().setValue(MODE, EnergyPortBlock.Mode.INPUT));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(MODE);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // The block is drawn with its normal block model.
        return RenderShape.MODEL;
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // An owner is recorded only when a player places the block and the entity exists; other
        // placers leave it unset.
        if (placer instanceof Player player && level.getBlockEntity(pos) instanceof ResourcePortBlockEntity be) {
            be.setOwner(player);
        }
    }

    /** Right-clicking with a container interacts with the port (instead of the block). */
    @Override
    protected net.minecraft.world.ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level,
            BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // Sneaking skips container handling, so a sneak-click while holding a container still
        // reaches useWithoutItem and shows the status.
        if (!(level.getBlockEntity(pos) instanceof ResourcePortBlockEntity be) || player.isShiftKeyDown()) {
            return net.minecraft.world.ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        // Only OUTPUT ports are restricted, which keeps non-owners from draining them. An INPUT
        // port accepts containers from anyone.
        if (state.getValue(MODE) == EnergyPortBlock.Mode.OUTPUT && !be.isOwner(player) && !player.hasPermissions(2)) {
            return net.minecraft.world.ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        // The client predicts SUCCESS for containers without moving anything; the real transfer
        // happens only in the server branch below.
        if (level.isClientSide) {
            return isContainer(stack) ? net.minecraft.world.ItemInteractionResult.SUCCESS
                    : net.minecraft.world.ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        // CONSUME is returned when the subclass handled the item; otherwise the click falls
        // through to useWithoutItem.
        return interactContainer(be, player, hand, hit)
                ? net.minecraft.world.ItemInteractionResult.CONSUME
                : net.minecraft.world.ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    /** Is this item a container this port can interact with (cases differ per resource). */
    protected abstract boolean isContainer(ItemStack stack);

    /** Move resources between the player's container and the port. */
    protected abstract boolean interactContainer(ResourcePortBlockEntity be, Player player, InteractionHand hand, BlockHitResult hit);

    /**
     * Shift+right-click shows the port's status to anyone; otherwise only the
     * owner (or an op) gets the config menu.
     */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // On the client this returns SUCCESS at once; status, permission checks and the menu are
        // all handled on the server.
        if (level.isClientSide) return InteractionResult.SUCCESS;
        if (!(level.getBlockEntity(pos) instanceof ResourcePortBlockEntity be)) return InteractionResult.PASS;
        if (player.isShiftKeyDown()) {
            // Status goes to chat, since false means not the action bar, and no ownership check
            // applies here.
            player.displayClientMessage(be.status(), false);
            return InteractionResult.CONSUME;
        }
        if (!be.isOwner(player) && !player.hasPermissions(2)) {
            // Non-owners see the owner's name in a red action-bar message and get no menu.
            player.displayClientMessage(Component.translatable("velvevo.energy.not_owner", be.ownerName())
                    .withStyle(ChatFormatting.RED), true);
            return InteractionResult.CONSUME;
        }
        // The menu is sent only to a ServerPlayer; for any other player the click is still
        // consumed.
        if (player instanceof ServerPlayer sp) PortNet.open(sp, be);
        return InteractionResult.CONSUME;
    }
}
