package dev.velvevo;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;
import dev.velvevo.compat.Compat;
import dev.velvevo.compat.mekanism.MekanismGameTest;
import dev.velvevo.content.Achievements;
import dev.velvevo.content.ContentDefs;
import dev.velvevo.progress.PlayerProgress;
import dev.velvevo.quest.Chapter;
import dev.velvevo.quest.Quest;
import dev.velvevo.quest.QuestBook;
import dev.velvevo.quest.QuestEngine;
import dev.velvevo.quest.Shop;
import dev.velvevo.quest.ShopEngine;
import dev.velvevo.quest.TimeCondition;
import dev.velvevo.quest.reward.EffectReward;
import dev.velvevo.quest.reward.ItemReward;
import dev.velvevo.quest.reward.TokenReward;
import dev.velvevo.quest.task.EffectTask;
import dev.velvevo.quest.task.Task;
import dev.velvevo.territory.Claims;
import dev.velvevo.territory.Territory;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.advancements.Advancement;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.RegistryOps;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("velvevo")
@PrefixGameTestTemplate(false)
public final class VelvevoGameTests {

    /**
     * Mekanism-Anschluss: läuft nur bei geladenem Mekanism.
     */
    @GameTest(template = "empty")
    public static void chemicalPort(GameTestHelper helper) {
        // Mekanism classes are reached only inside this check, so the test also loads and passes
        // without Mekanism; it then only reaches succeed().
        if (Compat.mekanism()) {
            MekanismGameTest.chemicalPort(helper);
        }
        helper.succeed();
    }

    /**
     * Anpassbare Erfolge: jedes Erfolgs-Muster ergibt ein Advancement, das der
     * vanilla Codec akzeptiert (Eltern-Verweis, Hintergrund), Schleifen werden erkannt,
     * beim Löschen werden Kinder umgehängt, und die Achievements überstehen den Codec-Rundlauf.
     */
    @GameTest(template = "empty")
    public static void customAchievements(GameTestHelper helper) {
        // Advancement.CODEC resolves registry entries such as the icon item, so it parses with
        // registry-aware ops from the test level, not plain JsonOps.
        RegistryOps<JsonElement> ops = helper.getLevel().registryAccess().createSerializationContext(JsonOps.INSTANCE);

        // One case per trigger type with its target id; "manual" has no target, so an empty string
        // stands for none.
        String[][] cases = {
            {"obtain", "minecraft:diamond"}, {"place", "minecraft:stone"},
            {"consume", "minecraft:apple"}, {"kill", "minecraft:zombie"},
            {"dimension", "minecraft:the_nether"}, {"biome", "minecraft:plains"},
            {"quest", "q1"}, {"manual", ""}
        };
        ContentDefs defs = ContentDefs.EMPTY;
        ContentDefs.AchievementDef root = new ContentDefs.AchievementDef("root", "Root", "Start", "minecraft:book",
                "task", "", "deepslate", "manual", "", 1, false, true, true, 5);
        defs = defs.withAchievement(root);
        for (String[] c : cases) {
            defs = defs.withAchievement(new ContentDefs.AchievementDef("a_" + c[0], "A " + c[0], "",
                    "minecraft:diamond", "goal", "root", "stone", c[0], c[1], 3, false, true, true, 0));
        }
        // Checks the root plus the eight children: each must parse with the vanilla codec, and
        // only the root may lack a "parent" key.
        for (ContentDefs.AchievementDef a : defs.achievements()) {
            JsonObject json = Achievements.advancement(defs, a);
            DataResult<Advancement> parsed = Advancement.CODEC.parse(ops, json);
            helper.assertTrue(parsed.error().isEmpty(),
                    "Ungültiges Advancement für " + a.id() + ": " + parsed.error().map(Object::toString).orElse("") + " " + json);
            helper.assertTrue(a.root() == !json.has("parent"), "Eltern-Verweis falsch bei " + a.id());
        }
        // Only the tab root is expected to carry a display background.
        helper.assertTrue(Achievements.advancement(defs, root).getAsJsonObject("display").has("background"),
                "Tab ohne Hintergrund");

        // Schleife im Eltern-Verweis: x erhält keinen Eltern-Verweis.
        ContentDefs loop = defs.withAchievement(new ContentDefs.AchievementDef("x", "X", "", "minecraft:stone",
                        "task", "y", "stone", "manual", "", 1, false, true, true, 0))
                .withAchievement(new ContentDefs.AchievementDef("y", "Y", "", "minecraft:stone",
                        "task", "x", "stone", "manual", "", 1, false, true, true, 0));
        // x and y name each other as parent; the cycle must be broken by leaving x without a
        // parent rather than emitting an unloadable chain.
        helper.assertTrue(!Achievements.advancement(loop, loop.achievement("x")).has("parent"), "Schleife nicht erkannt");

        // Löschen: Kinder des gelöschten Erfolgs werden umgehängt.
        ContentDefs removed = defs.withoutAchievement("root");
        // After the root is removed its former children must become roots themselves, as checked
        // on a_obtain.
        helper.assertTrue(removed.achievement("root") == null && removed.achievement("a_obtain").root(),
                "Kinder nicht umgehängt");

        // Codec-Rundlauf der Inhalte.
        JsonElement enc = ContentDefs.CODEC.encodeStart(JsonOps.INSTANCE, defs).getOrThrow();
        ContentDefs dec = ContentDefs.CODEC.parse(JsonOps.INSTANCE, enc).getOrThrow();
        helper.assertTrue(dec.achievements().equals(defs.achievements()), "Achievements gehen beim Speichern verloren");
        helper.succeed();
    }

