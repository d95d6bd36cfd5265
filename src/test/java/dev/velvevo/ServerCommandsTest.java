/*
 * Checks the /velvevo operator commands and the server's work at start and login. Setup writes an
 * old-layout jcore config folder with a two-quest chapter and a disabled stick recipe, then starts
 * the world so that startup moves it. Tests cover the login book and client sync, quest, token and
 * stage commands, settings, reload and save of chapter files, the reset commands, and the creative
 * tabs. Only the reset test is ordered, and it is placed last because the factory reset empties
 * the quest book the other tests read.
 */
package dev.velvevo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.velvevo.client.ClientRecipeStatus;
import dev.velvevo.client.ClientQuestData;
import dev.velvevo.quest.QuestEngine;
import dev.velvevo.registry.ModItems;

import java.nio.file.Files;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.entity.player.Player;
import net.minecraft.core.registries.BuiltInRegistries;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The operator's /velvevo commands and what the server does at start and login. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ServerCommandsTest extends HostTest {

    @BeforeAll
    static void startWorld() {
        // An old config folder from before the mod id change, with a book and a disabled recipe.
        write("config/jcore/quests/chapters/start.json", """
                {"id":"start","title":"Getting Started","quests":[
                 {"id":"wood","title":"Get Wood","tasks":[{"type":"item","id":"logs","item":"minecraft:oak_log","count":2}]},
                 {"id":"iron","title":"Iron Age","dependencies":["wood"],"tasks":[{"type":"checkmark","id":"c1"}]}]}""");
        // The old folder's recipes file disables sticks, which the login sync must still deliver
        // to the client after the move.
        write("config/jcore/recipes.json", "{\"disabled\":[\"minecraft:stick\"]}");
        start();
    }

    @Test
    void oldConfigFolderIsMovedOnce() {
        // After start, the chapter is under config/velvevo and the old jcore folder no longer
        // exists.
        assertTrue(Files.exists(run.resolve("config/velvevo/quests/chapters/start.json")));
        assertFalse(Files.exists(run.resolve("config/jcore")));
    }

    @Test
    void loginGivesTheBookOnceAndSyncsTheClient() {
        // The player holds exactly one quest book, and the persisted velvevo_book_given flag
        // records the gift.
        assertEquals(1, host.player.getInventory().countItem(ModItems.QUEST_BOOK.get()));
        assertTrue(host.player.getPersistentData().getCompound(Player.PERSISTED_NBT_TAG).getBoolean("velvevo_book_given"));
        // The datapack sync at login sent the recipe rules to the client.
        assertTrue(ClientRecipeStatus.status.disabled().contains(ResourceLocation.withDefaultNamespace("stick")));
    }

    @Test
    void questCommandsChangeProgress() {
        // The list prints each quest's title followed by its id.
        assertTrue(exec("/velvevo quest list").contains("Get Wood wood"));
        exec("/velvevo quest complete Dev wood");
        assertTrue(QuestEngine.progress(host.player).isCompleted("wood"));
        exec("/velvevo quest reset Dev wood");
        assertFalse(QuestEngine.progress(host.player).isCompleted("wood"));
        exec("/velvevo quest completeall Dev start");
        assertTrue(QuestEngine.progress(host.player).isCompleted("iron"));
        // An unknown quest id gets a [cmd!] error line.
        assertTrue(exec("/velvevo quest complete Dev nope").contains("[cmd!]"));
    }

    @Test
    void tokensAndStages() {
        // 10, minus 3, plus 5 leaves 12.
        exec("/velvevo tokens set Dev 10", "/velvevo tokens take Dev 3", "/velvevo tokens give Dev 5");
        assertTrue(exec("/velvevo tokens get Dev").contains("Dev has 12 tokens"));
        exec("/velvevo stage add Dev iron_age");
        assertTrue(exec("/velvevo stage list Dev").contains("iron_age"));
        exec("/velvevo stage remove Dev iron_age");
        assertFalse(QuestEngine.progress(host.player).stages.contains("iron_age"));
    }

    @Test
    void themeAndQuestBookSettingsAreSavedAndSynced() {
        exec("/velvevo theme frost", "/velvevo questbook off");
        String settings = read("config/velvevo/settings.json");
        // The settings file holds the theme and quest_book false and has no tab_progress key, and
        // the client flag is synced to false.
        assertTrue(settings.contains("frost") && settings.contains("\"quest_book\": false"), settings);
        assertFalse(settings.contains("tab_progress"), settings);
        assertFalse(ClientQuestData.questBookEnabled);
        // With the book switched off the key refuses to open it.
        assertTrue(exec("key open_quests").contains("[actionbar]"));
        assertEquals(null, host.client.mc.screen);
        exec("/velvevo questbook on");
        // An unknown theme name is refused with [cmd!].
        assertTrue(exec("/velvevo theme nope").contains("[cmd!]"));
    }

    @Test
    void reloadReadsEditedFiles() {
        // A chapter written to disk after start appears once /velvevo reload reads the files.
        write("config/velvevo/quests/chapters/more.json", "{\"id\":\"more\",\"title\":\"More\",\"quests\":[{\"id\":\"extra\",\"title\":\"Extra\"}]}");
        exec("/velvevo reload");
        assertTrue(exec("/velvevo quest list").contains("Extra extra"));
    }

    /** Two chapter ids that map to the same file name both come back after a save. */
    @Test
    void chaptersWithLikeIdsSurviveSave() {
        write("config/velvevo/quests/chapters/p1.json", "{\"id\":\"part 1\",\"title\":\"P1\",\"quests\":[{\"id\":\"q1\",\"title\":\"Q1\"}]}");
        write("config/velvevo/quests/chapters/p2.json", "{\"id\":\"part_1\",\"title\":\"P2\",\"quests\":[{\"id\":\"q2\",\"title\":\"Q2\"}]}");
        // The first reload loads both chapters, and the save rewrites the chapter files. The
        // second reload reads only what the save wrote, so seeing q1 and q2 shows neither chapter
        // overwrote the other.
        String out = exec("/velvevo reload", "/velvevo save", "/velvevo reload", "/velvevo quest list");
        assertTrue(out.contains("Q1 q1") && out.contains("Q2 q2"), out);
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void resetAndFactoryResetNeedConfirmation() {
        // Without confirm, reset leaves the 7 tokens alone; with confirm they drop to 0.
        exec("/velvevo tokens set Dev 7", "/velvevo reset Dev");
        assertEquals(7, QuestEngine.progress(host.player).tokens);
        exec("/velvevo reset Dev confirm");
        assertEquals(0, QuestEngine.progress(host.player).tokens);

        // confirm is refused until a plain factoryreset has asked for it, so the two steps must
        // come in that order.
        assertTrue(exec("/velvevo factoryreset confirm").contains("[cmd!]"));
        exec("/velvevo factoryreset", "/velvevo factoryreset confirm");
        assertTrue(QuestEngine.book().chapters.isEmpty());
        // The factory reset leaves a velvevo_backup_ folder in config. Files.list is closed by the
        // try-with-resources, and its IOException is rethrown unchecked.
        try (var dirs = Files.list(run.resolve("config"))) {
            assertTrue(dirs.anyMatch(d -> d.getFileName().toString().startsWith("velvevo_backup_")));
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    void creativeTabsHoldTheModItems() {
        // Rebuilding with all feature flags fills the tabs' display items, so they can be searched
        // for the quest book and the energy port.
        CreativeModeTabs.tryRebuildTabContents(FeatureFlagSet.ALL, true, host.server.registryAccess());
        CreativeModeTab tools = BuiltInRegistries.CREATIVE_MODE_TAB.get(CreativeModeTabs.TOOLS_AND_UTILITIES);
        CreativeModeTab redstone = BuiltInRegistries.CREATIVE_MODE_TAB.get(CreativeModeTabs.REDSTONE_BLOCKS);
        assertTrue(tools.getDisplayItems().stream().anyMatch(s -> s.is(ModItems.QUEST_BOOK.get())));
        assertTrue(redstone.getDisplayItems().stream().anyMatch(s -> s.is(ModItems.ENERGY_PORT.get())));
    }
}
