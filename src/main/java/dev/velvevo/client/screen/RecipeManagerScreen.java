/*
 * A full-screen admin panel, reachable only in edit mode, for browsing and changing the server's
 * rules on recipes, blocks, items, dimensions, loot tables, loot boxes, mobs, enchantments,
 * trades, stages, timed stages, events, NPCs and custom content. Each tab rebuilds a flat list of
 * Entry rows from synced client state or registries in rebuild(), which buildCategories() groups
 * into overview cards and refilter() narrows by category, side-rail filter and search text. Every
 * frame render() first rebuilds if the synced state has changed, then draws the header, side rail,
 * list and detail panel. While drawing it registers Hit rectangles that mouseClicked() tests in
 * reverse order. Button actions send payloads or commands to the server, and the server's answer
 * comes back through the synced state, which triggers the next rebuild. The tab, the chosen
 * category per tab, the filter and the query are static, so they survive closing and reopening the
 * screen.
 */
package dev.velvevo.client.screen;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;

import dev.velvevo.client.ClientQuestData;
import dev.velvevo.client.ClientRecipeStatus;
import dev.velvevo.client.ClientText;
import dev.velvevo.client.LootPreview;
import dev.velvevo.client.LootStructures;
import dev.velvevo.client.StageIndex;
import dev.velvevo.client.content.ClientContent;
import dev.velvevo.compat.Compat;
import dev.velvevo.compat.cobblemon.CobblemonData;
import dev.velvevo.compat.jei.JeiPreview;
import dev.velvevo.network.Payloads;
import dev.velvevo.quest.EventDef;
import dev.velvevo.quest.TimeContext;
import dev.velvevo.quest.TimedStage;
import dev.velvevo.quest.Treasure;
import dev.velvevo.quest.npc.NpcDef;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.function.ToIntFunction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.Holder;
import net.minecraft.core.NonNullList;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.EnchantedBookItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentInstance;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/** Everything that can be turned off or locked, in one full-screen window: recipes, blocks, dimensions, loot, mobs, enchantments. */
public class RecipeManagerScreen extends Screen {

    /**
     * Static so that a reopened screen restores the last search; init() hands it to the search
     * field, and the field's responder writes it back on each edit.
     */
    private static String lastQuery = "";
    /**
     * One filter shared by all tabs; refilter() ignores it on the tabs that create their own rows,
     * and VISUAL lets everything through outside the recipe tab.
     */
    private static Filter lastFilter = Filter.ALL;
    /** Set when the recipe editor is opened from here, so it can come back to this screen. */
    public static boolean returnAfterEditor;
    /**
     * Tab ids double as indexes into chosen[], so each must stay below MODE_COUNT. ITEMS has no
     * button in TAB_ORDER and is reached through the side-rail toggle on the blocks tab.
     * MODE_COUNT is also the divisor when render() shares the header width among the tab buttons.
     */
    private static final int RECIPES = 0, BLOCKS = 1, DIMENSIONS = 2, LOOT_BOXES = 3, LOOT_TABLES = 4,
        TIMED_STAGES = 5, MOBS = 6, ENCHANTS = 7, TRADES = 8, STAGES = 9, NPCS = 10, CONTENT = 11, EVENTS = 12,
        ITEMS = 13,
        MODE_COUNT = 14;
    /** Tab row: -1 draws a separator. */
    private static final int[] TAB_ORDER = {
        CONTENT, RECIPES, LOOT_TABLES, LOOT_BOXES, TRADES, -1,
        STAGES, TIMED_STAGES, EVENTS, NPCS, -1,
        BLOCKS, DIMENSIONS, MOBS, ENCHANTS};
    /** Chosen category per tab, null while the overview shows. */
    @Nullable
    private static final String[] chosen = new String[MODE_COUNT];
    /**
     * The active tab. It is static, so reopening the screen lands on the same tab. It is changed
     * only through setMode(), which also clears the selection and scroll positions before
     * rebuilding.
     */
    private static int mode = RECIPES;

    /**
     * One overview card. key is the Entry.type value that refilter() compares against
     * chosen[mode], desc is the finished subtitle line, and count is how many rows of all carry
     * that type.
     */
    private record Category(String key, Component name, ItemStack icon, String desc, int count) {}
    /**
     * Filled by buildCategories() only on the recipe, block, item, loot-table and mob tabs; empty
     * on every other tab, where categoryName() falls back to the raw key.
     */
    private final List<Category> categories = new ArrayList<>();
    /** Snapshots of the synced state; the list is rebuilt when any of them changes. */
    private Object seenDims, seenBlocks, seenLoot, seenTrades;
    /**
     * The book and content versions are compared by value in render(), while the other snapshots
     * are compared by identity. A synced object that is changed in place rather than replaced is
     * therefore not noticed there.
     */
    private int seenBook = -1, seenContent = -1;
    /**
     * Scroll offset of the right panel, counted in whatever unit the panel uses: text lines, trade
     * rows or loot rows. It is reset on tab change and whenever a different row is selected.
     */
    private int detailScroll;
    /**
     * The loot JSON text last parsed into parsed. It is compared with equals, so LootPreview.parse
     * runs only when the text for the shown table actually changes.
     */
    @Nullable private String parsedJson;
    /**
     * Parsed pools of the loot table shown in the detail panel; it stays empty until JSON has been
     * parsed.
     */
    private List<LootPreview.Pool> parsed = List.of();
    /**
     * The loot table whose JSON request is in flight. It keeps renderLootTableDetail from sending
     * one request per frame while the answer is pending.
     */
    @Nullable private ResourceLocation requested;
    /**
     * Where onClose() and the edit-mode check in init() return to; a null parent closes the GUI
     * back to the game.
     */
    @Nullable private final Screen parent;

    /** How the left list narrows things down. */
    private enum Filter {
        /**
         * Each constant's icon and colour draw its side-rail button in render(); the per-tab
         * meaning of each filter lives in refilter().
         */
        ALL(Icon.STAR, Ui.ACCENT),
        MODIFIED(Icon.PENCIL, Ui.ACCENT),
        DISABLED(Icon.DISABLED, Ui.RED),
        LOCKED(Icon.LOCK, Ui.GOLD),
        VISUAL(Icon.CUBE, Ui.PURPLE);

        final Icon icon; final int color;
        Filter(Icon icon, int color) { this.icon = icon; this.color = color; }
    }

    /** One row in the master list. */
    private record Entry(ResourceLocation id, @Nullable RecipeHolder<?> holder, ItemStack output, String type, String haystack) {}

    /** A clickable area registered while drawing. */
    private record Hit(int x, int y, int w, int h, Runnable action) {}

    /**
     * Every row of the current tab, sorted by id string at the end of rebuild().
     */
    private final List<Entry> all = new ArrayList<>();
    /**
     * The rows of all that pass the category, filter and query, in the same order; scroll indexes
     * into this list.
     */
    private final List<Entry> filtered = new ArrayList<>();
    /**
     * Cleared at the start of each render() and filled while drawing, so a click always matches
     * what was last painted. Later entries lie on top.
     */
    private final List<Hit> hits = new ArrayList<>();
    /**
     * Compared by reference in renderList(). rebuild() therefore swaps it for the fresh Entry with
     * the same id, or null if that id is gone.
     */
    @Nullable private Entry selected;
    /**
     * Identity snapshot of ClientRecipeStatus.status taken in rebuild(); render() rebuilds when
     * the synced object is replaced.
     */
    private Object seenStatus;
    /**
     * Layout rectangle of the card and of the list, computed in init() from the window size;
     * detailX is the left edge of the right panel.
     */
    private int scroll, left, top, right, bottom, listX, listY, listW, listH, detailX;
    /**
     * Single-line tooltip set while drawing and painted after everything else; when set it
     * suppresses lootTip for that frame.
     */
    @Nullable private Component tooltip;

    /**
     * ROW is the list row pitch (19 px drawn plus a 1 px gap), DETAIL_W the fixed right panel
     * width, and HEADER the height of the title strip.
     */
    private static final int ROW = 20, DETAIL_W = 236, HEADER = 22;