    /**
     * Effekt-Aufgaben: Mindest-Stufe, Zähler insgesamt und am Stück, Effekt-Belohnung
     * und Codec-Rundlauf.
     */
    @GameTest(template = "empty")
    public static void potionEffects(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // A random UUID keeps this fake player's quest progress apart from any other player's.
        ServerPlayer player = FakePlayerFactory.get(level, new GameProfile(UUID.randomUUID(), "velvevo-effect-test"));

        Holder<MobEffect> speed = MobEffects.MOVEMENT_SPEED;
        // The minimum level counts from I, so 2 means amplifier 1 or higher; 3 is seconds, counted
        // in total here and in one run for the next task.
        EffectTask total = new EffectTask("e1", "minecraft:speed", 2, 3, false); // Stufe ≥ II, 3 Sekunden insgesamt
        EffectTask row = new EffectTask("e2", "minecraft:speed", 1, 3, true);    // Stufe ≥ I, 3 Sekunden am Stück
        EffectReward reward = new EffectReward("r1", "minecraft:night_vision", 1, 0, true);
        Quest q1 = new Quest("effq1", "Total", "", ItemStack.EMPTY, 0.0, 0.0, List.of(), List.of(total), List.of(reward));
        Quest q2 = new Quest("effq2", "Row", "", ItemStack.EMPTY, 0.0, 0.0, List.of(), List.of(row), List.of());
        Chapter chapter = new Chapter("effch", "Effect test", ItemStack.EMPTY, List.of(q1, q2));
        // The quest book is shared global state; reindex after adding so the engine can look up
        // effq1/effq2, and undo both in finally.
        QuestBook book = QuestEngine.book();
        book.chapters.add(chapter);
        book.reindex();
        var progress = QuestEngine.progress(player);
        try {
            // (1) Codec-Rundlauf.
            JsonElement json = Task.CODEC.encodeStart(JsonOps.INSTANCE, row).getOrThrow();
            helper.assertTrue(Task.CODEC.parse(JsonOps.INSTANCE, json).getOrThrow().equals(row),
                    "EffectTask-Codec verliert Daten");
            // (2) Stufe I reicht nur für die Aufgabe mit Mindest-Stufe I.
            player.addEffect(new MobEffectInstance(speed, 400, 0));
            QuestEngine.effectSecond(player);
            QuestEngine.effectSecond(player);
            helper.assertTrue(progress.taskProgress("effq1", "e1") == 0
                    && progress.taskProgress("effq2", "e2") == 2, "Mindest-Stufe falsch geprüft");
            // (3) ohne Effekt fällt der Am-Stück-Zähler auf 0.
            player.removeAllEffects();
            // One second without the effect drops the in-a-row counter back to 0.
            QuestEngine.effectSecond(player);
            helper.assertTrue(progress.taskProgress("effq2", "e2") == 0, "Am-Stück-Zähler läuft ohne Effekt weiter");
            // (4) der Insgesamt-Zähler behält seinen Stand ohne Effekt.
            player.addEffect(new MobEffectInstance(speed, 400, 1));
            QuestEngine.effectSecond(player);
            player.removeAllEffects();
            QuestEngine.effectSecond(player);
            helper.assertTrue(progress.taskProgress("effq1", "e1") == 1, "Insgesamt-Zähler fällt ohne Effekt zurück");
            // (5) Quest erfüllt, nach Abholen kommt die als Effekt angewendete Belohnung.
            player.addEffect(new MobEffectInstance(speed, 400, 1));
            QuestEngine.effectSecond(player);
            QuestEngine.effectSecond(player);
            helper.assertTrue(progress.isCompleted("effq1"), "Effekt-Quest nicht abgeschlossen");
            QuestEngine.claim(player, "effq1");
            var nv = player.getEffect(MobEffects.NIGHT_VISION);
            // The reward must be applied with infinite duration and hidden particles.
            helper.assertTrue(nv != null && nv.isInfiniteDuration() && !nv.isVisible(),
                    "Effekt-Belohnung falsch: " + nv);
        } finally {
            player.removeAllEffects();
            // Nur eigene Quest-Zustände zurücksetzen.
            for (String q : List.of("effq1", "effq2")) progress.resetQuest(q);
            book.chapters.remove(chapter);
            book.reindex();
        }
        helper.succeed();
    }

