/*
 * Opens one world with NPC Bob, defined with a dialog and a timed job, and a quest whose task is
 * talking to him. Setup spawns Bob through an edit-mode admin packet. Tests find NPC entity ids by
 * parsing the "entities" dump, then drive dialogs, the job board and the NPC editor with packets
 * and key presses, checking entities, stages, inventory, experience and npcs.json.
 */
package dev.velvevo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import dev.velvevo.network.Payloads;
import dev.velvevo.quest.QuestEngine;
import dev.velvevo.quest.npc.NpcDef;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** NPC definitions, talking to an NPC and its job board. */
class NpcTest extends HostTest {

    @BeforeAll
    static void startWorld() {
        // Bob: a greeting with two answers (job board, stage) and a job with an item task.
        write("config/velvevo/quests/npcs.json", """
                [{"id":"bob","name":"Bob","dialog":[{"id":"hi","text":"Hello","options":[
                  {"text":"Any work?","action":"job"},{"text":"Bye","action":"stage_add","target":"met_bob"}]}],
                 "jobs":[{"id":"dig","title":"Dig","tasks":[{"type":"item","id":"d","item":{"id":"minecraft:dirt"},"count":3,"consume":true}],
                  "rewards":[{"type":"xp","id":"x","amount":100}],"time_limit":60}]}]""");
        write("config/velvevo/quests/chapters/c.json", """
                {"id":"c","title":"C","quests":[{"id":"talk","title":"Talk","tasks":[{"type":"talk","id":"t","npc":"bob"}]}]}""");
        start();
        exec("/velvevo editmode on");
        // Action 1 spawns the named NPC; the editor test below relies on the same code.
        send(new Payloads.NpcAdmin(1, "bob"));
        // Edit mode is only needed for the admin packet, so it is turned off again.
        exec("/velvevo editmode off");
    }

    private static void send(net.minecraft.network.protocol.common.custom.CustomPacketPayload p) {
        // pump() lets the server handle the packet before send returns.
        PacketDistributor.sendToServer(p);
        host.pump();
    }

    private static int npc(String name) {
        // Returns the first matching entity id, or -1 when no NPC with that name exists.
        Matcher m = Pattern.compile("\\[entity\\] (\\d+) velvevo:npc \"" + name + "\"").matcher(exec("entities"));
        return m.find() ? Integer.parseInt(m.group(1)) : -1;
    }

    @Test
    void editorDefinesSpawnsRemovesAndDeletesAnNpc() {
        exec("/velvevo editmode on");
        // Parsed through the same codec that reads npcs.json.
        NpcDef ann = NpcDef.CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString(
                "{\"id\":\"ann\",\"name\":\"Ann\",\"behavior\":{\"movement\":\"wander\",\"radius\":4}}")).getOrThrow();
        send(new Payloads.EditNpc(ann));
        send(new Payloads.NpcAdmin(1, "ann"));
        assertTrue(npc("Ann") >= 0);
        exec("/velvevo save");
        assertTrue(read("config/velvevo/quests/npcs.json").contains("\"Ann\""));
        // Action 2 removes the spawned entity only; Bob stays.
        send(new Payloads.NpcAdmin(2, "ann"));
        assertEquals(-1, npc("Ann"));
        assertTrue(npc("Bob") >= 0);
        // Action 0 deletes the definition, so the next save drops Ann from the file.
        send(new Payloads.NpcAdmin(0, "ann"));
        exec("/velvevo save", "/velvevo editmode off");
        assertFalse(read("config/velvevo/quests/npcs.json").contains("\"Ann\""));
    }

    @Test
    void editorPageListScrollsToPagesPastItsRows() {
        // A new NPC gets five pages more than its greeting; the list shows five rows.
        exec("/velvevo editmode on", "/velvevo recipes", "mouse 144 17", "mouse 23 42", "mouse 341 42");
        // Each click adds a page: with the first page that makes six pages, more than the five
        // rows shown.
        for (int i = 0; i < 5; i++) exec("mouse 60 215");
        // One scroll step down brings Page 6 into view.
        String list = exec("mouse 40 80", "scroll 60 120 -1", "screen");
        host.client.mc.setScreen(null);
        exec("/velvevo editmode off");
        assertTrue(list.contains("Greeting") && list.contains("Page 6"), list);
    }

    @Test
    void talkingCompletesTalkTasksAndAnAnswerRunsItsAction() {
        // Opening the dialog alone completes the talk task.
        String dialog = exec("useentity " + npc("Bob"), "screen");
        assertTrue(QuestEngine.progress(host.player).isCompleted("talk"));
        assertTrue(dialog.contains("NpcDialogScreen") && dialog.contains("Any work?") && dialog.contains("Bye"));
        // Key 2 picks the second answer, "Bye", whose action adds met_bob.
        exec("press 2");
        assertTrue(QuestEngine.progress(host.player).stages.contains("met_bob"));
        // After the action no screen is open, only the HUD.
        assertTrue(exec("screen").contains("none (HUD)"));
    }

    @Test
    void jobBoardAcceptHudTurnInAndExpiry() {
        int bob = npc("Bob");
        // Key 1 picks "Any work?", whose job action opens the job board.
        assertTrue(exec("useentity " + bob, "screen", "press 1", "screen").contains("NpcJobScreen"));
        // Action 0 accepts the first job; action 2 below turns it in.
        send(new Payloads.NpcJobAction(bob, 0));
        String hud = exec("tick", "esc", "screen");
        // The 60-second limit shows as 0:59 after one tick.
        assertTrue(hud.contains("Dig") && hud.contains("0:59"), hud);
        exec("give dirt 3");
        int xp = host.player.totalExperience;
        PacketDistributor.sendToServer(new Payloads.NpcJobAction(bob, 2));
        assertTrue(exec("tick").contains("Job completed: Dig"));
        // The task consumes its items, so all three dirt are gone and the 100 xp reward is paid.
        assertEquals(0, host.player.getInventory().countItem(Items.DIRT));
        assertEquals(xp + 100, host.player.totalExperience);
        // A second run that runs out of time fails.
        exec("useentity " + bob, "screen", "press 1");
        send(new Payloads.NpcJobAction(bob, 0));
        // 1220 ticks at 20 per second is 61 seconds, past the 60-second limit.
        assertTrue(exec("tick 1220").contains("Job failed: Dig"));
        // A failed job leaves no active job behind.
        assertTrue(QuestEngine.progress(host.player).jobs.isEmpty());
    }
}
