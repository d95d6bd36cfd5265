package dev.velvevo;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;
import dev.velvevo.content.ContentDefs;
import dev.velvevo.content.ContentEffects;
import dev.velvevo.content.CustomContent;
import dev.velvevo.event.EventData;
import dev.velvevo.event.EventEngine;
import dev.velvevo.network.Payloads;
import dev.velvevo.progress.PlayerProgress;
import dev.velvevo.quest.Chapter;
import dev.velvevo.quest.EventDef;
import dev.velvevo.quest.Quest;
import dev.velvevo.quest.QuestBook;
import dev.velvevo.quest.QuestEngine;
import dev.velvevo.quest.TimeCondition;
import dev.velvevo.quest.reward.EventReward;
import dev.velvevo.quest.reward.Reward;
import dev.velvevo.quest.reward.TerritoryReward;
import dev.velvevo.quest.reward.XpReward;
import dev.velvevo.quest.task.CheckmarkTask;
import dev.velvevo.quest.task.ItemTask;
import dev.velvevo.territory.Claims;
import dev.velvevo.territory.Territory;
import dev.velvevo.territory.TerritoryConfig;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("velvevo")
@PrefixGameTestTemplate(false)
public final class VelvevoGameTests {

    /** Order and event conditions of tasks. */
    @GameTest(template = "empty")
    public static void taskConditions(GameTestHelper helper) {
        MinecraftServer server = helper.getLevel().getServer();
        // A random UUID gives each run fresh progress.
        ServerPlayer player = FakePlayerFactory.get(helper.getLevel(), new GameProfile(UUID.randomUUID(), "velvevo-gate-test"));
        ItemTask wood = new ItemTask("tw", new ItemStack(Items.OAK_LOG), 1L, true, "");
        ItemTask dia = new ItemTask("td", new ItemStack(Items.DIAMOND_BLOCK), 1L, true, "");
        CheckmarkTask check = new CheckmarkTask("tc");
        // td may only count after tw, and tc only while the event gateev is running.
        Map<String, Quest.TaskGate> gates = Map.of(
                "td", new Quest.TaskGate(List.of("tw"), List.of()),
                "tc", new Quest.TaskGate(List.of(), List.of("gateev")));
        EventDef ev = new EventDef("gateev", "Gate Event", "minecraft:clock", true, "",
                new EventDef.Schedule("manual", 10, 1.0, 0, 0), EventDef.Gate.NONE, EventDef.World.DEFAULT,
                EventDef.Rules.DEFAULT, new EventDef.Announce(false, "", "", "", ""));
        Quest quest = new Quest("gateq001", "Gates", "", ItemStack.EMPTY, 0.0, 0.0, List.of(),
                List.of(wood, dia, check), List.of(new EventReward("er", "gateev", true)),
                TimeCondition.ALWAYS, Map.of(), gates);
        // Auch der Rundgang über den Codec darf die Bedingungen nicht verlieren.
        JsonElement json = Quest.CODEC.encodeStart(JsonOps.INSTANCE, quest).getOrThrow();
        // Only the gates are compared, because losing them in the codec round trip would silently
        // drop every condition.
        helper.assertTrue(Quest.CODEC.parse(JsonOps.INSTANCE, json).getOrThrow().taskGates().equals(quest.taskGates()),
                "Codec verliert Bedingungen");
        Chapter chapter = new Chapter("gatech", "Gate test", ItemStack.EMPTY, List.of(quest));
        QuestBook book = QuestEngine.book();
        book.chapters.add(chapter);
        book.events.add(ev);
        book.reindex();
        // The same progress object is read after every submit, so the assertions see live state.
        PlayerProgress progress = QuestEngine.progress(player);
        try {
            // Erst das Holz, dann der Diamantblock.
            player.getInventory().add(new ItemStack(Items.OAK_LOG));
            player.getInventory().add(new ItemStack(Items.DIAMOND_BLOCK));
            QuestEngine.submit(player, "gateq001", "td");
            // A refused submission must take nothing. The diamond block stays in the inventory and
            // progress stays at 0.
            helper.assertTrue(progress.taskProgress("gateq001", "td") == 0L && player.getInventory().countItem(Items.DIAMOND_BLOCK) == 1,
                    "Diamantblock vor dem Holz angenommen");
            QuestEngine.submit(player, "gateq001", "tw");
            QuestEngine.submit(player, "gateq001", "td");
            helper.assertTrue(progress.taskProgress("gateq001", "tw") == 1L && progress.taskProgress("gateq001", "td") == 1L,
                    "Reihenfolge klappt nicht");
            // Event-Bedingung: außerhalb des Events zählt die Aufgabe nicht ...
            QuestEngine.submit(player, "gateq001", "tc");
            helper.assertTrue(progress.taskProgress("gateq001", "tc") == 0L, "Event-Aufgabe ohne Event gezählt");
            // ... während des Events sehr wohl, und die Belohnung beendet es.
            EventEngine.start(server, "gateev");
            QuestEngine.submit(player, "gateq001", "tc");
            helper.assertTrue(progress.isCompleted("gateq001"), "Event-Aufgabe während des Events nicht gezählt");
            // The EventReward with its flag set must end the running event when the quest is
            // claimed.
            QuestEngine.claim(player, "gateq001");
            helper.assertTrue(!EventEngine.isActive("gateev"), "Event-Belohnung hat das Event nicht beendet");
        } finally {
            // Cleanup stops the event while its definition is still in the book, then removes the
            // definition and chapter. It also clears any leftover running entry so that later
            // tests start without this event.
            EventEngine.stop(server, "gateev");
            book.events.remove(ev);
            book.chapters.remove(chapter);
            book.reindex();
            EventData.get(server).running.remove("gateev");
            EventEngine.update(server);
        }
        helper.succeed();
    }

