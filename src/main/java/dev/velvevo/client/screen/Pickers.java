/*
 * Static factories that gather candidates from game registries, the client's quest book, synced
 * server lists or optional Cobblemon and Mekanism data. Each picker method builds
 * PickerScreen.Entry records (a value, an icon, a display name, search or subtitle text and
 * sometimes an entity or rule id) and then swaps the current screen for a PickerScreen that gets
 * the parent screen, a title key, a layout mode and the onPick callback. Several pickers also pass
 * a converter that turns typed text into a value, or null when the text does not parse as an id.
 * allItems and blockEntries return their lists instead of opening a screen, and tagEntry and
 * effectIcon are shared helpers.
 */
package dev.velvevo.client.screen;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;

/**
 * Convenience factories that open a {@link PickerScreen} of the right flavour for each picker kind a
 * config field needs.
 */
public final class Pickers {
    /**
     * No instances: every member is static.
     */
    private Pickers() {}

    /** All item types, ordered like the creative inventory, deduplicated by item + components. */
    public static List<ItemStack> allItems() {
        // The result has one stack per distinct item plus components pair, each with count 1, in
        // creative search order first and registry order after.
        Minecraft mc = Minecraft.getInstance();
        List<ItemStack> out = new ArrayList<>();
        // Used only as an insertion-ordered set of keys; the Boolean value is never read.
        // putIfAbsent returns null only the first time a key is seen, which is what admits a
        // stack.
        Map<String, Boolean> seen = new LinkedHashMap<>();
        // Rebuilding creative tabs needs the player's enabled features and the level's registry
        // access, so outside a world only the registry pass below runs.
        if (mc.player != null && mc.level != null) {
            // The second argument asks for the operator-only tab contents as well, so those items
            // are listed too.
            CreativeModeTabs.tryRebuildTabContents(mc.player.connection.enabledFeatures(), true, mc.level.registryAccess());
            for (ItemStack s : CreativeModeTabs.searchTab().getDisplayItems()) {
                // The key joins the item with its component patch, so two enchanted books with
                // different enchantments stay separate while exact repeats from several tabs
                // collapse.
                String key = s.getItem() + "|" + s.getComponentsPatch();
                // copyWithCount(1) keeps a shown stack count from making otherwise equal items
                // look different.
                if (seen.putIfAbsent(key, true) == null) out.add(s.copyWithCount(1));
            }
        }
        // Then every registered item the creative search tab didn't already list.
        for (net.minecraft.world.item.Item item : net.minecraft.core.registries.BuiltInRegistries.ITEM) {
            // Air has no usable stack, so it is never offered.
            if (item == Items.AIR) continue;
            ItemStack s = new ItemStack(item);
            // A fresh stack normally has an empty patch, so a plain item already listed by the
            // creative search has the same key and is skipped here. Only items missing from the
            // tabs, or present there only with components, get a default stack added.
            if (seen.putIfAbsent(item + "|" + s.getComponentsPatch(), true) == null) out.add(s);
        }
        return out;
    }

    /**
     * Entries use the stack as both value and icon, with the registry id as the second text line,
     * shown in the grid layout.
     */
    public static void items(Screen parent, Consumer<ItemStack> onPick) {
        List<PickerScreen.Entry<ItemStack>> entries = new ArrayList<>();
        for (ItemStack s : allItems()) {
            entries.add(new PickerScreen.Entry<>(s, s, s.getHoverName(),
                    net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(s.getItem()).toString()));
        }
        Minecraft.getInstance().setScreen(new PickerScreen<>(parent,
                Component.translatable("velvevo.picker.item"), entries, PickerScreen.Mode.GRID, onPick, null));
    }

    /**
     * Offers only source fluids, so flowing variants and the empty fluid never appear; the
     * callback gets the Fluid itself.
     */
    public static void fluids(Screen parent, Consumer<net.minecraft.world.level.material.Fluid> onPick) {
        List<PickerScreen.Entry<net.minecraft.world.level.material.Fluid>> entries = new ArrayList<>();
        for (net.minecraft.world.level.material.Fluid fluid : net.minecraft.core.registries.BuiltInRegistries.FLUID) {
            if (fluid == net.minecraft.world.level.material.Fluids.EMPTY
                    || !fluid.isSource(fluid.defaultFluidState())) continue;
            // A fluid without a bucket yields an empty stack, and the plain bucket stands in so
            // every row still has an icon.
            ItemStack icon = new ItemStack(fluid.getBucket());
            if (icon.isEmpty()) icon = new ItemStack(Items.BUCKET);
            entries.add(new PickerScreen.Entry<>(fluid, icon, fluid.getFluidType().getDescription(),
                    net.minecraft.core.registries.BuiltInRegistries.FLUID.getKey(fluid).toString()));
        }
        Minecraft.getInstance().setScreen(new PickerScreen<>(parent,
                Component.translatable("velvevo.picker.fluid"), entries, PickerScreen.Mode.LIST, onPick, null));
    }