    public RecipeManagerScreen(@Nullable Screen parent) {
        super(Component.translatable("velvevo.control.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // The screen refuses to open outside edit mode and hands control straight back to the
        // parent.
        if (!ClientQuestData.editMode) {
            minecraft.setScreen(parent);
            return;
        }
        // The card has a 6 px margin, the detail panel is pinned to the right, and the list starts
        // after a 28 px side rail. For a 640x360 window: right=634, detailX=634-6-236=392,
        // listX=40, listW=392-6-40-8=338, listY=56, listH=354-6-56=292.
        left = 6; top = 6; right = width - 6; bottom = height - 6;
        detailX = right - 6 - DETAIL_W;
        listX = left + 6 + 28;
        listW = detailX - 6 - listX - 8;
        listY = top + HEADER + 28;
        listH = bottom - 6 - listY;

        // The field sits in the strip between header and list, 8 px wider than the list so it also
        // covers the scrollbar gutter, and holds at most 128 characters.
        Fields.Text search = new Fields.Text(font, listX, top + HEADER + 4, listW + 8, 18, lastQuery, 128)
            .hint(Component.translatable("velvevo.recipes.search"));
        // Only the filtering changes with the query, so refilter() is enough; scroll returns to
        // the top so the first matches are visible.
        search.setResponder(s -> { lastQuery = s; scroll = 0; refilter(); });
        addRenderableWidget(search);
        setInitialFocus(search);

        // Rebuilds after the layout fields are set, because refilter() clamps scroll using
        // visibleRows(), which reads listH.
        rebuild();
    }

    /**
     * Repopulates all for the current tab. Each branch builds Entry rows whose type is either a
     * category key (recipes, blocks, items, loot, mobs) or the raw id the detail panel looks up
     * (NPCs, stages, events, content). haystack holds the lowercased text that search matches
     * against. The snapshots are taken first so the change check in render() compares against the
     * state used here.
     */
    private void rebuild() {
        seenStatus = ClientRecipeStatus.status;
        seenBlocks = ClientRecipeStatus.blocks;
        seenDims = ClientRecipeStatus.dimensions;
        seenLoot = ClientRecipeStatus.loot;
        seenTrades = ClientRecipeStatus.trades;
        seenBook = ClientQuestData.bookVersion;
        seenContent = ClientContent.version;
        // selected still points at an old Entry here; it is resolved by id after the new list is
        // sorted.
        all.clear();
        if (mode == LOOT_BOXES) {
            for (Treasure t : ClientQuestData.book.treasures) {
                // tryBuild yields null for an id with characters a resource path cannot hold, and
                // such treasures are left out of the list.
                ResourceLocation id = ResourceLocation.tryBuild("velvevo", t.id());
                if (id == null) continue;
                // Works on a one-item copy so naming the icon leaves the treasure's own display
                // stack untouched.
                ItemStack icon = t.displayIcon().copyWithCount(1);
                icon.set(net.minecraft.core.component.DataComponents.CUSTOM_NAME, Component.literal(t.name()));
                // The haystack carries the names of every item the box can drop, so searching for
                // an item finds the boxes that contain it.
                all.add(new Entry(id, null, icon, "loot_box", haystack(id, icon,
                    t.entries().stream().map(en -> en.item().getHoverName().getString()).reduce("", (a, b) -> a + " " + b))));
            }
        } else if (mode == LOOT_TABLES) {
            // The TreeSet merges the synced vanilla list with the override sets below and drops
            // duplicates, since a table can be both custom and locked.
            Set<ResourceLocation> ids = new TreeSet<>(ClientRecipeStatus.lists.lootTables());
            // Also list tables that only exist as overrides.
            ids.addAll(ClientRecipeStatus.loot.custom());
            ids.addAll(ClientRecipeStatus.loot.disabled());
            ids.addAll(ClientRecipeStatus.loot.locked().keySet());
            for (ResourceLocation id : ids) {
                // Icon and bucket are chosen from the path layout; see lootIcon() and lootCat().
                ItemStack icon = lootIcon(id);
                String cat = lootCat(id);
                LootStructures.Info st = LootStructures.of(id);
                // The structure name makes the table findable by search.
                all.add(new Entry(id, null, icon, cat,
                    haystack(id, ItemStack.EMPTY, cat + " " + lootName(id) + (st != null ? " " + st.name() : ""))));
            }
        } else if (mode == MOBS) {
            // Walks the whole entity registry. Non-living MISC types without a spawn egg are
            // skipped below so the list stays on mobs.
            for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
                MobCategory cat = type.getCategory();
                // Any category other than MISC counts as a mob; a MISC type still counts when it
                // has a spawn egg.
                boolean living = cat != MobCategory.MISC || SpawnEggItem.byId(type) != null;
                if (!living) continue;
                ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(type);
                SpawnEggItem egg = SpawnEggItem.byId(type);
                // Types without an egg use a spawner icon, while drawEntryIcon renders the entity
                // itself from the id.
                ItemStack icon = egg != null ? new ItemStack(egg) : new ItemStack(Items.SPAWNER);
                icon.set(net.minecraft.core.component.DataComponents.CUSTOM_NAME, ClientText.entityName(id));
                // The type is "mob." plus the category name, for example "mob.monster";
                // buildCategories() strips the first four characters to find the translation key.
                all.add(new Entry(id, null, icon, "mob." + cat.getName(),
                    haystack(id, icon, cat.getName())));
            }
            // Cobblemon species are added only when the compat layer reports the mod present. They
            // all share the "mob.pokemon" category and a rule id derived from the species id.
            if (Compat.cobblemon()) {
                for (CobblemonData.SpeciesInfo s : CobblemonData.species()) {
                    ResourceLocation id = CobblemonData.ruleId(s.id());
                    ItemStack icon = ClientText.pokeBall();
                    icon.set(net.minecraft.core.component.DataComponents.CUSTOM_NAME,
                        Component.literal("#" + s.dex() + " ").append(s.name()));
                    all.add(new Entry(id, null, icon, "mob.pokemon",
                        haystack(id, icon, "pokemon cobblemon " + s.primaryType() + " " + s.name().getString())));
                }
            }
        } else if (mode == NPCS) {
            for (NpcDef n : ClientQuestData.book.npcs) {
                // NPC ids are lowercased with Locale.ROOT because resource paths must be
                // lowercase; ids that still cannot form a path are skipped.
                ResourceLocation id = ResourceLocation.tryBuild("velvevo", "npc/" + n.id().toLowerCase(java.util.Locale.ROOT));
                if (id == null) continue;
                ItemStack icon = new ItemStack(Items.NAME_TAG);
                icon.set(net.minecraft.core.component.DataComponents.CUSTOM_NAME, Component.literal(n.name()));
                // The category is the NPC's id, so the detail panel can look it up.
                all.add(new Entry(id, null, icon, n.id(), haystack(id, icon, n.model().toString())));
            }
        } else if (mode == CONTENT) {
            // Custom content is read from the current definitions, so rows exist for blocks and
            // items that are not registered yet.
            dev.velvevo.content.ContentDefs defs = dev.velvevo.content.CustomContent.current();
            for (dev.velvevo.content.ContentDefs.BlockDef d : defs.blocks()) {
                // The flag marks blocks, which picks the stone placeholder icon and the "block"
                // search word in contentEntry().
                all.add(contentEntry(d.id(), d.name(), true));
            }
            for (dev.velvevo.content.ContentDefs.ItemDef d : defs.items()) {
                all.add(contentEntry(d.id(), d.name(), false));
            }
            // Achievements are listed here too, their type tagged with "ach:".
            for (var d : defs.achievements()) {
                // Achievements keep their advancement id as the row id, while the achievement's
                // own id goes into the type after the "ach:" prefix.
                ResourceLocation rl = d.advancementId();
                ResourceLocation iconId = ResourceLocation.tryParse(d.icon());
                // Falls back to a knowledge book when the icon string is not a valid id or names
                // no registered item.
                ItemStack icon = new ItemStack(iconId != null && BuiltInRegistries.ITEM.containsKey(iconId)
                    ? BuiltInRegistries.ITEM.get(iconId) : Items.KNOWLEDGE_BOOK);
                icon.set(net.minecraft.core.component.DataComponents.CUSTOM_NAME, Component.literal(d.title()));
                // The "ach:" prefix lets drawEntryIcon and renderContentDetail tell achievements
                // from blocks and items; substring(4) recovers the id.
                all.add(new Entry(rl, null, icon, "ach:" + d.id(),
                    haystack(rl, icon, "achievement " + d.title() + " " + d.description())));
            }
        } else if (mode == STAGES) {
            for (StageIndex.Info info : StageIndex.collect().values()) {
                // Characters outside [a-z0-9/._-] become "_". "Iron Age!" turns into
                // velvevo:stage/iron_age_. Stages that differ only in case or in replaced characters
                // share an id; the detail panel looks the stage up by type, which keeps the raw
                // name.
                String clean = info.stage.toLowerCase(java.util.Locale.ROOT).replaceAll("[^a-z0-9/._-]", "_");
                // A cleaned name that still cannot form a path is skipped.
                ResourceLocation id = ResourceLocation.tryBuild("velvevo", "stage/" + clean);
                if (id == null) continue;
                ItemStack icon = new ItemStack(Items.NETHER_STAR);
                icon.set(net.minecraft.core.component.DataComponents.CUSTOM_NAME, Component.literal(info.stage));
                // The type keeps the raw stage name, which is what StageIndex.collect() is keyed
                // by.
                all.add(new Entry(id, null, icon, info.stage, haystack(id, icon, info.stage)));
            }
        } else if (mode == ENCHANTS) {
            // Enchantments are data-driven and live in the level's registries, so the tab stays
            // empty until a world is loaded.
            ClientLevel level = Minecraft.getInstance().level;
            if (level != null) {
                Registry<Enchantment> reg = level.registryAccess().registryOrThrow(Registries.ENCHANTMENT);
                for (Holder.Reference<Enchantment> holder : reg.holders().toList()) {
                    ResourceLocation id = holder.key().location();
                    // The icon is an enchanted book at the enchantment's maximum level.
                    ItemStack icon = EnchantedBookItem.createForEnchantment(new EnchantmentInstance(holder, holder.value().getMaxLevel()));
                    icon.set(net.minecraft.core.component.DataComponents.CUSTOM_NAME, holder.value().description());
                    all.add(new Entry(id, null, icon, "enchantment", haystack(id, icon, "")));
                }
            }
        } else if (mode == TRADES) {
            // Professions come from the synced trades JSON; without a "professions" object the tab
            // is simply empty.
            JsonObject profs = ClientRecipeStatus.trades.has("professions")
                ? ClientRecipeStatus.trades.getAsJsonObject("professions") : new JsonObject();
            for (Map.Entry<String, JsonElement> p : profs.entrySet()) {
                // Keys that are not valid ids are skipped.
                ResourceLocation id = ResourceLocation.tryParse(p.getKey());
                if (id == null) continue;
                JsonObject data = p.getValue().getAsJsonObject();
                // The icon property is optional and defaults to the emerald id; an unparseable
                // value falls back to an emerald stack.
                ResourceLocation iconId = ResourceLocation.tryParse(data.has("icon") ? data.get("icon").getAsString() : "minecraft:emerald");
                ItemStack icon = iconId == null
                    ? new ItemStack(Items.EMERALD)
                    : new ItemStack(BuiltInRegistries.ITEM.get(iconId));
                // Renaming the icon to the profession makes displayName() and search show the
                // trader rather than the item.
                icon.set(net.minecraft.core.component.DataComponents.CUSTOM_NAME, professionName(id));
                all.add(new Entry(id, null, icon, "trade", haystack(id, icon, "")));
            }
        } else if (mode == TIMED_STAGES) {
            for (TimedStage t : ClientQuestData.book.timedStages) {
                ResourceLocation id = ResourceLocation.tryBuild("velvevo", t.id());
                if (id == null) continue;
                ItemStack icon = new ItemStack(Items.CLOCK);
                icon.set(net.minecraft.core.component.DataComponents.CUSTOM_NAME, Component.literal(t.stage()));
                // The type holds the schedule summary text, which the list shows in the id column;
                // this tab has no categories, so the text is never matched against chosen[].
                all.add(new Entry(id, null, icon, TimedStageScreen.summary(t).getString(), haystack(id, icon, t.stage())));
            }
        } else if (mode == EVENTS) {
            for (EventDef ev : ClientQuestData.book.events) {
                // The id gets an "event/" prefix, while the type keeps the raw event id for
                // renderEventDetail and the running-dot check in renderList.
                ResourceLocation id = ResourceLocation.tryBuild("velvevo", "event/" + ev.id());
                if (id == null) continue;
                ItemStack icon = EventEditorScreen.iconOf(ev);
                icon.set(net.minecraft.core.component.DataComponents.CUSTOM_NAME, Component.literal(ev.name()));
                all.add(new Entry(id, null, icon, ev.id(), haystack(id, icon, ev.stageName())));
            }
        } else if (mode == DIMENSIONS) {
            // Dimensions are the level keys the client connection knows, so the list matches what
            // the server advertised.
            ClientPacketListener conn = Minecraft.getInstance().getConnection();
            if (conn != null) {
                for (ResourceKey<Level> key : conn.levels()) {
                    ResourceLocation id = key.location();
                    // The icon comes from a DimensionTask with a blank name and is copied, so the
                    // custom name does not change the stack taskIcon returned.
                    ItemStack icon = ClientText.taskIcon(new dev.velvevo.quest.task.DimensionTask("", id)).copy();
                    icon.set(net.minecraft.core.component.DataComponents.CUSTOM_NAME, ClientText.pretty(id));
                    all.add(new Entry(id, null, icon, "dimension", haystack(id, icon, "")));
                }
            }
        } else if (mode == ITEMS) {
            // Every item that is not a block item.
            Map<ResourceLocation, String> tabs = itemTabs();
            // Walks the item registry for the items sub-tab.
            for (Item item : BuiltInRegistries.ITEM) {
                // Air and block items are left out; block items appear on the blocks sub-tab
                // instead.
                if (item == Items.AIR || item instanceof BlockItem) continue;
                ResourceLocation id = BuiltInRegistries.ITEM.getKey(item);
                ItemStack icon = new ItemStack(item);
                // The category is the creative tab id from itemTabs(), or "other" for items no
                // category tab lists.
                all.add(new Entry(id, null, icon, tabs.getOrDefault(id, "other"), haystack(id, icon, "")));
            }
        } else if (mode == BLOCKS) {
            // Also refills blockTabOrder, which buildCategories() uses to order the tab categories
            // like the creative menu.
            Map<ResourceLocation, String> tabs = blockTabs();
            for (PickerScreen.Entry<ResourceLocation> e : Pickers.blockEntries()) {
                Block block = BuiltInRegistries.BLOCK.get(e.value());
                // Non-interactive blocks only belong in the list once they are disabled or locked,
                // otherwise it is most of the block registry.
                if (!dev.velvevo.recipe.BlockRules.isInteractive(block)
                    && !ClientRecipeStatus.blocks.disabled().contains(e.value())
                    && !ClientRecipeStatus.blocks.locked().containsKey(e.value())) continue;
                // The category is the creative tab of the block's item form, or "other".
                all.add(new Entry(e.value(), null, e.icon(), tabs.getOrDefault(e.value(), "other"),
                    haystack(e.value(), e.icon(), "")));
            }
        } else {
            // The recipe tab; any mode without its own branch also ends up here.
            ClientPacketListener conn = Minecraft.getInstance().getConnection();
            Set<ResourceLocation> seen = new HashSet<>();
            if (conn != null) {
                // Reads the recipes the client's recipe manager holds, which the server has
                // synced.
                for (RecipeHolder<?> h : conn.getRecipeManager().getRecipes()) {
                    ItemStack out = ClientRecipeStatus.result(h);
                    // String.valueOf turns a type with no registry key into the text "null"
                    // instead of throwing.
                    String type = String.valueOf(BuiltInRegistries.RECIPE_TYPE.getKey(h.value().getType()));
                    all.add(new Entry(h.id(), h, out, type, haystack(h.id(), out, type)));
                    // Remembers the id so the disabled-output pass below does not add the same
                    // recipe twice.
                    seen.add(h.id());
                }
            }
            // Disabled recipes missing from the client's recipe manager stay reachable,
            // so they can be re-enabled.
            ClientRecipeStatus.status.disabledRecipeOutputs().forEach((id, itemId) -> {
                // Set.add returns false for an id already listed, so only recipes missing from the
                // client get a placeholder row.
                if (!seen.add(id)) return;
                // The output comes from the stored item id, or stays empty if that item is
                // unknown. The type "-" puts these rows in the "removed" category, which
                // buildCategories() sorts last.
                ItemStack out = BuiltInRegistries.ITEM.getOptional(itemId).map(ItemStack::new).orElse(ItemStack.EMPTY);
                all.add(new Entry(id, null, out, "-", haystack(id, out, "")));
            });
        }
        // Stable order; the selection is found again by id.
        all.sort(Comparator.comparing(e -> e.id().toString()));
        // Categories are rebuilt from the fresh list so counts and order match.
        buildCategories();
        // The new list holds new Entry objects, so the selection is found again by id; if that id
        // is gone the selection is cleared.
        if (selected != null) {
            ResourceLocation sel = selected.id();
            selected = all.stream().filter(e -> e.id().equals(sel)).findFirst().orElse(null);
        }
        // Refilters last so filtered and scroll reflect the new list.
        refilter();
    }

    /** The entity type behind an "entities/..." loot table id, for rendering its portrait. */
    @Nullable private static ResourceLocation lootEntity(ResourceLocation id) {
        // "entities/" is nine characters, so substring(9) starts at the entity path. Example:
        // minecraft:entities/sheep/white gives minecraft:sheep.
        if (!id.getPath().startsWith("entities/")) return null;
        ResourceLocation type = ResourceLocation.tryBuild(id.getNamespace(), id.getPath().substring(9).split("/")[0]);
        // Only a registered entity type is returned, so a table named after a removed mob draws no
        // portrait.
        return type != null && BuiltInRegistries.ENTITY_TYPE.containsKey(type) ? type : null;
    }

    /** Live icon for a list row, depending on what the entry is. */
    private void drawEntryIcon(GuiGraphics g, Entry e, int cx, int cy, int size) {
        // Picks the entity to render per tab: the mob behind an entity loot table, the mob row
        // itself, or the NPC's model looked up by the NPC id in the type.
        ResourceLocation mob = mode == LOOT_TABLES ? lootEntity(e.id())
            : mode == MOBS ? e.id()
            : mode == NPCS ? npcModel(e.type()) : null;
        // Unregistered content has no item yet, so it shows its texture.
        if (mode == CONTENT && !e.type().startsWith("ach:")
            && !dev.velvevo.content.CustomContent.isRegistered(e.type())) {
            // The texture is drawn at most 16 px wide, centred on the given point.
            int s = Math.min(16, size);
            dev.velvevo.client.content.TexturePickerScreen.draw(g, contentTexture(e.type()),
                cx - s / 2, cy - s / 2, s);
            return;
        }
        // Trader rows show the villager itself.
        if (mode == TRADES && EntityIcon.renderVillager(g, e.id(), cx, cy, size, 0f)) return;
        if (mob != null) EntityIcon.render(g, mob, cx, cy, size, 0f);
        else if (!e.output().isEmpty()) {
            // At 16 px the vanilla item renderer is used, offset by 8 to centre it; larger sizes
            // go through Ui.item at three quarters of the box.
            if (size <= 16) g.renderItem(e.output(), cx - 8, cy - 8);
            else Ui.item(g, e.output(), cx, cy, size * 0.75f);
        }
    }

    /** Coarse buckets for the loot-table tree, inferred from the vanilla path layout. */
    private static String lootCat(ResourceLocation id) {
        // Picks the bucket shown as an overview card; the checks run in order, so the first
        // matching prefix wins.
        String p = id.getPath();
        // A custom table that is not in the synced list.
        if (ClientRecipeStatus.loot.custom().contains(id) && !ClientRecipeStatus.lists.lootTables().contains(id)) return "custom";
        // Checked before the generic "chests/" rule so trial chamber chests land in "trial" rather
        // than "structures".
        if (p.startsWith("chests/trial_chambers") || p.startsWith("spawners/")
            || p.startsWith("equipment/") || p.startsWith("pots/") || p.startsWith("dispensers/")) return "trial";
        if (p.startsWith("chests/")) return "structures";
        if (p.startsWith("entities/")) return "mobs";
        if (p.startsWith("blocks/")) return "blocks";
        if (p.startsWith("archaeology/")) return "archaeology";
        // Checked before "gameplay/", since fishing tables live under that prefix too.
        if (p.startsWith("gameplay/fishing")) return "fishing";
        if (p.startsWith("gameplay/") || p.startsWith("shearing/")) return "gameplay";
        return "other";
    }

    /**
     * Keys match the buckets lootCat() returns; anything else shows paper.
     */
    private static ItemStack categoryIcon(String cat) {
        return new ItemStack(switch (cat) {
            case "structures" -> Items.CHEST;
            case "mobs" -> Items.ZOMBIE_HEAD;
            case "blocks" -> Items.GRASS_BLOCK;
            case "trial" -> Items.TRIAL_SPAWNER;
            case "fishing" -> Items.FISHING_ROD;
            case "archaeology" -> Items.BRUSH;
            case "gameplay" -> Items.EMERALD;
            case "custom" -> Items.WRITABLE_BOOK;
            default -> Items.PAPER;
        });
    }

    /** Readable name from the path segments after the first, joined by ›. */
    private static String lootName(ResourceLocation id) {
        // Splits the path and skips the first segment when there is more than one. Example:
        // chests/village/village_armorer yields the prettified forms of "village" and
        // "village_armorer" joined by " › ". A single-segment path keeps that one segment.
        String[] parts = id.getPath().split("/");
        StringBuilder sb = new StringBuilder();
        for (int k = parts.length > 1 ? 1 : 0; k < parts.length; k++) {
            if (sb.length() > 0) sb.append(" › ");
            sb.append(ClientText.pretty(ResourceLocation.fromNamespaceAndPath(id.getNamespace(),
                parts[k].isEmpty() ? "_" : parts[k])).getString());
        }
        return sb.toString();
    }

    /**
     * The category page replaces the list only on the five browsable tabs, while no category is
     * chosen, the query is blank and the filter is ALL or VISUAL. Any other filter shows the flat
     * filtered list at once.
     */
    private static boolean showOverview() {
        return ((mode == LOOT_TABLES || mode == RECIPES || mode == BLOCKS || mode == ITEMS || mode == MOBS)
            && chosen[mode] == null && lastQuery.isBlank()
            && (lastFilter == Filter.ALL || lastFilter == Filter.VISUAL));
    }

    private static ItemStack lootIcon(ResourceLocation id) {
        String path = id.getPath();
        // lastIndexOf returns -1 when there is no slash, so +1 starts at 0 and the whole path is
        // used.
        String last = path.substring(path.lastIndexOf('/') + 1);
        ItemStack s = ItemStack.EMPTY;
        if (path.startsWith("blocks/")) {
            // Block tables are named after their block, so the item with the same id serves as
            // icon. Example: minecraft:blocks/oak_log uses minecraft:oak_log.
            s = BuiltInRegistries.ITEM
                .getOptional(ResourceLocation.fromNamespaceAndPath(id.getNamespace(), last))
                .map(ItemStack::new).orElse(ItemStack.EMPTY);
        } else if (path.startsWith("entities/")) {
            // The first path segment after "entities/" names the entity type.
            String entity = path.substring("entities/".length()).split("/")[0];
            java.util.Optional<EntityType<?>> type = BuiltInRegistries.ENTITY_TYPE
                .getOptional(ResourceLocation.fromNamespaceAndPath(id.getNamespace(), entity));
            // The mob's spawn egg if it has one, a skull otherwise.
            if (type.isPresent()) {
                SpawnEggItem egg = SpawnEggItem.byId(type.get());
                s = egg != null ? new ItemStack(egg) : ItemStack.EMPTY;
            }
            // A skull stands in when the mob is unknown or has no spawn egg.
            if (s.isEmpty()) s = new ItemStack(Items.SKELETON_SKULL);
        } else if (path.contains("fishing")) s = new ItemStack(Items.FISHING_ROD);
        else if (path.contains("archaeology")) s = new ItemStack(Items.BRUSH);
        // Known structures use their own icon.
        else {
            LootStructures.Info info = LootStructures.of(id);
            // Order matters: a known structure's own icon first, then chest, trial, shearing and
            // gameplay guesses from the path; the empty result falls through to paper below.
            s = info != null ? info.icon().copy()
                : (path.startsWith("chests/") || path.contains("chest")) ? new ItemStack(Items.CHEST)
                : (path.contains("trial") || path.contains("vault")) ? new ItemStack(Items.TRIAL_KEY)
                : path.startsWith("shearing/") ? new ItemStack(Items.SHEARS)
                : path.startsWith("gameplay/") ? new ItemStack(Items.EMERALD)
                : ItemStack.EMPTY;
        }
        // Every table gets some icon, so rows always have something in the icon column.
        if (s.isEmpty()) s = new ItemStack(Items.PAPER);
        return s;
    }

    /**
     * Joins id, display name and extra words, then lowercases with Locale.ROOT; refilter()
     * lowercases the query the same way, so search ignores case.
     */
    private static String haystack(ResourceLocation id, ItemStack out, String type) {
        return (id + " " + (out.isEmpty() ? "" : out.getHoverName().getString()) + " " + type).toLowerCase(java.util.Locale.ROOT);
    }

    /**
     * Rebuilds filtered from all in three steps: chosen category, side-rail filter, then the
     * search query.
     */
    private void refilter() {
        filtered.clear();
        // The query is trimmed and lowercased, so surrounding spaces never stop a match.
        String q = lastQuery.trim().toLowerCase(java.util.Locale.ROOT);
        Payloads.RecipeStatus st = ClientRecipeStatus.status;
        for (Entry e : all) {
            // With a category chosen, only rows whose type equals that key pass.
            if (chosen[mode] != null && !chosen[mode].equals(e.type())) continue;
            // Tabs that create their own rows bypass the filter entirely, because the side rail
            // shows no filter buttons there.
            boolean ok = mode == LOOT_BOXES || mode == TIMED_STAGES || mode == EVENTS || mode == STAGES || mode == NPCS || mode == CONTENT || switch (lastFilter) {
                case ALL -> true;
                // For recipes only server overrides count as modified; on other tabs any custom,
                // disabled or locked state does.
                case MODIFIED -> switch (mode) {
                    case LOOT_BOXES, TIMED_STAGES, EVENTS, STAGES, NPCS, CONTENT -> true; // never handled: always listed
                    case LOOT_TABLES -> isCustom(e) || isDisabled(e) || lockOf(e) != null;
                    case RECIPES -> st.custom().contains(e.id());
                    default -> isDisabled(e) || lockOf(e) != null || isCustom(e);
                };
                case DISABLED -> isDisabled(e);
                case LOCKED -> lockOf(e) != null;
                // VISUAL has a button only on the recipe tab; a VISUAL filter carried into another
                // tab lets every row through.
                case VISUAL -> mode != RECIPES || isVisual(e);
            };
            if (!ok) continue;
            if (!q.isEmpty()) {
                // A leading "@" matches by namespace prefix instead of haystack: "@mine" keeps
                // minecraft:* rows, and "@" alone keeps all.
                if (q.startsWith("@")) {
                    if (!e.id().getNamespace().startsWith(q.substring(1))) continue;
                } else if (!e.haystack().contains(q)) continue;
            }
            filtered.add(e);
        }
        // Scroll is clamped so the last page stays full. Example: 50 rows and 14 visible rows
        // allow scroll 0..36.
        scroll = Mth.clamp(scroll, 0, Math.max(0, filtered.size() - visibleRows()));
    }

    private int visibleRows() {
        // Rows that fit in the list after its 1 px border on each side, at least one. Example:
        // listH 292 gives (290)/20 = 14.
        return Math.max(1, (listH - 2) / ROW);
    }

    /**
     * Dispatches on the static tab, so it must only be called for rows of the current tab.
     */
    private static boolean isDisabled(Entry e) {
        if (mode == BLOCKS) return ClientRecipeStatus.blocks.disabled().contains(e.id());
        if (mode == DIMENSIONS) return ClientRecipeStatus.dimensions.disabled().contains(e.id());
        if (mode == LOOT_TABLES) return ClientRecipeStatus.loot.disabled().contains(e.id());
        if (mode == MOBS || mode == ENCHANTS || mode == ITEMS) return ClientRecipeStatus.rule(ruleKind()).disabled().contains(e.id());
        // Tabs without a disabled state report false, so no red badge is drawn there.
        if (mode == LOOT_BOXES || mode == TIMED_STAGES || mode == EVENTS || mode == TRADES || mode == STAGES || mode == NPCS || mode == CONTENT) return false;
        Payloads.RecipeStatus st = ClientRecipeStatus.status;
        // A recipe counts as disabled when its id is in the disabled set or among the disabled
        // recipe outputs; rows for recipes missing from the client come from the latter.
        return st.disabled().contains(e.id()) || st.disabledRecipeOutputs().containsKey(e.id());
    }

    /** Lock requirement for a row, or null; recipes fall back to their output item's lock. */
    @Nullable
    private static String lockOf(Entry e) {
        if (mode == BLOCKS) return ClientRecipeStatus.blocks.locked().get(e.id());
        if (mode == DIMENSIONS) return ClientRecipeStatus.dimensions.locked().get(e.id());
        if (mode == LOOT_TABLES) return ClientRecipeStatus.loot.locked().get(e.id());
        if (mode == MOBS || mode == ENCHANTS || mode == ITEMS) return ClientRecipeStatus.rule(ruleKind()).locked().get(e.id());
        if (mode == LOOT_BOXES || mode == TIMED_STAGES || mode == EVENTS || mode == TRADES || mode == STAGES || mode == NPCS || mode == CONTENT) return null;
        Payloads.RecipeStatus st = ClientRecipeStatus.status;
        // A direct lock on the recipe id wins.
        String l = st.locked().get(e.id());
        // Otherwise a lock on the output item applies, so every recipe that makes a locked item
        // shows the lock badge.
        if (l == null && !e.output().isEmpty()) {
            l = st.lockedOutputs().get(BuiltInRegistries.ITEM.getKey(e.output().getItem()));
        }
        return l;
    }

    /** The rule sheet packets are keyed by the tab you are in. */
    private static String ruleKind() {
        // Only meaningful on the mob, item and enchantment tabs; any other tab maps to
        // "enchantments".
        return mode == MOBS ? "mobs" : mode == ITEMS ? "items" : "enchantments";
    }

    /** For actions that do not go through {@link Payloads.RecipeAdmin} (items, mobs, enchantments). */
    private void sendRule(int action, String id, String arg) {
        // The kind string tells the server which rule sheet the action targets.
        PacketDistributor.sendToServer(new Payloads.RuleAdmin(ruleKind(), action, id, arg));
    }

    static Component professionName(ResourceLocation id) {
        // The wandering trader has its own entity translation key rather than a villager
        // profession key.
        if (id.equals(ResourceLocation.withDefaultNamespace("wandering_trader"))) {
            return Component.translatable("entity.minecraft.wandering_trader");
        }
        // Builds entity.<namespace>.villager.<path>, for example entity.minecraft.villager.farmer,
        // and falls back to a prettified id when no translation exists.
        String key = "entity." + id.getNamespace() + ".villager." + id.getPath();
        return I18n.exists(key) ? Component.translatable(key) : ClientText.pretty(id);
    }

    private static boolean isCustom(Entry e) {
        if (mode == LOOT_TABLES) return ClientRecipeStatus.loot.custom().contains(e.id());
        if (mode == TRADES) {
            // A trader counts as custom when the synced "config" object has an entry for its id
            // string.
            return ClientRecipeStatus.trades.has("config")
                && ClientRecipeStatus.trades.getAsJsonObject("config").has(e.id().toString());
        }
        // On any other tab only the recipe tab has a custom state.
        return mode == RECIPES && ClientRecipeStatus.status.custom().contains(e.id());
    }

    private static String displayName(Entry e) {
        if (mode == LOOT_TABLES) return lootName(e.id());
        // Loot tables read from their path; other rows use the icon's hover name, which rebuild()
        // often sets, or the id path when there is no icon.
        return e.output().isEmpty() ? e.id().getPath() : e.output().getHoverName().getString();
    }

    private static Icon modeIcon(int m) {
        return switch (m) {
            case BLOCKS -> Icon.CUBE;
            case DIMENSIONS -> Icon.PORTAL;
            case LOOT_BOXES -> Icon.LOOTBOX;
            case LOOT_TABLES -> Icon.TABLE;
            case MOBS -> Icon.MOB;
            case ENCHANTS -> Icon.ENCHANT;
            case TRADES -> Icon.TRADE;
            case TIMED_STAGES -> Icon.CLOCK;
            case STAGES -> Icon.STAR;
            case EVENTS -> Icon.EVENT;
            case NPCS -> Icon.NPC;
            case CONTENT -> Icon.HAMMER;
            case ITEMS -> Icon.HAMMER;
            // The recipe tab and any unknown id fall to the gear.
            default -> Icon.GEAR;
        };
    }

    private static String modeSuffix(int m) {
        // "velvevo.recipes.mode.loot_boxes" becomes "loot_boxes", for the per-tab empty and select
        // messages.
        return modeKey(m).substring("velvevo.recipes.mode.".length());
    }

    /**
     * The suffix after "velvevo.recipes.mode." also forms the empty and select messages, and
     * ".desc" appended gives the tab tooltip. TIMED_STAGES uses "timed", so its messages use that
     * suffix.
     */
    private static String modeKey(int m) {
        return switch (m) {
            case BLOCKS -> "velvevo.recipes.mode.blocks";
            case DIMENSIONS -> "velvevo.recipes.mode.dimensions";
            case LOOT_BOXES -> "velvevo.recipes.mode.loot_boxes";
            case LOOT_TABLES -> "velvevo.recipes.mode.loot_tables";
            case MOBS -> "velvevo.recipes.mode.mobs";
            case ENCHANTS -> "velvevo.recipes.mode.enchants";
            case TRADES -> "velvevo.recipes.mode.trades";
            case TIMED_STAGES -> "velvevo.recipes.mode.timed";
            case STAGES -> "velvevo.recipes.mode.stages";
            case EVENTS -> "velvevo.recipes.mode.events";
            case NPCS -> "velvevo.recipes.mode.npcs";
            case CONTENT -> "velvevo.recipes.mode.content";
            case ITEMS -> "velvevo.recipes.mode.items";
            default -> "velvevo.recipes.mode.recipes";
        };
    }

    /**
     * Does nothing when the tab is already active. The category chosen in chosen[m] is kept, so
     * returning to a tab reopens the same category.
     */
    private void setMode(int m) {
        if (mode == m) return;
        mode = m;
        detailScroll = 0;
        selected = null;
        scroll = 0;
        rebuild();
    }

    /**
     * super.render() paints the background first in this Screen version, so the empty override
     * keeps it from covering the starfield and card drawn here.
     */
    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float pt) {
        // Drawn in render() instead.
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        // Rebuilds whenever any synced status object was replaced or a version counter moved;
        // rebuild() refreshes the snapshots, so this fires once per change.
        if (seenStatus != ClientRecipeStatus.status || seenBlocks != ClientRecipeStatus.blocks
            || seenDims != ClientRecipeStatus.dimensions || seenLoot != ClientRecipeStatus.loot
            || seenBook != ClientQuestData.bookVersion || seenTrades != ClientRecipeStatus.trades
            || seenContent != ClientContent.version) rebuild();
        // Hit areas and both tooltips are rebuilt every frame from what is drawn below.
        hits.clear();
        tooltip = null;
        lootTip = null;
        // Starfield across the window, a translucent black wash over it, then the main card.
        Starfield.render(g, 0, 0, width, height, 0, 0, 1f);
        g.fill(0, 0, width, height, 0x70000000);
        Ui.card(g, left, top, right - left, bottom - top);

        // Heading; only drawn when there is room for it.
        Icon.GEAR.draw(g, left + 8, top + 7, 1, Ui.GOLD);
        Component title = Component.translatable("velvevo.control.title");
        // Title, then icon tabs, then the controls on the right. Space-hungry
        // pieces drop out rather than collide.
        int cx = right - 22, cyy = top + 5;
        // Close button in the top right corner; the save and discard buttons are laid out
        // leftwards from its x.
        Ui.iconButton(g, font, cx, cyy, 16, 13, Icon.CROSS, Component.empty(), mx, my, Ui.Style.NEUTRAL, Ui.TEXT_DIM);
        hits.add(new Hit(cx, cyy, 16, 13, this::onClose));
        // Glows while there is something to save, and the label says so.
        boolean dirty = dev.velvevo.client.ClientQuestData.questsDirty || dev.velvevo.client.ClientQuestData.recipesDirty;
        Component saveLabel = Component.translatable("velvevo.editor.save");
        // The save button is as wide as its label plus 24 px for the icon and padding, and sits 6
        // px left of the close button.
        int sw = font.width(saveLabel) + 24, saveX = cx - 6 - sw;
        // While dirty, the glow's strength swings between 0 and 1 with a period of 2π×220 ms,
        // about 1.4 seconds.
        if (dirty) Ui.glow(g, saveX, top + 4, sw, 15, Ui.GREEN,
                0.5f + 0.5f * (float) Math.sin(System.currentTimeMillis() / 220.0));
        Ui.iconButton(g, font, saveX, top + 4, sw, 15, Icon.CHECK, saveLabel, mx, my,
                dirty ? Ui.Style.SUCCESS : Ui.Style.NEUTRAL, dirty ? 0xFFB8FFD9 : Ui.TEXT_MUTED);
        // The dirty flags are checked again at click time, so a click that lands after a save
        // finished sends nothing.
        hits.add(new Hit(saveX, top + 4, sw, 15, () -> { if (dev.velvevo.client.ClientQuestData.questsDirty || dev.velvevo.client.ClientQuestData.recipesDirty) PacketDistributor.sendToServer(new dev.velvevo.network.Payloads.EditorCommand(Payloads.EditorCommand.SAVE)); }));
        // The hover tooltip tells whether there is anything to save.
        if (mx >= saveX && mx < saveX + sw && my >= top + 4 && my < top + 19) tooltip = Component.translatable(dirty ? "velvevo.editor.save_tip" : "velvevo.editor.nothing_to_save");
        // Asks the server to throw the pending changes away.
        Component discardLabel = Component.translatable("velvevo.editor.discard");
        // Discard sits 4 px left of save, with its label width plus 24 px.
        int dw = font.width(discardLabel) + 24, discardX = saveX - 4 - dw;
        Ui.iconButton(g, font, discardX, top + 4, dw, 15, Icon.BACK, discardLabel, mx, my,
                dirty ? Ui.Style.DANGER : Ui.Style.NEUTRAL, dirty ? 0xFFFFB3BA : Ui.TEXT_MUTED);
        // Like save, discard sends only while something is pending.
        hits.add(new Hit(discardX, top + 4, dw, 15, () -> {
            if (dev.velvevo.client.ClientQuestData.questsDirty || dev.velvevo.client.ClientQuestData.recipesDirty)
                PacketDistributor.sendToServer(new dev.velvevo.network.Payloads.EditorCommand(Payloads.EditorCommand.DISCARD));
        }));
        // Theme, territory, config and admin buttons continue leftwards, each 20 px wide with a 4
        // px gap.
        int themeX = discardX - 4 - 20;
        Ui.iconButton(g, font, themeX, top + 4, 20, 15, Icon.PALETTE, Component.empty(), mx, my, Ui.Style.NEBULA, Ui.PURPLE);
        hits.add(new Hit(themeX, top + 4, 20, 15, () -> minecraft.setScreen(new ThemeScreen(this, true))));
        int terrX = themeX - 4 - 20;
        Ui.iconButton(g, font, terrX, top + 4, 20, 15, Icon.FLAG, Component.empty(), mx, my, Ui.Style.NEUTRAL, Ui.GREEN);
        hits.add(new Hit(terrX, top + 4, 20, 15, () -> minecraft.setScreen(new dev.velvevo.client.territory.TerritoryAdminScreen(this))));
        // These buttons use two-line tooltips through lootTip; only one button can be hovered, so
        // at most one of these assignments takes effect.
        if (mx >= terrX && mx < terrX + 20 && my >= top + 4 && my < top + 19)
            lootTip = List.of(Component.translatable("velvevo.territory.admin.title").withStyle(s -> s.withColor(Ui.GOLD)),
                Component.translatable("velvevo.territory.admin.button_tip").withStyle(s -> s.withColor(Ui.TEXT_DIM)));

        int cfgX = terrX - 4 - 20;
        Ui.iconButton(g, font, cfgX, top + 4, 20, 15, Icon.SLIDERS, Component.empty(), mx, my, Ui.Style.NEUTRAL, Ui.PURPLE);
        hits.add(new Hit(cfgX, top + 4, 20, 15, () -> minecraft.setScreen(new dev.velvevo.client.screen.ConfigEditorScreen(this))));
        if (mx >= cfgX && mx < cfgX + 20 && my >= top + 4 && my < top + 19)
            lootTip = List.of(Component.translatable("velvevo.config.title").withStyle(s -> s.withColor(Ui.GOLD)),
                Component.translatable("velvevo.config.button_tip").withStyle(s -> s.withColor(Ui.TEXT_DIM)));

        // The admin dashboard, left of the config button.
        int adminX = cfgX - 4 - 20;
        Ui.iconButton(g, font, adminX, top + 4, 20, 15, Icon.CHART, Component.empty(), mx, my, Ui.Style.NEUTRAL, Ui.GOLD);
        hits.add(new Hit(adminX, top + 4, 20, 15, () -> minecraft.setScreen(new dev.velvevo.client.admin.AdminScreen(this))));
        if (mx >= adminX && mx < adminX + 20 && my >= top + 4 && my < top + 19)
            lootTip = List.of(Component.translatable("velvevo.admin.title").withStyle(s -> s.withColor(Ui.GOLD)),
                Component.translatable("velvevo.admin.button_tip").withStyle(s -> s.withColor(Ui.TEXT_DIM)));

        // The theme tooltip names the current server theme.
        if (mx >= themeX && mx < themeX + 20 && my >= top + 4 && my < top + 19)
            lootTip = List.of(Component.translatable("velvevo.theme.title_server").withStyle(s -> s.withColor(Ui.GOLD)),
                Component.translatable("velvevo.theme.button_tip", Theme.byId(dev.velvevo.client.ClientSettings.serverTheme).displayName()).withStyle(s -> s.withColor(Ui.TEXT_DIM)));

        // The tabs normally start right after the gear icon and title text.
        int tx = left + 26 + font.width(title);
        int separators = 0;
        for (int m : TAB_ORDER) if (m < 0) separators++;
        // When the title, 210 px of tabs and 7 px per separator do not fit before the admin
        // button, the title is dropped and the tabs start at left+22. Example: with two separators
        // the row needs tx+224 to stay within adminX-6.
        if (tx + 210 + separators * 7 > adminX - 6) {
            tx = left + 22; // not enough width: drop the heading
        } else {
            g.drawString(font, title, left + 20, top + 7, Ui.TEXT, false);
        }
        // The remaining width is shared by MODE_COUNT, minus a 2 px gap, and clamped to 10..20 px.
        // Example: 300 px free gives 300/14-2 = 19.
        int tabW = Mth.clamp((adminX - 6 - tx - separators * 7) / MODE_COUNT - 2, 10, 20);
        for (int m : TAB_ORDER) {
            if (m < 0) {
                // A separator is a 1 px line and advances 7 px.
                Ui.fill(g, tx + 2, top + 6, 1, 11, Ui.FRAME_HI);
                tx += 7;
                continue;
            }
            // Blocks and items share one tab button, so it lights up on either sub-tab.
            boolean active = mode == m || (m == BLOCKS && mode == ITEMS);
            Ui.iconButton(g, font, tx, top + 4, tabW, 15, modeIcon(m), Component.empty(), mx, my,
                active ? Ui.Style.WARNING : Ui.Style.NEUTRAL, active ? Ui.GOLD : Ui.TEXT_DIM);
            if (active) Ui.fill(g, tx + 2, top + 18, tabW - 4, 1, Ui.GOLD);
            if (mx >= tx && mx < tx + tabW && my >= top + 4 && my < top + 19) {
                lootTip = List.of(Component.translatable(modeKey(m)).withStyle(s -> s.withColor(Ui.GOLD)),
                    Component.translatable(modeKey(m) + ".desc").withStyle(s -> s.withColor(Ui.TEXT_DIM)));
            }
            // The lambda captures this loop's m, so each tab switches to its own mode.
            hits.add(new Hit(tx, top + 4, tabW, 15, () -> setMode(m)));
            tx += tabW + 2;
        }

        // Context line: the active tab, then the narrowed-down category.
        // It never overlaps the tabs, and the count yields to the name.
        MutableComponent label = Component.translatable(modeKey(mode)).withStyle(s -> s.withColor(Ui.GOLD));
        // With a category chosen the context line reads "Tab › Category", using the card's display
        // name.
        if (chosen[mode] != null) {
            label = label.append(Component.literal(" › ").withStyle(s -> s.withColor(Ui.TEXT_MUTED)))
                .append(categoryName(chosen[mode]).copy().withStyle(s -> s.withColor(Ui.TEXT)));
        }
        // The overview shows cards, not rows, so the "shown / total" count is hidden there.
        String count = showOverview() ? "" : "  " + filtered.size() + " / " + all.size();
        // The count is dropped first when space runs out, then the whole line, so it never runs
        // into the admin buttons.
        int space = (adminX - 8) - (tx + 6);
        if (font.width(label) + font.width(count) <= space) {
            g.drawString(font, label, tx + 6, top + 7, Ui.GOLD, false);
            g.drawString(font, count, tx + 6 + font.width(label), top + 7, Ui.TEXT_MUTED, false);
        } else if (font.width(label) <= space) {
            g.drawString(font, label, tx + 6, top + 7, Ui.GOLD, false);
        }
        // A dark and a light 1 px line under the header form the divider.
        Ui.fill(g, left + 6, top + HEADER - 2, right - left - 12, 1, Ui.FRAME_LO);
        Ui.fill(g, left + 6, top + HEADER - 1, right - left - 12, 1, Ui.FRAME_HI);

        // Side rail: context tools on top, status below.
        int sx = left + 7, sy = top + HEADER + 4;
        // The rail is a 24 px inset running from under the header to the bottom of the card.
        Ui.inset(g, sx - 2, sy - 2, 24, bottom - 6 - sy + 2, Ui.DEEP);
        // Blocks and items share a tab; these switch between them.
        if (mode == BLOCKS || mode == ITEMS) {
            // On the block and item sub-tabs two buttons switch between them, followed by a
            // divider.
            for (int target : new int[]{BLOCKS, ITEMS}) {
                if (Ui.sideButton(g, sx, sy, target == BLOCKS ? Icon.CUBE : Icon.HAMMER,
                    mode == target, mx, my, Ui.GOLD)) tooltip = Component.translatable(target == BLOCKS ? "velvevo.rules.blocks" : "velvevo.rules.items");
                hits.add(new Hit(sx, sy, 20, 20, () -> setMode(target)));
                sy += 22;
            }
            Ui.fill(g, sx + 2, sy, 16, 1, Ui.FRAME_HI);
            sy += 5;
        }
        // Back out of the category, on every tab that has one.
        if (chosen[mode] != null) {
            // Back appears only inside a category; it clears the category and selection, which
            // brings the overview back where showOverview() allows.
            if (Ui.sideButton(g, sx, sy, Icon.BACK, false, mx, my, Ui.ACCENT)) tooltip = Component.translatable("velvevo.loot.back");
            hits.add(new Hit(sx, sy, 20, 20, () -> { chosen[mode] = null; selected = null; scroll = 0; refilter(); }));
            sy += 27;
        }
        // Filter buttons are skipped entirely on the tabs whose rows are created here.
        for (Filter f : Filter.values()) {
            if (mode == LOOT_BOXES || mode == TIMED_STAGES || mode == EVENTS || mode == STAGES || mode == NPCS || mode == CONTENT) break; // no filters on this tab
            // "Visual" only applies to recipes.
            if (f == Filter.VISUAL && mode != RECIPES) continue;
            if (Ui.sideButton(g, sx, sy, f.icon, f == lastFilter, mx, my, f.color)) tooltip = Component.translatable("velvevo.recipes.filter." + f.name().toLowerCase(java.util.Locale.ROOT));
            // Category counts depend on the VISUAL filter for recipes, so buildCategories() runs
            // before refilter().
            hits.add(new Hit(sx, sy, 20, 20, () -> {
                lastFilter = f;
                scroll = 0;
                buildCategories();
                refilter();
            }));
            sy += 22;
        }
        // New: the recipe editor for recipes, or a blank treasure/stage/NPC.
        if (mode == RECIPES || mode == LOOT_BOXES || mode == LOOT_TABLES
            || mode == TIMED_STAGES || mode == STAGES || mode == NPCS || mode == CONTENT || mode == EVENTS) {
            // The extra 6 px gap separates the new button from the filter buttons above it on tabs
            // that have them.
            if (mode != LOOT_BOXES && mode != TIMED_STAGES && mode != STAGES && mode != NPCS && mode != CONTENT && mode != EVENTS) sy += 6;
            String newKey = switch (mode) {
                case LOOT_BOXES -> "velvevo.treasure.new";
                case TIMED_STAGES -> "velvevo.timed.new";
                case STAGES -> "velvevo.stages.new";
                case NPCS -> "velvevo.npc.new";
                case CONTENT -> "velvevo.content.new";
                case EVENTS -> "velvevo.event.new";
                case LOOT_TABLES -> "velvevo.loot.new";
                default -> "velvevo.recipes.new";
            };
            if (Ui.sideButton(g, sx, sy, Icon.PLUS, false, mx, my, Ui.GREEN)) tooltip = Component.translatable(newKey);
            // The action checks mode again at click time and opens the matching editor or dialog;
            // a new recipe goes through openEditor("").
            hits.add(new Hit(sx, sy, 20, 20, () -> {
                if (mode == RECIPES) openEditor("");
                else if (mode == LOOT_BOXES) minecraft.setScreen(new dev.velvevo.client.screen.TreasureScreen(this, null, true));
                else if (mode == TIMED_STAGES) minecraft.setScreen(new dev.velvevo.client.screen.TimedStageScreen(this, null, true));
                else if (mode == EVENTS) minecraft.setScreen(new EventEditorScreen(this, EventEditorScreen.fresh()));
                else if (mode == STAGES) minecraft.setScreen(new StageNameDialog(this));
                else if (mode == NPCS) minecraft.setScreen(new dev.velvevo.client.npc.NpcEditorScreen(this, NpcDef.create("New NPC")));
                else if (mode == CONTENT) minecraft.setScreen(new dev.velvevo.client.content.CreateContentScreen(this));
                else minecraft.setScreen(new LootTableEditorScreen(this, "", ""));
            }));
        }

        // Draws the search field over the card; renderBackground is empty, so nothing else is
        // painted by the base class.
        super.render(g, mx, my, pt);
        // The list, the detail panel and the save result banner are drawn after the widgets, so
        // their tooltips can land on top.
        renderList(g, mx, my);
        renderDetail(g, mx, my);
        renderFlash(g);
        // The multi-line tooltip shows only when no single-line tooltip was set, and is raised to
        // z 500 above item renders.
        if (lootTip != null && tooltip == null) {
            g.pose().pushPose();
            g.pose().translate(0, 0, 500);
            g.renderComponentTooltip(font, lootTip, mx, my);
            g.pose().popPose();
        }
        if (tooltip != null) {
            g.pose().pushPose();
            g.pose().translate(0, 0, 500);
            g.renderTooltip(font, tooltip, mx, my);
            g.pose().popPose();
        }
    }