    /** Land claims: allies, rights, protection, force loading. */
    @GameTest(template = "empty")
    public static void territories(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        MinecraftServer server = level.getServer();
        ServerPlayer a = FakePlayerFactory.get(level, new GameProfile(UUID.randomUUID(), "velvevo-terr-a"));
        ServerPlayer b = FakePlayerFactory.get(level, new GameProfile(UUID.randomUUID(), "velvevo-terr-b"));
        // Both players stand in the same far-off chunk, so c0 and the block at inside belong to
        // both of them and no other claims sit nearby.
        a.moveTo(160008.0, 64.0, 160008.0);
        b.moveTo(160008.0, 64.0, 160008.0);
        // These settings are shared server state. They are saved here and written back in the
        // finally block so that other tests see the original values.
        int oldClaims = ServerSettings.territory.claims;
        int oldForce = ServerSettings.territory.forceLoads;
        boolean oldOffline = ServerSettings.territory.forceLoadOffline;
        boolean oldOn = ServerSettings.territory.enabled;
        ServerSettings.territory.claims = 2;
        ServerSettings.territory.forceLoads = 1;
        ServerSettings.territory.forceLoadOffline = true;
        ServerSettings.territory.enabled = true;
        ChunkPos here = a.chunkPosition();
        long c0 = here.toLong();
        long c1 = ChunkPos.asLong(here.x + 1, here.z);
        long c2 = ChunkPos.asLong(here.x + 2, here.z);
        BlockPos inside = new BlockPos(here.getMinBlockX() + 3, 64, here.getMinBlockZ() + 3);
        try {
            Component msg = Territory.act(a, 1, new long[]{c0, c1, c2});
            Claims data = Claims.get(server);
            // Three chunks are requested against a limit of 2. The call must still report
            // something, and exactly two claims must exist afterwards.
            helper.assertTrue(msg != null && data.count(a.getUUID(), false) == 2, "Limit nicht beachtet");
            // Fremde dürfen fremde Gebiete nicht freigeben.
            helper.assertTrue(Territory.act(b, 2, new long[]{c0}) == null && data.claim(Territory.dim(level), c0) != null,
                    "Fremder darf freigeben");
            // Despite its name, this variable holds the BREAK action, and the permission index
            // below uses its ordinal.
            Claims.Action claims = Claims.Action.BREAK;
            helper.assertTrue(Territory.allowed(a, level, inside, claims)
                    && !Territory.allowed(b, level, inside, claims), "Schutz falsch");
            // Der Schutz greift tatsächlich vor dem Abbauen.
            BlockEvent.BreakEvent ev = new BlockEvent.BreakEvent(level, inside, Blocks.STONE.defaultBlockState(), b);
            Territory.onBreak(ev);
            helper.assertTrue(ev.isCanceled(), "Abbauen nicht verhindert");
            // Freunde sind erlaubt – bis der Besitzer das Recht ausschaltet.
            Claims.Profile profile = data.profile(a.getUUID());
            profile.allies.add(b.getUUID());
            helper.assertTrue(Territory.allowed(b, level, inside, claims), "Verbündeter darf nicht");
            // A value of 0 for this action means "only me", so the ally loses access again.
            profile.perms[claims.ordinal()] = 0;
            helper.assertTrue(!Territory.allowed(b, level, inside, claims), "Recht 'nur ich' ignoriert");
            Territory.act(a, 3, new long[]{c0, c1});
            // Only c0 may be force-loaded because the force-load limit is 1, even though two
            // chunks were requested.
            helper.assertTrue(data.count(a.getUUID(), true) == 1 && level.getForcedChunks().contains(c0),
                    "Force-Load falsch");
            // Eine Belohnung erhöht das Limit.
            TerritoryReward reward = new TerritoryReward("tr", 3, 1);
            JsonElement json = Reward.CODEC.encodeStart(JsonOps.INSTANCE, reward).getOrThrow();
            helper.assertTrue(Reward.CODEC.parse(JsonOps.INSTANCE, json).getOrThrow().equals(reward), "Codec");
            Territory.addBonus(server, a.getUUID(), reward.claims(), reward.forceLoads());
            // The limit is the base of 2 set above plus the bonus of 3. The same chunk c2 that the
            // limit turned away at the start must now be claimable, which the test reads from a
            // null result.
            helper.assertTrue(Territory.maxClaims(server, a.getUUID()) == 5 && Territory.act(a, 1, new long[]{c2}) == null,
                    "Bonus wirkt nicht");
            // b hat noch kein Recht, für a zu beanspruchen: der Versuch scheitert.
            long c3 = ChunkPos.asLong(here.x + 3, here.z);
            String aId = a.getUUID().toString();
            // Without a right from the owner, claiming on a's behalf must fail and must leave c3
            // unclaimed.
            helper.assertTrue(Territory.act(b, 1, new long[]{c3}, aId) != null
                    && data.claim(Territory.dim(level), c3) == null, "Ohne Recht für andere beansprucht");
            // Mit dem Recht gehört das Feld dem Besitzer, nicht b.
            profile.allyRights.put(b.getUUID(), 5);
            Territory.act(b, 1, new long[]{c3}, aId);
            Claims.Claim c3claim = data.claim(Territory.dim(level), c3);
            helper.assertTrue(c3claim != null && c3claim.owner.equals(a.getUUID()),
                    "Mit Recht nicht für den Besitzer beansprucht");
            // Ein Verbündeter mit Recht darf den Namen ändern.
            Territory.edit(b, new Payloads.TerritoryEdit(6, 0, 0, "Castle", aId));
            helper.assertTrue("Castle".equals(profile.territoryName), "Verbündeter mit Recht konnte Namen nicht ändern");
            // Betreten-Sound, Tonhöhe und Lautstärke (Prozentwerte rechnet der Server um).
            Territory.edit(b, new Payloads.TerritoryEdit(14, 0, 0, "minecraft:block.note_block.bell", aId));
            Territory.edit(b, new Payloads.TerritoryEdit(16, 150, 0, "", aId));
            Territory.edit(b, new Payloads.TerritoryEdit(18, 40, 0, "", aId));
            // The server stores percentages as factors: 150 becomes pitch 1.5 and 40 becomes
            // volume 0.4. The tolerance absorbs float rounding.
            helper.assertTrue("minecraft:block.note_block.bell".equals(profile.enterSound)
                    && Math.abs(profile.enterPitch - 1.5f) < 0.01f && Math.abs(profile.enterVolume - 0.4f) < 0.01f,
                    "Betreten-Sound nicht gespeichert");
            // Die Verbündeten-Liste bleibt geschützt.
            Territory.edit(b, new Payloads.TerritoryEdit(3, 0, 0, "velvevo-terr-b", aId));
            // The allies list must still hold only b, since the edit attempt by b has no effect.
            helper.assertTrue(profile.allies.size() == 1, "Ohne Recht Verbündete geändert");
            // Der Server-Standard greift, wenn Spieler die Rechte nicht selbst setzen dürfen.
            TerritoryConfig cfg = ServerSettings.territory;
            int oldCan = cfg.playerCan;
            int oldPerm = cfg.perms[claims.ordinal()];
            // Clearing bit 0 of playerCan makes the server default for this action apply instead
            // of the owner's own setting.
            cfg.playerCan &= ~1;
            cfg.perms[claims.ordinal()] = 2;
            ServerPlayer c = FakePlayerFactory.get(level, new GameProfile(UUID.randomUUID(), "velvevo-terr-c"));
            boolean serverDefault = Territory.allowed(c, level, inside, claims);
            // The config is restored before the assertion, because a failing assertTrue throws and
            // would otherwise leave the changed default behind.
            cfg.playerCan = oldCan;
            cfg.perms[claims.ordinal()] = oldPerm;
            helper.assertTrue(serverDefault, "Server-Standard nicht angewendet");
            // Ein Admin-Entwurf wirkt nicht sofort; "Verwerfen" löscht ihn.
            TerritoryConfig draft = cfg.copy();
            draft.claims = 99;
            ServerSettings.setDraftTerritory(server, draft);
            // A draft changes only what the editor sees. The live limit stays at 2 until it is
            // applied.
            helper.assertTrue(ServerSettings.territory.claims == 2
                    && ServerSettings.territoryForEditor().claims == 99, "Entwurf wirkt sofort");
            ServerSettings.discardDraft(server);
            helper.assertTrue(ServerSettings.draftTerritory == null, "Verwerfen klappt nicht");
            // Chat-Nachrichten werden aus der eingestellten Vorlage gebaut.
            Component m = Territory.message(server,
                    "&6Hi {player} in {territory}", 0xFF0000, b, a.getUUID());
            // The template's "&6" comes back as the section-sign colour code, and {territory}
            // resolves to "Castle" only because the ally renamed the territory earlier in this
            // test, so moving that edit breaks this check.
            helper.assertTrue(m.getString().equals("\u00a76Hi velvevo-terr-b in Castle"), "Nachricht falsch: " + m.getString());
            // Die Karte: der Zoom-Radius ist nach oben begrenzt, das Verschieben auf die Reichweite.
            helper.assertTrue(Territory.view(a, "", 20).getInt("R") == 20
                    && Territory.view(a, "", 99).getInt("R") == 24, "Zoom-Radius falsch");
            int range = ServerSettings.territory.mapRange;
            CompoundTag far = Territory.view(a, "", 8, ChunkPos.asLong(here.x + 500, here.z));
            // The requested centre, 500 chunks east, is clamped so the 8-chunk view stays inside
            // mapRange. With a range of 40 the centre stops at here.x + 32.
            helper.assertTrue(far.getInt("CX") == here.x + range - 8,
                    "Verschieben nicht begrenzt: " + far.getInt("CX"));
            // Außerhalb der Reichweite lässt sich kein Feld beanspruchen.
            long tooFar = ChunkPos.asLong(here.x + range + 5, here.z);
            Territory.act(a, 1, new long[]{tooFar});
            helper.assertTrue(data.claim(Territory.dim(level), tooFar) == null, "Außerhalb der Reichweite beansprucht");
        } finally {
            Territory.unclaimAll(server, a.getUUID());
            ServerSettings.territory.claims = oldClaims;
            ServerSettings.territory.forceLoads = oldForce;
            ServerSettings.territory.forceLoadOffline = oldOffline;
            ServerSettings.territory.enabled = oldOn;
        }
        // This is checked after the finally block because unclaimAll there has to release the
        // forced chunk as well.
        helper.assertTrue(!level.getForcedChunks().contains(c0), "Chunk nach Freigabe noch geladen");
        helper.succeed();
    }

