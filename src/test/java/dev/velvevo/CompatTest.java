/*
 * Opens one world with Cobblemon, JEI and Curios loaded, a chapter holding a fire-type catch task
 * with a Pokémon reward, and diamonds disabled. Tests drive each compat module through console
 * lines and check quest progress, the JEI plugin's hooks and the curio slot's refusals.
 */
package dev.velvevo;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.velvevo.client.screen.RecipeEditorScreen;
import dev.velvevo.compat.jei.JeiPreview;
import dev.velvevo.network.Payloads;
import dev.velvevo.quest.QuestEngine;
import dev.velvevo.recipe.IdRuleSet;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The compat modules with Cobblemon, JEI and Curios installed. */
class CompatTest extends HostTest {

    @BeforeAll
    static void startWorld() {
        write("config/velvevo/quests/chapters/poke.json", """
                {"id":"poke","title":"Poke","quests":[{"id":"catchfire","title":"Catch fire",
                 "tasks":[{"type":"pokemon","id":"t1","action":"catch","target":"type:fire"}],
                 "rewards":[{"type":"cobblemon","id":"r1","species":"cobblemon:pikachu"}]}]}""");
        // Disabled before boot, so the rule is in place when the world opens.
        write("config/velvevo/items.json", "{\"disabled\":[\"minecraft:diamond\"]}");
        start("cobblemon", "jei", "curios");
    }

    @Test
    void catchingAFirePokemonCompletesTheTaskAndTheRewardGivesAPokemon() {
        exec("pokemon catch squirtle");
        // Squirtle does not match "type:fire", so the quest stays open.
        assertFalse(QuestEngine.progress(host.player).isCompleted("catchfire"));
        exec("pokemon catch charmander");
        assertTrue(QuestEngine.progress(host.player).isCompleted("catchfire"));
        PacketDistributor.sendToServer(new Payloads.ClaimRewards("catchfire"));
        // The reward message appears on the tick that handles the claim.
        assertTrue(exec("tick").contains("You received Pikachu!"));
    }

    @Test
    void jeiPluginIsRegisteredAndGetsTheRuntimeWhileAWorldIsOpen() {
        // The recipe editor is registered with JEI, and smelting maps to the furnace as its
        // catalyst.
        assertTrue(host.client.jei.guiHandlers.containsKey(RecipeEditorScreen.class));
        assertSame(Items.FURNACE, JeiPreview.catalyst(ResourceLocation.withDefaultNamespace("smelting")).getItem());
        // Closing the world drops the JEI runtime; reopening brings it back.
        exec("stop");
        assertFalse(JeiPreview.available());
        exec("start");
        assertTrue(JeiPreview.available());
    }

    @Test
    void curioSlotRefusesADisabledItem() {
        assertTrue(exec("give minecraft:diamond", "curio ring").contains("[curio] minecraft:diamond can't go in ring"));
        assertTrue(exec("give minecraft:emerald", "curio ring").contains("[curio] minecraft:emerald in ring"));
        // Disabled while worn: it is taken back, and the message names it.
        IdRuleSet.ITEMS.disabled.add(ResourceLocation.withDefaultNamespace("emerald"));
        assertTrue(exec("tick 20").contains("[actionbar] Emerald is disabled."));
    }
}