    /** Every Mekanism chemical id, shown in the chemical's own color. */
    public static void chemicals(Screen parent, Consumer<String> onPick) {
        List<PickerScreen.Entry<String>> entries = new ArrayList<>();
        // Without Mekanism loaded the list stays empty, but the picker still opens.
        if (dev.velvevo.compat.Compat.mekanism()) {
            for (String id : dev.velvevo.compat.mekanism.MekanismCompat.all()) {
                int color = dev.velvevo.compat.mekanism.MekanismCompat.color(id);
                // Masking with 0xFFFFFF drops the alpha byte, so 0xFF3366CC becomes the text color
                // 0x3366CC.
                Component name = dev.velvevo.client.ClientText.portName(true, id).copy()
                        .withStyle(s -> s.withColor(color & 0xFFFFFF)); // tint with the chemical's own color
                entries.add(new PickerScreen.Entry<>(id, dev.velvevo.client.ClientText.portIcon(true, id), name, id));
            }
        }
        Minecraft.getInstance().setScreen(new PickerScreen<>(parent,
                Component.translatable("velvevo.picker.chemical"), entries, PickerScreen.Mode.LIST, onPick, null));
    }

    /** Fluid tags that contain source fluids - entries carry the bare name. */
    public static void fluidTags(Screen parent, Consumer<String> onPick) {
        List<PickerScreen.Entry<String>> entries = new ArrayList<>();
        // Tags are sorted by their full "namespace:path" string before any counting, so entries
        // keep alphabetical order.
        net.minecraft.core.registries.BuiltInRegistries.FLUID.getTagNames()
                .map(t -> t.location().toString()).sorted().forEach(tag -> {
                    // The string is parsed back into a TagKey so the registry can be asked for the
                    // tag's members.
                    net.minecraft.tags.TagKey<net.minecraft.world.level.material.Fluid> key =
                            net.minecraft.tags.TagKey.create(net.minecraft.core.registries.Registries.FLUID,
                                    net.minecraft.resources.ResourceLocation.parse(tag));
                    // The icon comes from the first source fluid found, and n counts every source
                    // fluid in the tag.
                    ItemStack icon = ItemStack.EMPTY;
                    int n = 0;
                    for (Holder<net.minecraft.world.level.material.Fluid> holder
                            : net.minecraft.core.registries.BuiltInRegistries.FLUID.getTagOrEmpty(key)) {
                        net.minecraft.world.level.material.Fluid f = holder.value();
                        if (!f.isSource(f.defaultFluidState())) continue; // only source fluids count
                        n++;
                        if (icon.isEmpty()) icon = dev.velvevo.client.ClientText.portIcon(false,
                                net.minecraft.core.registries.BuiltInRegistries.FLUID.getKey(f).toString());
                    }
                    // Returning from the lambda skips this tag only, so tags holding nothing but
                    // flowing fluids are left out.
                    if (n == 0) return;
                    // Shown as "#tag  (n)", for example "#c:water  (1)" when one source fluid is
                    // tagged; the count is drawn in the muted color.
                    Component name = Component.literal("#" + tag)
                            .append(Component.literal("  (" + n + ")").withStyle(s -> s.withColor(Ui.TEXT_MUTED)));
                    // If portIcon gave an empty stack for the first fluid, the bucket is used
                    // instead.
                    entries.add(new PickerScreen.Entry<>(tag, icon.isEmpty() ? new ItemStack(Items.BUCKET) : icon, name, tag));
                });
        // The converter strips one leading '#' and returns the bare name, or null when the rest is
        // not a valid id: "#c:water" gives "c:water", while "My Tag" fails parsing because of the
        // space and capitals, so it gives null.
        Minecraft.getInstance().setScreen(new PickerScreen<>(parent,
                Component.translatable("velvevo.picker.fluid_tag"), entries, PickerScreen.Mode.LIST, onPick,
                s -> net.minecraft.resources.ResourceLocation.tryParse(s.startsWith("#") ? s.substring(1) : s) == null ? null
                        : (s.startsWith("#") ? s.substring(1) : s)));
    }

