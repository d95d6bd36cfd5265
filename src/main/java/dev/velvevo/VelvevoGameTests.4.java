package dev.velvevo;

import com.google.gson.JsonElement;
import com.mojang.authlib.GameProfile;
import com.mojang.serialization.JsonOps;
import dev.velvevo.content.ContentDefs;
import dev.velvevo.content.CustomContent;
import dev.velvevo.npc.NpcEngine;
import dev.velvevo.npc.NpcEntity;
import dev.velvevo.npc.NpcJobs;
import dev.velvevo.progress.PlayerProgress;
import dev.velvevo.quest.QuestBook;
import dev.velvevo.quest.QuestEngine;
import dev.velvevo.quest.npc.NpcDef;
import dev.velvevo.quest.reward.StageReward;
import dev.velvevo.quest.task.CheckmarkTask;
import dev.velvevo.quest.task.ItemTask;
import dev.velvevo.quest.task.MineTask;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootTable;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

import org.jetbrains.annotations.Nullable;

/**
 * Registers these game tests under the "velvevo" namespace. Template names are used unprefixed, so
 * "empty" names the structure directly.
 */
@GameTestHolder("velvevo")
@PrefixGameTestTemplate(false)
public final class VelvevoGameTests {

    /** Auftrags-Ablauf: anbieten, annehmen, Fortschritt, Abgabe, Belohnung, Wartezeit, Zeitlimit. */
    @GameTest(template = "empty", timeoutTicks = 200)
    public static void npcJobs(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        QuestBook book = QuestEngine.book();
        ItemTask bring = new ItemTask("jt_bring", new ItemStack(Items.DIRT), 4L, true);
        MineTask mine = new MineTask("jt_mine", "minecraft:stone", 2L);
        NpcDef.Job job = new NpcDef.Job("job1", "Dirt", "Bring dirt", "Thanks",
                List.of(bring, mine), 0, List.of(new StageReward("jr1", "velvevo_job_reward")), 0, 10, true, List.of());
        NpcDef def = new NpcDef("npcjob1", "Worker", ResourceLocation.withDefaultNamespace("villager"),
                true, true, List.of(), List.of(
                        new NpcDef.Node("p1", "Hi", List.of())),
                NpcDef.Behavior.DEFAULT, NpcDef.Spawn.DEFAULT, List.of(job), 600);
        // Auftrag mit kurzem Zeitlimit
        NpcDef.Job quick = new NpcDef.Job("job2", "Quick", "", "", List.of(new CheckmarkTask("jt_c")), 0,
                List.of(), 1, 10, true, List.of());
        NpcDef def2 = new NpcDef("npcjob2", "Hurry", ResourceLocation.withDefaultNamespace("villager"),
                true, true, List.of(), List.of(), NpcDef.Behavior.DEFAULT, NpcDef.Spawn.DEFAULT, List.of(quick), 0);
        book.npcs.add(def);
        book.npcs.add(def2);

        ServerPlayer player = FakePlayerFactory.get(level, new GameProfile(UUID.randomUUID(), "velvevo-job-test"));
        BlockPos pos = helper.absolutePos(BlockPos.ZERO);
        player.moveTo(pos.getX() + 1.5, pos.getY(), pos.getZ() + 0.5, 0f, 0f);
        NpcEntity npc = NpcEngine.spawn(level, pos, 0f, "npcjob1", false);
        NpcEntity npc2 = NpcEngine.spawn(level, pos.east(2), 0f, "npcjob2", false);
        var progress = QuestEngine.progress(player);

        // Any assertion failure before the delayed check cleans up here and is rethrown. On
        // success, cleanup waits for the delayed check, because npc2 and def2 must still exist
        // when the time limit runs out.
        try {
            // Interaktion bietet den Auftrag an, annehmen gehört zur Auftragslogik
            NpcJobs.open(player, npc, def);
            var offer = progress.jobs.get("npcjob1");
            helper.assertTrue(offer != null && !offer.accepted() && offer.job().equals("job1"), "Auftrag nicht angeboten");
            // Vor dem Annehmen zählt nichts
            QuestEngine.onMine(player, Blocks.STONE.defaultBlockState());
            helper.assertTrue(progress.taskProgress(PlayerProgress.jobKey("npcjob1"), "jt_mine") == 0,
                    "Fortschritt vor dem Annehmen gezählt");
            // Annehmen
            NpcJobs.action(player, npc.getId(), 0);
            helper.assertTrue(NpcJobs.hasActive(player, "npcjob1"), "Auftrag nicht angenommen");

            // Abbauen zählt für die Aufgabe des Auftrags
            QuestEngine.onMine(player, Blocks.STONE.defaultBlockState());
            QuestEngine.onMine(player, Blocks.STONE.defaultBlockState());
            helper.assertTrue(progress.taskProgress(PlayerProgress.jobKey("npcjob1"), "jt_mine") == 2,
                    "Abbau-Aufgabe des Auftrags zählt nicht");

            // Abgabe scheitert ohne die Items
            NpcJobs.action(player, npc.getId(), 2);
            helper.assertTrue(NpcJobs.hasActive(player, "npcjob1") && !progress.stages.contains("velvevo_job_reward"),
                    "Abgabe ohne Items angenommen");
            // Mit 5 Dirt: abgegeben werden nur 4
            player.getInventory().add(new ItemStack(Items.DIRT, 5));
            NpcJobs.action(player, npc.getId(), 2);
            helper.assertTrue(progress.stages.contains("velvevo_job_reward"), "Belohnung nicht gegeben");
            helper.assertTrue(!progress.jobs.containsKey("npcjob1"), "Auftrag nach Abgabe noch offen");
            helper.assertTrue(player.getInventory().countItem(Items.DIRT) == 1, "Abzugebende Items nicht genommen");
            // Wartezeit: ein neuer Auftrag bleibt gesperrt
            helper.assertTrue(progress.jobCooldowns.getOrDefault("npcjob1", 0L) > NpcJobs.now(player),
                    "Wartezeit nicht gesetzt");
            NpcJobs.open(player, npc, def);
            helper.assertTrue(!progress.jobs.containsKey("npcjob1"), "Neuer Auftrag trotz Wartezeit");

            // Zufällige Aufgaben-Auswahl: genau N von M
            NpcDef.Job four = new NpcDef.Job("j4", "Four", "", "",
                    List.of(new CheckmarkTask("a"), new CheckmarkTask("b"), new CheckmarkTask("c"), new CheckmarkTask("d")),
                    2, List.of(), 0, 10, true, List.of());
            // The job has four tasks with a pick count of 2, so exactly two must be drawn.
            helper.assertTrue(NpcJobs.pickTasks(four, level.getRandom()).size() == 2, "Zufällige Aufgaben-Auswahl falsch");
            // Rotation: der zuletzt erledigte Auftrag wird nicht direkt wiederholt
            NpcDef two = new NpcDef("npcjob3", "Two", def.model(), true, true,
                    List.of(), List.of(), NpcDef.Behavior.DEFAULT, NpcDef.Spawn.DEFAULT, List.of(job, four), 0);
            // Marks job1 as the last finished job. Roll must then always return j4. Twenty rolls
            // make a lucky pass on a broken rotation unlikely.
            progress.lastJobs.put("npcjob3", "job1");
            for (int i = 0; i < 20; i++) {
                NpcDef.Job rolled = NpcJobs.roll(player, two, progress, level.getRandom());
                helper.assertTrue(rolled != null && rolled.id().equals("j4"), "Letzter Auftrag wurde direkt wiederholt");
            }

            // Zeitlimit: annehmen, warten, laeuft ab
            NpcJobs.open(player, npc2, def2);
            NpcJobs.action(player, npc2.getId(), 0);
            helper.assertTrue(NpcJobs.hasActive(player, "npcjob2"), "Zeit-Auftrag nicht angenommen");
        } catch (RuntimeException e) {
            cleanupJobs(book, def, def2, npc, npc2, player);
            throw e;
        }
        // 60 ticks must stay below the 200-tick timeout. It must also be long enough for the quick
        // job's time limit to pass. Only quick's value 1 after the rewards (job has 0) makes it
        // expire.
        helper.runAfterDelay(60, () -> {
            try {
                NpcJobs.checkTime(player);
                helper.assertTrue(!progress.jobs.containsKey("npcjob2"), "Abgelaufener Auftrag nicht beendet");
            } finally {
                // Runs even when the assertion throws, so a failed run does not leave test NPCs or
                // definitions in the shared quest book.
                cleanupJobs(book, def, def2, npc, npc2, player);
            }
            // Reached only if the assertion passed. Calling it after cleanup keeps the world tidy
            // before the test counts as done.
            helper.succeed();
        });
    }

