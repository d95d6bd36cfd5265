package dev.velvevo;
import com.mojang.authlib.GameProfile;
import dev.velvevo.compat.Compat;
import dev.velvevo.event.EventEngine;
import dev.velvevo.progress.PlayerProgress;
import dev.velvevo.quest.Chapter;
import dev.velvevo.quest.EventDef;
import dev.velvevo.quest.Quest;
import dev.velvevo.quest.QuestBook;
import dev.velvevo.quest.QuestEngine;
import dev.velvevo.quest.reward.EnergyReward;
import dev.velvevo.quest.task.EnergyTask;
import dev.velvevo.quest.task.KillTask;
import dev.velvevo.quest.task.PokemonTask;
import java.util.List;
import java.util.UUID;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("velvevo")
@PrefixGameTestTemplate(false)
public final class VelvevoGameTests {

    /** Pokémon-Aufgaben: Fangen/Besiegen mit Filtern, Stufe als Fortschritt. */
    @GameTest(template = "empty")
    public static void pokemonTasks(GameTestHelper helper) {
        QuestBook book = QuestEngine.book();
        PokemonTask catchTask = new PokemonTask("pk1", "catch", "type:fire", 2, false);
        PokemonTask defeatTask = new PokemonTask("pk2", "defeat", "cobblemon:pikachu", 1, true);
        PokemonTask levelTask = new PokemonTask("pk3", "level", "", 20, false);
        Quest q = new Quest("pkq00001", "Poke", "", ItemStack.EMPTY, 0, 0, List.of(),
                List.of(catchTask, defeatTask, levelTask), List.of());
        Chapter ch = new Chapter("pkch0001", "Pokemon test", ItemStack.EMPTY, List.of(q));
        book.chapters.add(ch);
        // The book is shared by the whole server, so it is reindexed after every structural change
        // for the new quest ids to be found.
        book.reindex();

        // A random UUID gives the fake player fresh progress on each run.
        ServerPlayer p = FakePlayerFactory.get(helper.getLevel(),
                new GameProfile(UUID.randomUUID(), "velvevo-pokemon-test"));
        PlayerProgress progress = QuestEngine.progress(p);
        try {
            // Typ-Filter: nur Feuer zählt
            QuestEngine.onPokemon(p, "catch", "cobblemon:charmander", List.of("fire"), false, 5);
            // Only the fire type matches the "type:fire" filter, so after the Squirtle catch the
            // count is still 1 of 2.
            QuestEngine.onPokemon(p, "catch", "cobblemon:squirtle", List.of("water"), false, 5);
            helper.assertTrue(progress.taskProgress("pkq00001", "pk1") == 1, "Typ-Filter beim Fangen falsch");

            // Besiegen verlangt ein Shiny-Pikachu.
            QuestEngine.onPokemon(p, "defeat", "cobblemon:pikachu", List.of("electric"), false, 10);
            helper.assertTrue(progress.taskProgress("pkq00001", "pk2") == 0, "Shiny-Filter ignoriert");
            QuestEngine.onPokemon(p, "defeat", "cobblemon:pikachu", List.of("electric"), true, 10);
            helper.assertTrue(progress.taskProgress("pkq00001", "pk2") == 1, "Besiegen nicht gezählt");

            // Die Stufe zählt als höchster erreichter Wert.
            QuestEngine.onPokemon(p, "level", "cobblemon:eevee", List.of("normal"), false, 12);
            // The level task keeps the highest value seen, so 9 after 12 leaves it at 12.
            QuestEngine.onPokemon(p, "level", "cobblemon:eevee", List.of("normal"), false, 9);
            helper.assertTrue(progress.taskProgress("pkq00001", "pk3") == 12, "Level-Fortschritt falsch");

            // Alle drei zusammen erledigen die Quest.
            QuestEngine.onPokemon(p, "catch", "cobblemon:vulpix", List.of("fire"), false, 5);
            QuestEngine.onPokemon(p, "level", "cobblemon:eevee", List.of("normal"), false, 20);
            helper.assertTrue(progress.isCompleted("pkq00001"), "Pokémon-Quest nicht abgeschlossen");

            // Deaktivierte Art darf nicht spawnen.
            net.minecraft.resources.ResourceLocation pikachu =
                    net.minecraft.resources.ResourceLocation.parse("cobblemon:pokemon/pikachu");
            // The disabled set is global, so the species is removed again right after the checks.
            dev.velvevo.recipe.IdRuleSet.MOBS.disabled.add(pikachu);
            helper.assertTrue(!dev.velvevo.recipe.WorldRules.spawnAllowed(
                    helper.getLevel(), 0, 0, 0, pikachu), "Deaktivierte Art darf nicht spawnen");
            helper.assertTrue(dev.velvevo.recipe.WorldRules.spawnAllowed(helper.getLevel(), 0, 0, 0,
                    net.minecraft.resources.ResourceLocation.parse("cobblemon:pokemon/eevee")), "Andere Art blockiert");
            dev.velvevo.recipe.IdRuleSet.MOBS.disabled.remove(pikachu);

            // These checks run only when Cobblemon is loaded.
            if (Compat.cobblemon()) {
                // Arten-Datenbank aus Cobblemon
                java.util.List<dev.velvevo.compat.cobblemon.CobblemonData.SpeciesInfo> all =
                        dev.velvevo.compat.cobblemon.CobblemonData.species();
                helper.assertTrue(all.size() > 100, "Cobblemon-Arten nicht gefunden: " + all.size());
                // ruleId turns a species id into the rule id form "cobblemon:pokemon/<species>".
                helper.assertTrue(dev.velvevo.compat.cobblemon.CobblemonData.ruleId("cobblemon:pikachu").equals(pikachu),
                        "Regel-Id falsch");

                // Kill-Aufgabe mit Art-Filter
                Quest killQ = new Quest("pkq00002", "Kill", "", ItemStack.EMPTY, 0, 0, List.of(),
                        List.of(new KillTask("kp1", pikachu, 1)), List.of());
                ch.quests.add(killQ);
                book.reindex();
                net.minecraft.world.entity.Entity eevee = dev.velvevo.compat.cobblemon.CobblemonCompat
                        .create(helper.getLevel(), "cobblemon:eevee");
                net.minecraft.world.entity.Entity pika = dev.velvevo.compat.cobblemon.CobblemonCompat
                        .create(helper.getLevel(), "cobblemon:pikachu");
                helper.assertTrue(eevee != null && pika != null, "Cobblemon-Wesen nicht erzeugt");
                QuestEngine.onKill(p, eevee);
                helper.assertTrue(progress.taskProgress("pkq00002", "kp1") == 0, "Falsche Art gezählt");
                QuestEngine.onKill(p, pika);
                helper.assertTrue(progress.isCompleted("pkq00002"), "Töten einer Art nicht gezählt");
                progress.resetQuest("pkq00002");

                // Belohnung: konkrete Art und zufällige Art
                helper.assertTrue(dev.velvevo.compat.cobblemon.CobblemonCompat
                        .give(p, "cobblemon:pikachu", 12, true) != null, "Cobblemon-Belohnung fehlgeschlagen");
                // An empty species id asks for a random species.
                helper.assertTrue(dev.velvevo.compat.cobblemon.CobblemonCompat
                        .give(p, "", 5, false) != null, "Zufälliges Cobblemon fehlgeschlagen");

                // NPC passt sich dem gewählten Wesen an
                net.minecraft.world.entity.EntityDimensions dims =
                        dev.velvevo.compat.cobblemon.CobblemonData.dimensions("cobblemon:pikachu");
                dev.velvevo.quest.npc.NpcDef npcDef = new dev.velvevo.quest.npc.NpcDef(
                        "npcpika", "Pika", pikachu, true, true, List.of(), List.of());
                book.npcs.add(npcDef);
                dev.velvevo.npc.NpcEntity npc = dev.velvevo.npc.NpcEngine.spawn(helper.getLevel(),
                        helper.absolutePos(net.minecraft.core.BlockPos.ZERO), 0, "npcpika", false);
                // The hitbox height is a float, hence the tolerance instead of exact equality.
                helper.assertTrue(dims != null && Math.abs(npc.getBbHeight() - dims.height()) < 0.01F,
                        "NPC-Hitbox passt nicht zur Art: " + npc.getBbHeight());
                npc.discard();
                book.npcs.remove(npcDef);
            }
        } finally {
            // Removing the chapter and reindexing leaves the shared book as it was before the
            // test.
            progress.resetQuest("pkq00001");
            book.chapters.remove(ch);
            book.reindex();
        }
        helper.succeed();
    }

