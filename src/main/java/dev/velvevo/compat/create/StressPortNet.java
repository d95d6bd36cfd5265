/*
 * Server-side handling of the Stress Port screen. open snapshots one port's settings, live speed,
 * counted total, status line and the player's stress targets into a tag and sends it to that
 * player. action checks the player's distance, the block entity type and ownership or permission
 * level 2, then applies one action. After a successful action it calls open again so the screen
 * shows the new state.
 */
package dev.velvevo.compat.create;

import dev.velvevo.energy.EnergyPortBlock;
import dev.velvevo.network.Payloads;
import dev.velvevo.quest.QuestEngine;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.network.PacketDistributor;

/** Server-side glue for the Stress Port screen. */
public final class StressPortNet {

    private StressPortNet() {}

    public static void open(ServerPlayer player, StressPortBlockEntity be) {
        CompoundTag t = new CompoundTag();
        t.putLong("Pos", be.getBlockPos().asLong());
        t.putBoolean("Output", be.output());
        t.putString("BoundKey", be.boundKey());
        t.putString("BoundTask", be.boundTask());
        t.putLong("OutputSU", be.outputSU());
        t.putInt("OutputRpm", be.outputRpm());
        t.putBoolean("Running", be.running());
        t.putFloat("Rpm", Math.abs(be.getSpeed()));
        t.putLong("Counted", be.countedTotal());
        // The status component goes over as JSON built with the player's registry access, so the
        // screen receives the text the server computed.
        t.putString("Status", Component.Serializer.toJson(be.status(), player.registryAccess()));

        ListTag options = new ListTag();
        for (QuestEngine.StressTarget opt : QuestEngine.stressTargets(player)) {
            // Each option is the quest id and task id joined by a bar, for example "q1|t2".
            options.add(StringTag.valueOf(opt.questId() + "|" + opt.task().id()));
        }
        t.put("Options", options);
        PacketDistributor.sendToPlayer(player, new Payloads.StressPortData(t));
    }

    public static void action(ServerPlayer player, Payloads.StressPortAction p) {
        // 64 is a squared distance, so the player must be within 8 blocks of the block centre.
        if (player.distanceToSqr(p.pos().getCenter()) > 64) {
            return;
        }
        if (!(player.level().getBlockEntity(p.pos()) instanceof StressPortBlockEntity be)) {
            return;
        }
        // isOwner is also true for a port with no owner, so anyone may configure an unowned port.
        if (!be.isOwner(player) && !player.hasPermissions(2)) {
            return;
        }
        BlockState state = player.level().getBlockState(p.pos());
        switch (p.action()) {
            case Payloads.StressPortAction.INPUT, Payloads.StressPortAction.OUTPUT -> {
                EnergyPortBlock.Mode mode =
                        p.action() == Payloads.StressPortAction.INPUT ? EnergyPortBlock.Mode.INPUT : EnergyPortBlock.Mode.OUTPUT;
                // Flag 3 updates neighbours and sends the new state to clients; the mode lives in
                // the block state, which output() reads.
                player.level().setBlock(p.pos(), state.setValue(StressPortBlock.MODE, mode), 3);
                if (player.level().getBlockEntity(p.pos()) instanceof StressPortBlockEntity changed) {
                    changed.refreshKinetics(); // re-push source/stress to the Create network now
                }
            }
            case Payloads.StressPortAction.BIND -> {
                QuestEngine.StressTarget target = QuestEngine.stressTarget(player, p.key(), p.task());
                // An unknown or unavailable target only shows an action-bar message and returns
                // before the screen is refreshed.
                if (target == null) {
                    player.displayClientMessage(
                            Component.translatable("velvevo.energy.bind_invalid").withStyle(ChatFormatting.RED),
                            true);
                    return;
                }
                be.bind(p.key(), p.task(), target.task());
            }
            case Payloads.StressPortAction.UNBIND -> be.bind("", "", null);
            case Payloads.StressPortAction.SET_OUTPUT -> {
                try {
                    // For this action the key field carries the SU and the task field carries the
                    // RPM; setOutput clamps both, and unparsable text returns with no refresh.
                    be.setOutput(Long.parseLong(p.key()), Integer.parseInt(p.task()));
                } catch (NumberFormatException ignored) {
                    return;
                }
            }
            case Payloads.StressPortAction.TOGGLE_RUN -> be.setRunning(!be.running());
            default -> {
                return;
            }
        }
        // The block entity is looked up again so the refresh uses what is now at the position.
        if (player.level().getBlockEntity(p.pos()) instanceof StressPortBlockEntity updated) {
            open(player, updated);
        }
    }
}
