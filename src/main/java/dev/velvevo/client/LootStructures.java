package dev.velvevo.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jetbrains.annotations.Nullable;

/**
 * Maps a loot table to the structure it's found in, so a structure icon can be shown.
 * Vanilla names resolve by well-known path; for modded tables we fuzzy-match the table id
 * to a structure id.
 */
public final class LootStructures {

    private LootStructures() {}

    /** Display name, an icon (a block of the structure, or a map for fuzzy matches), and the matching structure(s). */
    public record Info(String name, ItemStack icon, List<ResourceLocation> structures) {}

    /**
     * An empty structure means the table belongs to no structure, so only the name and icon are
     * shown.
     */
    private record Known(String structure, String name, Item icon) {}

    /** Well-known vanilla loot paths → structures. Matched by substring of the table path. */
    private static final List<Map.Entry<String, Known>> VANILLA = List.of(
            Map.entry("ancient_city", new Known("ancient_city", "Ancient City", Items.SCULK_SHRIEKER)),
            Map.entry("bastion", new Known("bastion_remnant", "Bastion Remnant", Items.GILDED_BLACKSTONE)),
            Map.entry("buried_treasure", new Known("buried_treasure", "Buried Treasure", Items.HEART_OF_THE_SEA)),
            Map.entry("desert_pyramid", new Known("desert_pyramid", "Desert Pyramid", Items.CHISELED_SANDSTONE)),
            Map.entry("end_city", new Known("end_city", "End City", Items.PURPUR_BLOCK)),
            Map.entry("igloo", new Known("igloo", "Igloo", Items.SNOW_BLOCK)),
            Map.entry("jungle_temple", new Known("jungle_pyramid", "Jungle Temple", Items.MOSSY_COBBLESTONE)),
            Map.entry("nether_bridge", new Known("fortress", "Nether Fortress", Items.NETHER_BRICKS)),
            Map.entry("pillager_outpost", new Known("pillager_outpost", "Pillager Outpost", Items.CROSSBOW)),
            Map.entry("ruined_portal", new Known("ruined_portal", "Ruined Portal", Items.CRYING_OBSIDIAN)),
            Map.entry("shipwreck", new Known("shipwreck", "Shipwreck", Items.OAK_BOAT)),
            Map.entry("stronghold", new Known("stronghold", "Stronghold", Items.END_PORTAL_FRAME)),
            Map.entry("underwater_ruin", new Known("ocean_ruin", "Ocean Ruins", Items.PRISMARINE_BRICKS)),
            Map.entry("woodland_mansion", new Known("mansion", "Woodland Mansion", Items.DARK_OAK_LOG)),
            Map.entry("abandoned_mineshaft", new Known("mineshaft", "Mineshaft", Items.RAIL)),
            Map.entry("trial_chambers", new Known("trial_chambers", "Trial Chambers", Items.TRIAL_SPAWNER)),
            Map.entry("trail_ruins", new Known("trail_ruins", "Trail Ruins", Items.SUSPICIOUS_GRAVEL)),
            Map.entry("ocean_ruin", new Known("ocean_ruin", "Ocean Ruins", Items.SUSPICIOUS_SAND)),
            Map.entry("desert_well", new Known("desert_well", "Desert Well", Items.SUSPICIOUS_SAND)),
            Map.entry("village", new Known("village", "Village", Items.BELL)),
            Map.entry("simple_dungeon", new Known("", "Dungeon", Items.SPAWNER)),
            Map.entry("spawn_bonus_chest", new Known("", "Bonus Chest", Items.CHEST)));

    private static final Map<ResourceLocation, Info> CACHE = new HashMap<>();
    /** The structure list the cache was built for — flushed when a different list instance is in use. */
    private static Object cachedFor;

    /** Show structure info for {@code chests/*} and {@code archaeology/*} tables. */
    @Nullable
    public static Info of(ResourceLocation table) {
        String path = table.getPath();
        if (!path.startsWith("chests/") && !path.startsWith("archaeology/")) return null;
        List<ResourceLocation> all = ClientRecipeStatus.lists.structures();
        // Compared by reference, not by contents, so any new list instance flushes the cache even
        // when its contents are equal.
        if (cachedFor != all) {
            CACHE.clear();
            cachedFor = all;
        }
        // computeIfAbsent stores nothing for a null result, so tables without a match are computed
        // again on every call.
        return CACHE.computeIfAbsent(table, t -> compute(t, all));
    }

    @Nullable
    private static Info compute(ResourceLocation table, List<ResourceLocation> all) {
        // Drops the first segment, so "chests/village/village_armorer" becomes
        // "village/village_armorer".
        String path = table.getPath().substring(table.getPath().indexOf('/') + 1);

        // Entries are tried in list order and the first key found in the path wins, so the order
        // decides which entry a path containing two keys gets.
        for (var e : VANILLA) {
            if (!path.contains(e.getKey())) continue;
            Known k = e.getValue();
            List<ResourceLocation> found = new ArrayList<>();
            if (!k.structure().isEmpty()) { // empty = not tied to a structure → name and icon only
                for (ResourceLocation s : all) {
                    // A prefix match collects every variant, so "village" also picks up
                    // village_plains or village_desert. The list stays empty when none is present.
                    if (s.getNamespace().equals("minecraft") && s.getPath().startsWith(k.structure())) found.add(s);
                }
            }
            return new Info(k.name(), new ItemStack(k.icon()), found);
        }

        // Modded fallback: fuzzy-match the table id against the structure list.
        Set<String> tokens = tokens(path);
        ResourceLocation best = null;
        int bestScore = 0;
        for (ResourceLocation s : all) {
            int score = 0;
            // Each shared token is worth 2 and the same namespace adds 1, so a match needs two
            // shared tokens, or one plus the same namespace. For example, table
            // mymod:chests/tower_top against mymod:tower scores 2 + 1 = 3 and is kept, while
            // other:tower scores 2 and is not.
            for (String tk : tokens(s.getPath())) if (tokens.contains(tk)) score += 2;
            if (score == 0) continue;
            if (s.getNamespace().equals(table.getNamespace())) score += 1; // prefer same mod
            // Strictly greater, so on a tie the structure earlier in the list wins.
            if (score > bestScore) { bestScore = score; best = s; }
        }
        if (best == null || bestScore < 3) return null; // below threshold → too weak, show nothing
        String name = ClientText.pretty(best).getString();
        return new Info(name, new ItemStack(Items.FILLED_MAP), List.of(best));
    }

    private static Set<String> tokens(String path) {
        Set<String> out = new HashSet<>();
        // Locale.ROOT keeps lowercasing independent of the user's locale. Empty parts, parts
        // shorter than 3 characters, and the words chest, chests and loot are dropped, so
        // "ruined_tower_loot" gives {ruined, tower}.
        for (String part : path.toLowerCase(Locale.ROOT).split("[/_\\-.]")) {
            if (part.length() >= 3 && !part.equals("chest") && !part.equals("chests") && !part.equals("loot")) {
                out.add(part);
            }
        }
        return out;
    }
}
