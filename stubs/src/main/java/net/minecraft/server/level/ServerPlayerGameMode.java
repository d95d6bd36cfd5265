// Stand-in for Minecraft's net.minecraft.server.level.ServerPlayerGameMode: a player's game mode and its block/item interactions (posting the NeoForge events).
package net.minecraft.server.level;

import net.minecraft.advancements.CriteriaTriggers;
import net.minecraft.core.BlockPos;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

public class ServerPlayerGameMode {
    protected final ServerPlayer player;
    private GameType gameModeForPlayer = GameType.SURVIVAL;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
    }

    public GameType getGameModeForPlayer() { return gameModeForPlayer; }

    public boolean isCreative() { return gameModeForPlayer.isCreative(); }

    public boolean isSurvival() { return gameModeForPlayer.isSurvival(); }

    /** Switches the mode and the abilities that go with it; false when it already was that mode. */
    public boolean changeGameModeForPlayer(GameType type) {
        if (type == gameModeForPlayer) return false;
        gameModeForPlayer = type;
        var a = player.getAbilities();
        a.instabuild = type == GameType.CREATIVE;
        a.mayfly = type == GameType.CREATIVE || type == GameType.SPECTATOR;
        a.invulnerable = a.mayfly;
        a.mayBuild = type != GameType.ADVENTURE && type != GameType.SPECTATOR;
        // A spectator isn't set flying here, though Minecraft forces flying on for spectators; the
        // new abilities and mode are also not sent to any client.
        if (!a.mayfly) a.flying = false;
        return true;
    }

    /** Right-click with the item in the air: cooldown check, RightClickItem event, then Item.use (hand updated like vanilla). */
    public InteractionResult useItem(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand) {
        if (gameModeForPlayer == GameType.SPECTATOR) return InteractionResult.PASS;
        if (player.getCooldowns().isOnCooldown(stack.getItem())) return InteractionResult.PASS;
        PlayerInteractEvent.RightClickItem event = new PlayerInteractEvent.RightClickItem(player, hand);
        if (NeoForge.EVENT_BUS.post(event).isCanceled()) return event.getCancellationResult();
        if (stack.isEmpty()) return InteractionResult.PASS;
        int count = stack.getCount();
        int damage = stack.getDamageValue();
        Item item = stack.getItem();
        InteractionResultHolder<ItemStack> result = stack.use(level, player, hand);
        // An instant use counts at once; a use over time counts when it completes.
        if (result.getResult().consumesAction() && !player.isUsingItem()) player.awardStat(Stats.ITEM_USED.get(item));
        ItemStack out = result.getObject();
        if (out == stack && out.getCount() == count && out.getUseDuration(player) <= 0 && out.getDamageValue() == damage)
            return result.getResult();
        if (result.getResult() == InteractionResult.FAIL && out.getUseDuration(player) > 0 && !player.isUsingItem())
            return result.getResult();
        if (stack != out) player.setItemInHand(hand, out);
        if (isCreative() && out != ItemStack.EMPTY) {
            out.setCount(count);
            if (out.isDamageableItem() && out.getDamageValue() != damage) out.setDamageValue(damage);
        }
        if (out.isEmpty()) player.setItemInHand(hand, ItemStack.EMPTY);
        return result.getResult();
    }

    /** Right-click on a block: RightClickBlock event, the block's own use, then the item's useOn. */
    public InteractionResult useItemOn(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand,
                                       BlockHitResult hit) {
        BlockPos pos = hit.getBlockPos();
        BlockState state = level.getBlockState(pos);
        if (gameModeForPlayer == GameType.SPECTATOR) return InteractionResult.PASS;
        PlayerInteractEvent.RightClickBlock event = new PlayerInteractEvent.RightClickBlock(player, hand, pos, hit);
        if (NeoForge.EVENT_BUS.post(event).isCanceled()) return event.getCancellationResult();
        boolean skipBlock = player.isSecondaryUseActive()
                && !(player.getMainHandItem().isEmpty() && player.getOffhandItem().isEmpty());
        if (!skipBlock) {
            ItemInteractionResult r = state.useItemOn(player.getItemInHand(hand), level, player, hand, hit);
            if (r.consumesAction()) return r.result();
            if (r == ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION && hand == InteractionHand.MAIN_HAND) {
                InteractionResult r2 = state.useWithoutItem(level, player, hit);
                if (r2.consumesAction()) return r2;
            }
        }
        if (stack.isEmpty() || player.getCooldowns().isOnCooldown(stack.getItem())) return InteractionResult.PASS;
        if (event.getUseItem() == net.neoforged.neoforge.common.util.TriState.FALSE) return InteractionResult.PASS;
        int count = stack.getCount();
        ItemStack used = stack.copy();
        InteractionResult result = stack.useOn(new UseOnContext(player, hand, hit));
        if (result.consumesAction()) player.awardStat(Stats.ITEM_USED.get(used.getItem()));
        if (isCreative()) stack.setCount(count);
        if (result.consumesAction() && used.getItem() instanceof BlockItem bi) {
            for (BlockPos p : new BlockPos[]{pos, pos.relative(hit.getDirection())}) {
                BlockState placed = level.getBlockState(p);
                if (placed.is(bi.getBlock())) {
                    CriteriaTriggers.placedBlock(player, placed);
                    break;
                }
            }
        }
        return result;
    }

    /** Breaks a block as this player: BreakEvent (cancel = nothing happens), then removal and drops (not in creative). */
    public boolean destroyBlock(BlockPos pos) {
        Level level = player.level();
        BlockState state = level.getBlockState(pos);
        // Only spectators are refused here; Minecraft also stops adventure-mode players unless the
        // held item may break the block, and players without the rights for game master blocks
        // such as command blocks.
        if (state.isAir() || gameModeForPlayer == GameType.SPECTATOR) return false;
        if (NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, state, player)).isCanceled()) return false;
        BlockEntity be = level.getBlockEntity(pos);
        Block block = state.getBlock();
        BlockState removed = block.playerWillDestroy(level, pos, state, player);
        if (!level.removeBlock(pos, false)) return false;
        // The tool is never worn down here: Minecraft also calls the held item's mineBlock, which
        // damages it and awards the item-used stat.
        if (!isCreative()) {
            ItemStack tool = player.getMainHandItem();
            ItemStack toolCopy = tool.copy();
            if (!state.requiresCorrectToolForDrops() || tool.isCorrectToolForDrops(state))
                block.playerDestroy(level, player, pos, removed, be, toolCopy);
        }
        return true;
    }
}
