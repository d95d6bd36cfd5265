/*
 * Handles the chemical port block for Mekanism chemicals. It creates a ChemicalPortBlockEntity for
 * each placed block and ticks it only on the server through ResourcePortBlockEntity.serverTick.
 * When a player clicks with a held item that has a chemical capability, the block checks the
 * entity's mode. In input mode it moves the item's chemicals into the port. In output mode it
 * moves the port's stored output chemical into the item. Every transfer is simulated first and
 * then executed for the amount that fits. A bottle-fill sound plays when anything actually moved.
 */
package dev.velvevo.compat.mekanism;

import com.mojang.serialization.MapCodec;

import dev.velvevo.energy.EnergyPortBlock;
import dev.velvevo.port.ResourcePortBlock;
import dev.velvevo.port.ResourcePortBlockEntity;

import java.util.List;

import mekanism.api.Action;
import mekanism.api.chemical.Chemical;
import mekanism.api.chemical.ChemicalStack;
import mekanism.api.chemical.IChemicalHandler;
import mekanism.common.capabilities.Capabilities;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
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

import org.jetbrains.annotations.Nullable;

/**
 * The chemical endpoint. Click with a chemical container to feed its contents in (input mode) or
 * fill it from the stored output (output mode). Its block entity exposes a chemical handler, so
 * pipes can move chemicals as well.
 */
public class ChemicalPortBlock extends ResourcePortBlock {

    public static final MapCodec<ChemicalPortBlock> CODEC = simpleCodec(ChemicalPortBlock::new);

    public ChemicalPortBlock(BlockBehaviour.Properties props) {
        super(props);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    @Nullable
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ChemicalPortBlockEntity(pos, state);
    }

    /**
     * The ticker only wraps the given type when it matches CHEMICAL_PORT_BE, and client-side
     * levels get no ticker at all.
     */
    @Override
    @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
                                                                  BlockEntityType<T> type) {
        // Ticks run only on the server. createTickerHelper returns null when the type doesn't match.
        return level.isClientSide ? null
                : createTickerHelper(type, MekanismCompat.CHEMICAL_PORT_BE.get(),
                (tickLevel, tickPos, tickState, tickEntity) -> ResourcePortBlockEntity.serverTick(tickLevel, tickPos, tickState, tickEntity));
    }

    @Override
    protected boolean isContainer(ItemStack stack) {
        return stack.getCapability(Capabilities.CHEMICAL.item()) != null;
    }

    @Override
    protected boolean interactContainer(ResourcePortBlockEntity be, Player player, InteractionHand hand,
                                        BlockHitResult hit) {
        ItemStack held = player.getItemInHand(hand);
        IChemicalHandler item = held.getCapability(Capabilities.CHEMICAL.item());
        if (item == null) {
            return false; // not a chemical container
        }
        // Counts the amount really accepted or inserted. It drives only the sound; the click is
        // claimed by returning true even when it stays zero.
        long moved = 0;
        if (be.mode() == EnergyPortBlock.Mode.INPUT) {
            // Feed the item's chemicals into the port.
            for (int t = 0; t < item.getChemicalTanks(); t++) {
                ChemicalStack in = item.getChemicalInTank(t);
                if (in.isEmpty()) {
                    continue;
                }
                // This dry run asks how much of this tank the port would take through the clicked
                // face, so the item is never drained of more than the port accepts.
                long n = be.accept(ChemicalPortBlockEntity.id(in), in.getAmount(), true, hit.getDirection());
                if (n > 0) {
                    ChemicalStack taken = item.extractChemical(t, n, Action.EXECUTE);
                    // The real accept uses what the item actually gave up, which may be less than
                    // the simulated n.
                    moved += be.accept(ChemicalPortBlockEntity.id(taken), taken.getAmount(), false, hit.getDirection());
                }
            }
        } else {
            // Pull the bank's stored output chemical into the item.
            String id = be.outputResource();
            Holder<Chemical> h = MekanismCompat.holder(id);
            long have = be.bankAmount(id);
            if (h != null && have > 0) {
                // The simulated insert returns the leftover, so fits is the part the item can
                // hold. For example, with have 5000 and a leftover of 2000, fits is 3000.
                long fits = have - item.insertChemical(new ChemicalStack(h, have), Action.SIMULATE).getAmount();
                if (fits > 0) {
                    // The withdraw may return less than fits, and only that returned n is inserted
                    // into the item.
                    long n = be.withdraw(id, fits, false);
                    item.insertChemical(new ChemicalStack(h, n), Action.EXECUTE);
                    moved = n;
                }
            }
        }
        if (moved > 0) {
            be.getLevel().playSound(null, be.getBlockPos(), SoundEvents.BOTTLE_FILL,
                    SoundSource.BLOCKS, 0.8F, 1.2F);
        }
        return true;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip,
                                TooltipFlag flag) {
        // The tooltip shows four translated lines, in gray, aqua, green and dark gray, covering a
        // general line, input mode, output mode and a closing note.
        tooltip.add(Component.translatable("velvevo.chemical.tooltip.1").withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("velvevo.chemical.tooltip.input").withStyle(ChatFormatting.AQUA));
        tooltip.add(Component.translatable("velvevo.chemical.tooltip.output").withStyle(ChatFormatting.GREEN));
        tooltip.add(Component.translatable("velvevo.chemical.tooltip.2").withStyle(ChatFormatting.DARK_GRAY));
    }
}