    /** Category page: one card per category, replacing the list until you pick. */
    private void renderOverview(GuiGraphics g, int mx, int my) {
        // Lays out the cards in a grid whose column count follows the list width.
        Ui.inset(g, listX, listY, listW, listH);
        // Example: listW 338 gives 2 columns; 420 px and above gives 3.
        int cols = listW >= 420 ? 3 : listW >= 260 ? 2 : 1;
        // Example with listW 338 and 2 columns: tileW = (338-8-4)/2 = 163.
        int gap = 4, tileW = (listW - 8 - gap * (cols - 1)) / cols, tileH = 30;
        // Rows needed, rounded up; 7 categories in 2 columns give 4 rows.
        int rowsTotal = (categories.size() + cols - 1) / cols;
        // Example: listH 292 gives (284)/34 = 8 visible rows.
        int rowsVisible = Math.max(1, (listH - 8) / (tileH + gap));
        int maxScroll = Math.max(0, rowsTotal - rowsVisible);
        // Here scroll counts rows of cards, not list rows, and it is clamped again each frame
        // because the wheel handler clamps against the list size.
        scroll = Mth.clamp(scroll, 0, maxScroll);
        g.enableScissor(listX + 1, listY + 1, listX + listW - 1, listY + listH - 1);
        Category hovered = null;
        // Starts at the first card of the first visible row and stops once a card's top falls
        // below the list.
        for (int i = scroll * cols; i < categories.size(); i++) {
            Category c = categories.get(i);
            int row = i / cols - scroll;
            int tx = listX + 4 + (i % cols) * (tileW + gap), ty = listY + 4 + row * (tileH + gap);
            if (ty > listY + listH) break;
            // Hover also requires the pointer to be above the list's bottom edge, so a clipped
            // card does not react below it.
            boolean hover = mx >= tx && mx < tx + tileW && my >= ty && my < ty + tileH && my < listY + listH;
            Ui.frame(g, tx, ty, tileW, tileH, hover ? Ui.ROW_SELECTED : Ui.ROW);
            if (hover) {
                Ui.fill(g, tx + 1, ty + tileH - 2, tileW - 2, 1, Ui.ACCENT);
                hovered = c;
            }
            Ui.inset(g, tx + 5, ty + 5, 20, 20, Ui.SLOT);
            g.renderItem(c.icon(), tx + 7, ty + 7);
            g.drawString(font, Ui.ellipsize(font, c.name().getString(), tileW - 36), tx + 31, ty + 5, Ui.TEXT, false);
            g.drawString(font, Ui.ellipsize(font, c.desc(), tileW - 36), tx + 31, ty + 17, Ui.TEXT_MUTED, false);
            // Only cards whose top lies inside the list get a hit area.
            if (ty < listY + listH) {
                // Picking a card sets the tab's category and restarts the list at the top.
                hits.add(new Hit(tx, ty, tileW, tileH, () -> { chosen[mode] = c.key(); selected = null; scroll = 0; refilter(); }));
            }
        }
        g.disableScissor();
        if (maxScroll > 0) Ui.scrollbar(g, listX + listW + 2, listY, listH, scroll, maxScroll, rowsVisible, rowsTotal);
        // The full description appears as a tooltip only when the card had to cut it short.
        if (hovered != null && font.width(hovered.desc()) > tileW - 36) tooltip = Component.literal(hovered.desc());
        if (categories.isEmpty()) {
            g.drawCenteredString(font, Component.translatable("velvevo.picker.nothing"), listX + listW / 2, listY + 20, Ui.TEXT_MUTED);
        }
    }