    /**
     * Both entities may be null. Removing the definitions and clearing the reward stage keeps
     * later runs from seeing this test's state.
     */
    private static void cleanupJobs(QuestBook book, NpcDef a, NpcDef b, @Nullable Entity n1,
                                     @Nullable Entity n2, ServerPlayer player) {
        book.npcs.remove(a);
        book.npcs.remove(b);
        if (n1 != null) n1.discard();
        if (n2 != null) n2.discard();
        QuestEngine.setStage(player, "velvevo_job_reward", false);
    }

    /** Aussehen: Ausrüstung, Baby, Leuchten, Namensfarbe, Speichern, Hitbox und Drops. */
    @GameTest(template = "empty")
    public static void npcLooks(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        QuestBook book = QuestEngine.book();

        NpcDef.Looks looks = new NpcDef.Looks(
                Map.of("mainhand", new ItemStack(Items.DIAMOND_SWORD),
                        "head", new ItemStack(Items.GOLDEN_HELMET)), true, true, 0xFF5555);
        NpcDef def = new NpcDef("npclooks", "Knight", ResourceLocation.withDefaultNamespace("zombie"),
                true, true, List.of(), List.of(), NpcDef.Behavior.DEFAULT, NpcDef.Spawn.DEFAULT, List.of(), 0, looks);
        book.npcs.add(def);
        NpcEntity npc = NpcEngine.spawn(level, helper.absolutePos(BlockPos.ZERO), 0f, "npclooks", false);
        try {
            helper.assertTrue(npc.getMainHandItem().is(Items.DIAMOND_SWORD), "Item in der Hand fehlt");
            helper.assertTrue(npc.getItemBySlot(EquipmentSlot.HEAD).is(Items.GOLDEN_HELMET), "Helm fehlt");
            helper.assertTrue(npc.isBaby(), "Baby nicht übernommen");
            // A baby zombie has half the adult height: 1.95 × 0.5 = 0.975. The tolerance absorbs
            // float rounding.
            helper.assertTrue(Math.abs(npc.getBbHeight() - 0.975f) < 0.01f, "Baby-Hitbox falsch: " + npc.getBbHeight());
            helper.assertTrue(npc.hasGlowingTag(), "Leuchten nicht übernommen");
            TextColor color = npc.getCustomName().getStyle().getColor();
            helper.assertTrue(color != null && color.getValue() == 0xFF5555, "Namensfarbe nicht übernommen");

            // Datenmodell hält das Aussehen fest, auch über Speichern/Laden
            RegistryOps<JsonElement> ops = level.registryAccess().createSerializationContext(JsonOps.INSTANCE);
            // Item stacks in the looks need registry-aware ops, so the round trip runs through the
            // level's serialization context rather than plain JsonOps.
            NpcDef back = NpcDef.CODEC.parse(ops, NpcDef.CODEC.encodeStart(ops, def).getOrThrow()).getOrThrow();
            helper.assertTrue(back.looks().equals(looks), "Aussehen geht beim Speichern verloren");

            // Spieler-Modell: normale Spieler-Hitbox
            NpcDef player = new NpcDef("npclooks2", "Steve", NpcDef.PLAYER_MODEL, true, true, List.of(), List.of());
            book.npcs.add(player);
            NpcEntity steve = NpcEngine.spawn(level, helper.absolutePos(BlockPos.ZERO).east(2), 0f, "npclooks2", false);
            // The player model must use the standard 1.8-block player height, not the height of
            // its base entity type.
            helper.assertTrue(Math.abs(steve.getBbHeight() - 1.8f) < 0.01f,
                    "Spieler-Modell hat falsche Hitbox: " + steve.getBbHeight());
            steve.discard();
            book.npcs.remove(player);

            // Ausrüstung fällt beim Tod nicht auf den Boden
            npc.kill();
            // Searches 3 blocks around the dead NPC, where dropped equipment would land.
            List<ItemEntity> drops = level.getEntitiesOfClass(
                    ItemEntity.class, npc.getBoundingBox().inflate(3));
            helper.assertTrue(drops.stream().noneMatch(i -> i.getItem().is(Items.DIAMOND_SWORD)
                    || i.getItem().is(Items.GOLDEN_HELMET)), "NPC hat Ausrüstung fallen gelassen");
        } finally {
            book.npcs.remove(def);
            npc.discard();
        }
        helper.succeed();
    }

