/*
 * Turns quest tasks, rewards, item conditions and time gates into display Components and icon
 * ItemStacks for the client's screens. The task and reward entry points dispatch with
 * pattern-matching switches on the concrete type. They then delegate to small name and icon
 * helpers, which resolve ids through the built-in registries, the client level's registry access,
 * the client connection's advancements, and the quest book held in ClientQuestData.book. Most
 * helpers fall back to the raw id, a prettified path or a fixed vanilla item when a lookup fails.
 * Several icon helpers index a list by wall-clock time, so icons cycle across frames without any
 * stored state. All members are static and the class holds no fields; shop settings are read from
 * the book on every call.
 */
package dev.velvevo.client;

import dev.velvevo.client.screen.SoundPickerScreen;
import dev.velvevo.client.screen.Ui;
import dev.velvevo.energy.EnergyFormat;
import dev.velvevo.port.PortFormat;
import dev.velvevo.quest.TimeCondition;
import dev.velvevo.quest.TimeContext;
import dev.velvevo.quest.reward.ChemicalReward;
import dev.velvevo.quest.reward.CobblemonReward;
import dev.velvevo.quest.reward.CommandReward;
import dev.velvevo.quest.reward.CraftLimitReward;
import dev.velvevo.quest.reward.EffectReward;
import dev.velvevo.quest.reward.EnergyReward;
import dev.velvevo.quest.reward.EventReward;
import dev.velvevo.quest.reward.FluidReward;
import dev.velvevo.quest.reward.ItemReward;
import dev.velvevo.quest.reward.Reward;
import dev.velvevo.quest.reward.StageReward;
import dev.velvevo.quest.reward.StressReward;
import dev.velvevo.quest.reward.TerritoryReward;
import dev.velvevo.quest.reward.TokenReward;
import dev.velvevo.quest.reward.TreasureReward;
import dev.velvevo.quest.reward.XpReward;
import dev.velvevo.quest.task.AdvancementTask;
import dev.velvevo.quest.task.BiomeTask;
import dev.velvevo.quest.task.CheckmarkTask;
import dev.velvevo.quest.task.ChemicalTask;
import dev.velvevo.quest.task.CraftTask;
import dev.velvevo.quest.task.DayTimeTask;
import dev.velvevo.quest.task.DimensionTask;
import dev.velvevo.quest.task.EffectTask;
import dev.velvevo.quest.task.EnergyTask;
import dev.velvevo.quest.task.FluidTask;
import dev.velvevo.quest.task.GameDayTask;
import dev.velvevo.quest.task.ItemConditions;
import dev.velvevo.quest.task.ItemTask;
import dev.velvevo.quest.task.KillTask;
import dev.velvevo.quest.task.MineTask;
import dev.velvevo.quest.task.PlaceTask;
import dev.velvevo.quest.task.PokemonTask;
import dev.velvevo.quest.task.ScanTask;
import dev.velvevo.quest.task.SoundTask;
import dev.velvevo.quest.task.StageTask;
import dev.velvevo.quest.task.StressTask;
import dev.velvevo.quest.task.StructureTask;
import dev.velvevo.quest.task.TalkTask;
import dev.velvevo.quest.task.Task;
import dev.velvevo.quest.task.TravelTask;
import dev.velvevo.quest.task.UseItemTask;
import dev.velvevo.quest.task.XpLevelTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import net.minecraft.advancements.DisplayInfo;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.item.enchantment.Enchantment;

import org.jetbrains.annotations.Nullable;

/// Client-side text and icons for quest tasks and rewards.
public final class ClientText {
	/**
	 * Private so the class cannot be instantiated; every member is static.
	 */
	private ClientText() {}

	/* ---- Tasks ---- */

