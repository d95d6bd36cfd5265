/*
 * Boots one world with a two-quest chapter and two TOML files, turns edit mode on, then drives the
 * admin panel and config editor with clicks and typed text and checks quest progress, file
 * contents and backups. The tests share that world and the Dev player, so progress, stages and
 * edited files persist between them. Config writes sent straight through ConfigClient check that
 * bad paths and unparsable text leave the disk untouched.
 */
package dev.velvevo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.velvevo.client.config.ConfigClient;
import dev.velvevo.quest.QuestEngine;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The admin panel and the config file editor, both opened from the recipe hub. */
class AdminConfigTest extends HostTest {

    /**
     * The expected file after the save is rebuilt from this same string, so any byte lost or
     * reordered between pieces fails the equality check.
     */
    private static final String BIG = "x".repeat(7000);

    @BeforeAll
    static void startWorld() {
        // Beta depends on a quest that does not exist.
        write("config/velvevo/quests/chapters/c.json", """
                {"id":"c","title":"C","quests":[{"id":"a","title":"Alpha","tasks":[{"type":"checkmark","id":"t"}]},
                 {"id":"b","title":"Beta","dependencies":["ghost"],"tasks":[{"type":"checkmark","id":"t"}]}]}""");
        // Target of the unparsable write: it must keep "a = 1\n" and gain no backup.
        write("config/keep.toml", "a = 1\n");
        write("config/demo.toml", "a = 1\nname = \"hello\"\nbig = \"" + BIG + "\"\n");
        // Files must exist before the world opens, because it reads them at start.
        start();
        // Edit mode is switched on once and stays on for every test here.
        exec("/velvevo editmode on");
    }

    @Test
    void adminPanelChecksCountsShowsAndActsOnAPlayer() {
        String check = exec("/velvevo recipes", "mouse 242 17", "screen");
        // Opening the admin tab runs the book check, which reports Beta's dependency on the
        // missing id.
        assertTrue(check.contains("AdminScreen") && check.contains("does not exist: ghost"), check);
        // Players tab, Dev, Complete → Alpha.
        String detail = exec("mouse 285 42", "mouse 60 90", "mouse 290 117", "mouse 110 70", "screen");
        assertTrue(QuestEngine.progress(host.player).isCompleted("a"));
        // Alpha done out of the chapter's two quests.
        assertTrue(detail.contains("Quests: 1 / 2"), detail);
        // Stage add: a typed stage name.
        exec("mouse 440 135", "type vip", "mouse 110 70");
        assertTrue(QuestEngine.progress(host.player).stages.contains("vip"));
        // Reset → Alpha.
        exec("mouse 400 117", "mouse 110 70");
        assertFalse(QuestEngine.progress(host.player).isCompleted("a"));
        // Complete it again, then the statistics after a refresh.
        String stats = exec("mouse 290 117", "mouse 110 70", "mouse 165 42", "mouse 70 247", "screen");
        // Dev is the only player, with one quest done, so the average is 1 / 1 = 1.0.
        assertTrue(stats.contains("1 / 1 done") && stats.contains("1.0 quests done on average"), stats);
        // Backs out of both screens so the next test starts from no screen.
        exec("esc", "esc");
    }

    @Test
    void configEditorReadsWritesInChunksKeepsABackupAndSearches() throws IOException {
        // The file's first value becomes 5; the file is larger than one upload chunk.
        String saved = exec("/velvevo recipes", "mouse 266 17", "mouse 40 91", "mouse 300 89",
                "press ctrl+a", "type 5", "press enter", "mouse 185 40", "screen");
        assertTrue(saved.contains("Saved."), saved);
        // Only the first value differs; the rest, including the large value, comes back byte for
        // byte.
        assertEquals("a = 5\nname = \"hello\"\nbig = \"" + BIG + "\"\n", read("config/demo.toml"));
        List<Path> backups;
        // Backups sit in a folder mirroring the file's path under config_backups; one save makes
        // exactly one.
        try (Stream<Path> s = Files.list(run.resolve("config/velvevo/config_backups/config/demo.toml"))) {
            backups = s.toList();
        }
        assertEquals(1, backups.size());
        // The backup holds the content from before the save.
        assertTrue(Files.readString(backups.getFirst()).startsWith("a = 1\n"));
        String found = exec("mouse 60 40", "type hello", "mouse 90 214", "screen");
        assertTrue(found.contains("demo.toml:2") && found.contains("name = \"hello\""), found);
        exec("esc", "esc");
    }

    @Test
    void rawEditsAreSavedFromTheFormView() {
        // Written while the world is running, yet the editor still lists it.
        write("config/raw.toml", "a = 1\n");
        // Open raw.toml, its raw text, replace it, back to the form view, Save.
        String saved = exec("/velvevo recipes", "mouse 266 17", "mouse 40 117", "mouse 410 41", "mouse 300 100",
                "press ctrl+a", "type a = 7", "mouse 405 41", "mouse 185 40", "screen");
        exec("esc", "esc");
        assertTrue(saved.contains("Saved."), saved);
        // No trailing newline: the raw text replaces the file exactly as typed.
        assertEquals("a = 7", read("config/raw.toml"));
    }

    @Test
    void configWritesOutsideTheRootsOrThatDoNotParseAreRefused() {
        // The ".." path points above the config root, and the screens are bypassed entirely.
        ConfigClient.write("config", "../escape.toml", "a = 1\n");
        ConfigClient.write("config", "keep.toml", "a = = 2\n");
        // Delivers the queued writes before anything is checked.
        host.pump();
        assertFalse(Files.exists(run.resolve("escape.toml")));
        assertEquals("a = 1\n", read("config/keep.toml"));
        // A refused write leaves no backup either.
        assertFalse(Files.exists(run.resolve("config/velvevo/config_backups/config/keep.toml")));
    }
}
