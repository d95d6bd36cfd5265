/*
 * Runs the server side of the resource port menu. open packs a snapshot of one port's state, the
 * quest targets the player may bind, and the port's stored amounts into a tag, then sends it to
 * that player. action checks the player's range and ownership first, then applies one numbered
 * action to the block or block entity. Each applied action except a rejected bind ends by
 * resending the snapshot, so the client's view follows every change it requests.
 */
package dev.velvevo.port;

import dev.velvevo.energy.EnergyPortBlock;
import dev.velvevo.network.Payloads;
import dev.velvevo.quest.QuestEngine;
import dev.velvevo.quest.task.FluidTask;
import dev.velvevo.quest.task.PortTask;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.network.PacketDistributor;

/** Server-side logic for the resource port menu (config + status). */
public final class PortNet {
    // Port action codes.
    public static final int INPUT = 0, OUTPUT = 1, BIND = 2, UNBIND = 3, SELECT = 4, PUSH = 5;

    private PortNet() {
    }

    public static void open(ServerPlayer player, ResourcePortBlockEntity be) {
        CompoundTag t = new CompoundTag();
        t.putLong("Pos", be.getBlockPos().asLong());
        // Only ports whose task kind is FluidTask report "fluid"; every other kind is labelled
        // "chemical".
        t.putString("Kind", be.taskKind() == FluidTask.class ? "fluid" : "chemical");
        t.putInt("Mode", be.mode().ordinal());
        t.putString("BoundKey", be.boundKey());
        t.putString("BoundTask", be.boundTask());
        t.putDouble("Rate", be.rate());
        t.putLong("Total", be.total());
        t.putBoolean("Push", be.push());
        t.putString("Selected", be.outputResource());
        t.putString("Owner", be.ownerName());

        ListTag options = new ListTag();
        // Each bindable target is encoded as "key|taskId", so the client has to split on the first
        // bar to recover both parts.
        for (QuestEngine.PortTarget o : QuestEngine.portTargets(player, be.taskKind())) {
            options.add(StringTag.valueOf(o.key() + "|" + o.task().id()));
        }
        t.put("Options", options);

        CompoundTag bank = new CompoundTag();
        // Each bank entry is copied as a long keyed by its resource id; an empty bank sends an
        // empty tag.
        be.bank().forEach(bank::putLong);
        t.put("Bank", bank);

        PacketDistributor.sendToPlayer(player, new Payloads.ResourcePortData(t));
    }

    public static void action(ServerPlayer player, Payloads.ResourcePortAction msg) {
        // The distance is squared, so 64.0 allows up to 8 blocks from the block centre; requests
        // from farther away are dropped silently.
        if (player.distanceToSqr(msg.pos().getCenter()) > 64.0) return;
        if (!(player.level().getBlockEntity(msg.pos()) instanceof ResourcePortBlockEntity be)) return;
        // Permission level 2 lets operators manage ports they do not own.
        if (!be.isOwner(player) && !player.hasPermissions(2)) return; // operators may manage too
        BlockState state = player.level().getBlockState(msg.pos());

        switch (msg.action()) {
            case INPUT, OUTPUT -> {
                EnergyPortBlock.Mode mode = msg.action() == INPUT ? EnergyPortBlock.Mode.INPUT : EnergyPortBlock.Mode.OUTPUT;
                // Changing the mode rewrites the block state and then invalidates capabilities.
                // Handler behaviour depends on the mode, so neighbours that cached the old
                // handlers would otherwise keep using them.
                player.level().setBlock(msg.pos(), state.setValue(EnergyPortBlock.MODE, mode), Block.UPDATE_ALL);
                player.level().invalidateCapabilities(msg.pos());
            }
            case BIND -> {
                // If the key and task do not resolve to a target of this port's kind, the player
                // sees a red action-bar message. The method returns before any resend.
                PortTask task = QuestEngine.portTarget(player, msg.key(), msg.task(), be.taskKind());
                if (task == null) {
                    player.displayClientMessage(Component.translatable("velvevo.energy.bind_invalid")
                            .withStyle(ChatFormatting.RED), true);
                    return;
                }
                be.bind(msg.key(), task);
            }
            // Unbinding is a bind with an empty key and a null task.
            case UNBIND -> be.bind("", null);
            case SELECT -> be.select(msg.key());
            case PUSH -> be.togglePush();
            // Unknown action codes return without touching the port or resending.
            default -> {
                return;
            }
        }

        // The block entity is looked up again after the switch, so the snapshot is taken from
        // whatever entity is now at that position.
        if (player.level().getBlockEntity(msg.pos()) instanceof ResourcePortBlockEntity updated) {
            open(player, updated);
        }
    }
}