    /** Chemical tags that actually contain chemicals - entries carry the bare name. */
    public static void chemicalTags(Screen parent, Consumer<String> onPick) {
        // Builds the same "#tag  (n)" rows as fluidTags, but for Mekanism chemical tags; with
        // Mekanism absent the list stays empty.
        List<PickerScreen.Entry<String>> entries = new ArrayList<>();
        if (dev.velvevo.compat.Compat.mekanism()) {
            // The full id list is fetched once and scanned again for every tag, so the work grows
            // with tags times chemicals.
            List<String> all = dev.velvevo.compat.mekanism.MekanismCompat.all();
            for (String tag : dev.velvevo.compat.mekanism.MekanismCompat.tags()) {
                // first holds the first chemical that matches the tag and supplies its icon; n
                // counts all matches.
                String first = null;
                int n = 0;
                for (String id : all) {
                    // Membership is decided by MekanismCompat.matches with an empty second
                    // argument and the tag as the third.
                    if (!dev.velvevo.compat.mekanism.MekanismCompat.matches(id, "", tag)) continue; // reuse matcher
                    n++;
                    if (first == null) first = id;
                }
                // Tags with no matching chemical are dropped, so first is never null below.
                if (n == 0) continue;
                Component name = Component.literal("#" + tag)
                        .append(Component.literal("  (" + n + ")").withStyle(s -> s.withColor(Ui.TEXT_MUTED)));
                entries.add(new PickerScreen.Entry<>(tag, dev.velvevo.client.ClientText.portIcon(true, first), name, tag));
            }
        }
        // The converter is the same as in fluidTags: one leading '#' is removed and text that does
        // not parse gives null.
        Minecraft.getInstance().setScreen(new PickerScreen<>(parent,
                Component.translatable("velvevo.picker.chemical_tag"), entries, PickerScreen.Mode.LIST, onPick,
                s -> net.minecraft.resources.ResourceLocation.tryParse(s.startsWith("#") ? s.substring(1) : s) == null ? null
                        : (s.startsWith("#") ? s.substring(1) : s)));
    }

    /** Entries of a built-in registry, by id. */
    public static void registryEntries(Screen parent, net.minecraft.resources.ResourceLocation registry,
                                       Consumer<net.minecraft.resources.ResourceLocation> onPick) {
        // The registry is looked up by id in the root registry; an unknown id leaves the list
        // empty instead of failing.
        List<PickerScreen.Entry<net.minecraft.resources.ResourceLocation>> entries = new ArrayList<>();
        net.minecraft.core.Registry<?> reg = net.minecraft.core.registries.BuiltInRegistries.REGISTRY.get(registry);
        if (reg != null) {
            // Keys are sorted by ResourceLocation order, namespace first and then path. The glass
            // bottle is only a shared placeholder icon.
            for (net.minecraft.resources.ResourceLocation id : reg.keySet().stream().sorted().toList()) {
                entries.add(new PickerScreen.Entry<>(id, new ItemStack(Items.GLASS_BOTTLE),
                        dev.velvevo.client.ClientText.pretty(id), id.toString()));
            }
        }
        // Any text that parses as an id is accepted, even if the registry has no such entry.
        Minecraft.getInstance().setScreen(new PickerScreen<>(parent,
                Component.translatable("velvevo.picker.registry"), entries, PickerScreen.Mode.LIST,
                onPick, net.minecraft.resources.ResourceLocation::tryParse));
    }

    /** Stage names known to the stage index - plus free text for new ones. */
    public static void stages(Screen parent, Consumer<String> onPick) {
        // Rows come in the order StageIndex.collect() returns its values.
        List<PickerScreen.Entry<String>> entries = new ArrayList<>();
        for (var info : dev.velvevo.client.StageIndex.collect().values()) {
            // The number in brackets is how many places grant the stage plus how many use it.
            Component name = Component.literal(info.stage)
                    .append(Component.literal("  (" + (info.grantedBy.size() + info.usedBy.size()) + ")")
                            .withStyle(s -> s.withColor(Ui.TEXT_MUTED)));
            entries.add(new PickerScreen.Entry<>(info.stage, new ItemStack(Items.NETHER_STAR), name, "stage:" + info.stage));
        }
        // Typed text is trimmed and inner spaces become underscores, so "  gold rush " becomes
        // "gold_rush"; blank text gives null.
        Minecraft.getInstance().setScreen(new PickerScreen<>(parent,
                Component.translatable("velvevo.picker.stage"), entries, PickerScreen.Mode.LIST, onPick,
                s -> s.isBlank() ? null : s.trim().replace(' ', '_')));
    }

