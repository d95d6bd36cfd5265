package dev.velvevo.client.material;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.velvevo.client.ClientFeatures;
import dev.velvevo.client.ClientSettings;
import dev.velvevo.client.WorldKey;
import dev.velvevo.network.Payloads;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.BundleContents;
import net.minecraft.world.item.component.ItemContainerContents;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Persistent materials checklist, stored per world key.
 *
 * <p>Progress counts items in the player's inventory plus items inside the
 * containers they carry. While a recent server report of container contents
 * is available, it is used instead of the locally counted contents.
 */
public final class ClientMaterials {
    private ClientMaterials() {}

    public static final int MAX_ENTRIES = 100;

    /**
     * One JSON object shared by all worlds, keyed by world key, each value an array of {item,
     * amount, done} rows.
     */
    private static final Path FILE = FMLPaths.CONFIGDIR.get()
            .resolve("velvevo_materials.json");
    public static final class Entry {
        public final Item item;
        public int amount;
        /** Checked off manually, regardless of how many are in hand. */
        public boolean done;
        Entry(Item item, int amount, boolean done) {
            this.item = item;
            this.amount = amount;
            this.done = done;
        }
    }

    private static final List<Entry> entries = new ArrayList<>();
    private static final Map<Item, Integer> have = new HashMap<>();
    private static final Map<Item, Integer> inside = new HashMap<>();

    /** Container contents reported by the server; used instead of the local
     *  count while the report is fresh. */
    private static final Map<Item, Integer> serverInside = new HashMap<>();
    /**
     * Time of the last server report in ms; 0 means none, which makes every check fall back to the
     * local count.
     */
    private static long serverAt;
    private static final long SERVER_FRESH_MS = 12_000;
    /** World key the entries currently belong to; {@code null} before the first load. */
    private static String loadedFor;
    private static int tick;

    public static List<Entry> entries() {
        ensureLoaded();
        return entries;
    }

    private static String worldKey() {
        return WorldKey.current();
    }

