/*
 * Generates vanilla advancement JSON from each achievement definition and awards quest-linked
 * achievements at runtime. advancement builds the display block, a single "done" criterion and an
 * optional XP reward. It uses validParent to drop broken parent links, and criterion to map
 * trigger names to vanilla triggers with fallback targets. Any trigger name not handled becomes
 * minecraft:impossible, which only grant can complete. onQuestCompleted grants these achievements
 * as quests finish, and checkQuests catches up on quests that were already completed.
 */
package dev.velvevo.content;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import dev.velvevo.quest.QuestEngine;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/**
 * Custom achievements: each definition is generated as a vanilla advancement.
 * Quest-triggered ones use an impossible criterion and are granted through the hooks below.
 */
public final class Achievements {
    private Achievements() {}

    // ── JSON generation ─────────────────────────────────────────────

    public static JsonObject advancement(ContentDefs defs, ContentDefs.AchievementDef d) {
        JsonObject out = new JsonObject();
        // An empty result means the achievement is emitted without a parent and therefore becomes
        // a root.
        String parent = validParent(defs, d);
        // The parent is referenced by its id under velvevo:achievements/.
        if (!parent.isEmpty()) out.addProperty("parent", "velvevo:achievements/" + parent);
        JsonObject display = new JsonObject();
        JsonObject icon = new JsonObject();
        // A blank or unparseable icon id falls back to a diamond.
        icon.addProperty("id", itemOr(d.icon(), "minecraft:diamond"));
        display.add("icon", icon);
        display.add("title", text(d.title()));
        display.add("description", text(d.description()));
        display.addProperty("frame", d.frame());
        display.addProperty("show_toast", d.toast());
        display.addProperty("announce_to_chat", d.announce());
        display.addProperty("hidden", d.hidden());
        // Any achievement whose parent was dropped by validParent also falls into this branch and
        // gets a background.
        if (parent.isEmpty()) // root advancements need a background
            display.addProperty("background", "minecraft:textures/block/" + d.background() + ".png");
        out.add("display", display);
        JsonObject criteria = new JsonObject();
        criteria.add("done", criterion(d));
        out.add("criteria", criteria);
        // The rewards block is added only for positive XP.
        if (d.xp() > 0) {
            JsonObject rewards = new JsonObject();
            rewards.addProperty("experience", d.xp());
            out.add("rewards", rewards);
        }
        return out;
    }

    /** The parent, or "" when it would be dangling or form a cycle. */
    static String validParent(ContentDefs defs, ContentDefs.AchievementDef d) {
        // A blank parent or one that names no known definition is dropped at once.
        if (d.parent().isBlank() || defs.achievement(d.parent()) == null) return "";
        Set<String> seen = new HashSet<>();
        // Seeding the set with the achievement's own id makes a chain that leads back to it count
        // as a cycle. For example, with A→B→A: seen={A}, B is added, then adding A fails, so "" is
        // returned.
        seen.add(d.id());
        String p = d.parent();
        while (!p.isBlank()) {
            if (!seen.add(p)) return ""; // cycle
            var pd = defs.achievement(p);
            // A chain that ends at an unknown id stops the walk without rejecting the direct
            // parent.
            if (pd == null) break;
            p = pd.parent();
        }
        return d.parent();
    }