    /** Admin: complete all quests of a player and reset the player. */
    @GameTest(template = "empty")
    public static void adminCompleteAndReset(GameTestHelper helper) {
        MinecraftServer server = helper.getLevel().getServer();
        ServerPlayer player = FakePlayerFactory.get(helper.getLevel(), new GameProfile(UUID.randomUUID(), "velvevo-admin-test"));
        // Kette: q1 -> q2.
        Quest q1 = new Quest("admq0001", "A", "", ItemStack.EMPTY, 0.0, 0.0, List.of(),
                List.of(new CheckmarkTask("c1")), List.of(new XpReward("x", 5, false)));
        // q2 needs q1 and 64 diamonds that the player does not have, so only a forced completion
        // can finish it.
        Quest q2 = new Quest("admq0002", "B", "", ItemStack.EMPTY, 0.0, 0.0, List.of("admq0001"),
                List.of(new ItemTask("i1", new ItemStack(Items.DIAMOND), 64L, true, "")), List.of());
        Chapter chapter = new Chapter("admch", "Admin", ItemStack.EMPTY, List.of(q1, q2));
        QuestBook book = QuestEngine.book();
        book.chapters.add(chapter);
        book.reindex();
        PlayerProgress progress = QuestEngine.progress(player);
        try {
            // "Alle abschließen" schließt die Kette in einem Rutsch ab, ohne
            // Belohnungen auszuzahlen.
            int n = QuestEngine.forceCompleteAll(player, List.copyOf(chapter.quests));
            helper.assertTrue(n == 2 && progress.isCompleted("admq0001") && progress.isCompleted("admq0002"),
                    "Nicht alle abgeschlossen");
            helper.assertTrue(!progress.isClaimed("admq0001"), "Belohnung sollte abholbar bleiben");
            QuestEngine.claimAll(player);
            helper.assertTrue(progress.isClaimed("admq0001"), "Alle abholen hat die Belohnung nicht abgeholt");
            // Zustand aufbauen, den die Rücksetzung wieder löschen muss.
            QuestEngine.setStage(player, "velvevo_admin_stage", true);
            progress.energyBank = 500L;
            Claims.get(server).profile(player.getUUID()).bonusClaims = 7;
            // Both resets are needed. The quest reset does not touch territory data, and the
            // territory reset must remove the whole profile rather than just zeroing the bonus.
            QuestEngine.resetEverything(server, player.getUUID());
            Territory.resetPlayer(server, player.getUUID());
            helper.assertTrue(!progress.isCompleted("admq0001") && progress.stages.isEmpty()
                    && progress.energyBank == 0L, "Fortschritt nicht zurückgesetzt");
            helper.assertTrue(Claims.get(server).profileIfPresent(player.getUUID()) == null,
                    "Territorium nicht zurückgesetzt");
        } finally {
            book.chapters.remove(chapter);
            book.reindex();
        }
        helper.succeed();
    }