    /** Pick a chapter to {@code onPick(chapter)}, skipping {@code exclude} ids (e.g. the one you're editing). */
    public static void chapters(Screen parent, Set<String> exclude,
                                Consumer<dev.velvevo.quest.Chapter> onPick) {
        // exclude is read with contains, so callers must pass a set, possibly empty, and never
        // null.
        List<PickerScreen.Entry<dev.velvevo.quest.Chapter>> entries = new ArrayList<>();
        for (dev.velvevo.quest.Chapter c : dev.velvevo.client.ClientQuestData.book.chapters) {
            if (exclude.contains(c.id)) continue;
            // The subtitle is the chapter's group, or its id when the group is blank.
            entries.add(new PickerScreen.Entry<>(c, c.displayIcon(), Component.literal(c.title),
                    c.group.isBlank() ? c.id : c.group));
        }
        Minecraft.getInstance().setScreen(new PickerScreen<>(parent,
                Component.translatable("velvevo.picker.chapter"), entries, PickerScreen.Mode.LIST, onPick, null));
    }

    /**
     * Cobblemon species by id, optionally preceded by one {@code type:<type>} entry per Pokémon type.
     */
    public static void pokemon(Screen parent, boolean withTypes, Consumer<String> onPick) {
        // Type entries, when asked for, come first and carry the value "type:<type>"; species
        // follow with their plain id as the value.
        List<PickerScreen.Entry<String>> entries = new ArrayList<>();
        // A single Poké Ball stack is reused as the icon of every row. Without Cobblemon the list
        // stays empty.
        ItemStack ball = dev.velvevo.client.ClientText.pokeBall();
        if (dev.velvevo.compat.Compat.cobblemon()) {
            if (withTypes) {
                for (String type : dev.velvevo.compat.cobblemon.CobblemonData.TYPES)
                    entries.add(new PickerScreen.Entry<>("type:" + type, ball,
                            Component.translatable("velvevo.pokemon.of_type",
                                    dev.velvevo.client.ClientText.pokemonType(type)),
                            "type " + type));
            }
            for (var s : dev.velvevo.compat.cobblemon.CobblemonData.species()) {
                // The fifth argument is CobblemonData.ruleId of the species, next to a subtitle
                // like "#25 · <id> <primary type>".
                entries.add(new PickerScreen.Entry<>(s.id(), ball, s.name(),
                        "#" + s.dex() + " · " + s.id() + " " + s.primaryType(),
                        dev.velvevo.compat.cobblemon.CobblemonData.ruleId(s.id())));
            }
        }
        Minecraft.getInstance().setScreen(new PickerScreen<>(parent,
                Component.translatable("velvevo.picker.pokemon"), entries, PickerScreen.Mode.ENTITY, onPick, null));
    }

    /** Events of the quest book, skipping the one with id {@code exclude}; the picked value is the event itself. */
    public static void events(Screen parent, @org.jetbrains.annotations.Nullable String exclude,
                              Consumer<dev.velvevo.quest.EventDef> onPick) {
        // When exclude is null, e.id().equals(null) is false, so no event is skipped.
        List<PickerScreen.Entry<dev.velvevo.quest.EventDef>> entries = new ArrayList<>();
        for (dev.velvevo.quest.EventDef e : dev.velvevo.client.ClientQuestData.book.events) {
            if (e.id().equals(exclude)) continue;
            // The subtitle is "stage:" plus the event's stage name, the same prefix that the
            // stages picker uses in its subtitles.
            entries.add(new PickerScreen.Entry<>(e, EventEditorScreen.iconOf(e),
                    Component.literal(e.name()), "stage:" + e.stageName()));
        }
        Minecraft.getInstance().setScreen(new PickerScreen<>(parent,
                Component.translatable("velvevo.picker.event"), entries, PickerScreen.Mode.LIST, onPick, null));
    }

    /** A potion tinted with the color of the effect {@code id}, if it exists. */
    public static ItemStack effectIcon(net.minecraft.resources.ResourceLocation id) {
        // The potion color is set only when the registry knows the id; for an unknown id the plain
        // potion stack is returned unchanged.
        ItemStack icon = new ItemStack(Items.POTION);
        // The lambda sets a component on the same stack that is returned, so the tint is kept.
        net.minecraft.core.registries.BuiltInRegistries.MOB_EFFECT.getOptional(id).ifPresent(e ->
                icon.set(DataComponents.POTION_CONTENTS, new PotionContents(Optional.empty(),
                        Optional.of(e.getColor()), List.of())));
        return icon;
    }