    /** Das Questbuch lässt sich deaktivieren; die Einstellung wird gespeichert und im Sync-Paket übertragen. */
    @GameTest(template = "empty")
    public static void questBookSetting(GameTestHelper helper) {
        boolean previous = ServerSettings.questBook;
        try {
            ServerSettings.questBook = false;
            ServerSettings.theme = "steampunk";
            ServerSettings.save();
            // The in-memory values are set to the opposite of what was saved, so the assertions
            // only pass if load really reads the stored values back.
            ServerSettings.questBook = true;
            ServerSettings.theme = "cosmic";
            ServerSettings.load();
            helper.assertTrue(!ServerSettings.questBook, "Questbuch-Einstellung nicht gespeichert");
            helper.assertTrue(!ServerSettings.packet().questBook(), "Sync-Paket falsch");
            // Das Theme ist ebenfalls eine Server-Einstellung.
            helper.assertTrue("steampunk".equals(ServerSettings.theme)
                    && "steampunk".equals(ServerSettings.packet().theme()), "Theme nicht gespeichert");
        } finally {
            ServerSettings.questBook = previous;
            ServerSettings.theme = "cosmic";
            // Saving again restores the stored file to the values just put back.
            ServerSettings.save();
        }
        helper.succeed();
    }

    /**
     * Theme-Vorschau: Änderungen gelten nur als Entwurf, Speichern übernimmt sie,
     * Verwerfen setzt zurück — ohne die gespeicherte Einstellung anzufassen.
     */
    @GameTest(template = "empty")
    public static void themeDraft(GameTestHelper helper) {
        var server = helper.getLevel().getServer();
        String previous = ServerSettings.theme;
        try {
            // A known baseline theme makes the assertions independent of whatever theme was active
            // before.
            ServerSettings.theme = "cosmic";
            ServerSettings.setDraftTheme(server, "nature");
            helper.assertTrue("cosmic".equals(ServerSettings.theme),
                    "Theme ohne Speichern übernommen");
            // Spieler sehen den Entwurf nicht.
            helper.assertTrue("cosmic".equals(ServerSettings.packet().theme()),
                    "Spieler sehen den Entwurf");
            ServerSettings.discardDraft(server);
            // Discarding must clear the draft without touching the saved theme.
            helper.assertTrue(ServerSettings.draftTheme == null
                    && "cosmic".equals(ServerSettings.theme), "Verwerfen setzt nicht zurück");

            ServerSettings.setDraftTheme(server, "dark");
            ServerSettings.publishDraft(server);
            helper.assertTrue("dark".equals(ServerSettings.theme)
                    && ServerSettings.draftTheme == null, "Speichern übernimmt das Theme nicht");
        } finally {
            // The draft is cleared before saving so it does not linger after the test.
            ServerSettings.draftTheme = null;
            ServerSettings.theme = previous;
            ServerSettings.save();
        }
        helper.succeed();
    }

