package dev.velvevo;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import dev.velvevo.client.LootPreview;
import dev.velvevo.client.LootTableModel;
import dev.velvevo.quest.Quest;
import dev.velvevo.quest.QuestEngine;
import dev.velvevo.quest.TimeCondition;
import dev.velvevo.quest.reward.ItemReward;
import dev.velvevo.recipe.BlockRules;
import dev.velvevo.recipe.IdRuleSet;
import dev.velvevo.recipe.LootRules;
import dev.velvevo.recipe.VillagerTrades;
import dev.velvevo.recipe.WorldRules;

import java.util.UUID;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.EnchantmentInstance;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * With prefixing off, the template "empty" is looked up without the class name in front.
 */
@GameTestHolder("velvevo")
@PrefixGameTestTemplate(false)
public final class VelvevoGameTests {

	/**
	 * Loot-Ersetzung: Override echte Items, ungültiges JSON wird abgewiesen, Stage-Lock, Deaktivieren,
	 * Eintrag hinzufügen und entfernen — alles am echten Registry-Loot-Table.
	 */
	@GameTest(template = "empty")
	public static void lootRules(GameTestHelper helper) {
		MinecraftServer server = helper.getLevel().getServer();
		ResourceLocation id = ResourceLocation.withDefaultNamespace("chests/simple_dungeon");
		ResourceKey<LootTable> key = ResourceKey.create(Registries.LOOT_TABLE, id);
		// Snapshot the dungeon table's disabled, locked and override state so the finally block
		// can restore it; lock and disabled flags are cleared up front so the first rolls are not
		// empty.
		boolean wasDisabled = LootRules.disabled.remove(id);
		String oldLock = LootRules.locked.remove(id);
		JsonElement oldOverride = LootRules.overrides.get(id);
		ServerPlayer player = FakePlayerFactory.get(helper.getLevel(),
				new GameProfile(UUID.randomUUID(), "velvevo-loot-test"));
		// Each call builds fresh params and looks the table up again, so overrides, locks and
		// injections set after this point are seen. The chest context needs ORIGIN, and
		// THIS_ENTITY is the fake player whose stages the lock checks.
		java.util.function.Supplier<java.util.List<ItemStack>> roll = () -> {
			LootParams params = new LootParams.Builder(helper.getLevel())
					.withParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.ORIGIN,
							net.minecraft.world.phys.Vec3.ZERO)
					.withParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.THIS_ENTITY,
							player)
					.create(LootContextParamSets.CHEST);
			return server.reloadableRegistries().getLootTable(key).getRandomItems(params);
		};
		try {
			helper.assertTrue(server.getPackRepository().getSelectedIds().contains("velvevo/loot_tables"),
					"Velvevo-Datapack nicht aktiv: " + server.getPackRepository().getSelectedIds());
			// Override mit echten Items ersetzt den Loot
			String error = LootRules.setOverride(server, id, JsonParser.parseString("""
					{"type":"minecraft:chest","pools":[{"rolls":1,"entries":[{"type":"minecraft:item","name":"minecraft:diamond",
					 "functions":[{"function":"minecraft:set_count","count":7}]}]}]}"""));
			// setOverride returns null on success and an error text otherwise.
			helper.assertTrue(error == null, "Override ungültig: " + error);
			java.util.List<ItemStack> loot = roll.get();
			// rolls 1 with set_count 7 must give exactly one stack of 7 diamonds.
			helper.assertTrue(loot.size() == 1 && loot.getFirst().is(Items.DIAMOND) && loot.getFirst().getCount() == 7,
					"Override nicht angewendet: " + loot);
			// ungültiges JSON wird abgewiesen
			helper.assertTrue(LootRules.setOverride(server, id, JsonParser.parseString(
					"{\"pools\":[{\"rolls\":1,\"entries\":[{\"type\":\"nope:x\"}]}]}")) != null,
					"Ungültige Table wurde akzeptiert");
			// Stage-Lock: ohne Stage leer, mit Stage Loot
			LootRules.locked.put(id, "stage:velvevo_loot_test");
			// The lock value names the same stage that setStage grants below. Without it the table
			// yields nothing.
			helper.assertTrue(roll.get().isEmpty(), "Gesperrte Table darf ohne Stage nichts liefern");
			QuestEngine.setStage(player, "velvevo_loot_test", true);
			helper.assertTrue(!roll.get().isEmpty(), "Mit Stage sollte die Table Loot liefern");
			// Stage and lock are cleared before the next step so the disabled check runs on its
			// own.
			QuestEngine.setStage(player, "velvevo_loot_test", false);
			LootRules.locked.remove(id);
			// Deaktiviert: leer
			LootRules.disabled.add(id);
			helper.assertTrue(roll.get().isEmpty(), "Deaktivierte Table darf nichts liefern");
			LootRules.disabled.remove(id);
			// Eintrag hinzufügen und über den Vorschau-Pfad löschen
			String base = LootRules.tableJson(server, id);
			// Adds emerald 2–5 at 25 % as a new last pool. The preview shows the range with an en
			// dash.
			String added = LootPreview.addItem(base, ResourceLocation.withDefaultNamespace("emerald"), 2, 5, 25.0);
			helper.assertTrue(LootRules.setOverride(server, id, JsonParser.parseString(added)) == null,
					"Add item erzeugt ungültige Table");
			java.util.List<LootPreview.Pool> pools = LootPreview.parse(added);
			LootPreview.Line last = pools.getLast().lines().getFirst();
			helper.assertTrue(Math.abs(last.percent() - 25.0) < 0.01 && last.count().equals("2–5"),
					"Vorschau falsch: " + last);
			// The test expects that removing the added pool's only entry also drops that pool, so
			// the pool count falls by one.
			String removed = LootPreview.removeEntry(added, last.pool(), last.path());
			helper.assertTrue(removed != null && LootPreview.parse(removed).size() == pools.size() - 1,
					"Eintrag nicht entfernt");
			// Eingefügte Table wird gewürfelt
			ResourceLocation injId = ResourceLocation.fromNamespaceAndPath("velvevo", "test/injected");
			helper.assertTrue(LootRules.setOverride(server, injId, JsonParser.parseString(
					"""
					{"type":"minecraft:chest","pools":[{"rolls":1,"entries":[{"type":"minecraft:item","name":"minecraft:nether_star"}]}]}"""))
							== null,
					"Inject-Table ungültig");
			// Chance 100 means the injected table is rolled every time the dungeon table is
			// rolled.
			LootRules.setInjections(injId, JsonParser.parseString(
					"[{\"name\":\"Dungeon\",\"chance\":100,\"tables\":[\"" + id + "\"]}]"
			).getAsJsonArray());
			// Inner try clears the injection and the injected table even when an assertion throws,
			// so no nether star leaks into later rolls.
			try {
				helper.assertTrue(roll.get().stream().anyMatch(s -> s.is(Items.NETHER_STAR)),
						"Eingefügte Table wurde nicht gewürfelt");
				// 0 % Chance: Table wird nicht gewürfelt
				LootRules.setInjections(injId, JsonParser.parseString(
						"[{\"name\":\"Dungeon\",\"chance\":0,\"tables\":[\"" + id + "\"]}]"
				).getAsJsonArray());
				helper.assertTrue(roll.get().stream().noneMatch(s -> s.is(Items.NETHER_STAR)),
						"0 % Chance wurde trotzdem gewürfelt");
			} finally {
				LootRules.setInjections(injId, null);
				LootRules.removeOverride(injId);
			}
			// Editor-Round-trip auf echten Vanilla-Tables: muss gültig bleiben
			// und keinen einzigen Eintrag verlieren
			for (String t : java.util.List.of("chests/end_city_treasure", "chests/village/village_weaponsmith",
					"entities/zombie", "gameplay/fishing/fish", "chests/ancient_city", "blocks/oak_leaves")) {
				ResourceLocation tid = ResourceLocation.withDefaultNamespace(t);
				String original = LootRules.tableJson(server, tid);
				LootTableModel m = LootTableModel.parse(original);
				String round = m.toJson();
				// The dungeon id only serves to validate each round-tripped JSON. Each pass
				// overwrites the last, and the finally block restores it.
				helper.assertTrue(LootRules.setOverride(server, id, JsonParser.parseString(round)) == null,
						"Editor macht " + t + " ungültig");
				// Entries are counted across all pools, so a round trip that merges or splits
				// pools still passes if no entry is lost.
				int before = LootPreview.parse(original).stream().mapToInt(pp -> pp.lines().size()).sum();
				int after = LootPreview.parse(round).stream().mapToInt(pp -> pp.lines().size()).sum();
				helper.assertTrue(before == after, t + ": Einträge verloren (" + before + " → " + after + ")");
			}
			// Neue Table vom Editor gebaut, mit Bereichen, funktioniert
			LootTableModel fresh = LootTableModel.empty();
			LootTableModel.Entry entry = LootTableModel.Entry.item(new ItemStack(Items.GOLD_INGOT));
			entry.min = "2";
			entry.max = "6";
			entry.weight = "3";
			fresh.pools.getFirst().entries.add(entry);
			// One entry of weight 3 alone in its pool gets 3/3 = 100 %. With a 50 % pool chance,
			// the preview should show 50 %.
			fresh.pools.getFirst().chance = "50";
			String built = fresh.toJson();
			helper.assertTrue(LootRules.setOverride(server, id, JsonParser.parseString(built)) == null,
					"Neue Table ungültig: " + built);
			LootPreview.Line line = LootPreview.parse(built).getFirst().lines().getFirst();
			helper.assertTrue(line.count().equals("2–6") && Math.abs(line.percent() - 50.0) < 0.01,
					"Neue Table falsch: " + line);
			// Vanilla-Table bleibt über tableJson als JSON lesbar
			String json = LootRules.tableJson(server,
					ResourceLocation.withDefaultNamespace("chests/end_city_treasure"));
			helper.assertTrue(json != null && json.contains("pools"), "Vanilla-Table konnte nicht als JSON gelesen werden");
			JsonArray preview = JsonParser.parseString(json).getAsJsonObject().getAsJsonArray("pools");
			helper.assertTrue(!preview.isEmpty(), "Keine Pools im JSON");
		} finally {
			// Restore in reverse: drop the test override, then reapply the earlier one. Re-add the
			// lock and disabled flag only if they existed before.
			LootRules.removeOverride(id);
			if (oldOverride != null) {
				LootRules.setOverride(server, id, oldOverride);
			}
			LootRules.locked.remove(id);
			if (oldLock != null) {
				LootRules.locked.put(id, oldLock);
			}
			if (wasDisabled) {
				LootRules.disabled.add(id);
			}
		}
		helper.succeed();
	}

	/**
	 * Mob-Sperre, Enchantment-Sperre, Trade-Ersetzung, benutzbare Blöcke und Belohnungs-Optionen —
	 * am echten Spawn-Event, echten Loot-Stacks und dem echten Trade-Event.
	 */
	@GameTest(template = "empty")
	public static void worldRules(GameTestHelper helper) {
		ServerLevel level = helper.getLevel();
		// Mob-Sperre
		IdRuleSet mobs = IdRuleSet.MOBS;
		ResourceLocation zombieId = ResourceLocation.withDefaultNamespace("zombie");
		// Zombie is removed again only if it was not disabled before the test.
		boolean wasDisabled = mobs.disabled.contains(zombieId);
		mobs.disabled.add(zombieId);
		try {
			net.minecraft.world.entity.monster.Zombie zombie =
					net.minecraft.world.entity.EntityType.ZOMBIE.create(level);
			// The handler is called with a hand-built event at 0, 64, 0 rather than through a real
			// spawn.
			net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent event =
					new net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent(zombie, level,
							0, 64, 0, level.getCurrentDifficultyAt(net.minecraft.core.BlockPos.ZERO),
							net.minecraft.world.entity.MobSpawnType.NATURAL, null, null);
			WorldRules.onFinalizeSpawn(event);
			helper.assertTrue(event.isSpawnCancelled(), "Deaktivierter Mob ist trotzdem gespawnt");
		} finally {
			if (!wasDisabled) {
				mobs.disabled.remove(zombieId);
			}
		}
		// Enchantment-Sperre: gesperrte Bücher werden zu leeren Büchern, Schärfe unwirksam
		IdRuleSet ench = IdRuleSet.ENCHANTMENTS;
		ResourceLocation sharp = ResourceLocation.withDefaultNamespace("sharpness");
		boolean sharpWas = ench.disabled.contains(sharp);
		ench.disabled.add(sharp);
		try {
			net.minecraft.core.Holder.Reference<net.minecraft.world.item.enchantment.Enchantment> holder =
					level.registryAccess().registryOrThrow(Registries.ENCHANTMENT).getHolderOrThrow(Enchantments.SHARPNESS);
			ItemStack book = net.minecraft.world.item.EnchantedBookItem.createForEnchantment(
					new EnchantmentInstance(holder, 3));
			var loot = new it.unimi.dsi.fastutil.objects.ObjectArrayList<ItemStack>();
			loot.add(book);
			WorldRules.stripLoot(loot, null);
			// A book carrying only a disabled enchantment should turn into a plain book.
			helper.assertTrue(loot.getFirst().is(Items.BOOK), "Deaktivierte Verzauberung nicht aus dem Loot entfernt: " + loot.getFirst());
			ItemStack sword = new ItemStack(Items.DIAMOND_SWORD);
			sword.enchant(holder, 5);
			// Enchanting with a disabled enchantment should leave its level at 0.
			helper.assertTrue(sword.getEnchantmentLevel(holder) == 0, "Deaktivierte Verzauberung wirkt noch");
		} finally {
			if (!sharpWas) {
				ench.disabled.remove(sharp);
			}
		}
		// Verzauberungstisch-Menü lässt sich für einen Fake-Spieler erzeugen
		net.neoforged.neoforge.common.util.FakePlayer fake = FakePlayerFactory.get(level,
				new GameProfile(UUID.randomUUID(), "velvevo-ench-test"));
		// Only checks that the menu can be built for a fake player without throwing.
		new net.minecraft.world.inventory.EnchantmentMenu(0, fake.getInventory(),
				net.minecraft.world.inventory.ContainerLevelAccess.create(level, net.minecraft.core.BlockPos.ZERO));

		// Dorf-Handel: ersetzt (replace) den Beruf komplett
		ResourceLocation farmer = ResourceLocation.withDefaultNamespace("farmer");
		// May be null. set() in the finally block puts back whatever was there, null included.
		JsonObject old = VillagerTrades.config.get(farmer);
		try {
			JsonObject cfg = com.google.gson.JsonParser.parseString("""
					{"replace":true,"trades":[{"level":2,"buy":{"id":"minecraft:dirt","count":5},
					 "sell":{"id":"minecraft:diamond","count":1},"max_uses":3,"xp":1}]}""").getAsJsonObject();
			VillagerTrades.set(farmer, cfg);
			it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap<java.util.List<net.minecraft.world.entity.npc.VillagerTrades.ItemListing>> map =
					new it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap<>();
			// Vanilla farmer trades for levels 1–5 go into mutable copies, because the handler
			// edits the map in place.
			for (int i = 1; i <= 5; i++) {
				map.put(i, new java.util.ArrayList<>(java.util.List.of(net.minecraft.world.entity.npc.VillagerTrades.TRADES.get(
						net.minecraft.world.entity.npc.VillagerProfession.FARMER).get(i))));
			}
			VillagerTrades.onVillagerTrades(new net.neoforged.neoforge.event.village.VillagerTradesEvent(map,
					net.minecraft.world.entity.npc.VillagerProfession.FARMER, level.registryAccess()));
			// replace:true empties every level, so level 1 is empty and level 2 holds only the one
			// configured trade.
			helper.assertTrue(map.get(1).isEmpty() && map.get(2).size() == 1, "Trades nicht ersetzt: " + map);
			MerchantOffer offer = map.get(2).getFirst()
					.getOffer(new net.minecraft.world.entity.npc.Villager(
							net.minecraft.world.entity.EntityType.VILLAGER, level), level.random);
			helper.assertTrue(offer != null && offer.getResult().is(Items.DIAMOND)
					&& offer.getCostA().getCount() == 5, "Eigener Trade falsch");
		} finally {
			VillagerTrades.set(farmer, old);
		}
		// Interaktions-Sperre: welche Blöcke als benutzbar gelten
		helper.assertTrue(!BlockRules.isInteractive(net.minecraft.world.level.block.Blocks.OAK_FENCE),
				"Zaun gilt als benutzbar");
		helper.assertTrue(BlockRules.isInteractive(net.minecraft.world.level.block.Blocks.FURNACE),
				"Ofen gilt nicht als benutzbar");
		helper.assertTrue(BlockRules.isInteractive(net.minecraft.world.level.block.Blocks.OAK_DOOR),
				"Tür gilt nicht als benutzbar");
		// Belohnungs-Auswahl: Optionen überleben den Codec-Roundtrip
		ItemReward r1 = new ItemReward("r1", new ItemStack(Items.DIAMOND));
		ItemReward r2 = new ItemReward("r2", new ItemStack(Items.NETHERITE_INGOT));
		Quest quest = new Quest("choice01", "Choice", "", ItemStack.EMPTY, 0, 0, java.util.List.of(),
				java.util.List.of(), java.util.List.of(r1, r2), TimeCondition.ALWAYS,
				java.util.Map.of("r1", 1, "r2", 2));
		// Registry-aware JSON ops, since the quest's item stacks are encoded through registries.
		net.minecraft.resources.RegistryOps<com.google.gson.JsonElement> ops =
				level.registryAccess().createSerializationContext(com.mojang.serialization.JsonOps.INSTANCE);
		Quest back = Quest.CODEC.parse(ops, Quest.CODEC.encodeStart(ops, quest).getOrThrow()).getOrThrow();
		// After encode and decode, options stay [1, 2] and r2 still maps to option 2.
		helper.assertTrue(back.hasChoice() && back.options().equals(java.util.List.of(1, 2)) && back.optionOf(r2) == 2,
				"Belohnungs-Optionen verloren");

		helper.succeed();
	}

}
