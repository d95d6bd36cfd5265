package dev.velvevo;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import dev.velvevo.quest.QuestEngine;
import dev.velvevo.recipe.RecipeLimits;
import dev.velvevo.recipe.RecipeOverrides;

import net.minecraft.resources.ResourceLocation;

/** Classes brought in from the other version where the program already joins them. */
class OtherVersionTest extends HostTest {

    @BeforeAll
    static void boot() {
        start();
    }

    /** ResultSlotMixin (listed in velvevo.mixins.json, not applied by the stand-in) hands every
     *  craft taken from a result slot to RecipeLimits.onCrafted; allow() then stops at the cap. */
    @Test
    void craftsTakenCountAgainstACraftLimit() {
        var table = host.server.getRecipeManager()
                .byKey(ResourceLocation.parse("minecraft:crafting_table")).orElseThrow();
        var progress = QuestEngine.progress(host.player);
        RecipeLimits.onCrafted(host.player, table); // no limits set: nothing is counted
        assertTrue(progress.crafted.isEmpty());
        RecipeOverrides.limits.put(table.id(), new RecipeLimits.Limit(2, 0));
        try {
            RecipeLimits.onCrafted(host.player, table);
            assertTrue(RecipeLimits.allow(host.player, table));
            RecipeLimits.onCrafted(host.player, table);
            assertFalse(RecipeLimits.allow(host.player, table));
            assertEquals(2, progress.crafted.get("r:minecraft:crafting_table"));
        } finally {
            RecipeOverrides.limits.clear();
        }
    }
}