    /** Energie-Ports: bindbare Aufgaben, Verbrauch, Durchleitung, Bank, Ausgabe, Energie-Events. */
    @GameTest(template = "empty")
    public static void energyPort(GameTestHelper helper) {
        net.minecraft.server.level.ServerLevel level = helper.getLevel();
        ServerPlayer p = FakePlayerFactory.get(level, new GameProfile(UUID.randomUUID(), "velvevo-energy-test"));
        // Drei Quests: verbrauchend (10000 FE, Belohnung 50000), durchgelassen (1000 FE), Rate.
        EnergyTask t1 = new EnergyTask("et1", "total", 10000, 1, true);
        EnergyTask t2 = new EnergyTask("et2", "total", 1000, 1, false);
        // The target 2 counts consecutive qualifying seconds. A second fed 2500 FE qualifies and
        // one fed 500 FE resets the count to 0, so the quest needs two qualifying seconds in a row
        // after that drop.
        EnergyTask t3 = new EnergyTask("et3", "rate", 100, 2, true);
        Quest q1 = new Quest("energyq1", "Consume", "", ItemStack.EMPTY, 0, 0, List.of(), List.of(t1),
                List.of(new EnergyReward("er1", 50000)));
        Quest q2 = new Quest("energyq2", "Pass", "", ItemStack.EMPTY, 0, 0, List.of(), List.of(t2), List.of());
        Quest q3 = new Quest("energyq3", "Rate", "", ItemStack.EMPTY, 0, 0, List.of(), List.of(t3), List.of());
        Chapter ch = new Chapter("energych", "Energy test", ItemStack.EMPTY, List.of(q1, q2, q3));
        QuestBook book = QuestEngine.book();
        book.chapters.add(ch);
        book.reindex();
        PlayerProgress progress = QuestEngine.progress(p);
        try {
            // Alle drei Energie-Aufgaben der Test-Quests sind bindbar.
            long bindable = QuestEngine.energyTargets(p).stream()
                    .filter(t -> t.key().startsWith("energyq")).count();
            helper.assertTrue(bindable == 3, "Bindbare Energie-Aufgaben falsch: " + bindable);

            dev.velvevo.energy.EnergyPortBlock block =
                    (dev.velvevo.energy.EnergyPortBlock) dev.velvevo.registry.ModBlocks.ENERGY_PORT.get();
            net.minecraft.core.BlockPos port1 = new net.minecraft.core.BlockPos(1, 1, 1);
            // port2 sits directly east of port1, so it has a neighbour to pass energy on to. port3
            // at z=3 touches neither and stays unbound.
            net.minecraft.core.BlockPos port2 = new net.minecraft.core.BlockPos(2, 1, 1);
            net.minecraft.core.BlockPos port3 = new net.minecraft.core.BlockPos(1, 1, 3);
            for (net.minecraft.core.BlockPos pos : List.of(port1, port2, port3)) helper.setBlock(pos, block);
            var be1 = (dev.velvevo.energy.EnergyPortBlockEntity) level.getBlockEntity(helper.absolutePos(port1));
            var be2 = (dev.velvevo.energy.EnergyPortBlockEntity) level.getBlockEntity(helper.absolutePos(port2));
            var be3 = (dev.velvevo.energy.EnergyPortBlockEntity) level.getBlockEntity(helper.absolutePos(port3));
            for (var be : List.of(be1, be2, be3)) be.setOwner(p);
            be1.bind("energyq1", "et1", true);
            be2.bind("energyq2", "et2", false);

            var cap = net.neoforged.neoforge.capabilities.Capabilities.EnergyStorage.BLOCK;
            // Verbrauchend: nimmt voll an und zählt.
            var in1 = level.getCapability(cap, helper.absolutePos(port1), net.minecraft.core.Direction.UP);
            helper.assertTrue(in1.receiveEnergy(6000, false) == 6000 && be1.total() == 6000,
                    "Verbrauchender Port nimmt nichts an");
            // Durchleitung mit Abnehmer: gibt es weiter und zählt dort mit.
            var in2 = level.getCapability(cap, helper.absolutePos(port2), net.minecraft.core.Direction.EAST);
            // Pass-through counts the 1000 FE on port2 and also delivers it into port1, so port1
            // goes from 6000 to 7000.
            helper.assertTrue(in2.receiveEnergy(1000, false) == 1000 && be2.total() == 1000 && be1.total() == 7000,
                    "Durchleit-Port leitet nicht weiter");
            // Ungebundener Port ohne Abnehmer nimmt nichts an.
            var in3 = level.getCapability(cap, helper.absolutePos(port3), net.minecraft.core.Direction.UP);
            // The receive is only simulated (true), so nothing is moved even if the check fails.
            helper.assertTrue(in3.receiveEnergy(1000, true) == 0, "Ungebundener Port ohne Abnehmer darf nichts annehmen");

            // Energie-Events: falsche Quest zählt nicht, richtige schon.
            QuestEngine.onEnergy(p, "energyq1", "et1", 6000);
            helper.assertTrue(progress.taskProgress("energyq1", "et1") == 6000
                    && progress.taskProgress("energyq2", "et2") == 0, "Falsche Aufgabe gezählt");
            // et1 belongs to energyq1, so this quest/task pair does not exist and must be ignored.
            QuestEngine.onEnergy(p, "energyq2", "et1", 5000); // ungültige Bindung – ignoriert
            helper.assertTrue(progress.taskProgress("energyq2", "et1") == 0, "Ungültige Bindung gezählt");
            // A second 6000 brings the task to 12000, past its 10000 target.
            QuestEngine.onEnergy(p, "energyq1", "et1", 6000);
            helper.assertTrue(progress.isCompleted("energyq1"), "Energie-Quest nicht abgeschlossen");
            // Erledigte Aufgaben lassen sich nicht erneut binden.
            helper.assertTrue(QuestEngine.energyTarget(p, "energyq1", "et1") == null, "Erledigte Aufgabe noch bindbar");

            // Rate-Aufgabe: 2500 FE Sekunde für Sekunde, dann bricht die Rate ein.
            QuestEngine.onEnergy(p, "energyq3", "et3", 2500);
            // energySecond closes the current one-second window; each onEnergy call before it only
            // adds to that window.
            QuestEngine.energySecond(p);
            helper.assertTrue(progress.taskProgress("energyq3", "et3") == 1, "Rate-Sekunde nicht gezählt");
            QuestEngine.onEnergy(p, "energyq3", "et3", 500);
            QuestEngine.energySecond(p);
            helper.assertTrue(progress.taskProgress("energyq3", "et3") == 0, "Rate fällt ab, Zähler läuft aber weiter");
            QuestEngine.onEnergy(p, "energyq3", "et3", 2500);
            QuestEngine.energySecond(p);
            QuestEngine.onEnergy(p, "energyq3", "et3", 2500);
            QuestEngine.energySecond(p);
            helper.assertTrue(progress.isCompleted("energyq3"), "Rate-Quest nicht abgeschlossen");

            // Belohnung landet in der Energie-Bank.
            QuestEngine.claim(p, "energyq1");
            helper.assertTrue(progress.energyBank == 50000, "Energie-Belohnung nicht in der Bank: " + progress.energyBank);

            // Modus umschalten: Ausgabeport gibt Bank-Energie ab.
            level.setBlock(helper.absolutePos(port3), level.getBlockState(helper.absolutePos(port3))
                    .setValue(dev.velvevo.energy.EnergyPortBlock.MODE,
                            dev.velvevo.energy.EnergyPortBlock.Mode.OUTPUT), 3);
            var out = level.getCapability(cap, helper.absolutePos(port3), net.minecraft.core.Direction.UP);
            helper.assertTrue(out != null && out.canExtract() && !out.canReceive(), "Output-Port falsch eingestellt");
            // 20000 is taken from the 50000 reward in the bank, leaving 30000.
            helper.assertTrue(out.extractEnergy(20000, false) == 20000 && progress.energyBank == 30000,
                    "Output gibt keine Bank-Energie ab");
        } finally {
            for (String qid : List.of("energyq1", "energyq2", "energyq3")) progress.resetQuest(qid);
            progress.energyBank = 0;
            book.chapters.remove(ch);
            book.reindex();
        }
        helper.succeed();
    }