    public static void effects(Screen parent, Consumer<net.minecraft.resources.ResourceLocation> onPick) {
        // Every registered effect is listed, each with a potion icon tinted by effectIcon.
        List<PickerScreen.Entry<net.minecraft.resources.ResourceLocation>> entries = new ArrayList<>();
        for (var e : net.minecraft.core.registries.BuiltInRegistries.MOB_EFFECT.entrySet()) {
            net.minecraft.resources.ResourceLocation id = e.getKey().location();
            entries.add(new PickerScreen.Entry<>(id, effectIcon(id), e.getValue().getDisplayName(),
                    id.toString()));
        }
        // Sorted by the display name as resolved in the current language, not by id.
        entries.sort(java.util.Comparator.comparing(e -> e.name().getString()));
        // Any text that parses as an id is accepted.
        Minecraft.getInstance().setScreen(new PickerScreen<>(parent,
                Component.translatable("velvevo.picker.effect"), entries, PickerScreen.Mode.LIST, onPick,
                net.minecraft.resources.ResourceLocation::tryParse));
    }

    public static void npcs(Screen parent, Consumer<dev.velvevo.quest.npc.NpcDef> onPick) {
        // NPC rows have no item icon; the fifth argument passes the NPC's model, for the entity
        // layout.
        List<PickerScreen.Entry<dev.velvevo.quest.npc.NpcDef>> entries = new ArrayList<>();
        for (dev.velvevo.quest.npc.NpcDef n : dev.velvevo.client.ClientQuestData.book.npcs) {
            entries.add(new PickerScreen.Entry<>(n, ItemStack.EMPTY, Component.literal(n.name()),
                    n.id(), n.model()));
        }
        Minecraft.getInstance().setScreen(new PickerScreen<>(parent,
                Component.translatable("velvevo.picker.npc"), entries, PickerScreen.Mode.ENTITY, onPick, null));
    }

    /**
     * Living entity types, sorted by name, followed by Cobblemon species as their
     * {@code ruleId} when Cobblemon is present.
     */
    public static void entities(Screen parent, Consumer<net.minecraft.resources.ResourceLocation> onPick) {
        List<PickerScreen.Entry<net.minecraft.resources.ResourceLocation>> entries = new ArrayList<>();
        // Registry order here does not matter, because the vanilla part is sorted by name
        // afterwards.
        for (net.minecraft.world.entity.EntityType<?> type : net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE) {
            // byId returns null for entity types that have no spawn egg.
            net.minecraft.world.item.SpawnEggItem egg = net.minecraft.world.item.SpawnEggItem.byId(type);
            // Living things: mobs with an egg or a non-misc category, plus a few notable eggless ones.
            boolean living = egg != null
                    || type.getCategory() != net.minecraft.world.entity.MobCategory.MISC
                    || type == net.minecraft.world.entity.EntityType.ENDER_DRAGON
                    || type == net.minecraft.world.entity.EntityType.WITHER
                    || type == net.minecraft.world.entity.EntityType.IRON_GOLEM
                    || type == net.minecraft.world.entity.EntityType.SNOW_GOLEM
                    || type == net.minecraft.world.entity.EntityType.PLAYER;
            if (!living) continue;
            net.minecraft.resources.ResourceLocation id =
                    net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getKey(type);
            // Icons in order of preference: the spawn egg, a dragon head, a wither skeleton skull,
            // and otherwise a name tag, as for golems and the player.
            ItemStack icon = egg != null ? new ItemStack(egg)
                    : (type == net.minecraft.world.entity.EntityType.ENDER_DRAGON ? new ItemStack(Items.DRAGON_HEAD)
                    : type == net.minecraft.world.entity.EntityType.WITHER ? new ItemStack(Items.WITHER_SKELETON_SKULL)
                    : new ItemStack(Items.NAME_TAG));
            // The entity id is passed both as the value and as the fifth argument.
            entries.add(new PickerScreen.Entry<>(id, icon, dev.velvevo.client.ClientText.entityName(id), id.toString(), id));
        }
        // This sort runs before the Cobblemon rows are added, so species always follow the vanilla
        // list in species() order. List.sort is stable, so equal names keep registry order.
        entries.sort(java.util.Comparator.comparing(e -> e.name().getString()));

        if (dev.velvevo.compat.Compat.cobblemon()) {
            ItemStack ball = dev.velvevo.client.ClientText.pokeBall();
            for (var s : dev.velvevo.compat.cobblemon.CobblemonData.species()) {
                // Species are offered under their rule id, so the callback gets the same
                // ResourceLocation type as for vanilla entities.
                net.minecraft.resources.ResourceLocation id = dev.velvevo.compat.cobblemon.CobblemonData.ruleId(s.id());
                entries.add(new PickerScreen.Entry<>(id, ball, s.name(), "#" + s.dex() + " · " + id, id));
            }
        }
        Minecraft.getInstance().setScreen(new PickerScreen<>(parent,
                Component.translatable("velvevo.picker.entity"), entries, PickerScreen.Mode.ENTITY, onPick, null));
    }

