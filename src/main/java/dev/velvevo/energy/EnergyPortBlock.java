/*
 * Defines the energy port block: a block with a block entity, an INPUT or OUTPUT mode in its
 * state, and a ticker that runs only on the server. Placing it records the placing player as
 * owner. A right-click runs the static use method, which the stress port block also calls with its
 * own status text and screen opener. use picks one of three outcomes from Shift, ownership and
 * operator level, and every outcome consumes the click.
 */
package dev.velvevo.energy;

import dev.velvevo.registry.ModBlocks;

import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * Energy port block. The placer becomes the owner; right-click opens the port menu for the owner
 * (or an op), Shift-right-click shows the status to anyone.
 */
public class EnergyPortBlock extends BaseEntityBlock {
    /** INPUT takes energy in for a bound task, OUTPUT gives out the owner's energy bank. */
    public enum Mode implements StringRepresentable {
        INPUT, OUTPUT;

        @Override
        public String getSerializedName() {
            // Locale.ROOT keeps the lowercasing the same under any system locale, so the names in
            // block state data are always "input" and "output".
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /** Shared by every port block (see ResourcePortBlock.MODE). */
    public static final EnumProperty<Mode> MODE = EnumProperty.create("mode", Mode.class);

    public static final com.mojang.serialization.MapCodec<EnergyPortBlock> CODEC = simpleCodec(EnergyPortBlock::new);

    public EnergyPortBlock(BlockBehaviour.Properties props) {
        super(props);
        // New states start in INPUT mode.
        registerDefaultState(this.stateDefinition.any().setValue(MODE, Mode.INPUT));
    }

    @Override
    protected com.mojang.serialization.MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(MODE);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // BaseEntityBlock renders nothing by default, so MODEL is needed for the block's model to
        // be drawn.
        return RenderShape.MODEL;
    }

    @Override
    @Nullable
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new EnergyPortBlockEntity(pos, state);
    }

    @Override
    @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Returns null on the client, so serverTick only runs on the server; createTickerHelper
        // also returns null when the type is not the energy port's.
        return level.isClientSide ? null : createTickerHelper(type, ModBlocks.ENERGY_PORT_BE.get(),
                EnergyPortBlockEntity::serverTick);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Only a Player placer becomes owner; other placers leave the block entity without an
        // owner.
        if (placer instanceof Player player && level.getBlockEntity(pos) instanceof EnergyPortBlockEntity be) {
            be.setOwner(player);
        }
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The client answers SUCCESS without acting; the server branch decides.
        if (level.isClientSide) return InteractionResult.SUCCESS;
        // PASS when the position holds no energy port block entity.
        if (!(level.getBlockEntity(pos) instanceof EnergyPortBlockEntity be)) return InteractionResult.PASS;
        return use(player, be.isOwner(player), be.ownerName(), be::status, sp -> EnergyPortNet.open(sp, be));
    }

    /**
     * A port's right-click on the server: Shift shows anyone the status, the owner or an op gets
     * the port's menu, anyone else sees whose port it is.
     */
    public static InteractionResult use(Player player, boolean owner, String ownerName,
                                        Supplier<Component> status, Consumer<ServerPlayer> open) {
        // Shift is checked first, so even the owner sees the status instead of the menu while
        // sneaking.
        if (player.isShiftKeyDown()) {
            // false puts the status in chat, while the refusal below passes true and shows it
            // above the hotbar.
            player.displayClientMessage(status.get(), false);
        } else if (!owner && !player.hasPermissions(2)) {
            // A player who is neither the owner nor at permission level 2 or higher only learns
            // whose port it is.
            player.displayClientMessage(Component.translatable("velvevo.energy.not_owner", ownerName)
                    .withStyle(ChatFormatting.RED), true);
        } else if (player instanceof ServerPlayer sp) {
            open.accept(sp);
        }
        // CONSUME is returned in every branch, so the click never falls through to the held item.
        return InteractionResult.CONSUME;
    }
}