	public static Component task(Task task) {
		// The switch has no default, so it compiles only while it covers every permitted Task
		// subtype; a new task type needs a case here and in taskIcon.
		return switch (task) {
			// The consume flag picks the submit wording over the have-in-inventory wording;
			// conditions(t.conditions()) may be null, in which case withConditions returns the
			// base text unchanged.
			case ItemTask t -> withConditions(Component.translatable(t.consume() ? "velvevo.task.item_submit" : "velvevo.task.item",
					t.count(), itemOrTag(t.item(), t.tag())), conditions(t.conditions()));
			case KillTask t -> Component.translatable("velvevo.task.kill", t.count(), entityName(t.entity()));
			case AdvancementTask t -> Component.translatable("velvevo.task.advancement", advancementName(t.advancement()));
			case DimensionTask t -> Component.translatable("velvevo.task.dimension", pretty(t.dimension()));
			case CheckmarkTask t -> Component.translatable("velvevo.task.checkmark");
			case StructureTask t -> Component.translatable("velvevo.task.structure", structureName(t.structure()));
			case BiomeTask t -> Component.translatable("velvevo.task.biome", biomeName(t.biome()));
			case XpLevelTask t -> Component.translatable("velvevo.task.xp_level", t.level());
			case StageTask t -> Component.translatable("velvevo.task.stage", t.stage());
			case TalkTask t -> {
				// An NPC id missing from the client's quest book is shown raw instead of by its
				// name.
				var npc = ClientQuestData.book.npc(t.npc());
				yield Component.translatable("velvevo.task.talk", npc == null ? t.npc() : npc.name());
			}
			case CraftTask t -> Component.translatable("velvevo.task.craft", t.count(), itemOrTag(t.item(), t.tag()));
			case SoundTask t -> Component.translatable("velvevo.task.sound", t.count(), SoundPickerScreen.label(t.sound()));
			// The anyBlock flag only switches the translation key; blocksText is still passed as
			// an argument and yields the any-block label when the list is empty.
			case MineTask t -> Component.translatable(t.anyBlock() ? "velvevo.task.mine_any" : "velvevo.task.mine", t.count(), blocksText(t.blocks()));
			case PlaceTask t -> Component.translatable(t.anyBlock() ? "velvevo.task.place_any" : "velvevo.task.place", t.count(), blocksText(t.blocks()));
			case GameDayTask t -> Component.translatable(t.playtime() ? "velvevo.task.play_day" : "velvevo.task.world_day", t.day());
			// Each Pokemon action needs its own "velvevo.task.pokemon.<action>" translation key.
			case PokemonTask t -> Component.translatable("velvevo.task.pokemon." + t.action(), t.count(), pokemonTarget(t));
			// Rate mode passes the plain number and the window in seconds; total mode passes the
			// amount already formatted as FE. In both modes, consume picks the key for drained
			// energy over energy passing through.
			case EnergyTask t -> t.rate()
					? Component.translatable(t.consume() ? "velvevo.task.energy_rate" : "velvevo.task.energy_rate_pass",
							EnergyFormat.number(t.amount()), t.seconds())
					: Component.translatable(t.consume() ? "velvevo.task.energy_total" : "velvevo.task.energy_total_pass",
							EnergyFormat.fe(t.amount()));
			case DayTimeTask t -> Component.translatable("velvevo.task.day_time",
					DayTimeTask.clock(t.from()), DayTimeTask.clock(t.to()));
			// Each travel mode needs its own "velvevo.task.travel.<mode>" translation key.
			case TravelTask t -> Component.translatable("velvevo.task.travel." + t.mode(), t.distance());
			case UseItemTask t -> Component.translatable("velvevo.task.use_item", t.count(), itemOrTag(t.item(), t.tag()));
			case ScanTask t -> Component.translatable(t.natural() ? "velvevo.task.scan" : "velvevo.task.scan_any",
					t.count(), scanTarget(t));
			// A duration of one second or less means simply having the effect. Longer durations
			// pick consecutive or cumulative wording; for example, 90 seconds renders through
			// seconds() as "1m 30s".
			case EffectTask t -> t.seconds() <= 1
					? Component.translatable("velvevo.task.effect", effectName(t.effect(), t.level()))
					: Component.translatable(t.inRow() ? "velvevo.task.effect_row" : "velvevo.task.effect_time",
							effectName(t.effect(), t.level()), seconds(t.seconds()));
			case FluidTask t -> Component.translatable(t.consume() ? "velvevo.task.fluid_submit" : "velvevo.task.fluid",
					PortFormat.mb(t.amount()), portTarget(false, t.fluid(), t.tag()));
			case ChemicalTask t -> Component.translatable(t.consume() ? "velvevo.task.chemical_submit" : "velvevo.task.chemical",
					PortFormat.mb(t.amount()), portTarget(true, t.chemical(), t.tag()));
			// A positive rpm selects the keys that take rpm as an extra argument; zero or negative
			// rpm uses the keys without it.
			case StressTask t -> t.rpm() > 0
					? Component.translatable(t.consume() ? "velvevo.task.stress_rpm" : "velvevo.task.stress_pass_rpm",
							t.su(), t.rpm(), seconds(t.seconds()))
					: Component.translatable(t.consume() ? "velvevo.task.stress" : "velvevo.task.stress_pass",
							t.su(), seconds(t.seconds()));
		};
	}

	/* ---- A task's title and its conditions as separate parts ---- */

	/// The action without conditions.
	public static Component taskTitle(Task task) {
		// Repeats the ItemTask branch of task() without withConditions, so the two must change
		// together; no other task type has conditions, so the full text is returned for them.
		if (task instanceof ItemTask t)
			return Component.translatable(t.consume() ? "velvevo.task.item_submit" : "velvevo.task.item", t.count(), itemOrTag(t.item(), t.tag()));
		return task(task);
	}

	/// The conditions suffix as its own short single-line label, or null when there are none.
	public static @Nullable Component taskConditions(Task task) {
		// Only item tasks carry ItemConditions; for item tasks, conditions() itself returns null
		// when the conditions are none.
		return task instanceof ItemTask t ? conditions(t.conditions()) : null;
	}

	/* ---- Item conditions ---- */

	/// One tooltip line per item condition, under a header; empty when there are none.
	public static List<Component> conditionLines(ItemConditions c) {
		List<Component> out = new ArrayList<>();
		// A null or none conditions object gives an empty list, so callers can add the result
		// without a check.
		if (c == null || c.isNone()) return out;
		out.add(Component.translatable("velvevo.itemopt.tip.header").withStyle(s -> s.withColor(Ui.PURPLE)));
		// A minimum of 100 or more is worded as full durability rather than a percentage; 1 to 99
		// shows the percentage, and zero or negative adds nothing.
		if (c.minDurability() >= 100)
			out.add(Component.translatable("velvevo.itemopt.tip.full"));
		else if (c.minDurability() > 0)
			out.add(Component.translatable("velvevo.itemopt.tip.durability", c.minDurability()));
		// The enchant mode is a string. Only the three listed modes add lines; any other value,
		// including an empty mode, adds nothing.
		switch (c.enchant()) {
			case "enchanted" -> out.add(Component.translatable("velvevo.itemopt.tip.enchanted"));
			case "plain" -> out.add(Component.translatable("velvevo.itemopt.tip.plain"));
			case "specific" -> c.enchantments().forEach((id, min) ->
					out.add(Component.translatable("velvevo.itemopt.tip.enchant", enchantName(id, min))));
			default -> {}
		}
		// The required-name rule is shown only when the name is not blank.
		if (!c.name().isBlank()) out.add(Component.translatable("velvevo.itemopt.tip.name", c.name()));
		return out;
	}

	/// An item's own details for its hover: its name, durability, enchantments and whether it was renamed.
	public static List<Component> itemExtraLines(ItemStack stack) {
		List<Component> out = new ArrayList<>();
		if (stack.isEmpty()) return out;
		// The first line is the stack's hover name in gold, acting as a title for the rest.
		out.add(stack.getHoverName().copy().withStyle(s -> s.withColor(Ui.GOLD)));
		if (stack.isDamageableItem()) {
			int max = stack.getMaxDamage();
			// Shows remaining, maximum and percent; for example, max 250 and damage 50 give 200,
			// 250 and whatever percentage ItemConditions.durabilityPercent reports.
			out.add(Component.translatable("velvevo.itemopt.tip.durability_is",
					max - stack.getDamageValue(), max, ItemConditions.durabilityPercent(stack)));
		}
		// getFullname renders the enchantment name with its level; the copy is recolored light
		// purple so all listed enchantments look alike.
		ItemConditions.enchantmentsOf(stack).entrySet().forEach(e ->
				out.add(Component.literal("• ").append(Enchantment.getFullname(e.getKey(), e.getIntValue())
						.copy().withStyle(s -> s.withColor(0xFFC9B6FF)))));
		// Only the presence of a custom name is reported here, not its text.
		if (stack.has(DataComponents.CUSTOM_NAME))
			out.add(Component.translatable("velvevo.itemopt.tip.renamed"));
		return out;
	}