    /**
     * Falls back to the raw key, which happens on tabs without categories.
     */
    private Component categoryName(String key) {
        for (Category c : categories) if (c.key().equals(key)) return c.name();
        return Component.literal(key);
    }

    /** Category pages for the recipe, block, item, loot and mob tabs, so the list can be browsed. */
    private void buildCategories() {
        // Counts rows per type and turns each type into a card, ordered per tab.
        categories.clear();
        // Other tabs keep an empty list, which showOverview() never asks for.
        if (mode != RECIPES && mode != BLOCKS && mode != ITEMS && mode != LOOT_TABLES && mode != MOBS) return;
        LinkedHashMap<String, Integer> counts = new LinkedHashMap<>();
        for (Entry e : all) {
            // With the VISUAL filter on recipes only visual rows are counted, so categories
            // without any drop out of the overview.
            if (lastFilter == Filter.VISUAL && mode == RECIPES && !isVisual(e)) continue;
            // The LinkedHashMap keeps first-seen order, which follows the id sort of all until it
            // is reordered below.
            counts.merge(e.type(), 1, Integer::sum);
        }
        List<String> order = new ArrayList<>(counts.keySet());
        if (mode == LOOT_TABLES) {
            // Structure loot first, in the order you would look for it.
            List<String> fixed = List.of("structures", "mobs", "blocks", "fishing",
                "archaeology", "gameplay", "trial", "custom", "other");
            // lootCat() returns only keys in this list, so every bucket gets a fixed position.
            order.sort(Comparator.comparingInt(fixed::indexOf));
        } else if (mode == BLOCKS || mode == ITEMS) {
            // Creative tabs follow their menu order from blockTabOrder, tabs missing from it sort
            // at 9999, and "other" always comes last.
            order.sort(Comparator.comparingInt(k -> k.equals("other") ? Integer.MAX_VALUE
                : blockTabOrder.getOrDefault(k, 9999)));
        } else {
            // Common vanilla types first, removed recipes last, the rest by name.
            List<String> vanilla = List.of(
                "minecraft:crafting", "minecraft:smelting", "minecraft:blasting",
                "minecraft:smoking", "minecraft:campfire_cooking", "minecraft:stonecutting",
                "minecraft:smithing");
            // Vanilla types rank 0..6 in the listed order, other types 100, the removed "-" group
            // 1000, and ties break by key. Example: a modded "create:mixing" sorts after smithing
            // and before "-".
            order.sort(Comparator
                .comparingInt((String k) -> vanilla.contains(k) ? vanilla.indexOf(k) : (k.equals("-") ? 1000 : 100))
                .thenComparing(k -> k));
        }
        for (String key : order) {
            // Every key in order came from counts, so the lookup always finds a count.
            int n = counts.get(key);
            if (mode == LOOT_TABLES) {
                categories.add(new Category(key, Component.translatable("velvevo.loot.cat." + key),
                    categoryIcon(key), Component.translatable("velvevo.loot.cat.count", n).getString()
                    + " · " + Component.translatable("velvevo.loot.cat." + key + ".desc").getString(), n));
            } else if (mode == MOBS) {
                // Strips the "mob." prefix that rebuild() put on mob types.
                String cat = key.substring(4); // "mob.monster" -> "monster"
                categories.add(new Category(key, Component.translatable("velvevo.mobs.cat." + cat),
                    mobCategoryIcon(cat), Component.translatable("velvevo.mobs.cat.count", n).getString(), n));
            } else if (mode == BLOCKS || mode == ITEMS) {
                // "other" and unparseable keys have no tab and get the barrier icon and "other"
                // name.
                ResourceLocation tabId = key.equals("other") ? null : ResourceLocation.tryParse(key);
                // An unknown tab id yields null here and falls back like "other".
                CreativeModeTab tab = tabId == null ? null : BuiltInRegistries.CREATIVE_MODE_TAB.get(tabId);
                Component name = tab != null ? tab.getDisplayName() : Component.translatable("velvevo.blocks.cat.other");
                ItemStack icon = tab != null ? tab.getIconItem() : new ItemStack(Items.BARRIER);
                // Modded tabs append the mod's display name to the subtitle.
                String mod = modName(tabId);
                String countText = Component.translatable(mode == ITEMS ? "velvevo.items.cat.count" : "velvevo.blocks.cat.count", n).getString()
                    + (mod.isEmpty() ? "" : " · " + mod);
                categories.add(new Category(key, name, icon, countText, n));
            } else {
                categories.add(recipeCategory(key, n));
            }
        }
    }

    /** A recipe type is a category, not an item: show the station that makes them. */
    private Category recipeCategory(String key, int n) {
        // Recipe cards show the station that makes them, or some item that stands for the type.
        String count = Component.translatable("velvevo.recipes.cat.count", n).getString();
        // The "-" group holds disabled recipes the client no longer has.
        if (key.equals("-")) return new Category(key, Component.translatable("velvevo.recipes.cat.removed"), new ItemStack(Items.BARRIER), count, n);
        ResourceLocation type = ResourceLocation.tryParse(key);
        // The seven common vanilla types map straight to their station blocks.
        Item icon = switch (key) {
            case "minecraft:crafting" -> Items.CRAFTING_TABLE;
            case "minecraft:smelting" -> Items.FURNACE;
            case "minecraft:blasting" -> Items.BLAST_FURNACE;
            case "minecraft:smoking" -> Items.SMOKER;
            case "minecraft:campfire_cooking" -> Items.CAMPFIRE;
            case "minecraft:stonecutting" -> Items.STONECUTTER;
            case "minecraft:smithing" -> Items.SMITHING_TABLE;
            default -> null;
        };
        // Other types ask JEI for a catalyst when JEI is loaded.
        ItemStack stack = icon != null ? new ItemStack(icon)
            : (type != null && ModList.get().isLoaded("jei")) ? JeiPreview.catalyst(type)
            : ItemStack.EMPTY;
        // Next, an item with the same id as the recipe type.
        if (stack.isEmpty() && type != null) stack = BuiltInRegistries.ITEM.getOptional(type).map(ItemStack::new).orElse(ItemStack.EMPTY);
        if (stack.isEmpty()) {
            // Next, the output of the first row in this category.
            for (Entry e : all) if (e.type().equals(key) && !e.output().isEmpty()) { stack = e.output().copyWithCount(1); break; }
        }
        // Last, a knowledge book, so every card has an icon.
        if (stack.isEmpty()) stack = new ItemStack(Items.KNOWLEDGE_BOOK);
        // Named for the station, so the category reads without a tooltip.
        Component name = icon != null
            ? Component.translatable("velvevo.recipes.cat." + type.getPath())
            : type == null ? Component.literal(key) : ClientText.pretty(type);
        // Vanilla stations use their own translation key, other types a prettified id; a known
        // icon implies the key parsed, so type is non-null there.
        String mod = type == null ? "" : modName(type);
        return new Category(key, name, stack, count + (mod.isEmpty() ? "" : " · " + mod), n);
    }

    /**
     * The vanilla namespace and null give an empty string, so no mod suffix is shown; a namespace
     * no loaded mod claims is shown raw.
     */
    private static String modName(@Nullable ResourceLocation id) {
        if (id == null || id.getNamespace().equals("minecraft")) return "";
        return ModList.get().getModContainerById(id.getNamespace())
            .map(c -> c.getModInfo().getDisplayName()).orElse(id.getNamespace());
    }

    /** Creative-tab order for the block and item categories, so the list follows the real menu. */
    private final Map<String, Integer> blockTabOrder = new HashMap<>();

    // Creative tab of each item, filling blockTabOrder on the way.
    private java.util.Map<ResourceLocation, String> itemTabs() {
        // Maps each item id to the first category tab that lists it, and refills blockTabOrder on
        // the way.
        java.util.Map<ResourceLocation, String> out = new java.util.HashMap<>();
        blockTabOrder.clear();
        Minecraft mc = Minecraft.getInstance();
        // Without a player and level the map is empty, so every row falls into "other".
        if (mc.player == null || mc.level == null) return out;
        // Tab contents are built lazily; rebuilding them with the enabled features, operator
        // status and registries fills getDisplayItems() before it is read.
        net.minecraft.world.item.CreativeModeTabs.tryRebuildTabContents(
            mc.player.connection.enabledFeatures(),
            mc.player.canUseGameMasterBlocks(), mc.level.registryAccess());
        int order = 0;
        for (CreativeModeTab tab : net.minecraft.world.item.CreativeModeTabs.tabs()) {
            // Only category tabs count, which leaves out search, hotbar and inventory.
            if (tab.getType() != CreativeModeTab.Type.CATEGORY) continue;
            ResourceLocation key = BuiltInRegistries.CREATIVE_MODE_TAB.getKey(tab);
            if (key == null) continue;
            // Tabs are numbered in menu order for buildCategories().
            blockTabOrder.put(key.toString(), order++);
            for (ItemStack s : tab.getDisplayItems()) {
                // putIfAbsent keeps the first tab in menu order for items that several tabs show.
                out.putIfAbsent(BuiltInRegistries.ITEM.getKey(s.getItem()), key.toString());
            }
        }
        return out;
    }

    // Maps each block to the creative tab its item form is in.
    private java.util.Map<ResourceLocation, String> blockTabs() {
        // Same walk as itemTabs(), but keyed by the block behind each BlockItem.
        java.util.Map<ResourceLocation, String> out = new java.util.HashMap<>();
        blockTabOrder.clear();
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return out;
        net.minecraft.world.item.CreativeModeTabs.tryRebuildTabContents(
            mc.player.connection.enabledFeatures(),
            mc.player.canUseGameMasterBlocks(), mc.level.registryAccess());
        int order = 0;
        for (CreativeModeTab tab : net.minecraft.world.item.CreativeModeTabs.tabs()) {
            if (tab.getType() != CreativeModeTab.Type.CATEGORY) continue;
            ResourceLocation key = BuiltInRegistries.CREATIVE_MODE_TAB.getKey(tab);
            if (key == null) continue;
            blockTabOrder.put(key.toString(), order++);
            for (ItemStack s : tab.getDisplayItems()) {
                // Non-block items are skipped, since only blocks are keyed here.
                if (!(s.getItem() instanceof net.minecraft.world.item.BlockItem bi)) continue;
                out.putIfAbsent(BuiltInRegistries.BLOCK.getKey(bi.getBlock()), key.toString());
            }
        }
        return out;
    }

    /**
     * Shows either the category overview or the filtered rows, with hits for selection.
     */
    private void renderList(GuiGraphics g, int mx, int my) {
        if (showOverview()) {
            renderOverview(g, mx, my);
            return;
        }
        Ui.inset(g, listX, listY, listW, listH);
        int rows = visibleRows();
        // Scissor before icons, or a half-scrolled row bleeds over the card edge.
        g.enableScissor(listX + 1, listY + 1, listX + listW - 1, listY + listH - 1);
        Entry hoveredIcon = null;
        Payloads.RecipeStatus st = ClientRecipeStatus.status;
        // Draws at most one page starting at scroll and stops at the end of filtered.
        for (int i = 0; i < rows; i++) {
            int idx = i + scroll;
            if (idx >= filtered.size()) break;
            Entry e = filtered.get(idx);
            int ry = listY + 1 + i * ROW;
            boolean hover = mx >= listX + 1 && mx < listX + listW - 1 && my >= ry && my < ry + ROW - 1;
            // Reference comparison, which works because rebuild() swaps selected for the matching
            // new Entry.
            boolean sel = e == selected;
            Ui.fill(g, listX + 1, ry, listW - 2, ROW - 1, sel ? Ui.ROW_SELECTED : hover ? Ui.ROW_HOVER : Ui.ROW);
            if (sel) Ui.fill(g, listX + 1, ry, 2, ROW - 1, Ui.ACCENT);

            // The icon is centred in the first 25 px of the row.
            drawEntryIcon(g, e, listX + 13, ry + 9, 16);
            String name = displayName(e);
            boolean disabled = isDisabled(e);
            // Status badges stack leftwards from the right edge, 10 px each, and push the id
            // column left.
            int bx = listX + listW - 8;
            if (disabled) { bx -= 10; Icon.DISABLED.draw(g, bx, ry + 6, 1, Ui.RED); }
            if (lockOf(e) != null) { bx -= 10; Icon.LOCK.draw(g, bx, ry + 6, 1, Ui.GOLD); }
            if (isCustom(e)) { bx -= 10; Icon.PENCIL.draw(g, bx, ry + 6, 1, Ui.ACCENT); }
            // Running events get a green dot among the badges.
            if (mode == EVENTS && ClientQuestData.eventActive(e.type())) { bx -= 10; Ui.round(g, bx + 1, ry + 7, 5, 5, 2, Ui.GREEN); }
            // The name gets half the width left of the badges; the id or structure name gets the
            // rest on the right.
            int nameW = (bx - listX - 30) / 2;
            g.drawString(font, Ui.ellipsize(font, name, nameW), listX + 25, ry + 6, disabled ? Ui.TEXT_MUTED : Ui.TEXT, false);
            LootStructures.Info sInfo = mode == LOOT_TABLES ? LootStructures.of(e.id()) : null;
            // Loot tables used by a known structure show that structure's name in place of the id.
            String id = Ui.ellipsize(font, sInfo != null ? "◆ " + sInfo.name() : e.id().toString(),
                bx - 8 - (listX + 25 + nameW + 8));
            g.drawString(font, id, bx - 6 - font.width(id), ry + 6,
                sInfo != null ? 0xFFC9A55C : Ui.TEXT_MUTED, false);

            // Hovering over the icon column picks the row for the item tooltip drawn after the
            // list.
            if (hover && mx < listX + 23) hoveredIcon = e;

            // Row hits are added only while the pointer is inside the list, the only time a click
            // could land on them.
            if (my >= listY && my < listY + listH) hits.add(new Hit(listX + 1, ry, listW - 2, ROW - 1, () -> {
                // Selecting a different row starts the detail panel at its top; clicking the same
                // row keeps its scroll.
                if (selected != e) detailScroll = 0;
                selected = e;
            }));
        }
        g.disableScissor();
        // The draggable scrollbar gets the current offset, the maximum offset and the page size.
        bar.render(g, listX + listW + 2, listY, listH, scroll, Math.max(0, filtered.size() - rows), rows, filtered.size(), mx, my);

        if (filtered.isEmpty()) {
            // Tabs where things are created explain how to start while still empty.
            boolean creatable = mode == LOOT_BOXES || mode == TIMED_STAGES || mode == EVENTS || mode == STAGES || mode == NPCS || mode == CONTENT;
            // On creatable tabs a truly empty tab explains how to start; a failed search or filter
            // shows the generic "nothing" text.
            Component msg = all.isEmpty() && creatable && lastQuery.isBlank()
                ? Component.translatable("velvevo.recipes.empty." + modeSuffix(mode))
                : Component.translatable("velvevo.picker.nothing");
            int ly = listY + 20;
            for (net.minecraft.util.FormattedCharSequence line : font.split(msg, listW - 20)) {
                g.drawCenteredString(font, line, listX + listW / 2, ly, Ui.TEXT_MUTED);
                ly += 10;
            }
        }
        // The item tooltip is skipped for loot tables, whose icon stands for a table, not an item.
        if (hoveredIcon != null && !hoveredIcon.output().isEmpty() && mode != LOOT_TABLES) {
            g.pose().pushPose();
            g.pose().translate(0, 0, 400); // above the item icons
            g.renderTooltip(font, hoveredIcon.output(), mx, my);
            g.pose().popPose();
        }
    }