    /** Load the list the first time it is touched on a world, and again whenever
     *  the world key changes. */
    private static void ensureLoaded() {
        String key = worldKey();
        if (key.equals(loadedFor)) return;
        loadedFor = key;
        WorldKey.migrate(FILE);
        entries.clear();
        have.clear();
        inside.clear();
        JsonObject all = readAll();
        if (all != null && all.has(key) && all.get(key).isJsonArray()) {
            for (JsonElement el : all.getAsJsonArray(key)) {
                try {
                    JsonObject o = el.getAsJsonObject();
                    ResourceLocation id = ResourceLocation.tryParse(o.get("item").getAsString());
                    if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) continue;
                    // Rows past the cap are dropped, and amounts are clamped to 1..MAX.
                    if (entries.size() < MAX_ENTRIES) {
                        entries.add(new Entry(BuiltInRegistries.ITEM.get(id),
                                Math.max(1, Math.min(AmountParser.MAX, o.get("amount").getAsInt())),
                                o.has("done") && o.get("done").getAsBoolean()));
                    }
                } catch (Exception ignored) {
                }
            }
        }
        recount();
    }

    private static JsonObject readAll() {
        try {
            if (Files.exists(FILE)) {
                return JsonParser.parseString(Files.readString(FILE, StandardCharsets.UTF_8)).getAsJsonObject();
            }
        } catch (Exception ignored) {
            // An unreadable or non-object file yields null, so it is never written over.
            return null;
        }
        // A missing file yields an empty object.
        return new JsonObject();
    }

    public static void save() {
        if (loadedFor == null) return; // Nothing was ever loaded; do not clobber the file.
        // The file is read again so that lists stored under other world keys survive; only the
        // loaded key is replaced, and an empty list removes its key.
        JsonObject all = readAll();
        if (all == null) return; // Could not read the other worlds' lists; keep the file as is.
        JsonArray arr = new JsonArray();
        for (Entry e : entries) {
            JsonObject o = new JsonObject();
            o.addProperty("item", BuiltInRegistries.ITEM.getKey(e.item).toString());
            o.addProperty("amount", e.amount);
            o.addProperty("done", e.done);
            arr.add(o);
        }
        if (arr.isEmpty()) all.remove(loadedFor);
        else all.add(loadedFor, arr);
        try {
            Files.writeString(FILE, new GsonBuilder().setPrettyPrinting().create().toJson(all),
                    StandardCharsets.UTF_8);
        } catch (Exception ignored) {
        }
    }

    /** Container contents reported by the server. */
    public static void onBags(CompoundTag data) {
        // Each report replaces the previous one completely; a repeated id in one report overwrites
        // the earlier count rather than adding to it.
        serverInside.clear();
        for (Tag t : data.getList("Items", Tag.TAG_COMPOUND)) {
            CompoundTag c = (CompoundTag) t;
            ResourceLocation id = ResourceLocation.tryParse(c.getString("Id"));
            if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) continue;
            serverInside.put(BuiltInRegistries.ITEM.get(id), c.getInt("N"));
        }
        serverAt = System.currentTimeMillis();
    }

    /** Drop the server report and the loaded list; the list is loaded again
     *  on next access. */
    public static void reset() {
        serverInside.clear();
        serverAt = 0;
        loadedFor = null;
        entries.clear();
        inside.clear();
        have.clear();
    }

    /** @return false when the list is full. */
    public static boolean add(Item item, int amount) {
        ensureLoaded();
        for (Entry e : entries) {
            // Items are registry singletons, so identity comparison is enough.
            if (e.item == item) {
                // Adding an item that is already listed raises its goal.
                e.amount = Math.min(AmountParser.MAX, e.amount + amount);
                // That also reopens a row the player had checked off. Leaving
                // it "done" would hide a goal that is not met any more.
                e.done = false;
                save();
                recount();
                return true;
            }
        }
        // A full list refuses only new items; raising an existing goal still works.
        if (entries.size() >= MAX_ENTRIES) return false;
        entries.add(new Entry(item, Math.max(1, Math.min(AmountParser.MAX, amount)), false));
        save();
        recount();
        return true;
    }

    /**
     * Merge an imported checklist into the current one, in one save.
     *
     * <p>Listed items get the imported amount and check state; new items are
     * added until the row cap, the rest are skipped. Returns
     * {@code {added, updated, skipped}}.
     */
    public static int[] importItems(Map<Item, Integer> amounts, Set<Item> checked) {
        ensureLoaded();
        int added = 0, updated = 0, skipped = 0;
        for (Map.Entry<Item, Integer> en : amounts.entrySet()) {
            int amount = Math.max(1, Math.min(AmountParser.MAX, en.getValue()));
            Entry found = null;
            for (Entry e : entries) if (e.item == en.getKey()) found = e;
            if (found != null) {
                // The import is the truth for goals it names. Summing would
                // compound on every re-import and make the checklist lie.
                found.amount = amount;
                // An imported item that is not in the checked set is unchecked, even if it was
                // done before.
                found.done = checked.contains(en.getKey());
                updated++;
            } else if (entries.size() < MAX_ENTRIES) {
                entries.add(new Entry(en.getKey(), amount, checked.contains(en.getKey())));
                added++;
            } else skipped++;
        }
        save();
        recount();
        return new int[] {added, updated, skipped};
    }

    public static void set(Entry e, int amount) {
        // Counts depend on items, not goals, so no recount is needed.
        e.amount = Math.max(1, Math.min(AmountParser.MAX, amount));
        save();
    }

    public static void remove(Entry e) {
        // Counts for the other items are unaffected, so no recount is needed.
        entries.remove(e);
        save();
    }

    /** Mark a goal as done regardless of the count in hand.
     *  Toggles, so it is also how a wrong mark is taken back. */
    public static void toggleDone(Entry e) {
        e.done = !e.done;
        save();
    }

    /** Remove every finished row. */
    public static void removeFinished() {
        ensureLoaded();
        entries.removeIf(ClientMaterials::finished);
        save();
    }

    /** Drop the whole checklist. */
    public static void clear() {
        ensureLoaded();
        entries.clear();
        save();
    }

    public static int have(Item item) {
        // Reflects the last recount, which runs every 10 ticks.
        return have.getOrDefault(item, 0) + inContainers(item);
    }

    public static boolean finished(Entry e) {
        return e.done || have(e.item) >= e.amount;
    }

    /** Goals still to do; zero means the checklist needs no attention. */
    public static int open() {
        int n = 0;
        for (Entry e : entries()) if (!finished(e)) n++;
        return n;
    }

    /** Items inside bags and boxes the player carries. */
    public static int inContainers(Item item) {
        // Server counts win for 12 s after the last report; e.g. with a report at t, t+12000 still
        // uses it and t+12001 falls back to the local count. Items missing from a fresh report
        // count as zero.
        if (System.currentTimeMillis() - serverAt <= SERVER_FRESH_MS) {
            return serverInside.getOrDefault(item, 0);
        }
        return inside.getOrDefault(item, 0);
    }

    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        // The request is also skipped until a list has been loaded, since the entries stay empty
        // until then.
        boolean shown = ClientSettings.materialsShown
                || mc.screen instanceof MaterialListScreen;
        // Ask the server for container contents every 40 ticks while the
        // HUD or the list screen is visible.
        if (tick % 40 == 0 && shown && !entries.isEmpty()
                && mc.getConnection() != null
                && ClientFeatures.on("materials")) {
            PacketDistributor.sendToServer(
                    new Payloads.MaterialBagsRequest());
        }
        // The request check above sees the value before this increment, so it fires on the first
        // call and every 40th after; the recount runs on every 10th call.
        if (++tick % 10 != 0) return;
        ensureLoaded();
        if (!entries.isEmpty()) recount();
    }

    /**
     * Count contents, descending into nested containers.
     *
     * <p>Three sources are tried in order:
     * <ol>
     *   <li>{@code CONTAINER} / {@code BUNDLE_CONTENTS} components.
     *   <li>The item handler capability, when the components gave nothing.
     *   <li><b>A serialized walk</b> — for top-level items that look like
     *       bags and gave nothing otherwise, the saved NBT is scanned for
     *       item entries.
     * </ol>
     */
    private static void countInside(ItemStack bag, int depth) {
        // Descend at most three levels into nested containers.
        if (depth > 3 || bag.isEmpty()) return;
        // Stacks gathered here are counted and walked one level deeper. The NBT scan below adds to
        // the counts directly, so its finds are never descended into.
        List<ItemStack> content = new ArrayList<>();
        try {
            ItemContainerContents c = bag.get(DataComponents.CONTAINER);
            if (c != null) c.stream().forEach(content::add);
            BundleContents b = bag.get(DataComponents.BUNDLE_CONTENTS);
            if (b != null) b.items().forEach(content::add);
            if (content.isEmpty()) {
                IItemHandler handler = bag.getCapability(Capabilities.ItemHandler.ITEM);
                if (handler != null) {
                    for (int i = 0; i < handler.getSlots(); i++) {
                        content.add(handler.getStackInSlot(i));
                    }
                }
            }
            // The NBT walk is costly, so it runs only for top-level items
            // that look like bags.
            if (content.isEmpty() && depth == 0 && looksLikeBag(bag)) {
                Minecraft mc = Minecraft.getInstance();
                if (mc.level != null && bag.save(mc.level.registryAccess())
                        instanceof CompoundTag root) {
                    // One node budget covers the whole scan of this bag; once it runs out, the
                    // remaining nodes are skipped and the count comes out low.
                    int[] budget = { 4000 };
                    for (String key : root.getAllKeys()) {
                        // { id, count } is the bag itself, not its contents.
                        if (key.equals("id") || key.equals("count")) continue;
                        scan(root.get(key), budget);
                    }
                }
            }
        } catch (Exception ignored) {
        }
        for (ItemStack i : content) {
            if (i.isEmpty()) continue;
            inside.merge(i.getItem(), i.getCount(), Integer::sum);
            countInside(i, depth + 1);
        }
    }

    /**
     * Whether the item id suggests a container worth walking.
     */
    private static boolean looksLikeBag(ItemStack stack) {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        // Create items are never treated as bags.
        if (id.getNamespace().equals("create")) return false;
        String path = id.getPath();
        // matches() needs the whole path, hence the .* on both sides; any id containing one of
        // these words qualifies.
        return path.matches(".*(backpack|rucksack|knapsack|satchel|pouch|"
                + "quiver|sack|bag|pack|holder).*");
    }

    /** Collect item entries from an uninterpreted tag tree, under a node budget. */
    private static void scan(Tag tag, int[] budget) {
        // Every visited node spends budget, item entries included.
        if (tag == null || --budget[0] < 0) return;
        if (tag instanceof CompoundTag c) {
            // A compound with a string id and a count ("count" or "Count")
            // is taken as an item entry.
            if (c.contains("id", Tag.TAG_STRING)
                    && (c.contains("count") || c.contains("Count"))) {
                ResourceLocation rl = ResourceLocation.tryParse(c.getString("id"));
                // When both spellings are present, "count" wins.
                int n = c.contains("count") ? c.getInt("count") : c.getInt("Count");
                if (rl != null && n > 0 && BuiltInRegistries.ITEM.containsKey(rl)) {
                    inside.merge(BuiltInRegistries.ITEM.get(rl), n, Integer::sum);
                }
            }
            // Children of an item entry are scanned too, so item lists nested inside it are
            // counted.
            for (String k : c.getAllKeys()) scan(c.get(k), budget);
        } else if (tag instanceof ListTag l) {
            for (Tag e : l) scan(e, budget);
        }
    }

    private static void recount() {
        // Cleared even when there is no player, so stale counts do not linger.
        have.clear();
        inside.clear();
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || entries.isEmpty()) return;
        Inventory inv = mc.player.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (!s.isEmpty()) {
                have.merge(s.getItem(), s.getCount(), Integer::sum);
                countInside(s, 0);
            }
        }
    }
}