	/**
	 * Enchantments are looked up in the client level's registry access rather than a built-in
	 * registry. Without a level, or for an id that does not parse or resolve, the result is the
	 * raw "id level" text, such as "minecraft:sharpness 3".
	 */
	private static Component enchantName(String id, int level) {
		var mcLevel = Minecraft.getInstance().level;
		ResourceLocation rl = ResourceLocation.tryParse(id);
		if (mcLevel != null && rl != null) {
			var h = mcLevel.registryAccess().lookupOrThrow(Registries.ENCHANTMENT).get(ResourceKey.create(Registries.ENCHANTMENT, rl));
			if (h.isPresent())
				return Enchantment.getFullname(h.get(), level).copy().withStyle(s -> s.withColor(0xFFC9B6FF));
		}
		return Component.literal(id + " " + level);
	}

	/// An item icon gets the enchantment glint when its conditions ask for enchantments.
	private static ItemStack glintIf(ItemStack icon, ItemConditions c) {
		// && binds tighter than ||, so the "enchanted" mode alone gives a glint, while "specific"
		// needs at least one listed enchantment.
		boolean ench = "enchanted".equals(c.enchant()) || "specific".equals(c.enchant()) && !c.enchantments().isEmpty();
		if (!ench || icon.isEmpty()) return icon;
		// Copies before setting the glint component, because the icon may be the task's own item
		// stack, which would otherwise be changed.
		ItemStack s = icon.copy();
		s.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
		return s;
	}

	/// The action, with its conditions appended in parentheses.
	private static Component withConditions(Component base, Component cond) {
		// The base is copied because append mutates the component it is called on.
		return cond == null ? base : base.copy().append(Component.literal(" (").append(cond).append(")"));
	}