    private static JsonObject criterion(ContentDefs.AchievementDef d) {
        JsonObject c = new JsonObject();
        JsonObject cond = new JsonObject();
        // An empty target selects the per-trigger default below, such as a diamond or a zombie.
        String t = d.target().trim();
        switch (d.trigger()) {
            case "obtain" -> {
                c.addProperty("trigger", "minecraft:inventory_changed");
                JsonObject item = itemPredicate(t);
                // A minimum count is added only above 1, so a count of 0 or 1 means any amount.
                if (d.count() > 1) {
                    JsonObject count = new JsonObject();
                    count.addProperty("min", d.count());
                    item.add("count", count);
                }
                JsonArray items = new JsonArray();
                items.add(item);
                cond.add("items", items);
            }
            case "consume" -> {
                c.addProperty("trigger", "minecraft:consume_item");
                cond.add("item", itemPredicate(t));
            }
            case "place" -> {
                c.addProperty("trigger", "minecraft:placed_block");
                JsonObject block = new JsonObject();
                // Placing is matched by a location check on the placed block against the target
                // block id.
                block.addProperty("blocks", t.isEmpty() ? "minecraft:stone" : t);
                JsonObject pred = new JsonObject();
                pred.add("block", block);
                cond.add("location", locationCheck(pred));
            }
            case "kill" -> {
                c.addProperty("trigger", "minecraft:player_killed_entity");
                JsonObject entity = new JsonObject();
                entity.addProperty("condition", "minecraft:entity_properties");
                entity.addProperty("entity", "this");
                JsonObject pred = new JsonObject();
                // The killed entity's type must equal the target, defaulting to zombie.
                pred.addProperty("type", t.isEmpty() ? "minecraft:zombie" : t);
                entity.add("predicate", pred);
                JsonArray arr = new JsonArray();
                arr.add(entity);
                cond.add("entity", arr);
            }
            case "dimension" -> {
                c.addProperty("trigger", "minecraft:changed_dimension");
                cond.addProperty("to", t.isEmpty() ? "minecraft:the_nether" : t);
            }
            case "biome" -> {
                c.addProperty("trigger", "minecraft:location");
                JsonObject pred = new JsonObject();
                // The player's location must be in the target biome, defaulting to plains.
                pred.addProperty("biomes", t.isEmpty() ? "minecraft:plains" : t);
                JsonObject player = new JsonObject();
                player.addProperty("condition", "minecraft:entity_properties");
                player.addProperty("entity", "this");
                JsonObject loc = new JsonObject();
                loc.add("location", pred);
                player.add("predicate", loc);
                JsonArray arr = new JsonArray();
                arr.add(player);
                cond.add("player", arr);
            }
            // This covers "quest" and any unrecognised trigger name; these achievements are
            // completed only through grant.
            default -> c.addProperty("trigger", "minecraft:impossible"); // granted by hook
        }
        // The impossible trigger leaves cond empty, so no conditions key is written for it.
        if (!cond.isEmpty()) c.add("conditions", cond);
        return c;
    }

    private static JsonObject itemPredicate(String target) {
        JsonObject item = new JsonObject();
        item.addProperty("items", target.isEmpty() ? "minecraft:diamond" : target);
        return item;
    }

    private static JsonArray locationCheck(JsonObject predicate) {
        JsonObject check = new JsonObject();
        check.addProperty("condition", "minecraft:location_check");
        check.add("predicate", predicate);
        JsonArray arr = new JsonArray();
        arr.add(check);
        return arr;
    }

    private static JsonObject text(String s) {
        JsonObject o = new JsonObject();
        o.addProperty("text", s);
        return o;
    }

    private static String itemOr(String id, String fallback) {
        ResourceLocation rl = ResourceLocation.tryParse(id);
        // Blank ids are rejected even when they parse.
        return rl == null || id.isBlank() ? fallback : rl.toString();
    }

    // ── grant hooks ─────────────────────────────────────────────────

    public static void onQuestCompleted(ServerPlayer player, String questId) {
        // Every quest-triggered achievement whose target equals the completed quest id is granted.
        for (var d : CustomContent.current().achievements())
            if ("quest".equals(d.trigger()) && d.target().equals(questId)) grant(player, d);
    }

    /** Grants any quest-triggered achievement whose quest is already completed. */
    public static void checkQuests(ServerPlayer player) {
        for (var d : CustomContent.current().achievements()) {
            // Quest achievements with a blank target are never checked.
            if (!"quest".equals(d.trigger()) || d.target().isBlank()) continue;
            if (!QuestEngine.progress(player).isCompleted(d.target())) continue;
            AdvancementHolder holder = player.server.getAdvancements().get(d.advancementId());
            // Achievements that are unloaded or already done are skipped, so repeated checks do
            // not award them again.
            if (holder == null || player.getAdvancements().getOrStartProgress(holder).isDone()) continue;
            grant(player, d);
        }
    }

    public static void grant(ServerPlayer player, ContentDefs.AchievementDef d) {
        AdvancementHolder holder = player.server.getAdvancements().get(d.advancementId());
        // If the achievement is not loaded on the server, nothing happens.
        if (holder == null) return;
        AdvancementProgress progress = player.getAdvancements().getOrStartProgress(holder);
        // Each criterion still remaining is awarded, which completes the advancement whatever its
        // criteria are.
        for (String criterion : progress.getRemainingCriteria())
            player.getAdvancements().award(holder, criterion);
    }
}