    /** Eigene Items und Blöcke: registriert, Eigenschaften, Name, Modell, Drop und Speichern. */
    @GameTest(template = "empty")
    public static void customContent(GameTestHelper helper) {
        // Every defined item and block is checked against its definition, so an empty definition
        // set passes trivially.
        ContentDefs defs = CustomContent.startup();
        for (ContentDefs.ItemDef d : defs.items()) {
            Item item = BuiltInRegistries.ITEM.get(CustomContent.rl(d.id()));
            helper.assertTrue(item != Items.AIR && CustomContent.isRegistered(d.id()),
                    "Eigenes Item nicht registriert: " + d.id());
            ItemStack stack = new ItemStack(item);
            boolean gear = ContentDefs.isTool(d.type()) || ContentDefs.isArmor(d.type());
            // Tools and armor must stack to 1 and take damage. All other items use the stack size
            // from the definition.
            helper.assertTrue(gear ? stack.getMaxStackSize() == 1 && stack.isDamageableItem()
                    : stack.getMaxStackSize() == d.maxStack(), "Stack-Größe falsch: " + d.id());
            if (ContentDefs.isTool(d.type())) {
                helper.assertTrue(stack.getMaxDamage() == d.tool().durability(),
                        "Haltbarkeit falsch: " + d.id());
                if ("sword".equals(d.type()))
                    helper.assertTrue(item instanceof SwordItem, "Kein Schwert: " + d.id());
                if ("pickaxe".equals(d.type()))
                    helper.assertTrue(stack.isCorrectToolForDrops(Blocks.STONE.defaultBlockState()),
                            "Spitzhacke baut keinen Stein ab");
            }
            if (ContentDefs.isArmor(d.type()))
                helper.assertTrue(item instanceof ArmorItem ai && ai.getDefense() == d.armor().defense(),
                        "Rüstung falsch: " + d.id());
            helper.assertTrue(stack.getHoverName().getString().equals(d.name()),
                    "Name falsch: " + stack.getHoverName().getString());
            // An item is food exactly when its food value is above 0. A value of 0 or less means
            // no food component.
            helper.assertTrue((d.food() > 0) == (stack.get(DataComponents.FOOD) != null),
                    "Essen falsch: " + d.id());
            // Item-Modell muss im Resource-Pack liegen
            helper.assertTrue(Files.exists(CustomContent.resourcePackDir()
                    .resolve("assets/velvevo/models/item/" + d.id() + ".json")),
                    "Item-Modell fehlt");
        }
        for (ContentDefs.BlockDef d : defs.blocks()) {
            Block block = BuiltInRegistries.BLOCK.get(CustomContent.rl(d.id()));
            helper.assertTrue(block != Blocks.AIR, "Eigener Block nicht registriert: " + d.id());
            helper.assertTrue(!"slab".equals(d.shape()) || block instanceof SlabBlock,
                    "Keine Stufe: " + d.id());
            helper.assertTrue(!"stairs".equals(d.shape()) || block instanceof StairBlock,
                    "Keine Treppe: " + d.id());
            helper.assertTrue(!"pillar".equals(d.shape()) || block instanceof RotatedPillarBlock,
                    "Keine Säule: " + d.id());
            helper.assertTrue(block.asItem() != Items.AIR, "Block-Item fehlt: " + d.id());
            BlockState state = block.defaultBlockState();
            helper.assertTrue(state.getLightEmission() == d.light(), "Licht falsch: " + d.id());
            // Hardness is a float, so it is compared within 0.001 rather than exactly.
            helper.assertTrue(Math.abs(state.getDestroySpeed(helper.getLevel(), BlockPos.ZERO) - d.hardness()) < 0.001f,
                    "Härte falsch: " + d.id());
            if ("pickaxe".equals(d.tool()))
                helper.assertTrue(state.is(BlockTags.MINEABLE_WITH_PICKAXE),
                        "Werkzeug-Tag fehlt: " + d.id());
            LootTable loot = helper.getLevel().getServer()
                    .reloadableRegistries().getLootTable(block.getLootTable());
            // LootTable.EMPTY is what comes back when no table exists for the block, so anything
            // else means its drop was generated.
            helper.assertTrue(loot != LootTable.EMPTY,
                    "Drop (Loot-Table) fehlt: " + d.id());
            // The same relative spot is reused for every block. Each placement overwrites the
            // previous one.
            helper.setBlock(new BlockPos(1, 1, 1), block); // lässt sich in die Welt setzen
            helper.assertBlockPresent(block, new BlockPos(1, 1, 1));
        }
        // Eigene Inhalte überstehen Speichern/Laden
        var ops = JsonOps.INSTANCE;
        // Content definitions hold no registry-bound data here, so plain JsonOps is enough for the
        // round trip.
        ContentDefs back = ContentDefs.CODEC.parse(ops, ContentDefs.CODEC.encodeStart(ops, defs).getOrThrow()).getOrThrow();
        helper.assertTrue(back.equals(defs), "Eigene Inhalte gehen beim Speichern verloren");
        // Ids are lowercased, spaces become underscores, and other characters are dropped. For
        // example, "Ruby Ore!" becomes "ruby_ore".
        helper.assertTrue(ContentDefs.idFrom("Ruby Ore!").equals("ruby_ore"), "Id aus Name falsch");
        // Atlas-Eintrag für eigene Texturen im Resource-Pack
        helper.assertTrue(Files.exists(CustomContent.resourcePackDir()
                .resolve("assets/minecraft/atlases/blocks.json")), "Atlas-Eintrag für eigene Texturen fehlt");
        helper.succeed();
    }

}
