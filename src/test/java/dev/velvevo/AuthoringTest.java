/*
 * Opens one world with an empty "base" chapter; before each test the screen is closed and edit
 * mode is turned on. Tests drive the quest book, control center and settings through clicks,
 * typing and key presses, then check the draft, the published book and the files under
 * config/velvevo. Edits land in the draft until a Save button or /velvevo save publishes them, and
 * /velvevo discard drops them. The click helper finds text by the position the screen dump gives
 * it, so tests stay independent of exact layout.
 */
package dev.velvevo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.velvevo.client.ClientQuestData;
import dev.velvevo.network.Payloads;
import dev.velvevo.quest.Quest;
import dev.velvevo.quest.QuestEngine;
import dev.velvevo.quest.reward.ItemReward;
import dev.velvevo.quest.task.ItemTask;

import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Editing through the screens, in edit mode. */
class AuthoringTest extends HostTest {

    @BeforeAll
    static void startWorld() {
        // Gives the book a chapter to show from the first test on.
        write("config/velvevo/quests/chapters/base.json", "{\"id\":\"base\",\"title\":\"Base\"}");
        start();
    }

    @BeforeEach
    void editMode() {
        // Closes anything a previous test left open, so each test starts from no screen.
        host.client.mc.setScreen(null);
        exec("/velvevo editmode on");
    }

    /** Clicks the text the open screen drew (first match). */
    private static String click(String text) {
        // The dump prints each drawn text as two spaces, "x,y", a space and the text, and the
        // pattern must match a whole line; adding 3 to both numbers clicks inside the text, e.g. "
        // 40,90 Save" is clicked at 43,93. The click's output is returned so callers can check the
        // messages it caused.
        Matcher m = Pattern.compile("(?m)^  (-?\\d+),(-?\\d+) " + Pattern.quote(text) + "$").matcher(exec("screen"));
        assertTrue(m.find(), "not on screen: " + text);
        return exec("mouse " + (Integer.parseInt(m.group(1)) + 3) + " " + (Integer.parseInt(m.group(2)) + 3));
    }

    /** The quest book, then a control-center tab (x of its icon) and its + button. */
    private static void controlCenterNew(int tabX) {
        // Every tab's + button sits at 23,42, so only the tab's x varies: the tests use 33 for
        // content, 72 for treasures, 105 for stages and 131 for events.
        exec("key open_quests", "mouse 305 20", "mouse " + tabX + " 17", "mouse 23 42");
    }

    @Test
    void editModeByCommandAndBookButtonRefusedWithoutOp() {
        assertTrue(EditModes.isActive(host.player));
        // With edit mode already on from editMode(), the book's button turns it off.
        exec("key open_quests", "mouse 411 20");
        assertFalse(EditModes.isActive(host.player) || exec("screen").contains("Save"));
        exec("mouse 411 20");
        // The second click turns it back on, both on the server and in the client's copy.
        assertTrue(EditModes.isActive(host.player) && ClientQuestData.editMode);
        exec("login Bob");
        // Bob is not an operator, so the command is not even known to him.
        assertTrue(exec("as Bob /velvevo editmode on").contains("Unknown command"));
        // Dropping Dev to level 0 and sending the packet directly tests the server-side check
        // rather than the button; the level is restored before any assert, so a failure cannot
        // leave Dev without op for later tests.
        host.server.getPlayerList().setOpLevel(host.player.getUUID(), 0);
        PacketDistributor.sendToServer(new Payloads.SetEditMode(true));
        String out = exec("tick");
        host.server.getPlayerList().setOpLevel(host.player.getUUID(), 4);
        assertTrue(out.contains("[actionbar] You do not have permission"), out);
        assertFalse(EditModes.isActive(host.player) || ClientQuestData.editMode);
    }

    @Test
    void discardDropsTheDraftAndControlCenterSavePublishes() {
        // A stage defined by packet goes into the draft only.
        PacketDistributor.sendToServer(new Payloads.DefineStage("draft_only", true));
        exec("tick");
        assertTrue(QuestEngine.draft().stages.contains("draft_only"));
        assertTrue(exec("/velvevo discard").contains("Changes discarded"));
        assertFalse(QuestEngine.draft().stages.contains("draft_only"));
        PacketDistributor.sendToServer(new Payloads.DefineStage("kept", true));
        exec("key open_quests", "mouse 305 20");
        // The click's output carries the publish message; stages.json changes only on publish.
        assertTrue(click("Save").contains("Dev published changes"));
        assertTrue(read("config/velvevo/quests/stages.json").contains("kept"));
    }