    /** Welt-Events: Zeitplan, Codec, Regeln, Start/Stop, Bedingungen. */
    @GameTest(template = "empty")
    public static void worldEvents(GameTestHelper helper) {
        var server = helper.getLevel().getServer();
        // Zeitplan im Intervall-Modus.
        EventDef.Schedule sched = new EventDef.Schedule("interval", 10, 3, 2, 0);
        // The asserted ticks imply a window from tick 48000 up to but not including 120000, which
        // is 3 days of 24000 ticks starting on day 2. It then repeats 240000 ticks (10 days)
        // later, at 288000. Changing any of the three numbers moves every boundary checked below.
        helper.assertTrue(!sched.scheduled(24000) && sched.scheduled(48000)
                && sched.scheduled(119999) && !sched.scheduled(120000), "Intervall falsch");
        helper.assertTrue(sched.scheduled(288000) && sched.nextStart(120000) == 288000
                && sched.scheduledEnd(72000) == 120000, "Nächster Start/Ende falsch");
        // Codec-Rundlauf inkl. aller Regel-Arten.
        net.minecraft.resources.ResourceLocation evMob =
                net.minecraft.resources.ResourceLocation.parse("velvevo:event_test_mob");
        net.minecraft.resources.ResourceLocation evMob2 =
                net.minecraft.resources.ResourceLocation.parse("velvevo:event_test_mob2");
        net.minecraft.resources.ResourceLocation evItem =
                net.minecraft.resources.ResourceLocation.parse("velvevo:event_test_item");
        EventDef def = new EventDef("evtest", "Blood Moon", "minecraft:clock", true, "",
                new EventDef.Schedule("manual", 10, 1, 0, 0), EventDef.Gate.NONE, EventDef.World.DEFAULT,
                new EventDef.Rules(List.of(evMob.toString()), List.of(evMob2.toString()),
                        List.of(evItem.toString()), List.of(), List.of("evnpc")), EventDef.Announce.DEFAULT);
        // The stage name comes from the display name, "Blood Moon" → "event_blood_moon", not from
        // the id.
        helper.assertTrue("event_blood_moon".equals(def.stageName()), "Stage-Name falsch: " + def.stageName());
        com.google.gson.JsonElement json = EventDef.CODEC.encodeStart(
                com.mojang.serialization.JsonOps.INSTANCE, def).getOrThrow();
        EventDef back = EventDef.CODEC.parse(com.mojang.serialization.JsonOps.INSTANCE, json).getOrThrow();
        // This only holds if every field, including all five rule lists, survives encoding.
        helper.assertTrue(back.equals(def), "Codec verliert Daten");

        QuestBook book = QuestEngine.book();
        book.events.add(def);
        try {
            EventEngine.update(server);
            // With a "manual" schedule, update never starts the event; only start does.
            helper.assertTrue(!EventEngine.isActive("evtest"), "Manuelles Event läuft von selbst");
            // The first rule list only allows evMob while the event runs, and the second only
            // blocks evMob2 while it runs. The item list and the NPC list likewise apply only
            // during the event.
            helper.assertTrue(!EventEngine.mobAllowed(evMob) && EventEngine.mobAllowed(evMob2),
                    "Mob-Regeln außerhalb falsch");
            helper.assertTrue(!EventEngine.craftAllowed(evItem) && !EventEngine.npcPresent("evnpc")
                    && EventEngine.npcPresent("other"), "Craft/NPC außerhalb falsch");
            // Start/Stop direkt
            helper.assertTrue(EventEngine.start(server, "evtest") && EventEngine.isActive("evtest"),
                    "Start klappt nicht");
            helper.assertTrue(EventEngine.mobAllowed(evMob) && !EventEngine.mobAllowed(evMob2),
                    "Mob-Regeln während falsch");
            helper.assertTrue(EventEngine.craftAllowed(evItem) && EventEngine.npcPresent("evnpc"),
                    "Craft/NPC während falsch");
            helper.assertTrue(EventEngine.status(server).ends().containsKey("evtest"), "Status ohne Ende");
            EventEngine.stop(server, "evtest");
            helper.assertTrue(!EventEngine.isActive("evtest") && !EventEngine.mobAllowed(evMob), "Stop klappt nicht");

            // Spielerzahl-Bedingung mit Invertieren
            EventDef.Condition cond = EventDef.Condition.create("players").withValues(1000, 0, "", false);
            EventDef when = new EventDef("evwhen", "When", "minecraft:clock", true, "",
                    new EventDef.Schedule("when", 1, 1, 0, 0), new EventDef.Gate(true, List.of(cond)),
                    EventDef.World.DEFAULT, EventDef.Rules.DEFAULT, new EventDef.Announce(false, "", "", "", ""));
            book.events.add(when);
            EventEngine.update(server);
            helper.assertTrue(!EventEngine.isActive("evwhen"), "Bedingung ignoriert");
            // A new EventDef replaces the entry at the same index, with only the inverted flag
            // changed.
            book.events.set(book.events.indexOf(when), new EventDef("evwhen", "When", "minecraft:clock", true, "",
                    when.schedule(), new EventDef.Gate(true, List.of(cond.withValues(1000, 0, "", true))),
                    when.world(), when.rules(), when.announce()));
            EventEngine.update(server);
            helper.assertTrue(EventEngine.isActive("evwhen"), "Umgekehrte Bedingung startet nicht");
            // The event is dropped from the book and update runs again so the engine no longer
            // treats it as active.
            book.events.removeIf(e -> e.id().equals("evwhen"));
            EventEngine.update(server);
        } finally {
            book.events.remove(def);
            EventEngine.stop(server, "evtest");
            // Besides stopping it, the entry in the server's event data is removed so no running
            // state for evtest outlives the test.
            dev.velvevo.event.EventData.get(server).running.remove("evtest");
            EventEngine.update(server);
        }
        helper.succeed();
    }
}