    /** Right panel, depending on what the selected row is. */
    private void renderDetail(GuiGraphics g, int mx, int my) {
        // The panel fills from under the header to the bottom of the card at DETAIL_W width.
        int x = detailX, y = top + HEADER + 4, w = DETAIL_W, h = bottom - 6 - y;
        Ui.inset(g, x, y, w, h, Ui.DEEP);
        // While the overview shows, the panel explains how to browse it.
        if (selected == null && showOverview()) {
            int cy = y + 10;
            Ui.header(g, font, Component.translatable(modeKey(mode)), x + 8, cy, Ui.PURPLE);
            cy += 14;
            // Loot tables and mobs both use the loot hint.
            String hintKey = mode == RECIPES ? "velvevo.recipes.overview_hint"
                : mode == BLOCKS ? "velvevo.blocks.overview_hint"
                : mode == ITEMS ? "velvevo.items.overview_hint"
                : "velvevo.loot.overview_hint";
            for (FormattedCharSequence line : font.split(Component.translatable(hintKey), w - 16)) {
                g.drawString(font, line, x + 8, cy, Ui.TEXT_DIM, false);
                cy += 10;
            }
            return;
        }
        // Content shows its intro text even without a selection.
        if (selected == null && mode == CONTENT) {
            renderContentDetail(g, null, x, y, w, h, mx, my);
            return;
        }
        // Other tabs prompt the user to pick a row.
        if (selected == null) {
            Icon.SEARCH.draw(g, x + w / 2 - 3, y + h / 2 - 18, 1, Ui.TEXT_MUTED);
            g.drawCenteredString(font, Component.translatable("velvevo.recipes.select." + modeSuffix(mode)),
                x + w / 2, y + h / 2 - 4, Ui.TEXT_MUTED);
            return;
        }
        Entry e = selected;
        // Each tab with its own layout returns early; the remaining rule tabs share
        // renderBlockDetail, and only recipes continue below.
        if (mode == LOOT_BOXES) { renderLootBoxDetail(g, e, x, y, w, h, mx, my); return; }
        if (mode == LOOT_TABLES) { renderLootTableDetail(g, e, x, y, w, h, mx, my); return; }
        if (mode == CONTENT) { renderContentDetail(g, e, x, y, w, h, mx, my); return; }
        if (mode == NPCS) { renderNpcDetail(g, e, x, y, w, h, mx, my); return; }
        if (mode == STAGES) { renderStageDetail(g, e, x, y, w, h, mx, my); return; }
        if (mode == TRADES) { renderTradeDetail(g, e, x, y, w, h, mx, my); return; }
        if (mode == TIMED_STAGES) { renderTimedDetail(g, e, x, y, w, mx, my); return; }
        if (mode == EVENTS) { renderEventDetail(g, e, x, y, w, mx, my); return; }
        if (mode != RECIPES) { renderBlockDetail(g, e, x, y, w, mx, my); return; }
        Payloads.RecipeStatus st = ClientRecipeStatus.status;
        // Recipe detail: header, action icons, item-wide rules on the right, status chips, then
        // the ingredient preview.
        int pad = 6, cy = y + pad;
        // Header: big icon, name, id.
        Ui.frame(g, x + pad, cy, 26, 26, Ui.ROW);
        if (!e.output().isEmpty()) {
            g.renderItem(e.output(), x + pad + 5, cy + 5);
            g.renderItemDecorations(font, e.output(), x + pad + 5, cy + 5);
        }
        int tx = x + pad + 32, tw = w - pad - 32 - pad;
        String name = e.output().isEmpty() ? e.id().getPath() : e.output().getHoverName().getString();
        g.drawString(font, Ui.ellipsize(font, name, tw), tx, cy + 3, Ui.TEXT, false);
        g.drawString(font, Ui.ellipsize(font, e.type(), tw), tx, cy + 15, Ui.TEXT_MUTED, false);
        if (mx >= x + pad && mx < x + w - pad && my >= cy && my < cy + 26)
            tooltip = Component.literal(e.id().toString());
        cy += 26 + 4;

        boolean disabled = isDisabled(e);
        String lock = lockOf(e);
        String id = e.id().toString();
        // Grid recipes open the editor; other types get a form, or their JSON.
        boolean gridEditable = e.holder() == null || isGridEditable(e.holder().value());
        int bx = x + pad;
        if (gridEditable) bx = iconAction(g, bx, cy, Icon.PENCIL, Ui.Style.PRIMARY, -1, "velvevo.recipes.edit", mx, my, () -> openEditor(id));
        else if (e.holder() != null) {
            RecipeHolder<?> holder = e.holder();
            // Non-grid recipes open a type-specific form; the lock is passed along so saving keeps
            // it.
            bx = iconAction(g, bx, cy, Icon.PENCIL, Ui.Style.PRIMARY, -1, "velvevo.recipes.edit_form", mx, my, () -> {
                String lk = st.locked().getOrDefault(e.id(), "");
                // Types without a built-in form are loaded from the server's JSON first.
                RecipeFormScreen form = RecipeFormScreen.forRecipe(this, holder, lk);
                // Without a built-in form the JSON is fetched first; empty JSON opens a blank JSON
                // screen, otherwise a form built from the JSON.
                if (form == null) fetchJson(id, json -> minecraft.setScreen(json.isEmpty()
                    ? new RecipeJsonScreen(this, id, lk) : new RecipeFormScreen(this, id, lk, json)));
                else minecraft.setScreen(form);
            });
        }
        // Recipes without a form get their JSON fetched from the server first.
        bx = iconAction(g, bx, cy, Icon.BOOK, Ui.Style.NEUTRAL, Ui.PURPLE, "velvevo.recipes.edit_json", mx, my, () -> {
            // The JSON button fetches the server's JSON only when no built-in form exists;
            // otherwise the JSON screen opens with just id and lock.
            String lk = st.locked().getOrDefault(e.id(), "");
            if (e.holder() != null
                && RecipeFormScreen.forRecipe(this, e.holder(), lk) == null)
                fetchJson(id, json -> minecraft.setScreen(json.isEmpty()
                    ? new RecipeJsonScreen(this, id, lk)
                    : new RecipeJsonScreen(this, id, lk, json)));
            else minecraft.setScreen(new RecipeJsonScreen(this, id, lk));
        });
        // Enable is offered only for ids in the disabled set; a row disabled only through
        // disabledRecipeOutputs shows neither button.
        if (disabled && st.disabled().contains(e.id())) {
            bx = iconAction(g, bx, cy, Icon.CHECK, Ui.Style.SUCCESS, Ui.GREEN, "velvevo.recipes.enable", mx, my, () -> send(Payloads.RecipeAdmin.ENABLE, id, ""));
        } else if (!disabled) {
            bx = iconAction(g, bx, cy, Icon.DISABLED, Ui.Style.DANGER, 0xFFFFB3BA, "velvevo.recipes.disable", mx, my, () -> send(Payloads.RecipeAdmin.DISABLE, id, ""));
        }
        // The lock dialog starts from the recipe's own lock text, not from an inherited output
        // lock.
        bx = iconAction(g, bx, cy, Icon.LOCK, Ui.Style.WARNING, Ui.GOLD,
            lock == null ? "velvevo.recipes.lock" : "velvevo.recipes.change_lock", mx, my,
            () -> minecraft.setScreen(new LockDialog(this, st.locked().getOrDefault(e.id(), ""), l -> send(Payloads.RecipeAdmin.LOCK, id, l))));
        // Unlock appears only for a lock set on the recipe itself.
        if (st.locked().containsKey(e.id())) {
            bx = iconAction(g, bx, cy, Icon.CROSS, Ui.Style.NEUTRAL, Ui.TEXT_DIM, "velvevo.recipes.unlock", mx, my, () -> send(Payloads.RecipeAdmin.UNLOCK, id, ""));
        }
        // Reset appears when the recipe has any server-side state to revert.
        if (st.custom().contains(e.id()) || st.disabled().contains(e.id()) || st.locked().containsKey(e.id())) {
            bx = iconAction(g, bx, cy, Icon.BACK, Ui.Style.NEUTRAL, Ui.TEXT_DIM, "velvevo.recipes.reset", mx, my, () -> send(Payloads.RecipeAdmin.RESET, id, ""));
        }
        // Rules for the output item, covering every recipe that makes it.
        if (!e.output().isEmpty()) {
            // Item-wide buttons sit 44 px from the right edge, behind a thin divider, and act on
            // the output item's id.
            ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(e.output().getItem());
            String item = itemId.toString();
            int ix = x + w - pad - 44;
            Ui.fill(g, ix - 5, cy + 2, 1, 12, Ui.FRAME_LO);
            if (st.disabledOutputs().contains(itemId))
                iconAction(g, ix, cy, Icon.CHECK, Ui.Style.NEBULA, Ui.GREEN, "velvevo.recipes.enable_item", mx, my, () -> send(Payloads.RecipeAdmin.ENABLE_ITEM, item, ""));
            else
                iconAction(g, ix, cy, Icon.DISABLED, Ui.Style.NEBULA, 0xFFFFB3BA, "velvevo.recipes.disable_item", mx, my, () -> send(Payloads.RecipeAdmin.DISABLE_ITEM, item, ""));
            if (st.lockedOutputs().containsKey(itemId))
                iconAction(g, ix + 22, cy, Icon.CROSS, Ui.Style.NEBULA, Ui.TEXT_DIM, "velvevo.recipes.unlock_item", mx, my, () -> send(Payloads.RecipeAdmin.UNLOCK_ITEM, item, ""));
            else
                iconAction(g, ix + 22, cy, Icon.LOCK, Ui.Style.NEBULA, Ui.GOLD, "velvevo.recipes.lock_item", mx, my, () -> minecraft.setScreen(new LockDialog(this, "", l -> send(Payloads.RecipeAdmin.LOCK_ITEM, item, l))));
        }
        // Leaves room for the 16 px button row and a gap.
        cy += 20;

        // Status chips: disabled, locked, and whether this recipe is a server override.
        boolean custom = st.custom().contains(e.id());
        // The chip row appears only when there is a status to show.
        if (disabled || lock != null || custom) {
            int chipX = x + pad;
            if (disabled) chipX += Ui.chip(g, font, chipX, cy, Component.translatable("velvevo.recipes.chip.disabled"), Ui.RED) + 4;
            if (lock != null) {
                int cw = Ui.chip(g, font, chipX, cy, Component.translatable("velvevo.recipes.chip.locked"), Ui.GOLD);
                // Hovering the lock chip explains what the lock requires.
                if (mx >= chipX && mx < chipX + cw && my >= cy && my < cy + 11)
                    tooltip = Component.translatable("velvevo.recipes.requires", ClientRecipeStatus.describe(lock));
                chipX += cw + 4;
            }
            if (custom) Ui.chip(g, font, chipX, cy, Component.translatable("velvevo.recipes.chip.custom"), Ui.ACCENT);
            cy += 14;
        }
        cy += 2;

        Ui.header(g, font, Component.translatable("velvevo.recipes.preview"), x + pad, cy, Ui.ACCENT);
        cy += 12;
        // The preview fills the rest of the panel.
        renderPreview(g, e, x + pad, cy, mx, my);
    }

    /** Detail panel for rule rows: blocks, dimensions, mobs, enchantments and items. */
    private void renderBlockDetail(GuiGraphics g, Entry e, int x, int y, int w, int mx, int my) {
        // Rule rows share one layout: portrait, name, id, status chips, explanation text and
        // full-width action buttons.
        int pad = 8, iy = y + pad;
        Ui.frame(g, x + pad, iy, 34, 34, Ui.ROW);
        // Clip to the frame so a large portrait does not spill over it.
        g.enableScissor(x + pad + 1, iy + 1, x + pad + 33, iy + 33);
        // Draws the entity or item at 28 px inside the clipped frame.
        drawEntryIcon(g, e, x + pad + 17, iy + 17, 28);
        g.disableScissor();
        g.drawString(font, Ui.ellipsize(font, e.output().getHoverName().getString(), w - 56), x + pad + 40, iy + 5, Ui.TEXT, false);
        g.drawString(font, Ui.ellipsize(font, e.id().toString(), w - 56), x + pad + 40, iy + 17, Ui.TEXT_MUTED, false);

        int cy = iy + 42;
        boolean disabled = isDisabled(e);
        String lock = lockOf(e);
        int chipX = x + pad;
        if (disabled) chipX += Ui.chip(g, font, chipX, cy, Component.translatable("velvevo.recipes.chip.disabled"), Ui.RED) + 4;
        if (lock != null) chipX += Ui.chip(g, font, chipX, cy, Component.translatable("velvevo.recipes.chip.locked"), Ui.GOLD) + 4;
        // Rows with neither state get a green "free" chip.
        if (!disabled && lock == null) Ui.chip(g, font, chipX, cy, Component.translatable("velvevo.blocks.free"), Ui.GREEN);
        cy += 16;
        if (lock != null) {
            // The lock requirement is spelled out in words under the chips.
            g.drawString(font, Ui.ellipsize(font, Component.translatable("velvevo.recipes.requires", ClientRecipeStatus.describe(lock)).getString(), w - pad * 2), x + pad, cy, 0xFFFFE2A0, false);
            cy += 12;
        }
        cy += 4;
        // The explanation text depends on the tab.
        for (FormattedLine line : explain(w - pad * 2)) {
            g.drawString(font, line.text(), x + pad, cy, Ui.TEXT_DIM, false);
            cy += 10;
        }
        cy += 8;
        Ui.header(g, font, Component.translatable("velvevo.recipes.actions"), x + pad, cy, Ui.GOLD);
        cy += 12;
        int bw = w - pad * 2;
        String id = e.id().toString();
        // ruleAction codes: 0 enable, 1 disable, 2 lock, 3 unlock.
        if (disabled) cy = action(g, x + pad, cy, bw, Icon.CHECK, "velvevo.blocks.enable", Ui.Style.SUCCESS, mx, my, () -> ruleAction(0, id, ""));
        else cy = action(g, x + pad, cy, bw, Icon.DISABLED, "velvevo.blocks.disable", Ui.Style.DANGER, mx, my, () -> ruleAction(1, id, ""));
        cy = action(g, x + pad, cy, bw, Icon.LOCK, lock == null ? "velvevo.blocks.lock" : "velvevo.recipes.change_lock", Ui.Style.WARNING, mx, my,
            () -> minecraft.setScreen(new LockDialog(this, lock == null ? "" : lock, l -> ruleAction(2, id, l))));
        // Unlock is offered only while a lock exists.
        if (lock != null) action(g, x + pad, cy, bw, Icon.CROSS, "velvevo.recipes.unlock", Ui.Style.NEUTRAL, mx, my, () -> ruleAction(3, id, ""));
    }

    /** Blocks and dimensions go through the recipe payload; mobs, enchantments and items through the rule sheet. */
    private void ruleAction(int what, String id, String arg) {
        // Mobs, enchantments and items go through the rule sheet payload, keyed by ruleKind().
        if (mode == MOBS || mode == ENCHANTS || mode == ITEMS) {
            int a = switch (what) {
                case 0 -> Payloads.RuleAdmin.ENABLE;
                case 1 -> Payloads.RuleAdmin.DISABLE;
                case 2 -> Payloads.RuleAdmin.LOCK;
                default -> Payloads.RuleAdmin.UNLOCK;
            };
            sendRule(a, id, arg);
            return;
        }
        // Every other tab that reaches here is treated as blocks unless it is dimensions.
        boolean dim = mode == DIMENSIONS;
        int a = switch (what) {
            case 0 -> dim ? Payloads.RecipeAdmin.DIM_ENABLE : Payloads.RecipeAdmin.BLOCK_ENABLE;
            case 1 -> dim ? Payloads.RecipeAdmin.DIM_DISABLE : Payloads.RecipeAdmin.BLOCK_DISABLE;
            case 2 -> dim ? Payloads.RecipeAdmin.DIM_LOCK : Payloads.RecipeAdmin.BLOCK_LOCK;
            default -> dim ? Payloads.RecipeAdmin.DIM_UNLOCK : Payloads.RecipeAdmin.BLOCK_UNLOCK;
        };
        send(a, id, arg);
    }

    /** Icon for a mob tab category row. */
    private static ItemStack mobCategoryIcon(String cat) {
        // Keys are the category names after the "mob." prefix; unknown categories show a spawner.
        return new ItemStack(switch (cat) {
            case "monster" -> Items.ZOMBIE_HEAD;
            case "creature" -> Items.WHEAT;
            case "ambient" -> Items.BAT_SPAWN_EGG;
            case "water_creature" -> Items.SQUID_SPAWN_EGG;
            case "water_ambient" -> Items.TROPICAL_FISH;
            case "axolotls" -> Items.AXOLOTL_BUCKET;
            case "underground_water_creature" -> Items.GLOW_INK_SAC;
            case "pokemon" -> ClientText.pokeBall().getItem();
            default -> Items.SPAWNER;
        });
    }

    /** One trade: up to two prices, one result. */
    record TradeRow(int level, ItemStack buy, ItemStack buy2, ItemStack sell, boolean custom) {}

    /** Rows for the detail panel: the server's custom trades, or the profession's synced ones. */
    static List<TradeRow> tradeRows(ResourceLocation profession, boolean custom) {
        // Returns an empty list when no level is loaded, since the codec needs registries.
        List<TradeRow> out = new ArrayList<>();
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return out;
        // Item stacks carry data components, so decoding needs registry-aware ops.
        RegistryOps<JsonElement> ops = level.registryAccess().createSerializationContext(JsonOps.INSTANCE);
        // A missing field or a stack that fails to decode both become an empty stack.
        Function<JsonElement, ItemStack> item = el -> el == null ? ItemStack.EMPTY
            : ItemStack.OPTIONAL_CODEC.parse(ops, el).result().orElse(ItemStack.EMPTY);
        JsonObject root = ClientRecipeStatus.trades;
        if (custom) {
            JsonObject cfg = tradeConfig(profession);
            if (cfg != null && cfg.has("trades")) for (JsonElement el : cfg.getAsJsonArray("trades")) {
                JsonObject o = el.getAsJsonObject();
                // A custom trade without a level is treated as level 1.
                out.add(new TradeRow(o.has("level") ? o.get("level").getAsInt() : 1,
                    item.apply(o.get("buy")), item.apply(o.get("buy2")), item.apply(o.get("sell")), true));
            }
        } else if (root.has("professions") && root.getAsJsonObject("professions").has(profession.toString())) {
            // The synced trades group offers under level numbers stored as string keys.
            JsonObject levels = root.getAsJsonObject("professions").getAsJsonObject(profession.toString())
                .getAsJsonObject("levels");
            for (Map.Entry<String, JsonElement> lv : levels.entrySet())
                for (JsonElement el : lv.getValue().getAsJsonArray()) {
                    JsonObject o = el.getAsJsonObject();
                    out.add(new TradeRow(Integer.parseInt(lv.getKey()),
                        item.apply(o.get("buy")), item.apply(o.get("buy2")), item.apply(o.get("sell")), false));
                }
        }
        // List.sort is stable, so trades keep their file order within each level.
        out.sort(Comparator.comparingInt(TradeRow::level));
        return out;
    }

    /** The server's override for a trader, or null if he trades as vanilla. */
    @Nullable
    static JsonObject tradeConfig(ResourceLocation profession) {
        // Returns null when there is no config object or no entry for this profession.
        JsonObject root = ClientRecipeStatus.trades;
        if (!root.has("config")) return null;
        JsonObject cfg = root.getAsJsonObject("config");
        return cfg.has(profession.toString()) ? cfg.getAsJsonObject(profession.toString()) : null;
    }

    /** The villager view: who he is, whether he is overridden, everything he can sell. */
    private void renderTradeDetail(GuiGraphics g, Entry e, int x, int y, int w, int h, int mx, int my) {
        // Trader detail: portrait, action icons, replace chip, a note, then a scrolling list of
        // trades.
        int pad = 6, iy = y + pad;
        // The villager himself, or the profession icon if he cannot be drawn.
        int bw0 = 46, bh0 = 58;
        Ui.inset(g, x + pad, iy, bw0, bh0, Ui.DEEP);
        g.enableScissor(x + pad + 1, iy + 1, x + pad + bw0 - 1, iy + bh0 - 1);
        // The angle argument cycles from 0 to 360 every 7.2 seconds; if the villager cannot be
        // drawn the profession item is shown at 24 px.
        if (!EntityIcon.renderVillager(g, e.id(), x + pad + bw0 / 2, iy + bh0 / 2 + 2, bh0 - 8,
                (System.currentTimeMillis() % 7200) / 20f))
            Ui.item(g, e.output(), x + pad + bw0 / 2f, iy + bh0 / 2f, 24);
        g.disableScissor();
        // The profession item also sits as a small badge in the portrait's corner.
        g.renderItem(e.output(), x + pad + bw0 - 17, iy + bh0 - 17);
        int tx = x + pad + bw0 + 8, tw = w - pad - bw0 - 8 - pad;
        g.drawString(font, Ui.ellipsize(font, professionName(e.id()).getString(), tw), tx, iy + 3, Ui.TEXT, false);
        g.drawString(font, Ui.ellipsize(font, e.id().toString(), tw), tx, iy + 15, Ui.TEXT_MUTED, false);

        int cy = iy + 32;
        JsonObject cfg = tradeConfig(e.id());
        // With replace on, this trader's original trades are dropped in favour of the custom list.
        boolean replace = cfg != null && cfg.has("replace") && cfg.get("replace").getAsBoolean();
        String id = e.id().toString();
        int bx = tx;
        bx = iconAction(g, bx, cy, Icon.PENCIL, Ui.Style.PRIMARY, -1, "velvevo.trades.edit", mx, my, () -> minecraft.setScreen(new TradeEditorScreen(this, e.id())));
        // Flips the replace flag on a deep copy of the current config and sends the whole object,
        // so the cached synced JSON is not changed before the server answers.
        bx = iconAction(g, bx, cy, replace ? Icon.CHECK : Icon.DISABLED, replace ? Ui.Style.SUCCESS : Ui.Style.DANGER,
            replace ? Ui.GREEN : 0xFFFFB3BA, replace ? "velvevo.trades.keep_originals" : "velvevo.trades.replace_originals", mx, my, () -> {
            JsonObject c = cfg == null ? new JsonObject() : cfg.deepCopy();
            c.addProperty("replace", !replace);
            PacketDistributor.sendToServer(new Payloads.TradeAdmin(id, c.toString()));
        });
        // Reset sends an empty config, and appears only when an override exists.
        if (cfg != null) iconAction(g, bx, cy, Icon.BACK, Ui.Style.NEUTRAL, Ui.TEXT_DIM, "velvevo.recipes.reset", mx, my,
            () -> PacketDistributor.sendToServer(new Payloads.TradeAdmin(id, "")));

        cy = iy + bh0 + 6;
        // Replacing drops this trader's original trades.
        if (replace) Ui.chip(g, font, x + pad, cy, Component.translatable("velvevo.trades.chip.replaced"), Ui.RED);
        if (replace) cy += 14;
        for (net.minecraft.util.FormattedCharSequence line : font.split(
            Component.translatable("velvevo.trades.note"), w - 2 * pad)) {
            g.drawString(font, line, x + pad, cy, Ui.TEXT_MUTED, false);
            cy += 10;
        }
        cy += 4;

        // Custom trades come first, and their count splits the header into custom and original
        // totals.
        List<TradeRow> rows = new ArrayList<>(tradeRows(e.id(), true));
        int customCount = rows.size();
        rows.addAll(tradeRows(e.id(), false));
        // Custom rows first, then the original ones.
        Ui.header(g, font, Component.translatable("velvevo.trades.list", customCount,
            rows.size() - customCount), x + pad, cy, Ui.PURPLE);
        cy += 12;
        int lh = y + h - 2 - cy;
        // Rows are 18 px, and detailScroll counts rows here.
        int rowH = 18, vis = Math.max(1, lh / rowH);
        detailScroll = Mth.clamp(detailScroll, 0, Math.max(0, rows.size() - vis));
        g.enableScissor(x + pad, cy, x + w - pad, cy + lh);
        ItemStack hovered = null;
        for (int i = 0; i < vis && i + detailScroll < rows.size(); i++) {
            TradeRow r = rows.get(i + detailScroll);
            int ry = cy + i * rowH;
            // Original trades are struck through while replace is on.
            boolean dim = !r.custom() && replace; // about to be replaced
            Ui.fill(g, x + pad, ry, w - 2 * pad, rowH - 1, r.custom() ? 0x60203A2A : Ui.ROW);
            if (r.custom()) Ui.fill(g, x + pad, ry, 2, rowH - 1, Ui.GREEN);
            g.drawString(font, "L" + r.level(), x + pad + 4, ry + 5, dim ? Ui.TEXT_MUTED : Ui.TEXT_DIM, false);
            int ix = x + pad + 20;
            // Up to two price stacks; empty ones take no space.
            for (ItemStack s : new ItemStack[]{r.buy(), r.buy2()}) {
                if (s.isEmpty()) continue;
                g.renderItem(s, ix, ry + 1);
                g.renderItemDecorations(font, s, ix, ry + 1);
                if (mx >= ix && mx < ix + 16 && my >= ry && my < ry + 17) hovered = s;
                ix += 20;
            }
            Icon.ARROW_RIGHT.draw(g, ix + 2, ry + 5, 1, Ui.TEXT_DIM);
            ix += 14;
            g.renderItem(r.sell(), ix, ry + 1);
            g.renderItemDecorations(font, r.sell(), ix, ry + 1);
            if (mx >= ix && mx < ix + 16 && my >= ry && my < ry + 17) hovered = r.sell();
            g.drawString(font, Ui.ellipsize(font, r.sell().getHoverName().getString(), x + w - pad - (ix + 22) - 4),
                ix + 22, ry + 5, dim ? Ui.TEXT_MUTED : Ui.TEXT, false);
            if (dim) Ui.fill(g, x + pad + 2, ry + 8, w - 2 * pad - 4, 1, 0x90FF6B6B); // strike-through
        }
        g.disableScissor();
        if (rows.isEmpty()) g.drawString(font, Component.translatable("velvevo.trades.none"), x + pad, cy + 2, Ui.TEXT_MUTED, false);
        if (hovered != null) {
            g.pose().pushPose();
            g.pose().translate(0, 0, 400);
            g.renderTooltip(font, hovered, mx, my);
            g.pose().popPose();
        }
    }