    /**
     * Verbündete: Einladung und Annahme, eigene Regeln je Verbündetem, «Alle»-Regel,
     * Ablauf mit Log, zusammengefasste Verweigerungen im Log und abschaltbarer Feuer-Schutz.
     * Am Ende wird der Zustand zurückgesetzt.
     */
    @GameTest(template = "empty")
    public static void territoryAllies(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        MinecraftServer server = level.getServer();
        ServerPlayer a = FakePlayerFactory.get(level, new GameProfile(UUID.randomUUID(), "velvevo-ta-owner"));
        ServerPlayer b = FakePlayerFactory.get(level, new GameProfile(UUID.randomUUID(), "velvevo-ta-ally"));
        // Far from spawn so spawn protection or other claims cannot interfere; x 176008 lies in
        // chunk 11000, and inside becomes block 176003.
        a.moveTo(176008.0, 64.0, 176008.0); // weit vom Spawn entfernt
        b.moveTo(176008.0, 64.0, 176008.0);
        // Territory is a global switch; its old value is restored in finally.
        boolean oldOn = ServerSettings.territory.enabled;
        ServerSettings.territory.enabled = true;
        ChunkPos here = a.chunkPosition();
        BlockPos inside = new BlockPos(here.getMinBlockX() + 3, 64, here.getMinBlockZ() + 3);
        Claims data = Claims.get(server);
        try {
            Territory.act(a, 1, new long[] {here.toLong()}); // Chunk beanspruchen
            Claims.Profile p = data.profile(a.getUUID());
            // Das Profil hat für jede Aktion eine Regel.
            helper.assertTrue(p.perms.length == Claims.Action.values().length, "Neue Regeln fehlen im Profil");

            // Einladung annehmen: Verbündeter mit Ablauf, Einladung gelöscht.
            p.invites.put(b.getUUID(), new Claims.Invite("velvevo-ta-ally", 0, -1, 3_600_000L, System.currentTimeMillis()));
            Territory.respondInvite(b, a.getUUID().toString(), true);
            helper.assertTrue(p.isAlly(b.getUUID()) && p.allyExpiry.containsKey(b.getUUID()) && p.invites.isEmpty(),
                    "Einladung nicht angenommen");
            var BREAK = Claims.Action.BREAK;
            var REDSTONE = Claims.Action.REDSTONE;
            // Without per-ally rules the ally falls back to the profile rules, which must allow
            // breaking.
            helper.assertTrue(Territory.allowed(b, level, inside, BREAK), "Verbündeter darf mit Standard-Regeln nicht abbauen");
            // Eigene Regeln des Verbündeten: nur Redstone.
            p.allyPerms.put(b.getUUID(), REDSTONE.bit());
            helper.assertTrue(!Territory.allowed(b, level, inside, BREAK) && Territory.allowed(b, level, inside, REDSTONE),
                    "Eigene Regeln des Verbündeten falsch");
            // Rule value 2 is the «All» setting and must win over the per-ally mask.
            p.perms[BREAK.ordinal()] = 2; // «Alle» übersteuert eigene Regeln
            helper.assertTrue(Territory.allowed(b, level, inside, BREAK), "Alle-Regel greift bei eigenen Regeln nicht");
            // Back to 1 so later checks, where b is no longer an ally, are not opened by «All».
            p.perms[BREAK.ordinal()] = 1;
            // Ablauf: Zugang entzogen, beim Tick entfernt und geloggt.
            p.allyExpiry.put(b.getUUID(), System.currentTimeMillis() - 1);
            helper.assertTrue(!Territory.allowed(b, level, inside, REDSTONE), "Abgelaufener Zugang wirkt noch");
            Territory.tick(server);
            helper.assertTrue(!p.allies.contains(b.getUUID())
                    && p.log.stream().anyMatch(e -> e.type.equals("access_expired")), "Ablauf nicht verarbeitet");

            // Der nun Fremde: Abbau wird verweigert und geloggt; wiederholte Verweigerungen
            // ergeben einen Eintrag mit Zähler.
            for (int i = 0; i < 2; i++) {
                // The event is built by hand and passed straight to onBreak; a denial shows as a
                // cancelled event.
                BlockEvent.BreakEvent ev = new BlockEvent.BreakEvent(
                        level, inside, level.getBlockState(inside), b);
                Territory.onBreak(ev);
                helper.assertTrue(ev.isCanceled(), "Fremder darf abbauen");
            }
            // Two denials in a row must merge into one "denied" entry with count 2 and detail
            // "break", not two entries.
            Claims.LogEntry last = p.log.peekLast();
            helper.assertTrue(last != null && last.type.equals("denied") && last.count == 2 && last.detail.equals("break"),
                    "Log fasst nicht zusammen: " + (last == null ? "-" : last.type + "/" + last.count));

            // Feuer-Schutz: aktiv, abschaltbar, nur innerhalb des Gebiets.
            helper.assertTrue(Territory.fireProtected(level, inside), "Feuer-Schutz nicht aktiv");
            p.protectFire = false;
            helper.assertTrue(!Territory.fireProtected(level, inside), "Feuer-Schutz lässt sich nicht abschalten");
            // 64 blocks is four chunks away, outside the single claimed chunk.
            helper.assertTrue(!Territory.fireProtected(level, inside.offset(64, 0, 64)), "Feuer-Schutz außerhalb");
        } finally {
            // Both players are reset even if an assertion throws, so claims and alliances do not
            // carry into other tests.
            Territory.resetPlayer(server, a.getUUID());
            Territory.resetPlayer(server, b.getUUID());
            ServerSettings.territory.enabled = oldOn;
        }
        helper.succeed();
    }