    @Test
    void chapterAndQuestWithItemTaskAndRewardSurviveARestart() {
        // The task-type menu needs more than 270 GUI pixels: the player picks screen scale 3 (640x360).
        screenScale("Auto", "3x");
        exec("key open_quests");
        click("New chapter");
        exec("type Mining");
        click("Save");
        click("Mining");
        // The trailing 1 makes it a right click on empty canvas, which opens the menu holding "New
        // quest".
        exec("mouse 250 150 1");
        click("New quest");
        exec("type Get Stone", "mouse 516 56");
        click("Collect items");
        click("Choose...");
        exec("type cobblestone", "press enter");
        click("Save");
        // Every click that follows goes through click() or fixed coordinates at the 3x scale
        // chosen above.
        exec("mouse 516 189");
        click("Items");
        click("Choose...");
        exec("type diamond", "press enter");
        click("Save");
        click("Save");
        // Saves in turn close the reward editor and the quest editor; the last one publishes.
        assertTrue(click("Save").contains("Dev published changes"));
        // The restart reloads from disk, so what follows reads what was written.
        exec("stop", "start");
        assertTrue(exec("/velvevo quest list").contains("Mining"));
        Quest q = QuestEngine.book().chapters.stream().flatMap(c -> c.quests.stream())
                .filter(x -> x.title().equals("Get Stone")).findFirst().orElseThrow();
        assertTrue(q.tasks().getFirst() instanceof ItemTask && q.rewards().getFirst() instanceof ItemReward);
        // Restores automatic scale so later tests see the default layout.
        screenScale("3x", "Auto");
    }

    /** Picks the mod's screen scale in its settings screen, saves and closes it. */
    private static void screenScale(String from, String to) {
        exec("key settings");
        click(from);
        click(to);
        click("Save");
        click("Done");
    }

    @Test
    void textDecorationIsAddedSavedAndDeleted() {
        exec("key open_quests", "mouse 250 100 1");
        click("Add text");
        exec("press ctrl+a", "type Welcome miners");
        click("Save");
        // Publishes the draft; book() below is the published book.
        exec("/velvevo save");
        assertTrue(QuestEngine.book().chapters.stream().anyMatch(c -> c.decorations.stream()
                .anyMatch(d -> d.text().equals("Welcome miners"))));
        click("Welcome miners");
        exec("press delete");
        // The delete is not saved, so the draft is what must have lost the decoration.
        assertFalse(QuestEngine.draft().chapters.stream().anyMatch(c -> !c.decorations.isEmpty()));
    }

    @Test
    void treasureIsDefinedInTheTreasureScreen() {
        controlCenterNew(72);
        exec("mouse 200 55", "type Gems");
        click("Add item");
        exec("type emerald", "press enter");
        click("Apply");
        exec("/velvevo save");
        String file = read("config/velvevo/quests/treasures.json");
        assertTrue(file.contains("\"Gems\"") && file.contains("minecraft:emerald"), file);
    }

    @Test
    void typingWhileTheLootTypeGalleryIsOpenLeavesThePoolAlone() {
        // A new loot table: the rolls box focused, then the type gallery opened, typed into and closed.
        exec("key open_quests", "mouse 305 20", "mouse 59 17", "mouse 23 140");
        exec("mouse 240 82", "mouse 300 42", "type 7", "esc");
        // The rolls box still draws 1 at 235,78, so "7" went to the gallery and not into the pool.
        assertTrue(exec("screen").contains("235,78 1\n"));
    }

    @Test
    void shopOfferIsSavedToDiskAndReloaded() {
        exec("key open_quests");
        click("Shop");
        click("Add offer");
        click("Offer name (optional)");
        exec("type Bread Pack");
        click("Add reward");
        click("Items");
        click("Choose...");
        exec("type bread", "press enter");
        click("Save");
        click("Save");
        click("Done");
        // Save then reload: the offer checked below is the one read back from the file.
        exec("/velvevo save", "/velvevo reload");
        assertEquals("Bread Pack", QuestEngine.book().shop.offers().getFirst().title());
    }

    @Test
    void stageIsAddedToTheCatalogue() {
        controlCenterNew(105);
        exec("type Iron Age", "press enter", "/velvevo save");
        // The typed "Iron Age" is stored with an underscore for the space.
        assertTrue(read("config/velvevo/quests/stages.json").contains("\"Iron_Age\""));
    }

    @Test
    void eventIsDefinedThenStartedAndStoppedByCommand() {
        controlCenterNew(131);
        click("New Event");
        exec("press ctrl+a", "type Blood Moon");
        click("Manual");
        click("Save");
        // Closes the screen directly before the save writes events.json.
        host.client.mc.setScreen(null);
        exec("/velvevo save");
        assertTrue(read("config/velvevo/quests/events.json").contains("Blood Moon"));
        assertTrue(exec("/velvevo event start \"Blood Moon\"").contains("[chat] Event started: Blood Moon"));
        assertTrue(exec("screen").contains("Event started"));
        // Starting the event gives the online player the stage "event_" plus the lowercased name,
        // with the space as an underscore.
        assertTrue(QuestEngine.progress(host.player).stages.contains("event_blood_moon"));
        assertTrue(exec("/velvevo event stop \"Blood Moon\"").contains("[chat] Event ended: Blood Moon"));
        // After the stop, the list still has the event, marked ○.
        assertTrue(exec("/velvevo event list").contains("○ Blood Moon"));
    }

    @Test
    void customItemWithPaintedTextureLandsUnderContent() {
        controlCenterNew(33);
        click("Item");
        click("New Item");
        exec("press ctrl+a", "type Ruby");
        click("Paint");
        exec("mouse 30 60");
        // The first Save stores the painted texture, the second the content definition, each with
        // its own message.
        assertTrue(click("Save").contains("Texture ruby saved"));
        assertTrue(click("Save").contains("Content saved"));
        assertTrue(read("config/velvevo/content/content.json").contains("\"ruby\""));
        // The texture file is named after the item id "ruby", the lowercased typed name.
        assertTrue(Files.exists(run.resolve("config/velvevo/content/textures/ruby.png")));
    }
}