    /** Loot box: give a test crate, and see exactly what it can drop. */
    private void renderLootBoxDetail(GuiGraphics g, Entry e, int x, int y, int w, int h, int mx, int my) {
        // Loot box rows use the treasure id as their path, which is how the treasure is found
        // again.
        Treasure t = ClientQuestData.book.treasure(e.id().getPath());
        if (t == null) return;
        int pad = 8, iy = y + pad;
        Ui.frame(g, x + pad, iy, 34, 34, Ui.ROW);
        Ui.item(g, e.output(), x + pad + 17, iy + 17, 22);
        g.drawString(font, Ui.ellipsize(font, t.name(), w - 56), x + pad + 40, iy + 5, Ui.TEXT, false);
        g.drawString(font, Ui.ellipsize(font, Component.translatable("velvevo.treasure.entries", t.entries().size()).getString(), w - 56),
            x + pad + 40, iy + 17, Ui.TEXT_MUTED, false);

        int cy = iy + 42, bw = w - 2 * pad;
        Ui.header(g, font, Component.translatable("velvevo.recipes.actions"), x + pad, cy, Ui.GOLD);
        cy += 12;
        String id = t.id();
        cy = action(g, x + pad, cy, bw, Icon.PENCIL, "velvevo.treasure.edit", Ui.Style.PRIMARY, mx, my, () -> minecraft.setScreen(new TreasureScreen(this, id, false)));
        // The test crate goes to the clicking player through the velvevo crate command.
        cy = action(g, x + pad, cy, bw, Icon.STAR, "velvevo.treasure.test_crate", Ui.Style.NEBULA, mx, my,
            () -> minecraft.player.connection.sendCommand("velvevo crate give @s " + id));
        cy += 6;

        Ui.header(g, font, Component.translatable("velvevo.loot.contents"), x + pad, cy, Ui.PURPLE);
        cy += 12;
        List<LootPreview.Line> lines = new ArrayList<>();
        List<Treasure.Entry> sorted = new ArrayList<>(t.entries());
        // Most likely drops come first.
        sorted.sort(Comparator.comparingDouble((Treasure.Entry en) -> en.chance()).reversed());
        for (Treasure.Entry en : sorted) {
            // Each entry becomes a preview line with a one-item icon, its name, the stack count as
            // text and its chance from the treasure.
            lines.add(new LootPreview.Line(en.item().copyWithCount(1), en.item().getHoverName().getString(),
                String.valueOf(en.item().getCount()), t.percent(en), ""));
        }
        // One pool without a header; no JSON is passed, so entries get no remove button.
        renderLines(g, List.of(new LootPreview.Pool("", lines)), x + pad, cy, bw, y + h - 4 - cy, mx, my, false, null, null);
    }

    /** Entry for a custom block or item, registered or not yet. */
    private static Entry contentEntry(String id, String name, boolean block) {
        // Registered content uses its real item; unregistered content gets a named placeholder.
        ResourceLocation rl = dev.velvevo.content.CustomContent.rl(id);
        ItemStack icon;
        if (dev.velvevo.content.CustomContent.isRegistered(id)) {
            icon = new ItemStack(BuiltInRegistries.ITEM.get(rl));
        } else {
            // Stone stands in for blocks and paper for items until registration.
            icon = new ItemStack(block ? Items.STONE : Items.PAPER);
            icon.set(DataComponents.CUSTOM_NAME, Component.literal(name));
        }
        // The type holds the raw content id, which the detail panel and texture lookup use.
        return new Entry(rl, null, icon, id, haystack(rl, icon, (block ? "block " : "item ") + name));
    }

    /** Texture of a custom block or item, for drawing it before it is registered. */
    private static String contentTexture(String id) {
        // Items are checked before blocks; an unknown id falls back to the barrier texture.
        dev.velvevo.content.ContentDefs defs = dev.velvevo.content.CustomContent.current();
        dev.velvevo.content.ContentDefs.ItemDef i = defs.item(id);
        if (i != null) return i.texture();
        dev.velvevo.content.ContentDefs.BlockDef b = defs.block(id);
        return b != null ? b.texture() : "minecraft:item/barrier";
    }

    /** One achievement: everything that matters, and the commands for testing it. */
    private void renderAchievementDetail(GuiGraphics g, Entry e, String id, int x, int y, int w, int h, int mx, int my) {
        // Returns quietly if the achievement is gone from the definitions.
        dev.velvevo.content.ContentDefs defs = dev.velvevo.content.CustomContent.current();
        dev.velvevo.content.ContentDefs.AchievementDef d = defs.achievement(id);
        if (d == null) return;
        int pad = 6, iy = y + pad;
        int box = 40;
        Ui.inset(g, x + pad, iy, box, box, Ui.DEEP);
        Ui.item(g, e.output(), x + pad + box / 2f, iy + box / 2f, 28);
        int tx = x + pad + box + 8, tw = w - pad - box - 8 - pad;
        g.drawString(font, Ui.ellipsize(font, d.title(), tw), tx, iy + 2, Ui.GOLD, false);
        g.drawString(font, Ui.ellipsize(font, "velvevo:achievements/" + id, tw), tx, iy + 14, Ui.TEXT_DIM, false);
        g.drawString(font, Component.translatable("velvevo.achievement.frame." + d.frame())
            .append(" · ").append(Component.translatable("velvevo.content.create.achievement")), tx, iy + 26, Ui.ACCENT, false);

        int cy = iy + box + 6;
        int bx = x + pad;
        bx = iconAction(g, bx, cy, Icon.PENCIL, Ui.Style.PRIMARY, -1, "velvevo.achievement.edit", mx, my,
            () -> minecraft.setScreen(dev.velvevo.client.content.AchievementEditorScreen.edit(this, id)));
        // Grant and revoke need a player; holding shift revokes instead of granting.
        if (minecraft.player != null) {
            bx = iconAction(g, bx, cy, Icon.CHECK, Ui.Style.SUCCESS, Ui.GREEN, "velvevo.achievement.grant_self", mx, my,
                () -> minecraft.player.connection.sendCommand("advancement " + (hasShiftDown() ? "revoke" : "grant")
                    + " @s only velvevo:achievements/" + id));
        }
        bx += 6;
        iconAction(g, bx, cy, Icon.TRASH, Ui.Style.DANGER, 0xFFFFB3BA, "velvevo.achievement.delete", mx, my,
            () -> minecraft.setScreen(new net.minecraft.client.gui.screens.ConfirmScreen(yes -> {
                if (yes) PacketDistributor.sendToServer(new Payloads.EditContent(Payloads.EditContent.DELETE_ACHIEVEMENT, id, ""));
                minecraft.setScreen(this);
            }, Component.translatable("velvevo.achievement.delete_confirm"), Component.literal(d.title()))));
        cy += 24;

        java.util.List<Component> lines = new java.util.ArrayList<>();
        if (!d.description().isBlank())
            lines.add(Component.literal(d.description()).withStyle(s -> s.withColor(Ui.TEXT_DIM)));
        // Where it sits: the tab for a root, otherwise its parent.
        dev.velvevo.content.ContentDefs.AchievementDef parent = d.parent().isBlank() ? null : defs.achievement(d.parent());
        // A root achievement names its background tab, a child names its parent's title.
        lines.add(parent == null
            ? Component.translatable("velvevo.achievement.sum.tab",
                Component.translatable("velvevo.achievement.bg." + d.background()))
            : Component.translatable("velvevo.achievement.sum.after", parent.title()));
        lines.add(Component.translatable("velvevo.achievement.sum.trigger",
            Component.translatable("velvevo.achievement.trigger." + d.trigger()),
            d.target().isBlank() ? "–" : d.target() + ("obtain".equals(d.trigger()) && d.count() > 1 ? " ×" + d.count() : "")));
        if (d.xp() > 0) lines.add(Component.translatable("velvevo.achievement.sum.xp", d.xp()));
        if (d.hidden()) lines.add(Component.translatable("velvevo.achievement.editor.hidden"));
        // Counts achievements whose parent is this one.
        long children = defs.achievements().stream().filter(a -> a.parent().equals(id)).count();
        if (children > 0) lines.add(Component.translatable("velvevo.achievement.sum.children", children));
        lines.add(Component.empty());
        lines.add(Component.translatable("velvevo.achievement.sum.command", id).withStyle(s -> s.withColor(Ui.TEXT_MUTED)));

        // Lines are wrapped to the panel and drawing stops once it reaches the bottom; there is no
        // scrolling here.
        for (Component line : lines) {
            for (net.minecraft.util.FormattedCharSequence seq : font.split(line, w - 2 * pad)) {
                if (cy > y + h - 12) return;
                // Style colours carry no alpha, so 0xFF000000 makes them opaque; unstyled lines
                // use the default text colour.
                int col = line.getStyle().getColor() != null ? line.getStyle().getColor().getValue() | 0xFF000000 : Ui.TEXT;
                g.drawString(font, seq, x + pad, cy, col, false);
                cy += 10;
            }
            cy += 1;
        }
    }

    /** One custom block or item, or the intro when nothing is selected. */
    private void renderContentDetail(GuiGraphics g, @Nullable Entry e, int x, int y, int w, int h, int mx, int my) {
        int pad = 6, iy = y + pad;
        dev.velvevo.content.ContentDefs defs = dev.velvevo.content.CustomContent.current();

        java.util.List<Component> intro = new java.util.ArrayList<>();
        if (e == null) {
            intro.add(Component.translatable("velvevo.content.intro")
                .withStyle(s -> s.withColor(Ui.TEXT_DIM)));
            intro.add(Component.empty());
            intro.add(Component.translatable("velvevo.content.intro_new")
                .withStyle(s -> s.withColor(Ui.GREEN)));
            intro.add(Component.translatable("velvevo.content.intro_ship")
                .withStyle(s -> s.withColor(Ui.TEXT_MUTED)));
            int ly = iy;
            // Intro lines are all drawn in the dim colour; their styles only matter elsewhere.
            for (Component c : intro) for (net.minecraft.util.FormattedCharSequence seq : font.split(c, w - 2 * pad)) {
                g.drawString(font, seq, x + pad, ly, Ui.TEXT_DIM, false);
                ly += 10;
            }
            return;
        }
        // Achievement rows carry "ach:" before their id in the type.
        if (e.type().startsWith("ach:")) {
            renderAchievementDetail(g, e, e.type().substring(4), x, y, w, h, mx, my);
            return;
        }

        String id = e.type();
        dev.velvevo.content.ContentDefs.ItemDef item = defs.item(id);
        dev.velvevo.content.ContentDefs.BlockDef block = defs.block(id);
        // Returns quietly if the content was removed from the definitions.
        if (item == null && block == null) return;
        boolean registered = dev.velvevo.content.CustomContent.isRegistered(id);
        // The restart note shows for ids listed in ClientContent.restart, worded for new or
        // changed content.
        boolean restart = ClientContent.restart.contains(id);

        // Header: the texture until registered, the real item once it is.
        int box = 56;
        Ui.inset(g, x + pad, iy, box, box, Ui.DEEP);
        if (registered) {
            // Registered content renders its real item; otherwise its texture is drawn straight
            // from the definition.
            Ui.item(g, e.output(), x + pad + box / 2f, iy + box / 2f, 40);
        } else {
            dev.velvevo.client.content.TexturePickerScreen.draw(g,
                item != null ? item.texture() : block.texture(), x + pad + 8, iy + 8, box - 16);
        }
        int tx = x + pad + box + 8, tw = w - pad - box - 8 - pad;
        String name = item != null ? item.name() : block.name();
        g.drawString(font, Ui.ellipsize(font, name, tw), tx, iy + 2, Ui.GOLD, false);
        g.drawString(font, Ui.ellipsize(font, "velvevo:" + id, tw), tx, iy + 14, Ui.TEXT_DIM, false);
        g.drawString(font, Component.translatable(item != null ? "velvevo.content.item" : "velvevo.content.block"),
            tx, iy + 26, Ui.ACCENT, false);
        if (restart) {
            Icon.CLOCK.draw(g, tx, iy + 39, 1, Ui.GOLD);
            g.drawString(font, Ui.ellipsize(font, Component.translatable(registered
                ? "velvevo.content.restart_changed" : "velvevo.content.restart_new").getString(), tw - 12),
                tx + 11, iy + 39, Ui.GOLD, false);
        }
        int cy = iy + box + 6;

        int bx = x + pad;
        bx = iconAction(g, bx, cy, Icon.PENCIL, Ui.Style.PRIMARY, -1, "velvevo.content.edit", mx, my,
            () -> minecraft.setScreen(dev.velvevo.client.content.ContentEditorScreen.edit(this, id)));
        // Shift gives a full stack.
        if (registered && minecraft.player != null) {
            // The give command needs a registered item and a player; shift asks for 64 instead of
            // 1.
            bx = iconAction(g, bx, cy, Icon.PLUS, Ui.Style.SUCCESS, Ui.GREEN, "velvevo.content.give", mx, my,
                () -> minecraft.player.connection.sendCommand("give @s velvevo:" + id
                    + (hasShiftDown() ? " 64" : " 1")));
        }
        bx += 6;
        iconAction(g, bx, cy, Icon.TRASH, Ui.Style.DANGER, 0xFFFFB3BA, "velvevo.content.delete", mx, my,
            () -> minecraft.setScreen(new net.minecraft.client.gui.screens.ConfirmScreen(yes -> {
                // The confirm screen returns here either way; only a confirmed delete is sent.
                if (yes) PacketDistributor.sendToServer(new Payloads.EditContent(Payloads.EditContent.DELETE, id, ""));
                minecraft.setScreen(this);
            }, Component.translatable("velvevo.content.delete_confirm"),
                Component.literal(name + " (velvevo:" + id + ")"))));
        cy += 22;

        java.util.List<Component> lines = new java.util.ArrayList<>();
        if (item != null) {
            lines.add(Component.translatable("velvevo.content.sum.stack", item.maxStack()));
            lines.add(Component.translatable("velvevo.content.sum.rarity",
                Component.translatable("velvevo.content.rarity." + item.rarity())));
            if (item.food() > 0) lines.add(Component.translatable("velvevo.content.sum.food",
                item.food(), String.format(java.util.Locale.ROOT, "%.1f", item.saturation())));
            // Burn time is shown in items smelted, at the vanilla furnace's 200 ticks per item.
            // Example: 1600 ticks reads 8.0.
            if (item.burnTime() > 0) lines.add(Component.translatable("velvevo.content.sum.fuel",
                item.burnTime() / 200f));
            if (item.glint()) lines.add(Component.translatable("velvevo.content.editor.glint"));
            if (item.fireproof()) lines.add(Component.translatable("velvevo.content.editor.fireproof"));
        } else {
            // A negative hardness means unbreakable and shows as ∞.
            lines.add(Component.translatable("velvevo.content.sum.hardness",
                block.hardness() < 0 ? "∞" : String.valueOf(block.hardness())));
            // The tool line is left out when the block needs no tool.
            if (!"none".equals(block.tool())) lines.add(Component.translatable("velvevo.content.sum.tool",
                Component.translatable("velvevo.content.tool." + block.tool()),
                Component.translatable("velvevo.content.tier." + block.tier())));
            if (block.light() > 0) lines.add(Component.translatable("velvevo.content.sum.light", block.light()));
            lines.add(Component.translatable("velvevo.content.sum.sound",
                Component.translatable("velvevo.content.sound." + block.sound())));
            if (block.transparent()) lines.add(Component.translatable("velvevo.content.editor.transparent"));
            if (block.gravity()) lines.add(Component.translatable("velvevo.content.editor.gravity"));
        }
        for (String t : item != null ? item.tooltip() : block.tooltip())
            lines.add(dev.velvevo.content.CustomContent.tooltipLine(t));
        lines.add(Component.empty());
        // The wrapped intro is turned back into plain literals, one per wrapped line, so each fits
        // one scrolling row; the code points are copied and the styles dropped.
        for (net.minecraft.util.FormattedCharSequence seq : font.split(
            Component.translatable("velvevo.content.intro_ship"), w - 2 * pad)) {
            StringBuilder sb = new StringBuilder();
            seq.accept((i, style, cp) -> { sb.appendCodePoint(cp); return true; });
            lines.add(Component.literal(sb.toString()).withStyle(s -> s.withColor(Ui.TEXT_MUTED)));
        }

        // The line list scrolls in 11 px rows through detailScroll.
        int lh = y + h - 4 - cy;
        int vis = Math.max(1, lh / 11);
        detailScroll = Mth.clamp(detailScroll, 0, Math.max(0, lines.size() - vis));
        g.enableScissor(x + pad, cy, x + w - pad, cy + lh);
        for (int i = 0; i < vis && i + detailScroll < lines.size(); i++) {
            Component line = lines.get(i + detailScroll);
            int col = line.getStyle().getColor() != null
                ? line.getStyle().getColor().getValue() | 0xFF000000 : Ui.TEXT;
            // Each line is cut to the panel width rather than wrapped.
            g.drawString(font, Ui.ellipsize(font, line.getString(), w - 2 * pad), x + pad, cy + i * 11, col, false);
        }
        g.disableScissor();
    }

    @Nullable
    private static ResourceLocation npcModel(String npcId) {
        // Null when no NPC with that id exists, in which case no portrait is drawn.
        NpcDef n = ClientQuestData.book.npc(npcId);
        return n == null ? null : n.model();
    }

    /** One NPC: its look, its greeting, and the quests that use it. */
    private void renderNpcDetail(GuiGraphics g, Entry e, int x, int y, int w, int h, int mx, int my) {
        // Returns quietly if the NPC was deleted.
        NpcDef npc = ClientQuestData.book.npc(e.type());
        if (npc == null) return;
        int pad = 6, iy = y + pad;
        // The model as a portrait.
        int pw = 56, ph = 70;
        // A starfield behind the portrait, then the model clipped to the box, turning once every
        // 7.2 seconds.
        Starfield.render(g, x + pad, iy, x + pad + pw, iy + ph, 0, 0, 1f);
        g.enableScissor(x + pad, iy, x + pad + pw, iy + ph);
        EntityIcon.render(g, npc.model(), x + pad + pw / 2, iy + ph / 2 + 6, 56,
            (System.currentTimeMillis() % 7200) / 20f, npc.looks());
        g.disableScissor();
        int tx = x + pad + pw + 8, tw = w - pad - pw - 8 - pad;
        g.drawString(font, Ui.ellipsize(font, npc.name(), tw), tx, iy + 2, Ui.GOLD, false);
        g.drawString(font, Ui.ellipsize(font, ClientText.pretty(npc.model()).getString(), tw), tx, iy + 14, Ui.TEXT_DIM, false);
        g.drawString(font, Ui.ellipsize(font, Component.translatable("velvevo.npc.pages", npc.nodes().size()).getString(), tw),
            tx, iy + 26, Ui.TEXT_MUTED, false);
        // The visibility line counts the conditions or says the NPC is always visible.
        Component vis = npc.visibleIf().isEmpty()
            ? Component.translatable("velvevo.npc.editor.visible_always")
            : Component.translatable("velvevo.npc.editor.visible_if", npc.visibleIf().size());
        g.drawString(font, Ui.ellipsize(font, vis.getString(), tw), tx, iy + 38, npc.visibleIf().isEmpty()
            ? Ui.TEXT_MUTED : Ui.GOLD, false);

        int cy = iy + ph + 6;
        String id = npc.id();
        int bx = x + pad;
        bx = iconAction(g, bx, cy, Icon.PENCIL, Ui.Style.PRIMARY, -1, "velvevo.npc.edit", mx, my,
            () -> minecraft.setScreen(new dev.velvevo.client.npc.NpcEditorScreen(this, npc)));
        // Spawn and remove-nearby are server actions keyed by the NPC id.
        bx = iconAction(g, bx, cy, Icon.PLUS, Ui.Style.SUCCESS, Ui.GREEN, "velvevo.npc.spawn_here", mx, my,
            () -> PacketDistributor.sendToServer(new Payloads.NpcAdmin(Payloads.NpcAdmin.SPAWN, id)));
        bx = iconAction(g, bx, cy, Icon.CROSS, Ui.Style.NEUTRAL, Ui.TEXT_DIM, "velvevo.npc.remove_nearby", mx, my,
            () -> PacketDistributor.sendToServer(new Payloads.NpcAdmin(Payloads.NpcAdmin.REMOVE_NEARBY, id)));
        bx += 6;
        iconAction(g, bx, cy, Icon.TRASH, Ui.Style.DANGER, 0xFFFFB3BA, "velvevo.npc.delete", mx, my,
            () -> minecraft.setScreen(new net.minecraft.client.gui.screens.ConfirmScreen(yes -> {
                if (yes) PacketDistributor.sendToServer(new Payloads.NpcAdmin(Payloads.NpcAdmin.DELETE, id));
                minecraft.setScreen(this);
            }, Component.translatable("velvevo.npc.delete_confirm"), Component.literal(npc.name()))));
        cy += 22;

        // The greeting, wrapped to the panel.
        java.util.List<Component> lines = new java.util.ArrayList<>();
        // The greeting is the start node's text, wrapped 6 px narrower and stored as plain lines.
        dev.velvevo.quest.npc.NpcDef.Node start = npc.start();
        if (start != null) {
            lines.add(Component.translatable("velvevo.npc.editor.greeting")
                .withStyle(s -> s.withColor(Ui.ACCENT)));
            for (net.minecraft.util.FormattedCharSequence seq : font.split(
                Component.literal("\"" + start.text() + "\""), w - 2 * pad - 6)) {
                StringBuilder sb = new StringBuilder();
                seq.accept((i1, style, cp) -> { sb.appendCodePoint(cp); return true; });
                lines.add(Component.literal(sb.toString()).withStyle(s -> s.withColor(Ui.TEXT)));
            }
            lines.add(Component.empty());
        }
        // Quests with a talk task for this NPC.
        java.util.List<String> quests = new java.util.ArrayList<>();
        // Scans every quest's tasks for talk tasks aimed at this NPC and lists the quest titles.
        for (dev.velvevo.quest.Quest q : ClientQuestData.book.allQuests())
            for (dev.velvevo.quest.task.Task t : q.tasks())
                if (t instanceof dev.velvevo.quest.task.TalkTask tt && tt.npc().equals(id))
                    quests.add(q.title());
        lines.add(Component.translatable("velvevo.npc.used_by", quests.size())
            .withStyle(s -> s.withColor(Ui.GOLD)));
        for (String q : quests) lines.add(Component.literal("  • " + q)
            .withStyle(s -> s.withColor(Ui.TEXT_DIM)));
        lines.add(Component.empty());
        for (net.minecraft.util.FormattedCharSequence seq : font.split(
            Component.translatable("velvevo.npc.howto"), w - 2 * pad)) {
            StringBuilder sb = new StringBuilder();
            seq.accept((i, style, cp) -> { sb.appendCodePoint(cp); return true; });
            lines.add(Component.literal(sb.toString()).withStyle(s -> s.withColor(Ui.TEXT_MUTED)));
        }

        // Scrolls like the content panel, 11 px per line.
        int lh = y + h - 4 - cy;
        int vis2 = Math.max(1, lh / 11);
        detailScroll = Mth.clamp(detailScroll, 0, Math.max(0, lines.size() - vis2));
        g.enableScissor(x + pad, cy, x + w - pad, cy + lh);
        for (int i = 0; i < vis2 && i + detailScroll < lines.size(); i++) {
            Component line = lines.get(i + detailScroll);
            int col = line.getStyle().getColor() != null
                ? line.getStyle().getColor().getValue() | 0xFF000000 : Ui.TEXT_DIM;
            g.drawString(font, Ui.ellipsize(font, line.getString(), w - 2 * pad), x + pad, cy + i * 11, col, false);
        }
        g.disableScissor();
    }