    /**
     * Mehrere Quest-Symbole: leere Symbole werden entfernt, die Symbole überstehen Speichern,
     * Verschieben und Neuverdrahten, wechseln reihum, und alte Quests ohne das Feld laden weiterhin.
     */
    @GameTest(template = "empty")
    public static void questMultipleIcons(GameTestHelper helper) {
        // The empty stack between emerald and gold must be dropped: two alternative icons, three
        // in total with the diamond.
        Quest q = new Quest("mi1", "Multi", "", new ItemStack(Items.DIAMOND), 1.0, 2.0,
                List.of(), List.of(), List.of(), TimeCondition.ALWAYS,
                Map.of(), Map.of(), 1.0,
                List.of(new ItemStack(Items.EMERALD), ItemStack.EMPTY, new ItemStack(Items.GOLD_INGOT)));
        helper.assertTrue(q.altIcons().size() == 2 && q.allIcons().size() == 3, "Leere Symbole nicht entfernt: " + q.altIcons().size());
        // Speichern / Laden — leere Belegungen verschwinden, gefüllte bleiben.
        JsonElement json = Quest.CODEC.encodeStart(JsonOps.INSTANCE, q).getOrThrow();
        Quest back = Quest.CODEC.parse(JsonOps.INSTANCE, json).getOrThrow();
        // allIcons lists the main icon first, so index 1 is the first alternative, the emerald.
        helper.assertTrue(back.allIcons().size() == 3 && back.allIcons().get(1).is(Items.EMERALD), "Symbole gehen beim Speichern verloren");
        // Verschieben und Neuverdrahten übernehmen die Symbole.
        helper.assertTrue(q.withPosition(5.0, 6.0).altIcons().size() == 2 && q.withDependencies(List.of("x")).altIcons().size() == 2,
                "Symbole gehen beim Verschieben verloren");
        // Zyklus: drei aufeinanderfolgende 1,5-Sekunden-Perioden zeigen jedes Symbol.
        HashSet<Item> seen = new HashSet<>();
        long now = System.currentTimeMillis();
        // Index = (now / 1500 + i) % 3; with now / 1500 = 1000 the indices are 1, 2, 0, so three
        // consecutive 1.5-second periods show every icon.
        for (int i = 0; i < 3; i++) seen.add(q.allIcons().get((int) ((now / 1500L + i) % 3)).getItem());
        helper.assertTrue(seen.size() == 3 && q.displayIcon().getItem() != Items.AIR, "Symbol-Wechsel falsch");
        // Altes Format (ohne Feld) lädt als Einzel-Symbol.
        Quest old = Quest.CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString("{\"id\":\"old\",\"title\":\"x\"}")).getOrThrow();
        helper.assertTrue(old.altIcons().isEmpty(), "Altes Quest-Format kaputt");
        helper.succeed();
    }

    /**
     * Belohnungs-Shop: Token-Belohnungen, Codec-Rundlauf von Shop und Guthaben, Käufe mit
     * Gesamt- und Reset-Limit, Reset und nächster Reset. Am Ende wird der Zustand wiederhergestellt.
     */
    @GameTest(template = "empty")
    public static void rewardShop(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        MinecraftServer server = level.getServer();
        ServerPlayer player = FakePlayerFactory.get(level, new GameProfile(UUID.randomUUID(), "velvevo-shop-test"));
        var book = QuestEngine.book();
        var oldShop = book.shop;
        var progress = QuestEngine.progress(player);
        // Tokens are saved and restored in finally; the purchase maps are cleared there.
        long oldTokens = progress.tokens;
        try {
            // Test-Shop: Brot unbegrenzt, Diamant mit Limit pro Reset, Smaragd einmal insgesamt.
            var bread = new Shop.Offer("o_bread", "", ItemStack.EMPTY,
                    List.of(new ItemReward("r1", new ItemStack(Items.BREAD, 3))), 5, 0, 1);
            var diamond = new Shop.Offer("o_dia", "Shiny", ItemStack.EMPTY,
                    List.of(new ItemReward("r2", new ItemStack(Items.DIAMOND))), 10, 1, 2);
            var once = new Shop.Offer("o_once", "", ItemStack.EMPTY,
                    List.of(new ItemReward("r3", new ItemStack(Items.EMERALD))), 1, 2, 1);
            book.shop = new Shop("Voidshards", "minecraft:amethyst_shard", 0xA060FF, 0, List.of(bread, diamond, once));
            // (1) Codec-Rundlauf des ganzen Shops.
            JsonElement enc = Shop.CODEC.encodeStart(JsonOps.INSTANCE, book.shop).getOrThrow();
            Shop back = Shop.CODEC.parse(JsonOps.INSTANCE, enc).getOrThrow();
            helper.assertTrue(back.tokenName().equals("Voidshards") && back.offers().size() == 3
                    && back.offer("o_dia").limit() == 2, "Shop-Codec verliert Daten");
            // (2) Token-Belohnung schreibt gut.
            progress.tokens = 0;
            progress.bought.clear();
            progress.boughtPeriod.clear();
            QuestEngine.giveRewards(player, List.of(new TokenReward("t1", 25L)));
            helper.assertTrue(progress.tokens == 25, "Token-Belohnung nicht gutgeschrieben: " + progress.tokens);
            // (3) Speichern/Laden des Guthabens über PlayerProgress.
            JsonElement enc2 = PlayerProgress.CODEC.encodeStart(JsonOps.INSTANCE, progress).getOrThrow();
            PlayerProgress back2 = PlayerProgress.CODEC.parse(JsonOps.INSTANCE, enc2).getOrThrow();
            helper.assertTrue(back2.tokens == 25, "Token-Guthaben geht beim Speichern verloren");
            // (4) Kaufen: zu wenig Tokens → nichts passiert.
            progress.tokens = 4;
            ShopEngine.buy(player, "o_bread");
            helper.assertTrue(progress.tokens == 4 && progress.bought.isEmpty(), "Kauf ohne genug Tokens");
            // (5) Unbegrenztes Angebot: zwei Käufe, Vorrat + Guthaben stimmen.
            progress.tokens = 40;
            Inventory inv = player.getInventory();
            ShopEngine.buy(player, "o_bread");
            ShopEngine.buy(player, "o_bread");
            // Two bread purchases: 40 - 2 × 5 = 30 tokens and at least 6 bread.
            helper.assertTrue(progress.tokens == 30 && inv.countItem(Items.BREAD) >= 6, "Unbegrenztes Angebot falsch: " + progress.tokens);
            // (6) Reset-Limit 2 greift: dritter Kauf wird abgewiesen.
            for (int i = 0; i < 3; i++) ShopEngine.buy(player, "o_dia");
            helper.assertTrue(progress.tokens == 10 && progress.boughtPeriod.get("o_dia") == 2,
                    "Limit pro Reset falsch: " + progress.tokens);
            // (7) Reset setzt nur die Reset-Zähler zurück, Gesamt bleibt.
            ShopEngine.reset(server);
            helper.assertTrue(progress.boughtPeriod.isEmpty() && progress.bought.get("o_dia") == 2, "Reset löscht falsche Käufe");
            // 10 - 10 = 0: buying works again after the reset.
            ShopEngine.buy(player, "o_dia");
            helper.assertTrue(progress.tokens == 0, "Kauf nach dem Reset nicht möglich");
            // (8) Gesamt-Limit überlebt den Reset; ein unbekanntes Angebot kostet nichts.
            progress.tokens = 10;
            // 10 - 1 = 9; after the reset the total limit of one still blocks the second purchase,
            // so 9 remains.
            ShopEngine.buy(player, "o_once");
            ShopEngine.reset(server);
            ShopEngine.buy(player, "o_once");
            helper.assertTrue(progress.tokens == 9, "Gesamt-Limit lässt zweiten Kauf zu: " + progress.tokens);
            ShopEngine.buy(player, "gibtsnicht");
            helper.assertTrue(progress.tokens == 9, "Unbekanntes Angebot kostet Tokens");
            // (9) Mit Reset-Intervall 24 liegt der nächste Reset in der Zukunft.
            book.shop = book.shop.withToken("Voidshards", "minecraft:amethyst_shard", 0xA060FF, 24);
            // With a reset interval of 24 the next reset must lie after the current time.
            helper.assertTrue(ShopEngine.nextReset(server, book.shop) > System.currentTimeMillis(), "Nächster Reset nicht in der Zukunft");
        } finally {
            book.shop = oldShop;
            progress.tokens = oldTokens;
            progress.bought.clear();
            progress.boughtPeriod.clear();
        }
        helper.succeed();
    }
}
