/*
 * Game test that drives the chemical port end to end: it adds a temporary chapter whose quest asks
 * for 2000 hydrogen and rewards 3000 oxygen, places a port, pushes chemicals through its
 * capability, completes and claims the quest, then switches the port to output and pulls oxygen
 * from the player's chemical bank. The quest book and player progress are shared engine state, so
 * the finally block removes the chapter, reindexes and resets progress to keep other tests
 * unaffected.
 */
package dev.velvevo.compat.mekanism;

import com.mojang.authlib.GameProfile;

import dev.velvevo.energy.EnergyPortBlock;
import dev.velvevo.progress.PlayerProgress;
import dev.velvevo.quest.Chapter;
import dev.velvevo.quest.Quest;
import dev.velvevo.quest.QuestBook;
import dev.velvevo.quest.QuestEngine;
import dev.velvevo.quest.reward.ChemicalReward;
import dev.velvevo.quest.task.ChemicalTask;

import java.util.List;
import java.util.UUID;

import mekanism.api.Action;
import mekanism.api.chemical.Chemical;
import mekanism.api.chemical.ChemicalStack;
import mekanism.api.chemical.IChemicalHandler;
import mekanism.common.capabilities.Capabilities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.util.FakePlayerFactory;

/** Mekanism-Integrationstest für den Chemikalien-Port. */
public final class MekanismGameTest {
    private MekanismGameTest() {}

    public static void chemicalPort(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // A random UUID gives a fresh fake player on each run.
        ServerPlayer player = FakePlayerFactory.get(level,
                new GameProfile(UUID.randomUUID(), "velvevo-chemical-test"));
        // Fails early when the chemicals are missing, since the later holder calls would otherwise
        // return null.
        helper.assertTrue(MekanismCompat.exists("mekanism:hydrogen")
                && MekanismCompat.exists("mekanism:oxygen"), "Mekanism-Chemikalien fehlen");

        ChemicalTask task = new ChemicalTask("ct1", "mekanism:hydrogen", "", 2_000L, true);
        Quest q = new Quest("chemq1", "Hydrogen", "", ItemStack.EMPTY, 0, 0,
                List.of(), List.of(task), List.of(new ChemicalReward("cr1", "mekanism:oxygen", 3_000L)));
        Chapter chapter = new Chapter("chemch", "Chemical test", ItemStack.EMPTY, List.of(q));
        QuestBook book = QuestEngine.book();
        book.chapters.add(chapter);
        // The book is reindexed after adding the chapter so the engine can find "chemq1"; the same
        // is done after removal in finally.
        book.reindex();
        PlayerProgress progress = QuestEngine.progress(player);
        try {
            // Exactly one port target keyed "chemq1" must be offered for chemical tasks.
            helper.assertTrue(QuestEngine.portTargets(player, ChemicalTask.class).stream()
                    .filter(t -> t.key().equals("chemq1")).count() == 1, "Chemikalien-Aufgabe nicht bindbar");

            BlockPos p = new BlockPos(1, 1, 1);
            helper.setBlock(p, MekanismCompat.CHEMICAL_PORT.get());
            // helper.absolutePos converts the test-relative position; the cast relies on setBlock
            // having created the port's block entity there.
            ChemicalPortBlockEntity be = (ChemicalPortBlockEntity) level.getBlockEntity(helper.absolutePos(p));
            be.setOwner(player);
            be.bind("chemq1", task);
            IChemicalHandler handler = level.getCapability(Capabilities.CHEMICAL.block(), helper.absolutePos(p), Direction.UP);

            Holder<Chemical> oxygen = MekanismCompat.holder("mekanism:oxygen");
            Holder<Chemical> hydrogen = MekanismCompat.holder("mekanism:hydrogen");
            // Oxygen is not the bound chemical, so all 500 come back as the remainder.
            helper.assertTrue(handler.insertChemical(new ChemicalStack(oxygen, 500), Action.EXECUTE).getAmount() == 500,
                    "Port nimmt falsche Chemikalie an");
            // All 2000 hydrogen must be taken: an empty remainder and a stored total of 2000.
            helper.assertTrue(handler.insertChemical(new ChemicalStack(hydrogen, 2_000), Action.EXECUTE).isEmpty()
                    && be.total() == 2_000, "Port nimmt Wasserstoff nicht an");
            // Progress is reported straight to the engine with the 2000 amount rather than waiting
            // for the block entity to report it.
            QuestEngine.onPortAmount(player, "chemq1", "ct1", 2_000L, ChemicalTask.class);
            helper.assertTrue(progress.isCompleted("chemq1"), "Chemikalien-Quest nicht abgeschlossen");

            QuestEngine.claim(player, "chemq1");
            // Claiming must credit the 3000 oxygen reward to the player's chemical bank.
            helper.assertTrue(progress.chemicalBank.getOrDefault("mekanism:oxygen", 0L) == 3_000,
                    "Belohnung nicht in der Bank: " + progress.chemicalBank);

            // Flag 3 updates neighbours and notifies clients; the capability is fetched again
            // afterwards because the handler can differ by mode.
            level.setBlock(helper.absolutePos(p), level.getBlockState(helper.absolutePos(p))
                    .setValue(EnergyPortBlock.MODE, EnergyPortBlock.Mode.OUTPUT), 3);
            IChemicalHandler out = level.getCapability(Capabilities.CHEMICAL.block(), helper.absolutePos(p), Direction.UP);
            ChemicalStack got = out.extractChemical(1_000, Action.EXECUTE);
            // Extracting 1000 must yield oxygen and lower the bank from 3000 to 2000.
            helper.assertTrue(got.is(oxygen) && got.getAmount() == 1_000
                    && progress.chemicalBank.get("mekanism:oxygen") == 2_000,
                    "Output gibt keine Chemikalie ab");
        } finally {
            // Cleanup runs even when an assertion fails, undoing the progress, bank and book
            // changes made above.
            progress.resetQuest("chemq1");
            progress.chemicalBank.clear();
            book.chapters.remove(chapter);
            book.reindex();
        }
    }
}
