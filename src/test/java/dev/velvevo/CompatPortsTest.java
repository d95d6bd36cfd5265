/*
 * Loads the mods with Mekanism and Create compat, writes a chapter, opens the world, then
 * completes and claims "bank", whose rewards fill Dev's stress and chemical banks. Each test
 * places a port bound to a quest task and a second port one block east, given an action with empty
 * ids, that pays from those banks into it. A run of ticks must then complete the quest.
 */
package dev.velvevo;

import static org.junit.jupiter.api.Assertions.*;

import dev.velvevo.client.screen.ResourcePortScreen;
import dev.velvevo.client.screen.StressPortScreen;
import dev.velvevo.network.Payloads;
import dev.velvevo.progress.PlayerProgress;
import dev.velvevo.quest.QuestEngine;

import net.minecraft.core.BlockPos;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Chemical port (Mekanism), stress port (Create): each fed by a second port in OUTPUT mode. */
class CompatPortsTest extends HostTest {

    @BeforeAll
    static void up() {
        // Only the mods load here; the chapter is written before startServer opens the world,
        // which reads it.
        boot("mekanism", "create");
        write("config/velvevo/quests/chapters/ports.json", """
                {"id":"ports","quests":[
                 {"id":"bank","tasks":[{"type":"checkmark","id":"c"}],"rewards":[{"type":"create_stress","id":"rs","su":256,"seconds":100},
                   {"type":"mekanism_chemical","id":"rc","chemical":"mekanism:hydrogen","amount":10000}]},
                 {"id":"qc","title":"Chem","tasks":[{"type":"mekanism_chemical","id":"ch","chemical":"mekanism:hydrogen","amount":2000}]},
                 {"id":"qs","title":"Stress","tasks":[{"type":"create_stress","id":"s","su":128,"seconds":3}]}]}""");
        host.startServer();
        // Completing bank by command and claiming it pays its rewards into Dev's banks, which the
        // second ports draw from.
        exec("/velvevo quest complete Dev bank");
        PacketDistributor.sendToServer(new Payloads.ClaimRewards("bank"));
        exec("tick");
    }

    private static PlayerProgress progress() {
        return QuestEngine.progress(host.player);
    }

    @Test
    void chemicalPortBooksPipedChemical() {
        BlockPos in = new BlockPos(2, -60, 3);
        // The screen shows the task's 2000 in buckets: "2 B".
        assertTrue(exec("place 2 -60 3 velvevo:chemical_port", "useblock 2 -60 3", "screen").contains("Deliver 2 B of Hydrogen"));
        assertInstanceOf(ResourcePortScreen.class, host.client.mc.screen);
        PacketDistributor.sendToServer(new Payloads.ResourcePortAction(in, 2, "qc", "ch"));
        exec("esc", "place 3 -60 3 velvevo:chemical_port");
        // in.east() is 3,-60,3, the port just placed.
        PacketDistributor.sendToServer(new Payloads.ResourcePortAction(in.east(), 1, "", ""));
        exec("tick 20");
        assertTrue(progress().isCompleted("qc"));
    }

    @Test
    void stressPortCountsSecondsTurnedByOutputPort() {
        BlockPos in = new BlockPos(2, -60, 0);
        assertTrue(exec("place 2 -60 0 velvevo:stress_port", "useblock 2 -60 0", "screen").contains("Deliver 128 SU for 3s"));
        assertInstanceOf(StressPortScreen.class, host.client.mc.screen);
        PacketDistributor.sendToServer(new Payloads.StressPortAction(in, 2, "qs", "s"));
        exec("esc", "place 3 -60 0 velvevo:stress_port");
        PacketDistributor.sendToServer(new Payloads.StressPortAction(in.east(), 1, "", ""));
        PacketDistributor.sendToServer(new Payloads.StressPortAction(in.east(), 5, "", ""));
        // 100 ticks at 20 per second is 5 seconds, more than the 3 seconds the task needs.
        exec("tick 100");
        assertTrue(progress().isCompleted("qs"));
        // The bank started at 25600, which is 256 SU times 100 seconds; any lower value means the
        // second port drew from it.
        assertTrue(progress().stressBank < 25600);
    }
}
