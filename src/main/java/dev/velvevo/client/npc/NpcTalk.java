package dev.velvevo.client.npc;

import dev.velvevo.network.Payloads;

import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Client side of the NPC conversation protocol. When an NPC screen closes,
 * remember the entity id; if no NPC dialog or job screen has opened again a
 * couple of ticks later, the conversation is over and the server is told.
 */
public final class NpcTalk {
    private NpcTalk() {}

    /**
     * Entity id of the NPC whose screen closed; -1 means nothing is pending, so negative ids are
     * never reported.
     */
    private static int pending = -1;
    /** Ticks counted since the NPC screen closed. */
    private static int waited;

    /** Fired when a dialog screen closes: remember who to report, check later. */
    public static void closed(int entityId) {
        pending = entityId;
        waited = 0;
    }

    public static void tick() {
        if (pending < 0) return;
        Minecraft mc = Minecraft.getInstance();
        // Another NPC screen is open, so the conversation goes on: nothing to report.
        if (mc.screen instanceof NpcDialogScreen || mc.screen instanceof NpcJobScreen) {
            pending = -1;
            return;
        }
        // Give a following NPC screen a tick to open before declaring the
        // conversation over.
        if (++waited < 2) return;
        // The report is sent on the second tick after closed(), since the first tick only raises
        // waited to 1. With no connection it is dropped.
        if (mc.getConnection() != null) {
            PacketDistributor.sendToServer(new Payloads.NpcTalkEnd(pending));
        }
        // Cleared even when nothing was sent, so a report is never retried.
        pending = -1;
    }
}
