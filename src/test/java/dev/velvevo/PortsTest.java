/*
 * Drives energy and fluid ports through a booted game host. Setup completes a quest whose rewards
 * fill the player's bank with energy and water. Each test then places an input port, binds it to a
 * quest task over the network, and places a second port just east of it to feed it. Results are
 * read back through QuestEngine for the host's player. All tests share one world and one progress,
 * so each places its ports at its own z (0, 3 or 6).
 */
package dev.velvevo;

import static org.junit.jupiter.api.Assertions.*;

import dev.velvevo.client.screen.EnergyPortScreen;
import dev.velvevo.client.screen.ResourcePortScreen;
import dev.velvevo.network.Payloads;
import dev.velvevo.progress.PlayerProgress;
import dev.velvevo.quest.QuestEngine;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Energy port, fluid port: each fed by a second port of the same kind in OUTPUT mode. */
class PortsTest extends HostTest {

    @BeforeAll
    static void up() {
        boot();
        // The bank quest's checkmark task needs nothing, so its rewards of 100000 energy and 10000
        // of water can be had at once. The other four quests ask for 5000 FE or 3000 of water, and
        // the ports are bound to them.
        write("config/velvevo/quests/chapters/ports.json", """
                {"id":"ports","quests":[
                 {"id":"bank","tasks":[{"type":"checkmark","id":"c"}],"rewards":[{"type":"energy","id":"re","amount":100000},
                   {"type":"fluid","id":"rf","fluid":"minecraft:water","amount":10000}]},
                 {"id":"qe","title":"Energy","tasks":[{"type":"energy","id":"e","amount":5000}]},
                 {"id":"qf","title":"Fluid","tasks":[{"type":"fluid","id":"f","fluid":"minecraft:water","amount":3000}]},
                 {"id":"qa","tasks":[{"type":"fluid","id":"a","fluid":"minecraft:water","amount":3000}]},
                 {"id":"qb","tasks":[{"type":"fluid","id":"b","fluid":"minecraft:water","amount":3000}]}]}""");
        // The chapter file is written before the server starts, so it loads with the rest of the
        // config.
        host.startServer();
        // Completing bank by command, claiming it as the client would, and ticking once puts the
        // rewards into Dev's progress before any test runs.
        exec("/velvevo quest complete Dev bank");
        PacketDistributor.sendToServer(new Payloads.ClaimRewards("bank"));
        exec("tick");
    }

    private static PlayerProgress progress() {
        return QuestEngine.progress(host.player);
    }

    @Test
    void energyPortCreditsBoundTaskFromOwnersBank() {
        BlockPos in = new BlockPos(2, -60, 0);
        // screen prints the open menu's text, which must offer the qe task; the 5000 FE it asks
        // for is shown as 5k.
        String menu = exec("place 2 -60 0 velvevo:energy_port", "useblock 2 -60 0", "screen");
        assertInstanceOf(EnergyPortScreen.class, host.client.mc.screen);
        assertTrue(menu.contains("Deliver 5k FE"), menu);
        // Mode 2 with a quest and task id binds this port to task e. The port placed east of it
        // gets mode 1, which the class comment calls OUTPUT, with no task.
        PacketDistributor.sendToServer(new Payloads.EnergyPortAction(in, 2, "qe", "e"));
        exec("esc", "place 3 -60 0 velvevo:energy_port");
        PacketDistributor.sendToServer(new Payloads.EnergyPortAction(in.east(), 1, "", ""));
        // Twenty ticks give the east port time to push energy into the bound port, which credits
        // the task.
        exec("tick 20");
        assertTrue(progress().isCompleted("qe"));
        assertEquals(0, progress().energyBank);
        // Someone else (no op) gets no menu, only the owner's name.
        exec("login Bob");
        assertTrue(exec("as Bob useblock 2 -60 0").contains("This port belongs to Dev."));
    }

    @Test
    void fluidPortBooksBucketAndPipedFluid() {
        BlockPos in = new BlockPos(2, -60, 3);
        exec("place 2 -60 3 velvevo:fluid_port", "useblock 2 -60 3");
        assertInstanceOf(ResourcePortScreen.class, host.client.mc.screen);
        PacketDistributor.sendToServer(new Payloads.ResourcePortAction(in, 2, "qf", "f"));
        // One water bucket emptied into the port books 1000 toward the 3000 task and leaves an
        // empty bucket in hand.
        exec("esc", "give water_bucket", "useblock 2 -60 3", "tick");
        assertEquals(1000, progress().taskProgress("qf", "f"));
        assertTrue(host.player.getMainHandItem().is(Items.BUCKET));
        // The rest of the 3000 then comes piped in from the output port placed to the east.
        exec("place 3 -60 3 velvevo:fluid_port");
        PacketDistributor.sendToServer(new Payloads.ResourcePortAction(in.east(), 1, "", ""));
        exec("tick 20");
        assertTrue(progress().isCompleted("qf"));
    }

    @Test
    void rebindKeepsOldTasksFluidFromNewTask() {
        BlockPos in = new BlockPos(2, -60, 6);
        exec("place 2 -60 6 velvevo:fluid_port", "useblock 2 -60 6");
        PacketDistributor.sendToServer(new Payloads.ResourcePortAction(in, 2, "qa", "a"));
        // The bucket is poured while the port is bound to qa, and the port is then rebound to qb
        // before a tick.
        exec("esc", "give water_bucket", "useblock 2 -60 6");
        PacketDistributor.sendToServer(new Payloads.ResourcePortAction(in, 2, "qb", "b"));
        exec("esc", "tick");
        // Takes the emptied bucket out of the inventory.
        host.player.getInventory().removeItem(host.player.getMainHandItem());
        // Water poured under qa stays with qa, so qb starts from 0.
        assertEquals(0, progress().taskProgress("qb", "b"));
    }
}
