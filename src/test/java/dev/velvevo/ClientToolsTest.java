package dev.velvevo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.velvevo.client.VelvevoClient;
import dev.velvevo.client.screen.KeybindScreen;
import dev.velvevo.client.screen.SettingsScreen;
import dev.velvevo.menu.RecipeEditorMenu;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Client settings, the keybind workboard, lock/disable tooltip lines. */
class ClientToolsTest extends HostTest {

    @BeforeAll
    static void startWorld() {
        // Recommended defaults of a modpack, applied once on the first client tick (version differs).
        write("config/velvevo_keybinds.json", """
                {"version":"7","binds":{"key.velvevo.open_quests":{"key":"key.keyboard.o"}}}""");
        start();
        exec("tick");
    }

    @Test
    void settingsScreenSavesToClientJson() {
        exec("key settings");
        assertInstanceOf(SettingsScreen.class, host.client.mc.screen);
        // UI animations off; theme "Alien" picked on the theme screen; Save.
        exec("mouse 60 128", "mouse 320 63", "mouse 320 60", "mouse 410 244", "mouse 395 244", "esc");
        String json = read("config/velvevo_client.json");
        assertTrue(json.contains("\"uiAnimations\": false"), json);
        assertTrue(json.contains("\"theme\": \"alien\""), json);
        assertFalse(json.contains("lookAt"), json);
    }

    @Test
    void keybindDefaultsAppliedAndProfileSaved() {
        assertEquals("key.keyboard.o", VelvevoClient.OPEN_QUESTS.getKey().getName());
        assertTrue(read("config/velvevo_client.json").contains("\"keybindDefaultsVersion\": \"7\""));
        // Settings → Key bindings → Profiles → Save as profile "pvp".
        exec("key settings", "scroll 200 150 -20", "mouse 320 214");
        assertInstanceOf(KeybindScreen.class, host.client.mc.screen);
        exec("mouse 45 244", "mouse 40 226", "type pvp", "press enter");
        String json = read("config/velvevo_keybind_profiles.json");
        assertTrue(json.contains("\"pvp\"") && json.contains("\"key.velvevo.open_quests\": \"key.keyboard.o|NONE\""), json);
        // More → Save as modpack defaults → Yes → Done: the settings screen has nothing unsaved.
        assertTrue(exec("mouse 113 244", "mouse 130 213", "screen", "click 0", "mouse 324 244", "screen").contains("302,242 Done"));
        exec("esc");
    }

    @Test
    void rightClickBesideAnOpenMenuKeepsTheBinding() {
        // Key bindings, the More menu open, then a right click on the key button of "key.back".
        String screen = exec("key settings", "scroll 200 150 -20", "mouse 320 214", "mouse 113 244",
                "mouse 336 193 1", "screen");
        host.client.mc.setScreen(null);
        assertTrue(screen.contains("336,189 S"));
    }

    /** Hovers the hotbar slot holding the item in the recipe editor's inventory and returns the screen's text. */
    private static String hover(Item item) {
        int slot = 0;
        while (!host.player.getInventory().getItem(slot).is(item)) slot++;
        var s = (AbstractContainerScreen<?>) host.client.mc.screen;
        int x = s.getGuiLeft() + RecipeEditorMenu.INV_X + slot * 18 + 8, y = s.getGuiTop() + RecipeEditorMenu.INV_Y + 58 + 8;
        return exec("hover " + x + " " + y, "screen");
    }

    @Test
    void tooltipShowsDisabledAndLockedRecipes() {
        exec("/velvevo recipe disable minecraft:stick", "/velvevo recipe lock_item minecraft:crafting_table stage:wood",
                "give stick", "give crafting_table", "/velvevo editmode on", "/velvevo recipe edit");
        assertTrue(hover(Items.STICK).contains("Recipe disabled"));
        assertTrue(hover(Items.CRAFTING_TABLE).contains("Recipe locked - needs stage \"wood\""));
        // The lock line goes once the stage is held.
        exec("/velvevo stage add Dev wood", "tick");
        assertFalse(hover(Items.CRAFTING_TABLE).contains("Recipe locked"));
        exec("esc", "/velvevo editmode off");
    }
}