    /** A stage: whether you hold it, what grants it, and what uses it. */
    private void renderStageDetail(GuiGraphics g, Entry e, int x, int y, int w, int h, int mx, int my) {
        String stage = e.type();
        // StageIndex.collect() runs on every frame; the panel returns quietly when the stage is no
        // longer known.
        StageIndex.Info info = StageIndex.collect().get(stage);
        if (info == null) return;
        int pad = 6, iy = y + pad;
        Ui.frame(g, x + pad, iy, 26, 26, Ui.ROW);
        g.renderItem(e.output(), x + pad + 5, iy + 5);
        int tx = x + pad + 32, tw = w - pad - 32 - pad;
        g.drawString(font, Ui.ellipsize(font, stage, tw), tx, iy + 3, Ui.TEXT, false);
        g.drawString(font, Ui.ellipsize(font, "stage:" + stage, tw), tx, iy + 15, Ui.TEXT_MUTED, false);

        int cy = iy + 30;
        // Whether the local player holds the stage decides the chip and the give or take button.
        boolean owned = info.owned();
        Ui.chip(g, font, x + pad, cy, Component.translatable(owned ? "velvevo.stages.owned" : "velvevo.stages.not_owned"),
            owned ? Ui.GREEN : Ui.TEXT_DIM);
        cy += 14;
        int bx = x + pad;
        // The stage is added or removed from the player's own entity through the stage command.
        bx = iconAction(g, bx, cy, owned ? Icon.CROSS : Icon.CHECK, owned ? Ui.Style.DANGER : Ui.Style.SUCCESS,
            owned ? 0xFFFFB3BA : Ui.GREEN, owned ? "velvevo.stages.take_me" : "velvevo.stages.give_me", mx, my,
            () -> minecraft.player.connection.sendCommand("velvevo stage " + (owned ? "remove" : "add") + " @s " + stage));
        bx = iconAction(g, bx, cy, Icon.PLUS, Ui.Style.PRIMARY, -1, "velvevo.stages.give_all", mx, my,
            () -> minecraft.player.connection.sendCommand("velvevo stage add @a " + stage));
        bx = iconAction(g, bx, cy, Icon.TRASH, Ui.Style.DANGER, 0xFFFFB3BA, "velvevo.stages.take_all", mx, my,
            () -> minecraft.player.connection.sendCommand("velvevo stage remove @a " + stage));
        // Stages defined through the list can be removed from it.
        if (info.defined) {
            // Only stages defined through the list can be undefined here.
            iconAction(g, bx + 6, cy, Icon.BACK, Ui.Style.NEUTRAL, Ui.TEXT_DIM, "velvevo.stages.undefine", mx, my,
                () -> PacketDistributor.sendToServer(new dev.velvevo.network.Payloads.DefineStage(stage, false)));
        }
        cy += 22;

        // What grants the stage, and what depends on it.
        java.util.List<Component> lines = new java.util.ArrayList<>();
        // Granters are listed first, with the list definition itself shown as one of them.
        lines.add(Component.translatable("velvevo.stages.granted_by", info.grantedBy.size())
            .withStyle(s -> s.withColor(Ui.GREEN)));
        if (info.grantedBy.isEmpty()) lines.add(Component.translatable("velvevo.stages.none_granted")
            .withStyle(s -> s.withColor(Ui.TEXT_MUTED)));
        if (info.defined) lines.add(Component.literal("  • ").append(Component.translatable("velvevo.stages.by_list")));
        for (Component c : info.grantedBy) lines.add(Component.literal("  • ").append(c));
        lines.add(Component.empty());
        lines.add(Component.translatable("velvevo.stages.used_by", info.usedBy.size())
            .withStyle(s -> s.withColor(Ui.GOLD)));
        if (info.usedBy.isEmpty()) lines.add(Component.translatable("velvevo.stages.none_used")
            .withStyle(s -> s.withColor(Ui.TEXT_MUTED)));
        for (Component c : info.usedBy) lines.add(Component.literal("  • ").append(c));

        int lh = y + h - 4 - cy;
        int vis = Math.max(1, lh / 11);
        detailScroll = Mth.clamp(detailScroll, 0, Math.max(0, lines.size() - vis));
        g.enableScissor(x + pad, cy, x + w - pad, cy + lh);
        for (int i = 0; i < vis && i + detailScroll < lines.size(); i++) {
            Component line = lines.get(i + detailScroll);
            g.drawString(font, Ui.ellipsize(font, line.getString(), w - 2 * pad), x + pad, cy + i * 11,
                line.getStyle().getColor() != null ? line.getStyle().getColor().getValue() | 0xFF000000 : Ui.TEXT_DIM, false);
        }
        g.disableScissor();
        // A scrollbar appears only when the lines overflow.
        if (lines.size() > vis) Ui.scrollbar(g, x + w - pad + 1, cy, lh, detailScroll, lines.size() - vis, vis, lines.size());
    }

    /** A timed stage: its state, its schedule, and how to use it. */
    private void renderTimedDetail(GuiGraphics g, Entry e, int x, int y, int w, int mx, int my) {
        TimedStage t = null;
        // Finds the timed stage by the row's path; if several share an id the last one wins.
        for (TimedStage s : ClientQuestData.book.timedStages) if (s.id().equals(e.id().getPath())) t = s;
        if (t == null) return;
        int pad = 8, iy = y + pad;
        Ui.frame(g, x + pad, iy, 34, 34, Ui.ROW);
        Ui.item(g, e.output(), x + pad + 17, iy + 17, 22);
        g.drawString(font, Ui.ellipsize(font, t.stage(), w - 56), x + pad + 40, iy + 5, Ui.TEXT, false);
        g.drawString(font, Ui.ellipsize(font, "stage:" + t.stage(), w - 56), x + pad + 40, iy + 17, Ui.TEXT_MUTED, false);
        int cy = iy + 42, bw = w - 2 * pad;
        TimeContext ctx = ClientQuestData.timeContext();
        boolean active = t.active(ctx);
        // Expired means an end time exists and has been reached.
        boolean expired = !t.until().isNone() && t.until().reached(ctx);
        // Active wins over expired, and expired over waiting.
        Ui.chip(g, font, x + pad, cy, Component.translatable(active ? "velvevo.timed.active_now"
            : expired ? "velvevo.timed.expired" : "velvevo.timed.waiting"),
            active ? Ui.GREEN : expired ? Ui.RED : Ui.GOLD);
        cy += 16;
        g.drawString(font, Ui.ellipsize(font, TimedStageScreen.summary(t).getString(), w - 2 * pad), x + pad, cy, Ui.TEXT_DIM, false);
        cy += 14;
        // How to use the stage.
        for (net.minecraft.util.FormattedCharSequence line : font.split(
            Component.translatable("velvevo.timed.use_hint", t.stage()), w - 2 * pad)) {
            g.drawString(font, line, x + pad, cy, Ui.TEXT_MUTED, false);
            cy += 10;
        }
        cy += 8;
        Ui.header(g, font, Component.translatable("velvevo.recipes.actions"), x + pad, cy, Ui.GOLD);
        cy += 12;
        String id = t.id();
        action(g, x + pad, cy, bw, Icon.PENCIL, "velvevo.timed.edit", Ui.Style.PRIMARY, mx, my, () -> minecraft.setScreen(new TimedStageScreen(this, id, false)));
    }

    /** An event: its state, what it does, and its actions. */
    private void renderEventDetail(GuiGraphics g, Entry e, int x, int y, int w, int mx, int my) {
        // Returns quietly if the event was deleted.
        EventDef ev = ClientQuestData.book.event(e.type());
        if (ev == null) return;
        int pad = 8, iy = y + pad;
        int bw = w - 2 * pad;
        Ui.frame(g, x + pad, iy, 34, 34, Ui.ROW);
        Ui.item(g, e.output(), x + pad + 17, iy + 17, 22);
        g.drawString(font, Ui.ellipsize(font, ev.name(), w - 56), x + pad + 40, iy + 5, Ui.TEXT, false);
        g.drawString(font, Ui.ellipsize(font, "stage:" + ev.stageName(), w - 56), x + pad + 40, iy + 17, Ui.TEXT_MUTED, false);

        int cy = iy + 42;
        // The chip reads running, waiting while enabled, or off.
        boolean running = ClientQuestData.eventActive(ev.id());
        Ui.chip(g, font, x + pad, cy, Component.translatable(
            running ? "velvevo.event.chip.running" : ev.enabled() ? "velvevo.event.chip.waiting" : "velvevo.event.chip.off"),
            running ? Ui.GREEN : ev.enabled() ? Ui.GOLD : Ui.RED);
        cy += 16;
        g.drawString(font, Ui.ellipsize(font,
            EventEditorScreen.status(ev.id(), ev.enabled(), ev.schedule().type()).getString(), bw),
            x + pad, cy, running ? Ui.GREEN : Ui.TEXT_DIM, false);
        cy += 12;
        g.drawString(font, Ui.ellipsize(font, EventEditorScreen.summary(ev).getString(), bw), x + pad, cy, Ui.TEXT_DIM, false);
        cy += 14;

        // What it actually does, read back in words.
        java.util.List<Component> effects = new java.util.ArrayList<>();
        EventDef.World world = ev.world();
        // Conditions are listed, except for "when" schedules.
        if (!ev.conditions().list().isEmpty() && !"when".equals(ev.schedule().type()))
            effects.add(Component.translatable("velvevo.event.editor.only_if", EventEditorScreen.conditionsText(ev)));
        // Each effect is read back as one bullet line.
        if (!world.weather().isEmpty()) effects.add(Component.translatable("velvevo.event.weather." + world.weather()));
        if (!world.time().isEmpty()) effects.add(Component.translatable("velvevo.event.time." + world.time()));
        if (!world.effects().isEmpty()) effects.add(Component.translatable("velvevo.event.detail.effects", world.effects().size()));
        EventDef.Rules r = ev.rules();
        if (!r.mobsOnly().isEmpty() || !r.mobsBlocked().isEmpty())
            effects.add(Component.translatable("velvevo.event.detail.mobs", r.mobsOnly().size(), r.mobsBlocked().size()));
        if (!r.craftOnly().isEmpty() || !r.craftBlocked().isEmpty())
            effects.add(Component.translatable("velvevo.event.detail.craft", r.craftOnly().size(), r.craftBlocked().size()));
        if (!r.npcs().isEmpty()) effects.add(Component.translatable("velvevo.event.detail.npcs", r.npcs().size()));
        if (!ev.announce().startCommand().isBlank() || !ev.announce().endCommand().isBlank())
            effects.add(Component.translatable("velvevo.event.detail.commands"));
        Ui.header(g, font, Component.translatable("velvevo.event.detail.does"), x + pad, cy, Ui.PURPLE);
        cy += 12;
        if (effects.isEmpty())
            g.drawString(font, Component.translatable("velvevo.event.detail.nothing"), x + pad, cy, Ui.TEXT_MUTED, false);
        // The "nothing" line takes one 10 px row.
        cy += effects.isEmpty() ? 10 : 0;
        for (Component c : effects) {
            g.drawString(font, Ui.ellipsize(font, "• " + c.getString(), bw), x + pad, cy, Ui.TEXT, false);
            cy += 10;
        }
        cy += 4;
        // How to use the event's stage.
        for (net.minecraft.util.FormattedCharSequence line : font.split(
            Component.translatable("velvevo.event.use_hint", ev.stageName()), bw)) {
            g.drawString(font, line, x + pad, cy, Ui.TEXT_MUTED, false);
            cy += 10;
        }
        cy += 8;
        Ui.header(g, font, Component.translatable("velvevo.recipes.actions"), x + pad, cy, Ui.GOLD);
        cy += 12;
        String id = ev.id();
        int bx = x + pad;
        bx = iconAction(g, bx, cy, Icon.PENCIL, Ui.Style.PRIMARY, -1, "velvevo.event.edit", mx, my, () -> minecraft.setScreen(new EventEditorScreen(this, ev)));
        bx = iconAction(g, bx, cy, Icon.PLAY, Ui.Style.SUCCESS, Ui.GREEN, "velvevo.event.start_now", mx, my,
            () -> PacketDistributor.sendToServer(new Payloads.EventAdmin(Payloads.EventAdmin.START, id)));
        bx = iconAction(g, bx, cy, Icon.STOP, Ui.Style.NEUTRAL, Ui.TEXT_DIM, "velvevo.event.stop_now", mx, my,
            () -> PacketDistributor.sendToServer(new Payloads.EventAdmin(Payloads.EventAdmin.STOP, id)));
        bx += 6;
        iconAction(g, bx, cy, Icon.TRASH, Ui.Style.DANGER, 0xFFFFB3BA, "velvevo.event.delete", mx, my,
            () -> minecraft.setScreen(new net.minecraft.client.gui.screens.ConfirmScreen(yes -> {
                // A confirmed delete also clears the selection so the panel does not point at the
                // removed event.
                if (yes) { PacketDistributor.sendToServer(new Payloads.EventAdmin(Payloads.EventAdmin.DELETE, id)); selected = null; }
                minecraft.setScreen(this);
            }, Component.translatable("velvevo.event.delete_confirm"), Component.literal(ev.name()))));
    }

    /** The drop list: the vanilla table, or one the owner has rewritten. */
    private void renderLootTableDetail(GuiGraphics g, Entry e, int x, int y, int w, int h, int mx, int my) {
        // Loot table detail: fetches the JSON on demand, parses it once, then shows actions, chips
        // and the drop list.
        Payloads.LootStatus ls = ClientRecipeStatus.loot;
        String json = ClientRecipeStatus.lootJson.get(e.id());
        // The JSON is requested once per table; requested blocks repeats until the answer is
        // cached.
        if (json == null && !e.id().equals(requested)) {
            requested = e.id();
            PacketDistributor.sendToServer(new Payloads.LootAdmin(Payloads.LootAdmin.REQUEST, e.id().toString(), ""));
        }
        // Once the JSON has arrived, requested is cleared so a later cache miss can ask again.
        if (json != null && requested != null && requested.equals(e.id())) requested = null;
        // Parsing runs only when the text differs from the last parsed one.
        if (json != null && !json.equals(parsedJson)) {
            parsedJson = json;
            parsed = LootPreview.parse(json);
        }

        int pad = 6, cy = y + pad;
        // Header: the portrait and a plain language reading.
        Ui.frame(g, x + pad, cy, 26, 26, Ui.ROW);
        // Clipped so the portrait stays inside the frame.
        g.enableScissor(x + pad + 1, cy + 1, x + pad + 25, cy + 25);
        // The portrait is clipped to the 26 px frame.
        drawEntryIcon(g, e, x + pad + 13, cy + 13, 20);
        g.disableScissor();
        LootStructures.Info sInfo = LootStructures.of(e.id());
        ResourceLocation mob = lootEntity(e.id());
        int tx = x + pad + 32, tw = w - pad - 32 - pad;
        g.drawString(font, Ui.ellipsize(font, displayName(e), tw), tx, cy + 3, Ui.TEXT, false);
        // The subtitle is the structure name, the mob name, or the bucket name, in that order.
        String sub = sInfo != null ? "◆ " + sInfo.name()
            : mob != null ? BuiltInRegistries.ENTITY_TYPE.get(mob).getDescription().getString()
            : Component.translatable("velvevo.loot.cat." + e.type()).getString();
        g.drawString(font, Ui.ellipsize(font, sub, tw), tx, cy + 15,
            sInfo != null ? 0xFFC9A55C : Ui.TEXT_MUTED, false);
        // Hovering the header shows the id and the structures that use the table.
        if (mx >= x + pad && mx < x + w - pad && my >= cy && my < cy + 26) {
            List<Component> tip = new ArrayList<>();
            tip.add(Component.literal(e.id().toString()).withStyle(s -> s.withColor(Ui.TEXT_DIM)));
            if (sInfo != null && !sInfo.structures().isEmpty()) {
                // Vanilla structures show just their path, others the full id, joined by commas.
                String list = sInfo.structures().stream()
                    .map(s -> s.getNamespace().equals("minecraft") ? s.getPath() : s.toString())
                    .reduce((a, b) -> a + ", " + b).orElse("");
                tip.add(Component.translatable("velvevo.loot.found_in", list).withStyle(s -> s.withColor(0xFFC9A55C)));
            }
            lootTip = tip;
        }
        cy += 26 + 4;

        boolean disabled = ls.disabled().contains(e.id());
        String lock = ls.locked().get(e.id());
        boolean custom = ls.custom().contains(e.id());
        // Known means the table is in the synced vanilla list; custom tables not in it are wholly
        // new.
        boolean known = ClientRecipeStatus.lists.lootTables().contains(e.id());
        String id = e.id().toString();
        int bx = x + pad;
        // The editor receives whatever JSON is cached, which may still be null.
        bx = iconAction(g, bx, cy, Icon.PENCIL, Ui.Style.PRIMARY, -1, "velvevo.loot.edit", mx, my,
            () -> minecraft.setScreen(new LootTableEditorScreen(this, id, ClientRecipeStatus.lootJson.get(e.id()))));
        bx = iconAction(g, bx, cy, Icon.BOOK, Ui.Style.NEBULA, Ui.PURPLE, "velvevo.loot.edit_json", mx, my,
            () -> minecraft.setScreen(new LootJsonScreen(this, id, ClientRecipeStatus.lootJson.get(e.id()))));
        if (disabled) bx = iconAction(g, bx, cy, Icon.CHECK, Ui.Style.SUCCESS, Ui.GREEN, "velvevo.recipes.enable", mx, my, () -> sendLoot(Payloads.LootAdmin.ENABLE, id, ""));
        else bx = iconAction(g, bx, cy, Icon.DISABLED, Ui.Style.DANGER, 0xFFFFB3BA, "velvevo.loot.disable", mx, my, () -> sendLoot(Payloads.LootAdmin.DISABLE, id, ""));
        bx = iconAction(g, bx, cy, Icon.LOCK, Ui.Style.WARNING, Ui.GOLD, lock == null ? "velvevo.recipes.lock" : "velvevo.recipes.change_lock", mx, my,
            () -> minecraft.setScreen(new LockDialog(this, lock == null ? "" : lock, l -> sendLoot(Payloads.LootAdmin.LOCK, id, l))));
        if (lock != null) bx = iconAction(g, bx, cy, Icon.CROSS, Ui.Style.NEUTRAL, Ui.TEXT_DIM, "velvevo.recipes.unlock", mx, my, () -> sendLoot(Payloads.LootAdmin.UNLOCK, id, ""));
        // The reset button deletes a wholly new table but only reverts a rewritten vanilla one.
        if (custom || disabled || lock != null) {
            // A wholly custom table goes away for good; a vanilla edit just reverts.
            bx = iconAction(g, bx, cy, custom && !known ? Icon.TRASH : Icon.BACK, Ui.Style.NEUTRAL, Ui.TEXT_DIM,
                custom && !known ? "velvevo.loot.delete" : "velvevo.recipes.reset", mx, my, () -> sendLoot(Payloads.LootAdmin.RESET, id, ""));
        }
        // Add an item through a dialog once the table's JSON has arrived.
        if (json != null) {
            // The add button is right-aligned and needs the JSON, since the dialog edits it.
            Component addLabel = Component.translatable("velvevo.loot.add_item");
            int aw = font.width(addLabel) + 20;
            int ax = x + w - pad - aw;
            Ui.iconButton(g, font, ax, cy, aw, 16, Icon.PLUS, addLabel, mx, my, Ui.Style.SUCCESS, Ui.GREEN);
            hits.add(new Hit(ax, cy, aw, 16, () -> minecraft.setScreen(new LootAddDialog(this, e.id(), json))));
        }
        cy += 16 + 4;
        if (disabled || lock != null || custom) {
            int chipX = x + pad;
            if (disabled) chipX += Ui.chip(g, font, chipX, cy, Component.translatable("velvevo.recipes.chip.disabled"), Ui.RED) + 4;
            if (lock != null) {
                int cw = Ui.chip(g, font, chipX, cy, Component.translatable("velvevo.recipes.chip.locked"), Ui.GOLD);
                if (mx >= chipX && mx < chipX + cw && my >= cy && my < cy + 11)
                    tooltip = Component.translatable("velvevo.recipes.requires", ClientRecipeStatus.describe(lock));
                chipX += cw + 4;
            }
            if (custom) Ui.chip(g, font, chipX, cy, Component.translatable(
                known ? "velvevo.recipes.chip.custom" : "velvevo.loot.chip.new"), Ui.ACCENT);
            cy += 14;
        }

        // Counts all lines across pools for the header.
        int entries = parsed.stream().mapToInt(p -> p.lines().size()).sum();
        Component header = json == null || parsed.isEmpty()
            ? Component.translatable("velvevo.loot.contents")
            : Component.translatable("velvevo.loot.contents_count", entries, parsed.size());
        Ui.header(g, font, header, x + pad, cy, Ui.PURPLE);
        cy += 12;

        int bw = w - 2 * pad;
        if (json == null) {
            g.drawString(font, Component.translatable("velvevo.loot.loading"), x + pad, cy + 2, Ui.TEXT_MUTED, false);
        } else if (json.isEmpty() || parsed.isEmpty()) {
            g.drawString(font, Component.translatable(json.isEmpty() ? "velvevo.loot.not_loaded" : "velvevo.loot.empty"),
                x + pad, cy + 2, Ui.TEXT_MUTED, false);
        } else {
            // Pool headers only when there is more than one pool; passing the JSON and id enables
            // remove buttons.
            renderLines(g, parsed, x + pad, cy, bw, y + h - 2 - cy, mx, my, parsed.size() > 1, json, e.id());
        }
    }

