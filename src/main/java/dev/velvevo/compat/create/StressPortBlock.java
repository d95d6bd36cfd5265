/*
 * Defines a Create kinetic block that also carries the port mode shared with the energy port, and
 * hands its right-click to the common handler in EnergyPortBlock.use. Placing it stores the
 * placing player as owner on its StressPortBlockEntity. Each tick that block entity's own tick
 * method runs. On the server, a right-click shows the status, refuses a stranger, or opens the
 * port screen through StressPortNet. Unlike the energy port, the ticker is handed out without a
 * client-side check, so the block entity ticks on both sides.
 */
package dev.velvevo.compat.create;

import com.mojang.serialization.MapCodec;
import com.simibubi.create.content.kinetics.base.RotatedPillarKineticBlock;

import dev.velvevo.energy.EnergyPortBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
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
 * The Stress Port block. The placer owns it; right-click opens the port screen for the owner (or
 * an op), Shift-right-click shows the status. Its block entity ticks Create's kinetics; the block is
 * a Create kinetic block with one shaft axis, so it joins the shafts of Create's network.
 */
public class StressPortBlock extends RotatedPillarKineticBlock implements EntityBlock {
    /** The same mode property as the other ports. */
    public static final EnumProperty<EnergyPortBlock.Mode> MODE = EnergyPortBlock.MODE;

    /**
     * simpleCodec rebuilds the block from its Properties alone, which is enough because the
     * constructor takes nothing else.
     */
    public static final MapCodec<StressPortBlock> CODEC = simpleCodec(StressPortBlock::new);

    public StressPortBlock(BlockBehaviour.Properties props) {
        super(props);
        // New states start in INPUT mode.
        registerDefaultState(this.stateDefinition.any().setValue(MODE, EnergyPortBlock.Mode.INPUT));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // The super call keeps the properties the kinetic superclass registers, including its
        // shaft axis, next to MODE; leaving it out would drop them from every state.
        super.createBlockStateDefinition(builder);
        builder.add(MODE);
    }

    @Override
    @Nullable
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new StressPortBlockEntity(pos, state);
    }

    @Override
    @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // A ticker is given only for the stress port block entity type, which is what makes the
        // cast safe; any other type gets null.
        return type == CreateCompat.STRESS_PORT_BE.get() ? (l, p, s, be) -> ((StressPortBlockEntity) be).tick() : null;
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Only a Player placer becomes owner; any other placer, or a missing block entity, leaves
        // the owner unset.
        if (placer instanceof Player player && level.getBlockEntity(pos) instanceof StressPortBlockEntity be) {
            be.setOwner(player);
        }
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The client answers SUCCESS without acting; the server branch below makes every decision.
        if (level.isClientSide) return InteractionResult.SUCCESS;
        // PASS when the position holds no stress port block entity.
        if (!(level.getBlockEntity(pos) instanceof StressPortBlockEntity be)) return InteractionResult.PASS;
        // Status and screen are passed as callbacks, so the status is only built on Shift and the
        // screen only opens for an allowed ServerPlayer.
        return EnergyPortBlock.use(player, be.isOwner(player), be.ownerName(), be::status, sp -> StressPortNet.open(sp, be));
    }
}