    /** Every advancement with a display that this client knows of, sorted by id. */
    public static void advancements(Screen parent, Consumer<net.minecraft.resources.ResourceLocation> onPick) {
        List<PickerScreen.Entry<net.minecraft.resources.ResourceLocation>> entries = new ArrayList<>();
        // With no connection, for example before joining a world, the list stays empty.
        net.minecraft.client.multiplayer.ClientPacketListener conn = Minecraft.getInstance().getConnection();
        if (conn != null) {
            for (net.minecraft.advancements.AdvancementNode node : conn.getAdvancements().getTree().nodes()) {
                // Advancements without a display, such as recipe unlocks, have nothing to show and
                // are skipped.
                node.holder().value().display().ifPresent(d -> entries.add(new PickerScreen.Entry<>(
                        node.holder().id(), d.getIcon(), d.getTitle(), node.holder().id().toString())));
            }
        }
        // Entries are sorted by their id.
        entries.sort(java.util.Comparator.comparing(PickerScreen.Entry::id));
        Minecraft.getInstance().setScreen(new PickerScreen<>(parent,
                Component.translatable("velvevo.picker.advancement"), entries, PickerScreen.Mode.LIST, onPick,
                net.minecraft.resources.ResourceLocation::tryParse));
    }

    /**
     * Dimension ids this client's connection knows of, or the three vanilla ones when there is
     * no connection.
     */
    public static void dimensions(Screen parent, Consumer<net.minecraft.resources.ResourceLocation> onPick) {
        List<PickerScreen.Entry<net.minecraft.resources.ResourceLocation>> entries = new ArrayList<>();
        net.minecraft.client.multiplayer.ClientPacketListener conn = Minecraft.getInstance().getConnection();
        // The connection's own level set is used when present, which includes dimensions added by
        // mods or data packs; otherwise the three vanilla keys are used.
        Set<net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level>> levels = conn != null
                ? conn.levels()
                : Set.of(net.minecraft.world.level.Level.OVERWORLD, net.minecraft.world.level.Level.NETHER,
                        net.minecraft.world.level.Level.END);
        for (net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> key : levels) {
            net.minecraft.resources.ResourceLocation id = key.location();
            // The icon is obtained by building a throwaway DimensionTask for the id and asking
            // ClientText for that task's icon.
            entries.add(new PickerScreen.Entry<>(id,
                    dev.velvevo.client.ClientText.taskIcon(new dev.velvevo.quest.task.DimensionTask("", id)),
                    dev.velvevo.client.ClientText.pretty(id), id.toString()));
        }
        // Sorting by id gives a fixed order, since neither source set has a defined iteration
        // order.
        entries.sort(java.util.Comparator.comparing(PickerScreen.Entry::id));
        Minecraft.getInstance().setScreen(new PickerScreen<>(parent,
                Component.translatable("velvevo.picker.dimension"), entries, PickerScreen.Mode.LIST, onPick,
                net.minecraft.resources.ResourceLocation::tryParse));
    }

    /**
     * Item tags - entries carry the bare name; the tags of {@code preferred} come first and are
     * highlighted.
     */
    public static void itemTags(Screen parent, ItemStack preferred, Consumer<String> onPick) {
        // preferred must not be null because isEmpty is called on it; an empty stack just skips
        // the highlighted group.
        List<PickerScreen.Entry<String>> entries = new ArrayList<>();
        // Remembers the preferred item's tags so the full listing below does not show them twice.
        java.util.Set<net.minecraft.resources.ResourceLocation> own = new java.util.HashSet<>();
        if (!preferred.isEmpty()) {
            // The preferred item's tags are added first, sorted, with their count drawn in green.
            preferred.getItemHolder().tags().map(net.minecraft.tags.TagKey::location).sorted().forEach(rl -> {
                own.add(rl);
                entries.add(tagEntry(rl, true));
            });
        }
        // All other item tags follow, sorted, with muted counts. The callback gets the bare
        // "namespace:path" with no '#'.
        net.minecraft.core.registries.BuiltInRegistries.ITEM.getTagNames()
                .map(net.minecraft.tags.TagKey::location)
                .filter(rl -> !own.contains(rl))
                .sorted()
                .forEach(rl -> entries.add(tagEntry(rl, false)));
        Minecraft.getInstance().setScreen(new PickerScreen<>(parent,
                Component.translatable("velvevo.picker.tag"), entries, PickerScreen.Mode.LIST, onPick, null));
    }