    /** Icon button sized for row actions; tooltip shown on hover. */
    private int iconAction(GuiGraphics g, int x, int y, Icon icon, Ui.Style style, int color, String key, int mx, int my, Runnable run) {
        // A 20x16 icon button with a hover tooltip; the return value is where the next button
        // starts, 2 px further.
        Ui.iconButton(g, font, x, y, 20, 16, icon, Component.empty(), mx, my, style, color);
        hits.add(new Hit(x, y, 20, 16, run));
        if (mx >= x && mx < x + 20 && my >= y && my < y + 16) tooltip = Component.translatable(key);
        return x + 22;
    }

    /** Outcome of the last save, shown for a few seconds. */
    @Nullable private static Payloads.RecipeJsonResult flash;
    /**
     * Time the last result arrived; renderFlash shows it for 5 seconds.
     */
    private static long flashAt;

    /** The server's verdict on a JSON save: why, in words, when it was refused. */
    public static void onResult(Payloads.RecipeJsonResult result) {
        // Results that arrive while another screen is open are ignored.
        if (!(Minecraft.getInstance().screen instanceof RecipeManagerScreen)) return;
        flash = result;
        flashAt = System.currentTimeMillis();
    }

    private void renderFlash(GuiGraphics g) {
        // Nothing is drawn without a result or after 5000 ms.
        if (flash == null || System.currentTimeMillis() - flashAt > 5000) return;
        int x = detailX + 4, w = DETAIL_W - 8, y = bottom - 6 - 18;
        g.pose().pushPose();
        g.pose().translate(0, 0, 300);
        // Green background for success, red for a refusal with the server's message.
        Ui.fill(g, x, y, w, 14, flash.ok() ? 0xF01C5440 : 0xF05A1F2C);
        String text = flash.ok() ? Component.translatable("velvevo.loot.updated").getString() : flash.message();
        g.drawString(font, Ui.ellipsize(font, text, w - 8), x + 4, y + 3,
            flash.ok() ? 0xFFB8FFD9 : 0xFFFFB3BA, false);
        g.pose().popPose();
    }

    /**
     * Entry rows are 17 px and pool headers 11 px.
     */
    private static final int LINE = 17, POOL_LINE = 11;

    /**
     * One row in the scrollable table: a pool header or an entry.
     * The two have different heights, so layout is computed, not indexed.
     */
    private record Row(@Nullable LootPreview.Pool header, int index, @Nullable LootPreview.Line line) {}

    /** Multi-line tooltip, drawn when no single-line tooltip is set. */
    @Nullable private List<Component> lootTip;
    /** Set by {@link #renderLine} so the item tooltip does not pop up behind the trash can. */
    private boolean lineButtonHovered;

    /** Loot lines grouped by pool, scrollable, with a remove button per entry when editable. */
    private void renderLines(GuiGraphics g, List<LootPreview.Pool> pools, int x, int y, int w, int h, int mx, int my,
                             boolean poolHeaders, @Nullable String editJson, @Nullable ResourceLocation table) {
        // Flattens the pools into one row list, with an optional header before each pool.
        List<Row> rows = new ArrayList<>();
        int pi = 0;
        for (LootPreview.Pool pool : pools) {
            // Pool numbers start at 1 for display.
            pi++;
            if (poolHeaders) rows.add(new Row(pool, pi, null));
            for (LootPreview.Line line : pool.lines()) rows.add(new Row(null, pi, line));
        }
        if (rows.isEmpty()) {
            g.drawString(font, Component.translatable("velvevo.treasure.empty"), x, y + 2, Ui.TEXT_MUTED, false);
            return;
        }
        ToIntFunction<Row> rowH = row -> row.header() != null ? POOL_LINE : LINE;
        // Scrolling stops once the last rows fill the view.
        int fitFromEnd = 0, k = rows.size();
        while (k > 0 && fitFromEnd + rowH.applyAsInt(rows.get(k - 1)) <= h) {
            k--;
            fitFromEnd += rowH.applyAsInt(rows.get(k));
        }
        int maxScroll = k;
        // detailScroll is a row index here, not pixels.
        detailScroll = Mth.clamp(detailScroll, 0, maxScroll);
        g.enableScissor(x, y, x + w, y + h);
        ItemStack hovered = null;
        String hoveredNote = null;
        int visible = 0;
        int ry = y;
        // Draws until the view is filled; the last row may be cut off by the scissor.
        for (int i = detailScroll; i < rows.size() && ry < y + h; i++) {
            Row r = rows.get(i);
            int rh = rowH.applyAsInt(r);
            visible++;
            if (r.header() != null) {
                g.drawString(font, Component.translatable("velvevo.loot.pool", r.index(), r.header().rolls()),
                    x + 2, ry + 1, Ui.ACCENT, false);
                Ui.fill(g, x, ry + POOL_LINE - 2, w, 1, Ui.FRAME_LO);
                ry += rh;
            } else {
                // The row's top is recovered after advancing ry.
                ry += rh;
                int rowY = ry - rh;
                if (renderLine(g, r.line(), x, rowY, w, y, h, mx, my, editJson, table)) {
                    hovered = r.line().icon();
                    hoveredNote = r.line().note();
                    // When the trash button is hovered, the item tooltip is dropped so it does not
                    // cover the button's tooltip.
                    if (lineButtonHovered) {
                        hovered = null;
                        hoveredNote = null;
                    }
                }
            }
        }
        g.disableScissor();
        // The scrollbar appears only when some rows are out of view.
        if (maxScroll > 0) Ui.scrollbar(g, x + w + 1, y, h, detailScroll, maxScroll, visible, rows.size());
        renderLineTooltip(g, hovered, hoveredNote, mx, my);
    }

    /** One loot entry; returns whether the pointer is over it. */
    private boolean renderLine(GuiGraphics g, LootPreview.Line line, int x, int ry, int w, int y, int h, int mx, int my,
                               @Nullable String editJson, @Nullable ResourceLocation table) {
        // Reset per line so a flag from the previous line does not carry over.
        lineButtonHovered = false;
        // Hover also requires the pointer inside the clipped view, so hidden rows do not react.
        boolean hover = mx >= x && mx < x + w && my >= ry && my < ry + LINE - 1 && my >= y && my < y + h;
        Ui.fill(g, x, ry, w, 16, hover ? Ui.ROW_HOVER : Ui.ROW);
        // The coloured left stripe and percentage share the rarity colour.
        int color = rarity(line.percent());
        Ui.fill(g, x, ry, 2, 16, color);
        if (!line.icon().isEmpty()) g.renderItem(line.icon(), x + 4, ry);
        // A negative percent means unknown and shows "?".
        String pct = line.percent() < 0 ? "?" : LootPreview.format(line.percent()) + "%";
        // A count of exactly "1" is not shown.
        String count = "1".equals(line.count()) ? "" : "×" + line.count();
        int right = x + w - 4;
        g.drawString(font, pct, right - font.width(pct), ry + 4, color, false);
        right -= font.width(pct) + 6;
        if (!count.isEmpty()) {
            g.drawString(font, count, right - font.width(count), ry + 4, Ui.TEXT_DIM, false);
            right -= font.width(count) + 6;
        }
        int nameX = x + 23;
        g.drawString(font, Ui.ellipsize(font, line.name(), right - nameX - (line.note().isEmpty() ? 0 : 8)), nameX,
            ry + 4, Ui.TEXT, false);
        if (!line.note().isEmpty()) Icon.STAR.draw(g, right - 7, ry + 4, 1, Ui.PURPLE);
        // Remove button, only on editable tables.
        if (hover && editJson != null && table != null && line.pool() >= 0) {
            int bx = x + w - 16, by = ry + 1;
            boolean overBtn = mx >= bx && mx < bx + 14 && my >= by && my < by + 13;
            Ui.fill(g, bx, by, 14, 13, overBtn ? 0xFF8A2A3A : 0xFF5A1F2C);
            Icon.TRASH.draw(g, bx + 4, by + 3, 1, 0xFFFFB3BA);
            if (overBtn) {
                lineButtonHovered = true;
                tooltip = Component.translatable("velvevo.loot.remove_entry");
            }
            String tableId = table.toString();
            hits.add(new Hit(bx, by, 14, 13, () -> {
                // removeEntry returning null means the entry could not be removed, and nothing is
                // sent.
                String updated = LootPreview.removeEntry(editJson, line.pool(), line.path());
                if (updated != null) sendLoot(Payloads.LootAdmin.SAVE_JSON, tableId, updated);
            }));
        }
        return hover;
    }

    private void renderLineTooltip(GuiGraphics g, @Nullable ItemStack hovered, @Nullable String hoveredNote, int mx, int my) {
        if (hovered == null) return;
        List<Component> tip = new ArrayList<>();
        // The item's own tooltip, then the note in purple if there is one.
        if (!hovered.isEmpty()) tip.addAll(Screen.getTooltipFromItem(minecraft, hovered));
        if (hoveredNote != null && !hoveredNote.isEmpty())
            tip.add(Component.literal(hoveredNote).withStyle(s -> s.withColor(Ui.PURPLE)));
        if (!tip.isEmpty()) {
            g.pose().pushPose();
            g.pose().translate(0, 0, 400);
            g.renderComponentTooltip(font, tip, mx, my);
            g.pose().popPose();
        }
    }

    /** Colour by drop chance: the rarer, the warmer. */
    private static int rarity(double pct) {
        // Bands by chance: below 2, 8, 20 and 40 percent, then 40 and above. Example: 5% falls in
        // the second band.
        if (pct < 0) return Ui.TEXT_DIM;
        if (pct < 2) return 0xFFFFC94A;
        if (pct < 8) return 0xFFFF5A5A;
        if (pct < 20) return 0xFFFF6AD5;
        if (pct < 40) return 0xFFB07CFF;
        return 0xFF6FA8FF;
    }

    private void sendLoot(int action, String id, String arg) {
        PacketDistributor.sendToServer(new Payloads.LootAdmin(action, id, arg));
    }

    private record FormattedLine(net.minecraft.util.FormattedCharSequence text) {}

    private List<FormattedLine> explain(int width) {
        String key = switch (mode) {
            case DIMENSIONS -> "velvevo.dims.explain";
            case MOBS -> "velvevo.mobs.explain";
            case ENCHANTS -> "velvevo.enchants.explain";
            case ITEMS -> "velvevo.items.explain";
            default -> "velvevo.blocks.explain";
        };
        // Each wrapped line is wrapped in a FormattedLine for renderBlockDetail to draw.
        return font.split(Component.translatable(key), width).stream().map(FormattedLine::new).toList();
    }

    /** "Visual": a recipe outside the grid editor that JEI can draw, cached per recipe type. */
    private static boolean isVisual(Entry e) {
        // Only recipes the grid editor cannot handle, and only with JEI loaded.
        if (e.holder() == null || isGridEditable(e.holder().value())) return false;
        if (!ModList.get().isLoaded("jei")) return false;
        // Cached per recipe type, so the first recipe of a type decides for every recipe of that
        // type; the static map lasts for the session.
        return VISUAL_TYPES.computeIfAbsent(e.type(), t -> JeiPreview.supports(e.holder()));
    }

    private static final java.util.Map<String, Boolean> VISUAL_TYPES = new java.util.HashMap<>();

    private static boolean isGridEditable(Recipe<?> r) {
        return dev.velvevo.recipe.RecipeEditing.isGridEditable(r);
    }

    /**
     * A full-width labelled button 16 px high; returns the y for the next button, 2 px lower.
     */
    private int action(GuiGraphics g, int x, int y, int w, Icon icon, String key, Ui.Style style, int mx, int my, Runnable run) {
        Ui.iconButton(g, font, x, y, w, 16, icon, Component.translatable(key), mx, my, style, -1);
        hits.add(new Hit(x, y, w, 16, run));
        return y + 18;
    }

    /** The recipe drawn like a crafting grid, one ingredient at a time. */
    private int renderPreview(GuiGraphics g, Entry e, int x, int y, int mx, int my) {
        // Rows without a holder have no recipe to draw, and take 14 px.
        if (e.holder() == null) {
            g.drawString(font, Component.translatable("velvevo.recipes.no_preview"), x, y + 4, Ui.TEXT_MUTED, false);
            return 14;
        }
        Recipe<?> recipe = e.holder().value();
        NonNullList<Ingredient> ingredients = recipe.getIngredients();
        // Shaped recipes use their own width, cooking recipes one column, and others up to three
        // columns by ingredient count.
        int cols = recipe instanceof ShapedRecipe sr ? sr.getWidth() : recipe instanceof net.minecraft.world.item.crafting.AbstractCookingRecipe ? 1 : Math.min(3, Math.max(1, ingredients.size()));
        // Rows are rounded up. Example: 5 shapeless ingredients in 3 columns need 2 rows.
        int rows = Math.max(1, (ingredients.size() + cols - 1) / cols);

        // Ingredients with several options switch to the next one each second.
        long tick = System.currentTimeMillis() / 1000;
        ItemStack hoveredStack = null;
        // At least one slot is drawn, even for a recipe without ingredients.
        for (int i = 0; i < Math.max(ingredients.size(), 1); i++) {
            int sx = x + (i % cols) * 18, sy = y + (i / cols) * 18;
            Ui.slot(g, sx, sy);
            if (i < ingredients.size()) {
                ItemStack[] items = ingredients.get(i).getItems();
                if (items.length > 0) {
                    ItemStack s = items[(int) (tick % items.length)];
                    g.renderItem(s, sx + 1, sy + 1);
                    if (mx >= sx && mx < sx + 18 && my >= sy && my < sy + 18) hoveredStack = s;
                }
            }
        }

        // The arrow is centred vertically on the grid, with the output slot to its right.
        int ax = x + cols * 18 + 8, ay = y + rows * 18 / 2 - 3;
        Icon.ARROW_RIGHT.draw(g, ax, ay, 1, Ui.TEXT_DIM);
        int ox = ax + 12, oy = ay - 9;
        Ui.glow(g, ox, oy, 24, 24, Ui.GOLD, 0.4f);
        Ui.inset(g, ox, oy, 24, 24, Ui.SLOT);
        if (!e.output().isEmpty()) {
            g.renderItem(e.output(), ox + 4, oy + 4);
            g.renderItemDecorations(font, e.output(), ox + 4, oy + 4);
        }
        if (hoveredStack != null) {
            g.pose().pushPose();
            g.pose().translate(0, 0, 400);
            g.renderTooltip(font, hoveredStack, mx, my);
            g.pose().popPose();
        }
        // Returns the height used, at least the 24 px of the output slot.
        return Math.max(rows * 18, 24);
    }

    private void send(int action, String id, String arg) {
        PacketDistributor.sendToServer(new Payloads.RecipeAdmin(action, id, arg));
    }

    /** JSON arrives one-by-one, so callbacks are matched by the recipe id they were asked about. */
    private static final Map<String, java.util.function.Consumer<String>> PENDING_JSON = new HashMap<>();

    /** Ask the server for a recipe's JSON, then hand it to the callback when it arrives. */
    static void fetchJson(String id, java.util.function.Consumer<String> then) {
        // One callback per recipe id; asking again for the same id replaces the earlier callback.
        PENDING_JSON.put(id, then);
        PacketDistributor.sendToServer(new Payloads.RecipeAdmin(Payloads.RecipeAdmin.FETCH_JSON, id, ""));
    }

    public static void onRecipeJson(Payloads.RecipeJsonData p) {
        // The callback runs once and is removed; JSON for an id nobody asked about is ignored.
        java.util.function.Consumer<String> then = PENDING_JSON.remove(p.id());
        if (then != null) then.accept(p.json());
    }

    /** Open the recipe editor for the given recipe (empty string = fresh). */
    private void openEditor(String id) {
        // The flag lets the editor come back here; the server then opens the editor.
        returnAfterEditor = true;
        send(Payloads.RecipeAdmin.OPEN_EDITOR, id, "");
    }

    private final Scrollbar bar = new Scrollbar();

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        // While the list scrollbar is being dragged, the drag sets scroll directly.
        if (bar.isDragging()) { scroll = bar.drag(my); return true; }
        return super.mouseDragged(mx, my, button, dx, dy);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        // Any release ends a drag.
        bar.release();
        return super.mouseReleased(mx, my, button);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // The scrollbar takes a left click before the hit areas.
        if (button == 0 && bar.mouseClicked(mx, my, scroll)) {
            scroll = bar.drag(my);
            return true;
        }
        if (button == 0) {
            // Hits are tested from last to first, so whatever was drawn on top wins; the first
            // match plays the click sound and runs.
            for (int i = hits.size() - 1; i >= 0; i--) { // last drawn first
                Hit h = hits.get(i);
                if (mx >= h.x() && mx < h.x() + h.w() && my >= h.y() && my < h.y() + h.h()) {
                    minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0f));
                    h.action().run();
                    return true;
                }
            }
        }
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // Over the detail panel on tabs with scrolling details, each wheel notch moves 2 units;
        // over the list it moves 3 rows, clamped to the filtered list.
        if (mx >= detailX && (mode == LOOT_BOXES || mode == LOOT_TABLES || mode == STAGES || mode == TRADES || mode == NPCS || mode == CONTENT)) { detailScroll = Math.max(0, detailScroll - (int) Math.signum(sy) * 2); return true; }
        if (mx < detailX) { scroll = Mth.clamp(scroll - (int) Math.signum(sy) * 3, 0, Math.max(0, filtered.size() - visibleRows())); return true; }
        return super.mouseScrolled(mx, my, sx, sy);
    }

    @Override
    public void onClose() {
        // Closing always returns to the parent, even when the screen was reached through another
        // one.
        minecraft.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        // The screen does not pause the game in single player.
        return false;
    }
}
