/*
 * Handles the energy-port screen on the server. open sends the port's mode, binding, rate, total
 * and the player's energy targets. action checks reach, the block entity and owner or permission
 * level 2 before it switches mode, binds or unbinds. After a change that went through, it sends
 * the fresh state back.
 */
package dev.velvevo.energy;

import dev.velvevo.network.Payloads;
import dev.velvevo.quest.QuestEngine;
import dev.velvevo.quest.task.EnergyTask;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.network.PacketDistributor;

/** Server-Handler des Energy-Port-GUI (Modus setzen/binden) — nur fuer Besitzer/Admin. */
public final class EnergyPortNet {

    private EnergyPortNet() {}

    public static void open(ServerPlayer player, EnergyPortBlockEntity be) {
        // Each target is encoded as "key|taskId" for the client's selection list.
        List<String> options = QuestEngine.energyTargets(player).stream()
                .map(t -> t.key() + "|" + t.task().id()).toList();
        PacketDistributor.sendToPlayer(player, new Payloads.OpenEnergyPort(
                be.getBlockPos(), be.mode().ordinal(), be.boundKey(), be.boundTask(),
                be.rate(), be.total(), options));
    }

    public static void action(ServerPlayer player, Payloads.EnergyPortAction packet) {
        // Compares squared distance, so the player must be within 8 blocks of the block centre.
        if (player.distanceToSqr(packet.pos().getCenter()) > 64) return;
        if (!(player.level().getBlockEntity(packet.pos()) instanceof EnergyPortBlockEntity be)) return;
        // Unowned ports pass isOwner, so any player may configure them.
        if (!be.isOwner(player) && !player.hasPermissions(2)) return; // nur Besitzer/Admin

        BlockState state = player.level().getBlockState(packet.pos());
        switch (packet.action()) {
            case Payloads.EnergyPortAction.INPUT, Payloads.EnergyPortAction.OUTPUT -> {
                var mode = packet.action() == Payloads.EnergyPortAction.INPUT ? EnergyPortBlock.Mode.INPUT : EnergyPortBlock.Mode.OUTPUT;
                player.level().setBlock(packet.pos(), state.setValue(EnergyPortBlock.MODE, mode), Block.UPDATE_ALL);
                // Neighbours cached the old side capabilities; invalidating makes them re-query so
                // the new mode takes effect at once.
                player.level().invalidateCapabilities(packet.pos()); // INPUT ⇄ OUTPUT umschalten wirkt sofort
            }
            case Payloads.EnergyPortAction.BIND -> {
                // The target is re-resolved from the player's own quests, and the consume flag
                // comes from the task rather than the packet.
                EnergyTask task = QuestEngine.energyTarget(player, packet.key(), packet.task());
                if (task == null) {
                    player.displayClientMessage(Component.translatable("velvevo.energy.bind_invalid")
                            .withStyle(ChatFormatting.RED), true);
                    return;
                }
                be.bind(packet.key(), packet.task(), task.consume());
            }
            // An empty key unbinds; the consume flag passed here has no effect while unbound.
            case Payloads.EnergyPortAction.UNBIND -> be.bind("", "", true);
            // Unknown actions end without resending state.
            default -> { return; }
        }
        // frischen Stand zurueckschicken (Modus/Bindung/Total)
        if (player.level().getBlockEntity(packet.pos()) instanceof EnergyPortBlockEntity updated) open(player, updated);
    }
}