    private static PickerScreen.Entry<String> tagEntry(net.minecraft.resources.ResourceLocation rl, boolean own) {
        // The value is the tag without '#', while the subtitle adds it, giving "#" + tag.
        String tag = rl.toString();
        // cycleTag is given a name tag as its fallback icon.
        ItemStack icon = dev.velvevo.client.ClientText.cycleTag(tag, new ItemStack(Items.NAME_TAG));
        // The count shown is the size of ClientText.tagItems for this tag.
        int n = dev.velvevo.client.ClientText.tagItems(tag).size();
        Component name = dev.velvevo.client.ClientText.tagName("item", tag).copy()
                .append(Component.literal("  (" + n + ")")
                        .withStyle(s -> s.withColor(own ? Ui.GREEN : Ui.TEXT_MUTED)));
        return new PickerScreen.Entry<>(tag, icon, name, "#" + tag);
    }

    /** Every block that has an item form, followed by the block tags as {@code #id}. */
    public static void blocks(Screen parent, Consumer<String> onPick) {
        // Concrete block rows come first, in registry order, with the id string as the value; tag
        // rows follow with "#id" as the value.
        List<PickerScreen.Entry<String>> entries = new ArrayList<>();
        for (net.minecraft.world.level.block.Block block : net.minecraft.core.registries.BuiltInRegistries.BLOCK) {
            ItemStack icon = new ItemStack(block);
            // A block with no item form gives an empty stack and is skipped, which also leaves out
            // air.
            if (icon.isEmpty()) continue;
            net.minecraft.resources.ResourceLocation id = net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(block);
            entries.add(new PickerScreen.Entry<>(id.toString(), icon, block.getName(), id.toString()));
        }
        // Block tags right after the concrete blocks.
        net.minecraft.core.registries.BuiltInRegistries.BLOCK.getTagNames()
                .map(net.minecraft.tags.TagKey::location).sorted().forEach(rl -> {
                    String t = "#" + rl;
                    entries.add(new PickerScreen.Entry<>(t, dev.velvevo.client.ClientText.blockIcon(t),
                            dev.velvevo.client.ClientText.tagName("block", t), t));
                });
        // Unlike fluidTags, the converter returns the text unchanged when the part after any '#'
        // parses, so "#minecraft:logs" stays "#minecraft:logs"; text that does not parse gives
        // null.
        Minecraft.getInstance().setScreen(new PickerScreen<>(parent,
                Component.translatable("velvevo.picker.block"), entries, PickerScreen.Mode.LIST, onPick,
                s -> net.minecraft.resources.ResourceLocation.tryParse(s.startsWith("#") ? s.substring(1) : s) != null ? s : null));
    }

    /** Just the block entries, keyed by id, for blocks that have an item form. */
    public static List<PickerScreen.Entry<net.minecraft.resources.ResourceLocation>> blockEntries() {
        // Uses the same item-form filter as blocks, but values are ResourceLocations and no tags
        // are added.
        List<PickerScreen.Entry<net.minecraft.resources.ResourceLocation>> entries = new ArrayList<>();
        for (net.minecraft.world.level.block.Block block : net.minecraft.core.registries.BuiltInRegistries.BLOCK) {
            ItemStack icon = new ItemStack(block);
            if (icon.isEmpty()) continue;
            net.minecraft.resources.ResourceLocation id = net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(block);
            entries.add(new PickerScreen.Entry<>(id, icon, block.getName(), id.toString()));
        }
        return entries;
    }