    /** Custom content: old files, codec round trip, restart detection, textures, effects. */
    @GameTest(template = "empty")
    public static void customContentExtras(GameTestHelper helper) {
        // Alte Dateien werden weiter gelesen.
        JsonOps ops = JsonOps.INSTANCE;
        // This is the old file format without type, shape, physics or drops fields. Parsing has to
        // fill in the defaults checked below.
        JsonElement old = JsonParser.parseString("{\"items\":[{\"id\":\"ruby\",\"name\":\"Ruby\",\"food\":2}],\"blocks\":[{\"id\":\"ruby_block\",\"hardness\":3}]}");
        ContentDefs defs = (ContentDefs) ContentDefs.CODEC.parse((DynamicOps) ops, old).getOrThrow();
        ContentDefs.ItemDef ruby = defs.item("ruby");
        helper.assertTrue(ruby != null && "basic".equals(ruby.type()) && ruby.food() == 2 && !ruby.use().active(),
                "Altes Item falsch gelesen");
        ContentDefs.BlockDef block = defs.block("ruby_block");
        // The defaults are a cube shape, an empty drop item and a friction of 0.6.
        helper.assertTrue(block != null && "cube".equals(block.shape())
                        && block.drops().item().isEmpty() && block.physics().friction() == 0.6f,
                "Alter Block falsch gelesen");
        // Neue Werte bleiben über Codec und Speichern erhalten.
        ContentDefs.ItemDef sword = new ContentDefs.ItemDef("ruby_sword", "Ruby Sword",
                "minecraft:item/iron_sword", 1, "rare", false, List.of(), 0, 0.6f, false, 0,
                false, "sword", new ContentDefs.ToolStats("diamond", 900, 8.0f, 1.6f, 8.0f, 15, "velvevo:ruby", List.of("minecraft:poison*2"), 4),
                ContentDefs.ArmorStats.DEFAULT, ContentDefs.UseAction.NONE, ContentDefs.ThrowStats.DEFAULT);
        ContentDefs.BlockDef stairs = new ContentDefs.BlockDef("ruby_stairs", "Ruby Stairs",
                "minecraft:block/stone", "", "", 2f, 6f, "pickaxe", "iron", true, 0, "stone",
                false, false, List.of(), "stairs", new ContentDefs.Physics(0.98f, 1f, 1f, true, 1f, 0, false, true),
                new ContentDefs.Drops("velvevo:ruby", 1, 3, 2, 5, true, true));
        ContentDefs both = ContentDefs.EMPTY.withItem(sword).withBlock(stairs);
        JsonElement json = (JsonElement) ContentDefs.CODEC.encodeStart((DynamicOps) ops, both).getOrThrow();
        ContentDefs back = (ContentDefs) ContentDefs.CODEC.parse((DynamicOps) ops, json).getOrThrow();
        // Record equality compares every field, so any value the codec drops makes this fail.
        helper.assertTrue(back.equals(both), "Neue Werte gehen beim Speichern verloren");
        // Neustart-Erkennung: nur was das Spiel neu anlegen muss zaehlt; Effekte
        // nicht, Werkzeugwerte schon.
        ContentDefs.ItemDef stronger = new ContentDefs.ItemDef(sword.id(), sword.name(), sword.texture(),
                1, "rare", false, List.of(), 0, 0.6f, false, 0, false, "sword",
                new ContentDefs.ToolStats("diamond", 900, 12.0f, 1.6f, 8.0f, 15, "velvevo:ruby", List.of(), 4),
                sword.armor(), sword.use(), sword.thrown());
        ContentDefs.ItemDef otherEffects = new ContentDefs.ItemDef(sword.id(), sword.name(), sword.texture(),
                1, "rare", false, List.of(), 0, 0.6f, false, 0, false, "sword",
                new ContentDefs.ToolStats("diamond", 900, 8.0f, 1.6f, 8.0f, 15, "velvevo:ruby", List.of("minecraft:wither"), 9),
                sword.armor(), sword.use(), sword.thrown());
        // Raising damage from 8 to 12 must change the registration key and so require a restart. A
        // different effect list and a change in the last tool value from 4 to 9 must not.
        helper.assertTrue(!stronger.registrationKey().equals(sword.registrationKey())
                        && otherEffects.registrationKey().equals(sword.registrationKey()),
                "Neustart-Erkennung falsch");
        // Eigene Texturen: eine Datei ablegen, die Liste bestaetigt sie, und
        // Loeschen entfernt sie wieder.
        try {
            // A blank 16x16 ARGB image, encoded as PNG, is enough to exercise saving.
            BufferedImage img = new BufferedImage(16, 16,
                    BufferedImage.TYPE_INT_ARGB);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            helper.assertTrue(CustomContent.saveTexture("velvevo_test_tex", out.toByteArray()), "Textur nicht gespeichert");
        } catch (IOException e) {
            // Writing to an in-memory stream is not expected to fail, so the checked exception is
            // only rethrown unchecked.
            throw new RuntimeException(e);
        }
        helper.assertTrue(CustomContent.customTextures().contains("velvevo_test_tex"), "Textur fehlt in der Liste");
        // Deleting must report success and remove the name from the list.
        helper.assertTrue(CustomContent.deleteTexture("velvevo_test_tex")
                && !CustomContent.customTextures().contains("velvevo_test_tex"), "Textur nicht gelöscht");
        // Die Stufe im Effekt-Code zählt ab 1, der Verstärker ab 0.
        ContentEffects.Effect parsed = ContentEffects.parse("minecraft:speed*3");
        // "*3" is level 3, which is stored as amplifier 2.
        helper.assertTrue(parsed != null && parsed.amplifier() == 2, "Effekt-Stufe falsch");
        helper.succeed();
    }
}