	/// The item-option parts of a requirement (durability, enchants, name), comma-separated, or null.
	public static @Nullable Component conditions(ItemConditions c) {
		if (c == null || c.isNone()) return null;
		List<Component> parts = new ArrayList<>();
		// Uses the same durability thresholds as conditionLines, but with the short "cond" keys
		// meant for inline text.
		if (c.minDurability() >= 100)
			parts.add(Component.translatable("velvevo.itemopt.cond.full"));
		else if (c.minDurability() > 0)
			parts.add(Component.translatable("velvevo.itemopt.cond.durability", c.minDurability()));
		switch (c.enchant()) {
			case "enchanted" -> parts.add(Component.translatable("velvevo.itemopt.cond.enchanted"));
			case "plain" -> parts.add(Component.translatable("velvevo.itemopt.cond.plain"));
			case "specific" -> {
				var level = Minecraft.getInstance().level;
				c.enchantments().forEach((id, min) -> {
					ResourceLocation rl = ResourceLocation.tryParse(id);
					// The holder stays empty when no world is loaded or the id does not parse,
					// which leads to the literal "id level" fallback below.
					var holder = level == null || rl == null ? Optional.<Holder.Reference<Enchantment>>empty()
							: level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT)
									.get(ResourceKey.create(Registries.ENCHANTMENT, rl));
					// Clears the color that getFullname sets, so the part takes the color of the
					// surrounding text.
					Component n = holder.map(h -> Enchantment.getFullname(h, min).copy().withStyle(s -> s.withColor((TextColor) null)))
							.orElseGet(() -> Component.literal(id + " " + min));
					parts.add(Component.translatable("velvevo.itemopt.cond.min", n));
				});
			}
			default -> {}
		}
		if (!c.name().isBlank()) parts.add(Component.translatable("velvevo.itemopt.cond.name", c.name()));
		// join returns null when no part was added, so withConditions then appends no empty
		// parentheses.
		return join(parts);
	}

	/// An item's own details (durability, enchants, name) for appending in grids.
	public static @Nullable Component itemExtras(ItemStack stack) {
		if (stack.isEmpty()) return null;
		List<Component> parts = new ArrayList<>();
		// Durability is listed only for damaged items; an undamaged tool adds no part.
		if (stack.isDamageableItem() && stack.getDamageValue() > 0)
			parts.add(Component.translatable("velvevo.itemopt.cond.durability_is",
					ItemConditions.durabilityPercent(stack)));
		ItemConditions.enchantmentsOf(stack).entrySet().forEach(e ->
				parts.add(Enchantment.getFullname(e.getKey(), e.getIntValue()).copy().withStyle(s -> s.withColor((TextColor) null))));
		Component custom = stack.get(DataComponents.CUSTOM_NAME);
		// The custom name is included as plain text through getString, dropping its styling.
		if (custom != null) parts.add(Component.translatable("velvevo.itemopt.cond.name", custom.getString()));
		return join(parts);
	}

	private static @Nullable Component join(List<Component> parts) {
		// An empty list returns null rather than an empty component, so callers can treat null as
		// nothing to show.
		if (parts.isEmpty()) return null;
		var out = Component.empty();
		for (int i = 0; i < parts.size(); i++) {
			// Parts are separated by ", "; for example, full durability and Sharpness III become
			// "Full, Sharpness III".
			if (i > 0) out.append(", ");
			out.append(parts.get(i));
		}
		return out;
	}

	/// Formatted progress for a task, using its own units (mB for ports, FE for total energy).
	public static String progress(Task task, long cur) {
		// Clamps the current value to the target, so an overshoot of 70 against 64 shows 64/64;
		// values below zero are not clamped.
		long c = Math.min(cur, task.target());
		return switch (task) {
			case FluidTask t -> PortFormat.mb(c) + "/" + PortFormat.mb(t.target());
			case ChemicalTask t -> PortFormat.mb(c) + "/" + PortFormat.mb(t.target());
			// The guard matches the one in task(): only effects needing more than one second show
			// durations, and shorter ones fall to the default counter.
			case EffectTask t when t.seconds() > 1 -> seconds(c) + "/" + seconds(t.seconds());
			// Only total-mode energy is shown in FE; rate-mode energy falls to the default raw
			// counter.
			case EnergyTask t when !t.rate() -> EnergyFormat.number(c) + "/" + EnergyFormat.number(t.target()) + " FE";
			default -> c + "/" + task.target();
		};
	}

	/// Short, readable block label: the translated name for a block id, "#tag" for a tag, or up to three names
	/// and a remainder count for several.
	public static Component blocksText(List<String> blocks) {
		// An empty list means any block.
		if (blocks.isEmpty()) return Component.translatable("velvevo.task.any_block");
		if (blocks.size() == 1) return blockName(blocks.get(0));
		var out = Component.empty();
		// At most three names are shown; for example, five blocks give the first three joined by "
		// / " and then the more key with 2.
		int shown = Math.min(3, blocks.size());
		for (int i = 0; i < shown; i++) {
			if (i > 0) out.append(" / ");
			out.append(blockName(blocks.get(i)));
		}
		if (blocks.size() > shown) out.append(" / ").append(Component.translatable("velvevo.task.more", blocks.size() - shown));
		return out;
	}

	/// Play a sound by id from the client, for auditioning in the sound picker.
	public static void playSample(String soundId) {
		var rl = ResourceLocation.tryParse(soundId);
		// An unparseable id skips the lookup, and a null result plays nothing, so bad ids are
		// silently ignored.
		var sound = rl == null ? null : BuiltInRegistries.SOUND_EVENT.get(rl);
		if (sound != null) Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(sound, 1f, 1f));
	}

	/// The icon for a list of blocks, cycling through them, else the fallback item.
	public static net.minecraft.world.item.ItemStack blocksIcon(List<String> blocks, net.minecraft.world.item.Item fallback) {
		if (blocks.isEmpty()) return new net.minecraft.world.item.ItemStack(fallback);
		// The index advances every 1.5 seconds; for example, with three blocks at 4500 ms, 3 % 3
		// gives entry 0. Each entry goes through blockIcon, so a tag entry also cycles its own
		// members.
		return blockIcon(blocks.get((int) ((System.currentTimeMillis() / 1500) % blocks.size())));
	}

	/* ---- Shop currency ---- */

	public static dev.velvevo.quest.Shop shop() {
		// Read from the client quest book on every call, so a replaced book is picked up at once.
		return ClientQuestData.book.shop;
	}

	/// The configured token item, or the mod's own token when it is absent or unknown.
	public static net.minecraft.world.item.ItemStack tokenIcon() {
		return tokenIcon(shop().tokenIcon());
	}

	public static net.minecraft.world.item.ItemStack tokenIcon(String itemId) {
		ResourceLocation rl = ResourceLocation.tryParse(itemId);
		// A malformed or unregistered id falls back to the mod's own token item.
		if (rl != null && BuiltInRegistries.ITEM.containsKey(rl))
			return new net.minecraft.world.item.ItemStack(BuiltInRegistries.ITEM.get(rl));
		return new net.minecraft.world.item.ItemStack(dev.velvevo.registry.ModItems.VELVEVO_TOKEN.get());
	}

	/// The token color, opaque, for rendering count text in the configured color.
	public static int tokenColor() {
		// ORs in a full alpha byte, so a configured 0x55FF55 becomes 0xFF55FF55.
		return 0xFF000000 | shop().tokenColor();
	}

	/// "12 tokens" in the configured currency color.
	public static Component tokenText(long amount) {
		// Builds the amount and the configured token name as literal text, in the configured
		// currency color.
		return Component.literal(amount + " " + shop().tokenName())
				.withStyle(s -> s.withColor(shop().tokenColor()));
	}

	/* ---- Effects ---- */

	/// The icon for an effect; a plain potion when the id doesn't parse.
	public static net.minecraft.world.item.ItemStack effectIcon(String effect) {
		ResourceLocation rl = ResourceLocation.tryParse(effect);
		// Only a parseable id is handed to the picker's icon lookup.
		return rl == null ? new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.POTION)
				: dev.velvevo.client.screen.Pickers.effectIcon(rl);
	}

	/// Effect display name with its level appended (a level key up to 10, a plain number above).
	public static Component effectName(String effect, int level) {
		ResourceLocation rl = ResourceLocation.tryParse(effect);
		// Unparseable ids are shown as written, registered effects use their display name, and
		// unknown but valid ids use the prettified path.
		var name = rl == null ? Component.literal(effect)
				: net.minecraft.core.registries.BuiltInRegistries.MOB_EFFECT.getOptional(rl)
						.<Component>map(e -> e.getDisplayName())
						.orElse(pretty(rl));
		// Levels 1 and below show no suffix; levels 2 to 10 use the enchantment.level.N key, and
		// higher levels append digits, for example "Speed 12".
		if (level <= 1) return name;
		return name.copy().append(" ").append(level <= 10
				? Component.translatable("enchantment.level." + level)
				: Component.literal(String.valueOf(level)));
	}

	/* ---- Ports ---- */

	/// The display name of a fluid or chemical id.
	public static Component portName(boolean chemical, String id) {
		return chemical ? dev.velvevo.port.PortNames.chemical(id) : dev.velvevo.port.PortNames.fluid(id);
	}

	/// The tag's name for a tag-based port target; the resolved resource name otherwise.
	public static Component portTarget(boolean chemical, String resource, String tag) {
		// An empty tag means the target is one exact fluid or chemical.
		return tag.isEmpty() ? portName(chemical, resource) : dev.velvevo.port.PortNames.tag(tag);
	}

	/// The representative item for a port resource: the fluid's bucket, or the chemical's icon (a glass
	/// bottle without Mekanism).
	public static net.minecraft.world.item.ItemStack portIcon(boolean chemical, String id) {
		// Chemical icons need the Mekanism compat layer; without it, a glass bottle stands in for
		// every chemical.
		if (chemical)
			return dev.velvevo.compat.Compat.mekanism()
					? dev.velvevo.compat.mekanism.MekanismCompat.icon(id)
					: new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.GLASS_BOTTLE);
		var fluid = dev.velvevo.port.FluidPortBlockEntity.fluid(id);
		if (fluid == null) return new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.BUCKET);
		var s = new net.minecraft.world.item.ItemStack(fluid.getBucket());
		// A fluid whose bucket item gives an empty stack also falls back to a plain bucket.
		return s.isEmpty() ? new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.BUCKET) : s;
	}

	/// The icon for a port *task*: the exact resource's icon when one is given, otherwise a member
	/// of the tag cycled once a second.
	private static net.minecraft.world.item.ItemStack portTaskIcon(boolean chemical, String resource, String tag) {
		// The icon is chosen in this order: an exact resource, then a malformed tag, then tag
		// members.
		if (tag.isEmpty()) return portIcon(chemical, resource);
		ResourceLocation rl = ResourceLocation.tryParse(tag);
		// An empty id is passed so portIcon produces its generic fallback icon.
		if (rl == null) return portIcon(chemical, "");
		List<String> ids = new ArrayList<>();
		if (chemical) {
			if (dev.velvevo.compat.Compat.mekanism())
				for (String id : dev.velvevo.compat.mekanism.MekanismCompat.all())
					if (dev.velvevo.compat.mekanism.MekanismCompat.matches(id, "", tag)) ids.add(id);
		} else {
			var key = net.minecraft.tags.TagKey.create(net.minecraft.core.registries.Registries.FLUID, rl);
			for (var f : BuiltInRegistries.FLUID)
				if (f.isSource(f.defaultFluidState()) && f.is(key))
					ids.add(BuiltInRegistries.FLUID.getKey(f).toString());
		}
		if (ids.isEmpty()) return portIcon(chemical, "");
		// Picks a member once a second; for example, two members at 3000 ms give 3 % 2, which is
		// entry 1.
		return portIcon(chemical, ids.get((int) ((System.currentTimeMillis() / 1000) % ids.size())));
	}

	/// A representative fill color (ARGB): the fluid's client tint, or the chemical's own color.
	public static int portColor(boolean chemical, String id) {
		if (chemical)
			return dev.velvevo.compat.Compat.mekanism() ? dev.velvevo.compat.mekanism.MekanismCompat.color(id) : Ui.ACCENT;
		var fluid = dev.velvevo.port.FluidPortBlockEntity.fluid(id);
		if (fluid == null) return Ui.ACCENT;
		int tint = net.neoforged.neoforge.client.extensions.common.IClientFluidTypeExtensions.of(fluid).getTintColor();
		// A white tint carries no color, so fall back to the block's map color then.
		if ((tint & 0x00FFFFFF) != 0x00FFFFFF) return 0xFF000000 | tint;
		// The fallback uses the fluid's placed block map color; a zero color means none, so the
		// accent color is used instead.
		int map = fluid.defaultFluidState().createLegacyBlock().getBlock().defaultMapColor().col;
		return map == 0 ? Ui.ACCENT : (0xFF000000 | map);
	}

	/* ---- Scan ---- */

	/// The human label for a scan task target: a "#tag", a translated block name, or a translated entity name.
	public static Component scanTarget(ScanTask t) {
		// Tags are shown as written, not translated as blockName would.
		if (t.what().startsWith("#")) return Component.literal(t.what());
		if (t.block()) return blockName(t.what());
		ResourceLocation rl = ResourceLocation.tryParse(t.what());
		return rl == null ? Component.literal(t.what()) : entityName(rl);
	}

	/// An icon for a scan target: the block's item for blocks, the spawn egg for an entity, else a spyglass.
	public static ItemStack scanIcon(ScanTask t) {
		if (t.block()) return blockIcon(t.what());
		ResourceLocation rl = ResourceLocation.tryParse(t.what());
		// SpawnEggItem.byId gives null for entities without an egg, which maps to an empty
		// Optional and then to the spyglass.
		SpawnEggItem egg = rl == null ? null
				: BuiltInRegistries.ENTITY_TYPE.getOptional(rl).map(SpawnEggItem::byId).orElse(null);
		return new ItemStack(egg != null ? egg : Items.SPYGLASS);
	}

	/* ---- Durations ---- */

	/// Compact duration: "45s", "12m 5s", "1h 30m".
	public static String seconds(long s) {
		// Examples: 45 gives "45s", 725 gives "12m 5s", and 720 gives "12m", because a zero
		// remainder is dropped.
		if (s < 60) return s + "s";
		if (s < 3600) return (s / 60) + "m" + (s % 60 == 0 ? "" : " " + (s % 60) + "s");
		// Hours drop the seconds; 5400 gives "1h 30m" and 3605 gives "1h".
		return (s / 3600) + "h" + ((s % 3600 / 60) == 0 ? "" : " " + (s % 3600 / 60) + "m");
	}

	/// Create stress unit: the Stress Port when present, else a cog, else iron.
	public static ItemStack stressIcon() {
		// Checked in order, so the mod's stress port wins over Create's cogwheel when both are
		// registered.
		for (String id : new String[] {"velvevo:stress_port", "create:cogwheel"}) {
			var item = BuiltInRegistries.ITEM.getOptional(ResourceLocation.parse(id));
			if (item.isPresent()) return new ItemStack(item.get());
		}
		return new ItemStack(Items.IRON_INGOT);
	}

	/// A vanilla item evoking a travel mode.
	public static net.minecraft.world.item.Item travelIcon(String mode) {
		// Any unknown mode gets a compass.
		return switch (mode) {
			case "walk" -> Items.LEATHER_BOOTS;
			case "sprint" -> Items.SUGAR;
			case "swim" -> Items.HEART_OF_THE_SEA;
			case "elytra" -> Items.ELYTRA;
			case "fly" -> Items.FEATHER;
			case "boat" -> Items.OAK_BOAT;
			case "minecart" -> Items.MINECART;
			case "ride" -> Items.SADDLE;
			default -> Items.COMPASS;
		};
	}

	/* ---- Task icons ---- */

	public static ItemStack taskIcon(Task task) {
		return switch (task) {
			case ItemTask t -> {
				// A tag goal cycles through the tag's items and falls back to the task's own item
				// when the tag has none; the glint is added afterwards.
				ItemStack icon = t.tag().isEmpty() ? t.item() : cycleTag(t.tag(), t.item());
				yield glintIf(icon, t.conditions());
			}
			case KillTask t -> {
				// Entities without a spawn egg get a Poke Ball when their path starts with
				// "pokemon/", and an iron sword otherwise.
				SpawnEggItem egg = BuiltInRegistries.ENTITY_TYPE.getOptional(t.entity()).map(SpawnEggItem::byId).orElse(null);
				yield egg != null ? new ItemStack(egg)
						: t.entity().getPath().startsWith("pokemon/") ? pokeBall() : new ItemStack(Items.IRON_SWORD);
			}
			// The icon comes only from an advancement the client connection knows that has display
			// info; otherwise a knowledge book is used.
			case AdvancementTask t -> advancement(t.advancement()).map(DisplayInfo::getIcon)
					.orElse(new ItemStack(Items.KNOWLEDGE_BOOK));
			// Picked by substring of the dimension path, with "nether" checked before "end"; for
			// example, "the_end" gives end stone, and anything else gives grass.
			case DimensionTask t -> new ItemStack(
					t.dimension().getPath().contains("nether") ? Items.NETHERRACK
							: t.dimension().getPath().contains("end") ? Items.END_STONE
							: Items.GRASS_BLOCK);
			case CheckmarkTask t -> new ItemStack(Items.PAPER);
			case StructureTask t -> new ItemStack(Items.FILLED_MAP);
			case BiomeTask t -> new ItemStack(Items.COMPASS);
			case XpLevelTask t -> new ItemStack(Items.EXPERIENCE_BOTTLE);
			case StageTask t -> new ItemStack(Items.NETHER_STAR);
			case TalkTask t -> {
				var npc = ClientQuestData.book.npc(t.npc());
				// Uses the spawn egg of the NPC's model entity type; an unknown NPC or a model
				// without an egg gives a villager egg.
				SpawnEggItem egg = npc == null ? null
						: BuiltInRegistries.ENTITY_TYPE.getOptional(npc.model()).map(SpawnEggItem::byId).orElse(null);
				yield new ItemStack(egg != null ? egg : Items.VILLAGER_SPAWN_EGG);
			}
			case CraftTask t -> t.tag().isEmpty() ? t.item() : cycleTag(t.tag(), t.item());
			case TravelTask t -> new ItemStack(travelIcon(t.mode()));
			case SoundTask t -> new ItemStack(Items.NOTE_BLOCK);
			case MineTask t -> blocksIcon(t.blocks(), Items.IRON_PICKAXE);
			case PlaceTask t -> blocksIcon(t.blocks(), Items.GRASS_BLOCK);
			case GameDayTask t -> new ItemStack(Items.CLOCK);
			case DayTimeTask t -> new ItemStack(Items.DAYLIGHT_DETECTOR);
			case PokemonTask t -> pokeBall();
			case EnergyTask t -> new ItemStack(dev.velvevo.registry.ModItems.ENERGY_PORT.get());
			case ScanTask t -> scanIcon(t);
			case StressTask t -> stressIcon();
			case EffectTask t -> effectIcon(t.effect());
			case FluidTask t -> portTaskIcon(false, t.fluid(), t.tag());
			case ChemicalTask t -> portTaskIcon(true, t.chemical(), t.tag());
			case UseItemTask t -> t.tag().isEmpty() ? t.item() : cycleTag(t.tag(), t.item());
		};
	}

	/* ---- Rewards ---- */

	/// A one-line summary of what a reward pays out.
	public static Component reward(Reward reward) {
		return switch (reward) {
			// Shows the stack's count, a multiplication sign and its hover name, for example "3×
			// Diamond".
			case ItemReward r -> Component.literal(r.item().getCount() + "× ").append(r.item().getHoverName());
			case TokenReward r -> tokenText(r.amount());
			// A blank target means every counter, and give 0 clears instead of giving crafts back.
			case CraftLimitReward r -> Component.translatable(r.give() > 0 ? "velvevo.reward.craft_limit" : "velvevo.reward.craft_limit_clear",
					r.target().isEmpty() ? Component.translatable("velvevo.reward.craft_limit_all") : Component.literal(r.target()), r.give());
			// Zero or negative seconds mean the effect has no end.
			case EffectReward r -> r.seconds() <= 0
					? Component.translatable("velvevo.reward.effect_permanent", effectName(r.effect(), r.level()))
					: Component.translatable("velvevo.reward.effect", effectName(r.effect(), r.level()), seconds(r.seconds()));
			case FluidReward r -> Component.literal(PortFormat.mb(r.amount()) + " ").append(portName(false, r.fluid()));
			case ChemicalReward r -> Component.literal(PortFormat.mb(r.amount()) + " ").append(portName(true, r.chemical()));
			case XpReward r -> Component.translatable(r.levels() ? "velvevo.reward.xp_levels" : "velvevo.reward.xp", r.amount());
			// A non-blank description replaces the command text.
			case CommandReward r -> r.description().isBlank()
					? Component.translatable("velvevo.reward.command", r.command())
					: Component.literal(r.description());
			case StageReward r -> Component.translatable("velvevo.reward.stage", r.stage());
			// Both counts positive uses the combined key, and only force loads positive uses the
			// force key. Every other case, including both zero, falls to the claims key.
			case TerritoryReward r ->
					r.forceLoads() > 0 && r.claims() > 0
							? Component.translatable("velvevo.reward.territory_both", r.claims(), r.forceLoads())
							: r.forceLoads() > 0
							? Component.translatable("velvevo.reward.territory_force", r.forceLoads())
							: Component.translatable("velvevo.reward.territory_claims", r.claims());
			case EventReward r -> {
				// An event missing from the client book is shown by its raw id.
				var ev = ClientQuestData.book.event(r.event());
				yield Component.translatable(r.stop() ? "velvevo.reward.event_stop" : "velvevo.reward.event_start",
						ev == null ? r.event() : ev.name());
			}
			case EnergyReward r -> Component.translatable("velvevo.reward.energy", EnergyFormat.fe(r.amount()));
			// Durations here go through StressTask.time rather than this class's seconds().
			case StressReward r -> Component.translatable("velvevo.reward.stress", r.su(), StressTask.time(r.seconds()));
			case CobblemonReward r -> Component.translatable(
					r.shiny() ? "velvevo.reward.cobblemon_shiny" : "velvevo.reward.cobblemon",
					r.species().isBlank() ? Component.translatable("velvevo.cobblemon.random") : pokemonName(r.species()),
					r.level());
			case TreasureReward r -> {
				var t = ClientQuestData.book.treasure(r.treasure());
				// The crate flag picks between a crate reward and loot given directly; a treasure
				// missing from the book gets the missing label.
				yield Component.translatable(r.crate() ? "velvevo.reward.treasure" : "velvevo.reward.treasure_direct", r.rolls(),
						t == null ? Component.translatable("velvevo.reward.treasure_missing") : Component.literal(t.name()));
			}
		};
	}

	public static ItemStack rewardIcon(Reward reward) {
		// Like taskIcon, this switch has no default, so it must list every Reward subtype to
		// compile.
		return switch (reward) {
			case ItemReward r -> r.item();
			case TokenReward r -> tokenIcon();
			case CraftLimitReward r -> new ItemStack(Items.CRAFTING_TABLE);
			case EffectReward r -> effectIcon(r.effect());
			case FluidReward r -> portIcon(false, r.fluid());
			case ChemicalReward r -> portIcon(true, r.chemical());
			case XpReward r -> new ItemStack(Items.EXPERIENCE_BOTTLE);
			case CommandReward r -> new ItemStack(Items.COMMAND_BLOCK);
			case StageReward r -> new ItemStack(Items.NETHER_STAR);
			case TerritoryReward r -> new ItemStack(Items.FILLED_MAP);
			case EventReward r -> {
				var ev = ClientQuestData.book.event(r.event());
				// The item registry returns its default item for an unknown icon id instead of
				// null.
				yield ev == null ? new ItemStack(Items.CLOCK) : new ItemStack(BuiltInRegistries.ITEM.get(ev.iconId()));
			}
			case CobblemonReward r -> pokeBall();
			case EnergyReward r -> new ItemStack(dev.velvevo.registry.ModItems.ENERGY_PORT.get());
			case StressReward r -> stressIcon();
			case TreasureReward r -> {
				var t = ClientQuestData.book.treasure(r.treasure());
				// A known treasure supplies its own display icon; an unknown one shows a chest.
				yield t == null ? new ItemStack(Items.CHEST) : t.displayIcon();
			}
		};
	}

	/* ---- Cobblemon / names ---- */

	/// A Pokemon species as the player sees it ("Pikachu"), via the species translation key.
	public static Component pokemonName(String species) {
		ResourceLocation rl = ResourceLocation.tryParse(species);
		if (rl == null) return Component.literal(species);
		// Builds the species key from the id; for example, "cobblemon:pikachu" becomes
		// "cobblemon.species.pikachu.name". If the client language lacks that key, the prettified
		// path is used.
		String key = rl.getNamespace() + ".species." + rl.getPath() + ".name";
		return net.minecraft.client.resources.language.I18n.exists(key) ? Component.translatable(key) : pretty(rl);
	}

	/// The target phrase of a Cobblemon task: "Any Pokemon", a species, or a type, plus a Shiny prefix.
	public static Component pokemonTarget(PokemonTask t) {
		Component what;
		// A blank filter matches any Pokemon; a "type:" prefix is stripped by substring(5), so
		// "type:fire" passes "fire".
		if (t.filter().isBlank()) what = Component.translatable("velvevo.pokemon.any");
		else if (t.filter().startsWith("type:")) what = Component.translatable("velvevo.pokemon.of_type", pokemonType(t.filter().substring(5)));
		else what = pokemonName(t.filter());
		return t.shiny() ? Component.translatable("velvevo.pokemon.shiny", what) : what;
	}

	/// A Cobblemon type name as the player sees it ("Fire"), with a formatted fallback.
	public static Component pokemonType(String type) {
		String key = "cobblemon.type." + type;
		return net.minecraft.client.resources.language.I18n.exists(key) ? Component.translatable(key)
				: Component.literal(type.isEmpty() ? type : Character.toUpperCase(type.charAt(0)) + type.substring(1));
	}

	/// Cobblemon's Poke Ball item, or paper when it isn't registered.
	public static ItemStack pokeBall() {
		// An unregistered id makes the item registry return air, hence the comparison with
		// Items.AIR.
		var item = BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("cobblemon", "poke_ball"));
		return new ItemStack(item == Items.AIR ? Items.PAPER : item);
	}

	/// An entity id's display name: a Pokemon species for "pokemon/" paths, the entity type's description
	/// otherwise, else the raw id.
	public static Component entityName(ResourceLocation id) {
		// A "pokemon/" path is a species, so "cobblemon:pokemon/pikachu" is named as the species
		// "cobblemon:pikachu".
		if (id.getPath().startsWith("pokemon/"))
			return pokemonName(id.getNamespace() + ":" + id.getPath().substring("pokemon/".length()));
		// The bare "cobblemon:pokemon" id stands for every Pokemon.
		if (id.getNamespace().equals("cobblemon") && id.getPath().equals("pokemon"))
			return Component.translatable("velvevo.cobblemon.all");
		return BuiltInRegistries.ENTITY_TYPE.getOptional(id)
				.map(EntityType::getDescription)
				.orElse(Component.literal(id.toString()));
	}

	/* ---- Game targets ---- */

	private static java.util.Optional<DisplayInfo> advancement(ResourceLocation id) {
		// The connection is null outside a world, and then no advancement is found.
		var conn = net.minecraft.client.Minecraft.getInstance().getConnection();
		if (conn == null) return java.util.Optional.empty();
		var holder = conn.getAdvancements().get(id);
		// Advancements without display info also give an empty result.
		return holder == null ? java.util.Optional.empty() : holder.value().display();
	}

	public static Component advancementName(ResourceLocation id) {
		return advancement(id).map(DisplayInfo::getTitle).orElse(Component.literal(id.toString()));
	}

	/// "#minecraft:logs" -> "#" plus the translated tag name, falling back to the id.
	public static Component tagName(String registry, String tag) {
		// Accepts the tag with or without "#". With registry "item", "c:ingots/iron" maps to key
		// "tag.item.c.ingots.iron", and slashes become dots.
		String t = tag.startsWith("#") ? tag.substring(1) : tag;
		ResourceLocation rl = ResourceLocation.tryParse(t);
		if (rl == null) return Component.literal("#" + t);
		String key = "tag." + registry + "." + rl.getNamespace() + "." + rl.getPath().replace('/', '.');
		// When the key has no translation, the id without "#" is shown, always after a literal
		// "#".
		return Component.literal("#").append(Component.translatableWithFallback(key, t));
	}

	/// The item to show, with the tag's name when the goal is a tag rather than one item.
	public static Component itemOrTag(net.minecraft.world.item.ItemStack item, String tag) {
		return tag.isEmpty() ? item.getHoverName() : tagName("item", tag);
	}

	public static Component structureName(String target) {
		// Structure tags are shown as written; structure ids get the prettified path, with no
		// translation key.
		if (target.startsWith("#")) return Component.literal(target);
		ResourceLocation rl = ResourceLocation.tryParse(target);
		return rl == null ? Component.literal(target) : pretty(rl);
	}

	public static Component biomeName(String target) {
		// Biome tags are translated under the "worldgen.biome" registry; single biomes use the
		// "biome.namespace.path" key, with the prettified path as fallback text.
		if (target.startsWith("#")) return tagName("worldgen.biome", target);
		ResourceLocation rl = ResourceLocation.tryParse(target);
		if (rl == null) return Component.literal(target);
		return Component.translatableWithFallback("biome." + rl.getNamespace() + "." + rl.getPath(), pretty(rl).getString());
	}

	/* ---- Blocks / fallbacks ---- */

	public static Component blockName(String target) {
		if (target.startsWith("#")) return tagName("block", target);
		ResourceLocation rl = ResourceLocation.tryParse(target);
		// An unparseable id or an unregistered block both show the target as written.
		return rl == null ? Component.literal(target) : BuiltInRegistries.BLOCK.getOptional(rl)
				.map(net.minecraft.world.level.block.Block::getName)
				.orElse(Component.literal(target));
	}

	/// The block item for a target; for a tag, a representative member cycled over time.
	public static net.minecraft.world.item.ItemStack blockIcon(String target) {
		if (target.startsWith("#")) {
			ResourceLocation rl = ResourceLocation.tryParse(target.substring(1));
			if (rl != null) {
				var tag = BuiltInRegistries.BLOCK.getTag(
						net.minecraft.tags.TagKey.create(net.minecraft.core.registries.Registries.BLOCK, rl));
				// An unknown or empty tag skips to the pickaxe fallback.
				if (tag.isPresent() && tag.get().size() > 0) {
					// Steps to the next member once a second.
					int i = (int) ((System.currentTimeMillis() / 1000) % tag.get().size());
					var s = new ItemStack(tag.get().get(i).value());
					// A member block with no item form gives an empty stack, so the pickaxe is
					// used instead.
					if (!s.isEmpty()) return s;
				}
			}
			return new ItemStack(Items.IRON_PICKAXE);
		}
		ResourceLocation rl = ResourceLocation.tryParse(target);
		// Block ids go through ItemStack's constructor, so blocks without an item form give an
		// empty stack and then the pickaxe.
		var s = rl == null ? net.minecraft.world.item.ItemStack.EMPTY
				: BuiltInRegistries.BLOCK.getOptional(rl).map(net.minecraft.world.item.ItemStack::new)
						.orElse(net.minecraft.world.item.ItemStack.EMPTY);
		return s.isEmpty() ? new ItemStack(Items.IRON_PICKAXE) : s;
	}

	/// Every item a tag contains, for showing the alternatives next to one requirement icon.
	public static List<ItemStack> tagItems(String tag) {
		List<ItemStack> out = new ArrayList<>();
		// Any exception while building the tag key or reading the tag leaves the list empty rather
		// than failing the caller.
		try {
			BuiltInRegistries.ITEM.getTag(dev.velvevo.quest.task.ItemFilter.itemTag(tag))
					.ifPresent((net.minecraft.core.HolderSet.Named<net.minecraft.world.item.Item> set) -> {
						for (var h : set) out.add(new ItemStack(h.value()));
					});
		} catch (Exception ignored) {}
		return out;
	}

	/// A member of the tag, cycled once a second, or the fallback when the tag has no items.
	public static ItemStack cycleTag(String tag, ItemStack fallback) {
		// The tag's items are rebuilt on every call, so nothing is cached between frames.
		List<ItemStack> items = tagItems(tag);
		if (items.isEmpty()) return fallback;
		return items.get((int) ((System.currentTimeMillis() / 1000) % items.size()));
	}

	/* ---- Time conditions ---- */

	public static Component condition(TimeCondition c) {
		// Any type other than the two day kinds is shown with the no-condition key.
		return switch (c.type()) {
			case "world_day" -> Component.translatable("velvevo.time.world_day", c.day());
			case "play_day" -> Component.translatable("velvevo.time.play_day", c.day());
			default -> Component.translatable("velvevo.time.none");
		};
	}

	/// The days left for a Play Day / World Day gate, or an empty line when the remaining time is negative.
	public static Component countdown(TimeCondition c, TimeContext ctx) {
		long r = c.remaining(ctx);
		// The remaining days come from TimeCondition.remaining with the given context; only a
		// negative value hides the line.
		return r < 0 ? Component.empty() : Component.translatable("velvevo.time.in_days", r);
	}

	/* ---- Misc ---- */

	/// A readable fallback label from a raw id path ("rose_petals" -> "Rose Petals").
	public static Component pretty(ResourceLocation id) {
		String path = id.getPath();
		// Only the part after the last slash is kept, so "textures/rose_petals" gives
		// "rose_petals".
		int slash = path.lastIndexOf('/');
		if (slash >= 0) path = path.substring(slash + 1);
		// Empty pieces from repeated underscores are dropped, so "rose__petals" still gives "Rose
		// Petals". Only the first letter of each word is raised and the rest is left as is.
		String s = java.util.Arrays.stream(path.split("_"))
				.filter(p -> !p.isEmpty())
				.map(p -> Character.toUpperCase(p.charAt(0)) + p.substring(1))
				.collect(Collectors.joining(" "));
		return Component.literal(s);
	}
}