    /** Every biome plus biome tags - read from the registries of the level you're in. */
    public static void biomes(Screen parent, Consumer<String> onPick) {
        List<PickerScreen.Entry<String>> entries = new ArrayList<>();
        // Biomes come from the current level's registry, which holds data-driven biomes; outside a
        // world the list stays empty.
        net.minecraft.client.multiplayer.ClientLevel level = Minecraft.getInstance().level;
        if (level != null) {
            // registryOrThrow throws if the level's registry access has no biome registry.
            net.minecraft.core.Registry<net.minecraft.world.level.biome.Biome> reg =
                    level.registryAccess().registryOrThrow(net.minecraft.core.registries.Registries.BIOME);
            // Biome ids are sorted, each with a grass block icon and a string id as the value.
            reg.keySet().stream().sorted().forEach(rl -> entries.add(new PickerScreen.Entry<>(
                    rl.toString(), new ItemStack(Items.GRASS_BLOCK),
                    dev.velvevo.client.ClientText.biomeName(rl.toString()), rl.toString())));
            // Biome tags follow, sorted, as "#id" values with a compass icon.
            reg.getTagNames().map(t -> t.location()).sorted().forEach(rl -> {
                String t = "#" + rl;
                entries.add(new PickerScreen.Entry<>(t, new ItemStack(Items.COMPASS),
                        dev.velvevo.client.ClientText.biomeName(t), t));
            });
        }
        // The converter keeps a leading '#' and accepts any text whose id part parses, as in
        // blocks.
        Minecraft.getInstance().setScreen(new PickerScreen<>(parent,
                Component.translatable("velvevo.picker.biome"), entries, PickerScreen.Mode.LIST, onPick,
                s -> net.minecraft.resources.ResourceLocation.tryParse(s.startsWith("#") ? s.substring(1) : s) != null ? s : null));
    }

    /**
     * Structures plus structure tags from the registry lists synced by the server. {@code #tag}
     * shape is validated.
     */
    public static void structures(Screen parent, Consumer<String> onPick) {
        List<PickerScreen.Entry<String>> entries = new ArrayList<>();
        // These lists come from the server, so rows appear in the order the server sent them, with
        // no sorting here.
        dev.velvevo.network.Payloads.RegistryLists lists = dev.velvevo.client.ClientRecipeStatus.lists;
        for (net.minecraft.resources.ResourceLocation rl : lists.structures()) {
            entries.add(new PickerScreen.Entry<>(rl.toString(), new ItemStack(Items.FILLED_MAP),
                    dev.velvevo.client.ClientText.pretty(rl), rl.toString()));
        }
        // Tag rows come after all structures, labelled with the raw "#id" text instead of a
        // prettified name.
        for (net.minecraft.resources.ResourceLocation rl : lists.structureTags()) {
            String t = "#" + rl;
            entries.add(new PickerScreen.Entry<>(t, new ItemStack(Items.MAP), Component.literal(t), t));
        }
        // The converter accepts a leading '#' when the rest parses, as in blocks and biomes.
        Minecraft.getInstance().setScreen(new PickerScreen<>(parent,
                Component.translatable("velvevo.picker.structure"), entries, PickerScreen.Mode.LIST, onPick,
                s -> net.minecraft.resources.ResourceLocation.tryParse(s.startsWith("#") ? s.substring(1) : s) != null ? s : null));
    }

    public static void treasures(Screen parent, Consumer<dev.velvevo.quest.Treasure> onPick) {
        List<PickerScreen.Entry<dev.velvevo.quest.Treasure>> entries = new ArrayList<>();
        // Rows follow the quest book's treasure order; the subtitle is the number of treasure
        // entries followed by " Items".
        for (dev.velvevo.quest.Treasure t : dev.velvevo.client.ClientQuestData.book.treasures) {
            entries.add(new PickerScreen.Entry<>(t, t.displayIcon(), Component.literal(t.name()),
                    t.entries().size() + " Items"));
        }
        Minecraft.getInstance().setScreen(new PickerScreen<>(parent,
                Component.translatable("velvevo.picker.treasure"), entries, PickerScreen.Mode.LIST, onPick, null));
    }

    /** Pick a quest to link to, skipping {@code exclude} ids (e.g. the quest you're editing). */
    public static void quests(Screen parent, Set<String> exclude,
                              Consumer<dev.velvevo.quest.Quest> onPick) {
        List<PickerScreen.Entry<dev.velvevo.quest.Quest>> entries = new ArrayList<>();
        // Quests are listed chapter by chapter in book order; exclude must be a non-null set.
        for (dev.velvevo.quest.Chapter c : dev.velvevo.client.ClientQuestData.book.chapters) {
            for (dev.velvevo.quest.Quest q : c.quests) {
                if (exclude.contains(q.id())) continue;
                // The subtitle "chapter title · quest id" separates quests with the same title in
                // different chapters.
                entries.add(new PickerScreen.Entry<>(q, q.displayIcon(),
                        Component.literal(q.title()), c.title + " · " + q.id()));
            }
        }
        Minecraft.getInstance().setScreen(new PickerScreen<>(parent,
                Component.translatable("velvevo.picker.quest"), entries, PickerScreen.Mode.LIST, onPick, null));
    }
}
