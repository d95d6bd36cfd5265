/*
 * Builds the server side of the admin panel from the working draft quest book and the saved player
 * data. check runs a fixed sequence of passes over quests, stages, locks, rewards, the shop, NPCs,
 * events and custom textures, and collects Issue records that are sorted by severity at the end;
 * checkTag wraps them in NBT. stats, players and player read ProgressData and Claims to build NBT
 * snapshots for the panel. action changes one player's progress, going through QuestEngine when
 * the player is online and editing PlayerProgress directly otherwise, then marks the data dirty.
 */
package dev.velvevo.admin;

import dev.velvevo.progress.PlayerProgress;
import dev.velvevo.progress.ProgressData;
import dev.velvevo.quest.Chapter;
import dev.velvevo.quest.EventDef;
import dev.velvevo.quest.Quest;
import dev.velvevo.quest.QuestBook;
import dev.velvevo.quest.QuestEngine;
import dev.velvevo.quest.npc.NpcDef;
import dev.velvevo.quest.reward.CommandReward;
import dev.velvevo.quest.reward.EffectReward;
import dev.velvevo.quest.reward.EventReward;
import dev.velvevo.quest.reward.Reward;
import dev.velvevo.quest.reward.StageReward;
import dev.velvevo.quest.task.AdvancementTask;
import dev.velvevo.quest.task.BlockTask;
import dev.velvevo.quest.task.ChemicalTask;
import dev.velvevo.quest.task.CraftTask;
import dev.velvevo.quest.task.DimensionTask;
import dev.velvevo.quest.task.EffectTask;
import dev.velvevo.quest.task.FluidTask;
import dev.velvevo.quest.task.ItemTask;
import dev.velvevo.quest.task.KillTask;
import dev.velvevo.quest.task.ScanTask;
import dev.velvevo.quest.task.SoundTask;
import dev.velvevo.quest.task.StageTask;
import dev.velvevo.quest.task.TalkTask;
import dev.velvevo.quest.task.Task;
import dev.velvevo.quest.task.UseItemTask;
import dev.velvevo.territory.Claims;
import dev.velvevo.territory.Territory;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.storage.LevelResource;

/** Server side of the admin panel: consistency checks on the draft,
 *  statistics and player snapshots, and actions on a player's progress. */
public final class AdminPanel {
    /**
     * Severity codes are ordered so that the ascending sort at the end of check lists errors
     * first, then warnings, then hints.
     */
    public static final int ERROR = 0;

    public static final int WARN = 1;

    public static final int INFO = 2;

    // ---------- consistency checks ----------

    /** what a check finds: severity 0 error / 1 warning / 2 hint, a
     *  translation key plus args, and where it points — quest issues
     *  carry the quest id so the book can jump there */
    public record Issue(int severity, String key, List<String> args, String targetType, String targetId) {
        /**
         * Serializes the issue under one-letter keys, keeping the args in their original order as
         * a list of string tags, so the client can rebuild the translation arguments by position.
         */
        CompoundTag tag() {
            CompoundTag t = new CompoundTag();
            t.putInt("S", severity);
            t.putString("K", key);
            ListTag argList = new ListTag();
            args.forEach(arg -> argList.add(StringTag.valueOf(arg)));
            t.put("A", argList);
            t.putString("T", targetType);
            t.putString("I", targetId);
            return t;
        }
    }

    /** runs on the working DRAFT: dependencies that go nowhere,
     *  unreachable quests (real dependency cycles, or ones hanging off
     *  such cycles), required stages nothing can ever grant, lock
     *  conditions referencing missing or unreachable quests, impossible
     *  task targets and references to undefined things — each a silent
     *  dead end at runtime */
    public static List<Issue> check(MinecraftServer server) {
        // Every pass reads the draft book, not the published one, so the panel reports on what is
        // being edited before it goes live.
        QuestBook b = QuestEngine.draft();
        List<Issue> out = new ArrayList<>();
        // Maps quest id to display title so later messages can show a blocker quest by name. If
        // two quests share an id, the last one put wins.
        Map<String, String> questTitle = new HashMap<>();
        for (Quest q : b.allQuests()) questTitle.put(q.id(), title(q));

        // dangling dependencies
        for (Quest q : b.allQuests())
            for (String dep : q.dependencies())
                if (b.quest(dep) == null)
                    out.add(new Issue(WARN, "missing_dep", List.of(title(q), dep), "quest", q.id()));

        // reachability: a quest is live once every existing dependency
        // is live — iterate to the fixpoint; whatever stays dead is
        // either inside a cycle or hangs off one
        Set<String> reachable = new HashSet<>();
        // Each pass marks a quest live when every dependency that exists is already live, so
        // missing dependencies do not block; they were reported above as warnings. With quests
        // listed as C (needs B), B (needs A) and A, pass one adds A, pass two adds B, pass three
        // adds C, and pass four changes nothing and ends the loop.
        boolean changed = true;
        while (changed) {
            changed = false;
            for (Quest q : b.allQuests()) {
                if (reachable.contains(q.id())) continue;
                boolean ok = true;
                for (String dep : q.dependencies())
                    if (b.quest(dep) != null && !reachable.contains(dep)) ok = false;
                if (ok) {
                    reachable.add(q.id());
                    changed = true;
                }
            }
        }
        for (Quest q : b.allQuests()) {
            if (reachable.contains(q.id())) continue;
            // Separates quests whose own dependency chain leads back to themselves from quests
            // that are only blocked by a quest further up that is stuck.
            if (inCycle(b, q.id()))
                out.add(new Issue(ERROR, "cycle", List.of(title(q)), "quest", q.id()));
            else {
                // Names the first dependency that exists but stayed unreachable, shown by its
                // title when one is known, so the message points at the quest to fix.
                String blocker = q.dependencies().stream().filter(dep -> b.quest(dep) != null && !reachable.contains(dep)).findFirst().orElse("?");
                out.add(new Issue(ERROR,
                        "blocked",
                        List.of(title(q), questTitle.getOrDefault(blocker, blocker)),
                        "quest",
                        q.id()));
            }
        }

        // stages that can ever be granted: stage rewards (chapters,
        // quests, NPC jobs), NPC options, timed stages, event starts — and
        // raw commands, which the check cannot parse but which are
        // trusted when they mention the stage
        Set<String> granted = new HashSet<>();
        // Raw command strings from rewards, NPC options, events and item uses are gathered here
        // and later searched as plain text, because their effect cannot be parsed.
        List<String> commands = new ArrayList<>();
        // referenced stage(s) → a place that asks for it (first wins)
        Map<String, String> used = new LinkedHashMap<>();
        // Chapter and quest rewards feed granted and commands. Chapter requirements and StageTasks
        // feed used, which maps each stage to the first place that asks for it.
        for (Chapter c : b.chapters) {
            collectRewards(c.rewards, granted, commands);
            // useRequirement drops quest and chapter conditions and strips "!" and "stage:", so
            // only stage names reach used.
            for (String r : c.requires) useRequirement(r, "chapter " + c.title, used);
            for (Quest q : c.quests) {
                collectRewards(q.rewards(), granted, commands);
                for (Task t : q.tasks())
                    if (t instanceof StageTask st) used.putIfAbsent(st.stage(), "quest " + title(q));
            }
        }
        // NPCs can both grant stages (stage_add options and job rewards) and require them
        // (visibility, option and job requirements).
        for (NpcDef n : b.npcs) {
            for (String r : n.visibleIf()) useRequirement(r, "NPC " + n.name(), used);
            for (NpcDef.Node node : n.nodes())
                for (NpcDef.Option option : node.options()) {
                    // The option target is trimmed before it is stored, so a stage typed with
                    // stray spaces still matches a requirement for it.
                    if ("stage_add".equals(option.action())) granted.add(option.target().trim());
                    if ("command".equals(option.action())) commands.add(option.target());
                    for (String r : option.requires()) useRequirement(r, "NPC " + n.name(), used);
                }
            for (NpcDef.Job j : n.jobs()) {
                collectRewards(j.rewards(), granted, commands);
                for (String r : j.requires()) useRequirement(r, "NPC " + n.name(), used);
            }
        }
        // Timed stages and event stages are handed out by the engine on its own, so they count as
        // granted with no reward.
        b.timedStages.forEach(timed -> granted.add(timed.stage()));
        // Each event grants its stage, and its start and end commands join the searchable command
        // text.
        for (EventDef e : b.events) {
            granted.add(e.stageName());
            commands.add(e.announce().startCommand());
            commands.add(e.announce().endCommand());
        }
        // item use-commands can hand out stages too — the command half
        // of the same contract
        dev.velvevo.content.CustomContent.current().items().forEach(item -> commands.add(item.use().command()));
        // the lock half of the contract: every stage a lock waits for has
        // to be handed out somewhere, every quest waited for has to exist
        // and be reachable — otherwise it is a dead end that only shows up
        // when a player hits it
        Map<String, String> locks = new LinkedHashMap<>();
        // Each rule table maps a key to the lock value it waits for. putIfAbsent keys by lock
        // value, so for a value shared by several rules the first source in this order (recipes,
        // outputs, blocks, dimensions, loot, then each IdRuleSet) is the one reported.
        dev.velvevo.recipe.RecipeOverrides.locked.forEach((k, v) -> locks.putIfAbsent(v, "recipe " + k));
        dev.velvevo.recipe.RecipeOverrides.lockedOutputs.forEach((k, v) -> locks.putIfAbsent(v, "item " + k));
        dev.velvevo.recipe.BlockRules.locked.forEach((k, v) -> locks.putIfAbsent(v, "block " + k));
        dev.velvevo.recipe.DimensionRules.locked.forEach((k, v) -> locks.putIfAbsent(v, "dimension " + k));
        dev.velvevo.recipe.LootRules.locked.forEach((k, v) -> locks.putIfAbsent(v, "loot " + k));
        dev.velvevo.recipe.IdRuleSet.ALL.forEach(rules -> rules.locked.forEach((k, v) -> locks.putIfAbsent(v,
                rules.kind + " " + k)));
        locks.forEach((lock, where) -> {
            // "quest:" locks are checked for existence (error) and reachability (warning). Any
            // other value, with or without "stage:", is treated as a stage name and joins used.
            if (lock.startsWith("quest:")) {
                String qid = lock.substring("quest:".length());
                if (b.quest(qid) == null)
                    out.add(new Issue(ERROR, "lock_missing_quest", List.of(where, qid), "lock", where));
                else if (!reachable.contains(qid))
                    out.add(new Issue(WARN,
                            "lock_unreachable_quest",
                            List.of(where, questTitle.get(qid)),
                            "quest",
                            qid));
            } else used.putIfAbsent(lock.startsWith("stage:") ? lock.substring("stage:".length()) : lock, where);
        });
        // a stage nothing hands out — and no command string so much as
        // quotes — can never become yours
        String allCommands = String.join("\n", commands).toLowerCase(java.util.Locale.ROOT);
        used.forEach((stage, where) -> {
            // A blank stage name is skipped, as is a stage that is granted anywhere or appears in
            // any command text.
            if (stage.isBlank() || granted.contains(stage) || allCommands.contains(stage.toLowerCase(java.util.Locale.ROOT))) return;
            out.add(new Issue(WARN, "stage_never_granted", List.of(stage, where), "stage", stage));
        });

        Set<String> eventIds = new HashSet<>();
        b.events.forEach(eventDef -> eventIds.add(eventDef.id()));
        // The one-element array works as a lazy cache. The recipe scan runs only if a CraftTask
        // reaches prod.get(), and at most once per check call.
        Producible[] producible = {null};
        Supplier<Producible> prod = () -> producible[0] != null ? producible[0] : (producible[0] = new Producible(server));
        // Filled by checkRewards from non-stop EventRewards. It must be complete before the event
        // loop further down reads it, which is why all reward checks (chapters, quests, shop, NPC
        // jobs) run before that loop.
        Set<String> startedEvents = new HashSet<>();
        for (Chapter c : b.chapters) {
            checkRewards(c.rewards, b, eventIds, startedEvents, out, "chapter", c.id, c.title);
            // An empty chapter is only a hint, since nothing is blocked by it.
            if (c.quests.isEmpty()) out.add(new Issue(INFO, "empty_chapter", List.of(c.title), "chapter", c.id));
            for (Quest q : c.quests) {
                checkRewards(q.rewards(), b, eventIds, startedEvents, out, "quest", q.id(), title(q));
                if (q.tasks().isEmpty()) out.add(new Issue(INFO, "no_tasks", List.of(title(q)), "quest", q.id()));
                // gate conditions that can never fire: an ordering wait
                // for a task the quest does not have (never opens), an
                // event that does not exist (never fires), or a cycle
                Set<String> taskIds = new HashSet<>();
                // Task ids of this quest only; an "after" gate can refer only to tasks in the same
                // quest.
                q.tasks().forEach(taskDef -> taskIds.add(taskDef.id()));
                for (Task t : q.tasks()) {
                    // Talk tasks are checked here rather than in checkTaskPossible because the
                    // check needs the book to look up the NPC.
                    if (t instanceof TalkTask tt && b.npc(tt.npc()) == null)
                        out.add(new Issue(ERROR, "missing_npc", List.of(title(q), tt.npc()), "quest", q.id()));
                    checkTaskPossible(server, t, q, prod, out);
                    // Each task's gate lists the tasks it must wait for (after) and the events it
                    // needs. A missing task leaves the gate closed, and a missing event means it
                    // never fires.
                    Quest.TaskGate gate = q.gate(t);
                    for (String after : gate.after())
                        if (!taskIds.contains(after))
                            out.add(new Issue(WARN, "gate_missing_task", List.of(title(q)), "quest", q.id()));
                    for (String ev : gate.events())
                        if (!eventIds.contains(ev))
                            out.add(new Issue(ERROR, "gate_missing_event", List.of(title(q), ev), "quest", q.id()));
                }
                if (gateCycle(q)) out.add(new Issue(ERROR, "gate_cycle", List.of(title(q)), "quest", q.id()));
            }
        }
        // shop
        var shop = b.shop;
        // tryParse returns null for a malformed id, so a malformed icon and an unregistered one
        // both produce the same warning.
        var tokenIcon = net.minecraft.resources.ResourceLocation.tryParse(shop.tokenIcon());
        if (tokenIcon == null || !net.minecraft.core.registries.BuiltInRegistries.ITEM.containsKey(tokenIcon))
            out.add(new Issue(WARN, "shop_token_icon", List.of(shop.tokenIcon()), "shop", "token"));
        for (var offer : shop.offers()) {
            // Offers without a title are reported by id.
            String label = offer.title().isBlank() ? offer.id() : offer.title();
            if (offer.rewards().isEmpty())
                out.add(new Issue(ERROR, "shop_offer_empty", List.of(label), "shop", offer.id()));
            checkRewards(offer.rewards(), b, eventIds, startedEvents, out, "shop", offer.id(), label);
        }
        // a shop nobody can earn tokens for is dead furniture (rewards
        // and job rewards both count — whatever hands them out)
        boolean tokenGiven = false;
        for (Chapter c : b.chapters) {
            if (c.rewards.stream().anyMatch(reward -> reward instanceof dev.velvevo.quest.reward.TokenReward)) tokenGiven = true;
            for (Quest q : c.quests)
                if (q.rewards().stream().anyMatch(reward -> reward instanceof dev.velvevo.quest.reward.TokenReward))
                    tokenGiven = true;
        }
        for (NpcDef n : b.npcs)
            for (var j : n.jobs())
                if (j.rewards().stream().anyMatch(reward -> reward instanceof dev.velvevo.quest.reward.TokenReward))
                    tokenGiven = true;
        // The two checks together cover a shop with offers but no token income (warning) and token
        // income with nothing to spend it on (hint).
        if (!shop.offers().isEmpty() && !tokenGiven)
            out.add(new Issue(WARN, "shop_no_tokens", List.of(shop.tokenName()), "shop", "token"));
        if (shop.offers().isEmpty() && tokenGiven)
            out.add(new Issue(INFO, "shop_no_offers", List.of(shop.tokenName()), "shop", "token"));
        // NPCs & events
        for (NpcDef n : b.npcs) {
            for (var j : n.jobs()) checkRewards(j.rewards(), b, eventIds, startedEvents, out, "npc", n.id(), n.name());
            // Node ids of this NPC, used to see whether an option's next page exists. An empty
            // next means the option does not change page.
            Set<String> nodeIds = new HashSet<>();
            n.nodes().forEach(nodeDef -> nodeIds.add(nodeDef.id()));
            for (NpcDef.Node node : n.nodes())
                for (NpcDef.Option option : node.options()) {
                    if (!option.next().isEmpty() && !nodeIds.contains(option.next()))
                        out.add(new Issue(WARN, "npc_missing_page", List.of(n.name()), "npc", n.id()));
                    // These three actions take a quest id as their target, trimmed before the
                    // lookup.
                    boolean questAction = "submit".equals(option.action()) || "claim".equals(option.action()) || "open_quest".equals(option.action());
                    if (questAction && b.quest(option.target().trim()) == null)
                        out.add(new Issue(ERROR, "npc_missing_quest", List.of(n.name(), option.target()), "npc", n.id()));
                }
        }
        for (EventDef e : b.events) {
            for (String npc : e.rules().npcs())
                if (b.npc(npc) == null)
                    out.add(new Issue(WARN, "event_missing_npc", List.of(e.name(), npc), "event", e.id()));
            // An "event" condition names another event in its text, which has to exist for the
            // condition ever to hold.
            for (EventDef.Condition c : e.conditions().list())
                if ("event".equals(c.type()) && !eventIds.contains(c.text()))
                    out.add(new Issue(WARN, "event_missing_event", List.of(e.name()), "event", e.id()));
            // a manual event that no reward starts and no command mentions
            // can only be started by hand — flag it for review
            boolean manual = "manual".equals(e.schedule().type());
            // A manual event counts as startable when any command mentions its id or name, in any
            // case.
            boolean viaCommand = allCommands.contains(e.id().toLowerCase(java.util.Locale.ROOT)) || allCommands.contains(e.name().toLowerCase(java.util.Locale.ROOT));
            // Disabled events are left out. Schedules other than manual are started by the engine,
            // so only manual ones can become orphans.
            if (e.enabled() && manual && !startedEvents.contains(e.id()) && !viaCommand)
                out.add(new Issue(INFO, "event_never_started", List.of(e.name()), "event", e.id()));
            // A "when" schedule with no conditions has nothing to trigger it.
            if ("when".equals(e.schedule().type()) && e.conditions().list().isEmpty())
                out.add(new Issue(WARN, "event_when_empty", List.of(e.name()), "event", e.id()));
        }
        // own textures that no longer exist
        Set<String> textures = new HashSet<>(dev.velvevo.content.CustomContent.customTextures());
        for (dev.velvevo.content.ContentDefs.ItemDef d : dev.velvevo.content.CustomContent.current().items())
            if (missingTexture(d.texture(), textures))
                out.add(new Issue(WARN, "content_missing_texture", List.of(d.name(), d.texture()), "content", d.id()));
        // Blocks are checked on their main, top and bottom textures, so one block can produce up
        // to three issues.
        for (dev.velvevo.content.ContentDefs.BlockDef d : dev.velvevo.content.CustomContent.current().blocks())
            for (String t : List.of(d.texture(), d.top(), d.bottom()))
                if (missingTexture(t, textures))
                    out.add(new Issue(WARN, "content_missing_texture", List.of(d.name(), t), "content", d.id()));

        // List.sort is stable, so issues of the same severity keep the order in which the passes
        // found them.
        out.sort((first, second) -> Integer.compare(first.severity(), second.severity()));
        return out;
    }

    // ---------- production reach (dead-end detection) ----------

    /** which items crafting, smelting, blasting or smoking recipes can
     *  make, and for every other item the recipe types that make it —
     *  recipes disabled by the overrides don't count */
    private static final class Producible {
        /**
         * Items with at least one enabled crafting, smelting, blasting or smoking recipe.
         */
        final Set<Item> craftable = new HashSet<>();
        /** item → the other recipe types that make it, sorted */
        final Map<Item, Set<String>> otherWays = new java.util.HashMap<>();

        /**
         * Scans every recipe once. A recipe whose result cannot be computed, has an empty result
         * or is listed as disabled is skipped. Recipes of the four basic types mark their output
         * as craftable, and any other type is recorded by its registry key ("?" if the type is not
         * registered).
         */
        Producible(MinecraftServer server) {
            net.minecraft.core.RegistryAccess.Frozen regs = server.registryAccess();
            for (RecipeHolder<?> h : server.getRecipeManager().getRecipes()) {
                net.minecraft.world.item.ItemStack out;
                try {
                    // getResultItem can throw for some recipe implementations; catching Throwable
                    // skips such a recipe instead of failing the whole check.
                    out = h.value().getResultItem(regs);
                } catch (Throwable t) {
                    continue;
                }
                if (out == null || out.isEmpty()) continue;
                if (dev.velvevo.recipe.RecipeOverrides.disabled.contains(h.id())) continue;
                RecipeType<?> type = h.value().getType();
                if (type == RecipeType.CRAFTING
                        || type == RecipeType.SMELTING
                        || type == RecipeType.BLASTING
                        || type == RecipeType.SMOKING) craftable.add(out.getItem());
                else {
                    var key = BuiltInRegistries.RECIPE_TYPE.getKey(type);
                    // A TreeSet keeps the type names sorted, so the message lists them in a stable
                    // order.
                    otherWays.computeIfAbsent(out.getItem(), k -> new java.util.TreeSet<>()).add(key == null ? "?" : key.toString());
                }
            }
        }
    }

    /** the real items behind an exact stack or a `#tag` */
    private static List<Item> itemsOf(net.minecraft.world.item.ItemStack item, String tag) {
        // A tag takes priority over the stack and may be written with or without "#". A tag that
        // does not parse or does not exist gives an empty list. With no tag, the result is the
        // stack's item, or an empty list for an empty stack.
        List<Item> out = new ArrayList<>();
        if (!tag.isBlank()) {
            var rl = net.minecraft.resources.ResourceLocation.tryParse(tag.startsWith("#") ? tag.substring(1) : tag);
            if (rl == null) return out;
            BuiltInRegistries.ITEM.getTag(net.minecraft.tags.TagKey.create(net.minecraft.core.registries.Registries.ITEM, rl))
                    .ifPresent(set -> set.forEach(holder -> out.add(holder.value())));
        } else if (!item.isEmpty()) out.add(item.getItem());
        return out;
    }

    private static String itemLabel(net.minecraft.world.item.ItemStack item, String tag) {
        // Gives "#namespace:path" with a single "#" whether or not the tag already had one,
        // otherwise the stack's display name, or "?" when there is neither.
        return !tag.isBlank() ? "#" + (tag.startsWith("#") ? tag.substring(1) : tag)
                : item.isEmpty() ? "?" : item.getHoverName().getString();
    }

    /** a craft/item/use target that would dead-end silently: empty or
     *  unknown stack, a tag with no members.
     *  Returns whether the target is usable. */
    private static boolean checkItemTarget(net.minecraft.world.item.ItemStack item, String tag, Quest q, List<Issue> out) {
        // With no tag, an empty stack or air means nothing was picked.
        if (tag.isBlank() && (item.isEmpty() || item.is(net.minecraft.world.item.Items.AIR))) {
            out.add(new Issue(ERROR, "unknown_item", List.of(title(q)), "quest", q.id()));
            return false;
        }
        // With a tag, there must be at least one member item. The stack is ignored in that case.
        if (!tag.isBlank() && itemsOf(item, tag).isEmpty()) {
            out.add(new Issue(ERROR, "empty_tag", List.of(title(q), itemLabel(item, tag)), "quest", q.id()));
            return false;
        }
        return true;
    }

    /** existence checks for task targets: an id or tag that names
     *  nothing, or an item nothing can craft, is a dead end for the
     *  player */
    private static void checkTaskPossible(
            MinecraftServer server,
            Task t,
            Quest q,
            Supplier<Producible> producible,
            List<Issue> out) {
        // Pattern switch on the task class. Each case adds at most the issues for its own target,
        // and task types without a case fall to default and are not checked.
        switch (t) {
            case CraftTask ct -> {
                // break leaves the switch after an invalid target has been reported, so the quest
                // does not also get a craft_no_recipe for the same cause.
                if (!checkItemTarget(ct.item(), ct.tag(), q, out)) break;
                List<Item> items = itemsOf(ct.item(), ct.tag());
                // The first CraftTask in the check builds the recipe index; later ones reuse it.
                Producible p = producible.get();
            // the target stands if ANY member has a live crafting path;
                // disabled outputs don't count, so a tag that could still be
                // satisfied stays silent
                boolean any = items.stream().anyMatch(candidate -> p.craftable.contains(candidate) && !dev.velvevo.recipe.RecipeOverrides.disabledOutputs.contains(BuiltInRegistries.ITEM.getKey(candidate)));
                if (any) break;
                // Collects the recipe types of every member item. For example, a tag whose items
                // are made only by stonecutting and smithing reports "minecraft:smithing,
                // minecraft:stonecutting".
                Set<String> other = new java.util.TreeSet<>();
                for (Item i : items) other.addAll(p.otherWays.getOrDefault(i, Set.of()));
                if (!other.isEmpty())
            // makeable — just by a machine this crafter never opens
                    out.add(new Issue(ERROR,
                            "craft_other_machine",
                            List.of(title(q), itemLabel(ct.item(), ct.tag()), String.join(", ", other)),
                            "quest",
                            q.id()));
                else out.add(new Issue(ERROR, "craft_no_recipe", List.of(title(q), itemLabel(ct.item(), ct.tag())), "quest", q.id()));
            }
            // Item and use tasks only need a valid target, since the player can obtain the item in
            // other ways than crafting.
            case ItemTask it -> checkItemTarget(it.item(), it.tag(), q, out);
            case UseItemTask ut -> checkItemTarget(ut.item(), ut.tag(), q, out);
            case BlockTask bt -> {
            // Each entry is either a "#tag" that needs at least one member block or a block id
            // that must be registered. Every failing entry is reported separately.
            for (String b : bt.blocks()) {
                    if (b.startsWith("#")) {
                        var rl = net.minecraft.resources.ResourceLocation.tryParse(b.substring(1));
                        boolean empty = rl == null || BuiltInRegistries.BLOCK.getTag(net.minecraft.tags.TagKey.create(net.minecraft.core.registries.Registries.BLOCK, rl)).map(set -> set.size() == 0).orElse(true);
                        if (empty) out.add(new Issue(ERROR, "empty_tag", List.of(title(q), b), "quest", q.id()));
                    } else {
                        var rl = net.minecraft.resources.ResourceLocation.tryParse(b);
                        if (rl == null || !BuiltInRegistries.BLOCK.containsKey(rl))
                            out.add(new Issue(ERROR, "unknown_block", List.of(title(q), b), "quest", q.id()));
                    }
                }
            }
            case FluidTask ft -> {
                // The fluid tag is stored without "#"; the label adds it back for display.
                String what = ft.tag().isEmpty() ? ft.fluid() : "#" + ft.tag();
                if (!ft.tag().isEmpty()) {
                    var rl = net.minecraft.resources.ResourceLocation.tryParse(ft.tag());
                    boolean ok = rl != null && BuiltInRegistries.FLUID.getTag(net.minecraft.tags.TagKey.create(net.minecraft.core.registries.Registries.FLUID,
                                    rl)).map(s -> s.size() > 0).orElse(false);
                    if (!ok) out.add(new Issue(ERROR, "empty_tag", List.of(title(q), what), "quest", q.id()));
                } else if (dev.velvevo.port.FluidPortBlockEntity.fluid(ft.fluid()) == null)
                    out.add(new Issue(ERROR, "unknown_fluid", List.of(title(q), what), "quest", q.id()));
            }
            case ChemicalTask ct -> {
                String what = ct.tag().isEmpty() ? ct.chemical() : "#" + ct.tag();
                // Without Mekanism every chemical task is an error, whatever its target.
                if (!dev.velvevo.compat.Compat.mekanism())
                    out.add(new Issue(ERROR, "needs_mekanism", List.of(title(q), what), "quest", q.id()));
                else if (!ct.tag().isEmpty()) {
                    if (!dev.velvevo.compat.mekanism.MekanismCompat.tagHasEntries(ct.tag()))
                        out.add(new Issue(ERROR, "empty_tag", List.of(title(q), what), "quest", q.id()));
                } else if (!dev.velvevo.compat.mekanism.MekanismCompat.exists(ct.chemical()))
                    out.add(new Issue(ERROR, "unknown_chemical", List.of(title(q), what), "quest", q.id()));
            }
            case EffectTask et -> {
                var rl = net.minecraft.resources.ResourceLocation.tryParse(et.effect());
                if (rl == null || !BuiltInRegistries.MOB_EFFECT.containsKey(rl))
                    out.add(new Issue(ERROR, "unknown_effect", List.of(title(q), et.effect()), "quest", q.id()));
            }
            case SoundTask st -> {
                var rl = net.minecraft.resources.ResourceLocation.tryParse(st.sound());
                if (rl == null || !BuiltInRegistries.SOUND_EVENT.containsKey(rl))
                    out.add(new Issue(ERROR, "unknown_sound", List.of(title(q), st.sound()), "quest", q.id()));
            }
            case KillTask kt -> {
                // pokémon are not vanilla entity types — never flag them
                boolean pokemon = kt.entity().getPath().startsWith("pokemon/");
                // Any other entity id must be in the entity type registry.
                if (!pokemon && !BuiltInRegistries.ENTITY_TYPE.containsKey(kt.entity()))
                    out.add(new Issue(ERROR, "unknown_entity", List.of(title(q), kt.entity().toString()), "quest", q.id()));
            }
            case ScanTask st -> {
                String w = st.what();
                // The block flag picks the block or entity registry for both tag and id lookups,
                // and the issue key to match.
                if (w.startsWith("#")) {
                    var rl = net.minecraft.resources.ResourceLocation.tryParse(w.substring(1));
                    boolean ok = rl != null && (st.block()
                                    ? BuiltInRegistries.BLOCK.getTag(net.minecraft.tags.TagKey.create(net.minecraft.core.registries.Registries.BLOCK, rl))
                                            .map(s -> s.size() > 0).orElse(false)
                                    : BuiltInRegistries.ENTITY_TYPE.getTag(net.minecraft.tags.TagKey.create(net.minecraft.core.registries.Registries.ENTITY_TYPE, rl))
                                            .map(s -> s.size() > 0).orElse(false));
                    if (!ok) out.add(new Issue(ERROR, "empty_tag", List.of(title(q), w), "quest", q.id()));
                } else {
                    var rl = net.minecraft.resources.ResourceLocation.tryParse(w);
                    boolean ok = rl != null && (st.block() ? BuiltInRegistries.BLOCK.containsKey(rl) : BuiltInRegistries.ENTITY_TYPE.containsKey(rl));
                    if (!ok)
                        out.add(new Issue(ERROR,
                                st.block() ? "unknown_block" : "unknown_entity",
                                List.of(title(q), w),
                                "quest",
                                q.id()));
                }
            }
            case DimensionTask dt -> {
                // Compared against the level keys the server has, so the dimension has to exist as
                // a loaded level.
                boolean exists = server.levelKeys().stream().anyMatch(k -> k.location().equals(dt.dimension()));
                if (!exists) out.add(new Issue(ERROR, "unknown_dimension", List.of(title(q), dt.dimension().toString()), "quest", q.id()));
            }
            case AdvancementTask at -> {
                // Looked up in the server's advancement list, which includes advancements loaded
                // from data packs.
                if (server.getAdvancements().get(at.advancement()) == null)
                    out.add(new Issue(ERROR, "unknown_advancement", List.of(title(q), at.advancement().toString()), "quest", q.id()));
            }
            // StageTask and TalkTask are checked in check itself, and any other task has no target
            // to check.
            default -> {
            }
        }
    }

    /** the quest's title, or its id when the title is blank */
    private static String title(Quest q) { return q.title().isBlank() ? q.id() : q.title(); }

    /** a velvevo:custom texture whose file no longer exists */
    private static boolean missingTexture(String tex, Set<String> textures) {
        // Only textures under velvevo:custom/ are checked, against the file names without that
        // prefix. Null and other namespaces are never flagged.
        return tex != null
                && tex.startsWith("velvevo:custom/")
                && !textures.contains(tex.substring("velvevo:custom/".length()));
    }

    /** does following dependencies from `start` come back to it */
    private static boolean inCycle(QuestBook b, String start) {
        // Depth-first walk from start's dependencies, returning true as soon as start comes back.
        // seen stops repeated ids and other loops that do not pass through start from running
        // forever. Missing quests end a branch, and a missing start gives false.
        Set<String> seen = new HashSet<>();
        List<String> stack = new ArrayList<>();
        Quest q0 = b.quest(start);
        if (q0 == null) return false;
        stack.addAll(q0.dependencies());
        while (!stack.isEmpty()) {
            String id = stack.removeLast();
            if (id.equals(start)) return true;
            if (!seen.add(id)) continue;
            Quest q = b.quest(id);
            if (q != null) stack.addAll(q.dependencies());
        }
        return false;
    }

    /** in-quest ordering cycles would deadlock a task under "after" gates */
    private static boolean gateCycle(Quest q) {
        // For each task, walks its "after" chain through the other tasks' gates and reports a
        // cycle if it comes back to that task. A task that lists itself is caught at once. When
        // ids repeat, the first task with that id is the one followed.
        for (Task t : q.tasks()) {
            Set<String> seen = new HashSet<>();
            List<String> stack = new ArrayList<>(q.gate(t).after());
            while (!stack.isEmpty()) {
                String id = stack.removeLast();
                if (id.equals(t.id())) return true;
                if (!seen.add(id)) continue;
                q.tasks().stream().filter(x -> x.id().equals(id)).findFirst().ifPresent(x -> stack.addAll(q.gate(x).after()));
            }
        }
        return false;
    }

    /** a requirement is a stage condition unless it names a quest or a
     *  chapter; a leading "!" is ignored */
    private static void useRequirement(String req, String where, Map<String, String> used) {
        // For example, "!stage:gold" records "gold", while "quest:intro" and "!chapter:x" record
        // nothing. The first place that asks for a stage is kept.
        String r = req.startsWith("!") ? req.substring(1) : req;
        if (r.startsWith("quest:") || r.startsWith("chapter:")) return;
        used.putIfAbsent(r.startsWith("stage:") ? r.substring("stage:".length()) : r, where);
    }

    /**
     * Only stage and command rewards matter for the stage check; all other reward types are
     * ignored here.
     */
    private static void collectRewards(Collection<Reward> rewards, Set<String> granted, List<String> commands) {
        for (Reward r : rewards) {
            if (r instanceof StageReward sr) granted.add(sr.stage());
            if (r instanceof CommandReward cr) commands.add(cr.command());
        }
    }

    /** rewards referencing something not defined */
    private static void checkRewards(
            Collection<Reward> rewards,
            QuestBook b,
            Set<String> eventIds,
            Set<String> startedEvents,
            List<Issue> out,
            String type,
            String id,
            String name) {
        // Besides reporting undefined references, this records every event that a non-stop
        // EventReward starts; check later relies on that set.
        for (Reward r : rewards) {
            if (r instanceof dev.velvevo.quest.reward.TreasureReward tr && b.treasure(tr.treasure()) == null)
                out.add(new Issue(ERROR, "missing_treasure", List.of(name), type, id));
            // The effect id is parsed twice; a null from the first parse short-circuits before the
            // registry lookup.
            if (r instanceof EffectReward effect && (net.minecraft.resources.ResourceLocation.tryParse(effect.effect())
                            == null
                    || !net.minecraft.core.registries.BuiltInRegistries.MOB_EFFECT.containsKey(
                            net.minecraft.resources.ResourceLocation.tryParse(effect.effect()))))
                out.add(new Issue(ERROR, "unknown_effect_reward", List.of(name, effect.effect()), type, id));
            if (r instanceof dev.velvevo.quest.reward.FluidReward fr
                    && dev.velvevo.port.FluidPortBlockEntity.fluid(fr.fluid()) == null)
                out.add(new Issue(ERROR, "unknown_fluid_reward", List.of(name, fr.fluid()), type, id));
            // The issue key tells apart a server without Mekanism from an unknown chemical.
            if (r instanceof dev.velvevo.quest.reward.ChemicalReward cr
                    && (!dev.velvevo.compat.Compat.mekanism() || !dev.velvevo.compat.mekanism.MekanismCompat.exists(cr.chemical())))
                out.add(new Issue(ERROR,
                        dev.velvevo.compat.Compat.mekanism() ? "unknown_chemical_reward"
                                : "needs_mekanism_reward",
                        List.of(name, cr.chemical()),
                        type,
                        id));
            if (r instanceof EventReward eventReward) {
                if (!eventIds.contains(eventReward.event()))
                    out.add(new Issue(ERROR, "missing_event", List.of(name, eventReward.event()), type, id));
                else if (!eventReward.stop()) startedEvents.add(eventReward.event());
            }
        }
    }

    /**
     * Runs a full check and wraps the sorted issues as a list under "Issues".
     */
    public static CompoundTag checkTag(MinecraftServer server) {
        ListTag list = new ListTag();
        check(server).forEach(issue -> list.add(issue.tag()));
        CompoundTag t = new CompoundTag();
        t.put("Issues", list);
        return t;
    }

    // ---------- snapshot ----------

    public static CompoundTag stats(MinecraftServer server) {
        // Covers every player known to the saved progress data, not just those online, measured
        // against the draft quests.
        QuestBook b = QuestEngine.draft();
        ProgressData data = ProgressData.get(server);
        java.util.Set<UUID> players = data.knownPlayers();
        int total = players.size();
        CompoundTag t = new CompoundTag();
        t.putInt("Players", total);

        // per quest: how many players finished it, and how many have it
        // open (dependencies done) but not finished
        long sumDone = 0;
        // done counts players who finished each quest. stuck counts players whose dependencies for
        // it are done but who have not finished it, which includes quests with no dependencies
        // that were never started.
        Map<String, Integer> done = new HashMap<>(), stuck = new HashMap<>();
        List<Object[]> completedByPlayer = new ArrayList<>();
        for (UUID u : players) {
            PlayerProgress p = data.get(u);
            int n = 0;
            for (Quest q : b.allQuests()) {
                if (p.isCompleted(q.id())) { done.merge(q.id(), 1, Integer::sum); n++; }
                else if (QuestEngine.dependenciesDone(b, p, q)) stuck.merge(q.id(), 1, Integer::sum);
            }
            sumDone += n;
            completedByPlayer.add(new Object[] {u, n});
        }
        t.putInt("Quests", b.questCount());
        // Average quests finished per player, with 0 when there are no players; for example, three
        // players with 4, 2 and 0 finished give 2.0.
        t.putDouble("Avg", total == 0 ? 0 : (double) sumDone / total);
        ListTag chapters = new ListTag();
        for (Chapter c : b.chapters) {
            CompoundTag ct = new CompoundTag();
            ct.putString("Id", c.id);
            ct.putString("Title", c.title);
            int complete = 0;
            for (UUID u : players)
                if (!c.quests.isEmpty() && c.isComplete(data.get(u))) complete++;
            ct.putInt("Complete", complete);
            ListTag qs = new ListTag();
            for (Quest q : c.quests) {
                CompoundTag qt = new CompoundTag();
                qt.putString("Id", q.id());
                qt.putString("Title", title(q));
                qt.putInt("Done", done.getOrDefault(q.id(), 0));
                qt.putInt("Stuck", stuck.getOrDefault(q.id(), 0));
                qs.add(qt);
            }
            ct.put("Quests", qs);
            chapters.add(ct);
        }
        t.put("Chapters", chapters);
        // biggest blockers first
        ListTag stuckList = new ListTag();
        // The six quests with the most stuck players, highest count first. Ties keep the hash
        // map's iteration order.
        stuck.entrySet().stream().sorted((first, second) -> Integer.compare(second.getValue(), first.getValue())).limit(6).forEach(e -> {
            CompoundTag st = new CompoundTag();
            st.putString("Id", e.getKey());
            Quest q = b.quest(e.getKey());
            // A stuck id always comes from the draft, so the lookup normally finds the quest; the
            // id is the fallback.
            st.putString("Title", q == null ? e.getKey() : title(q));
            st.putInt("Count", e.getValue());
            stuckList.add(st);
        });
        t.put("Stuck", stuckList);
        // top 5
        ListTag top = new ListTag();
        // Sorts players by finished count, highest first, and keeps at most the first five.
        completedByPlayer.sort((first, second) -> Integer.compare((int) second[1], (int) first[1]));
        for (int i = 0; i < Math.min(5, completedByPlayer.size()); i++) {
            CompoundTag pt = new CompoundTag();
            pt.putString("Name", name(server, (UUID) completedByPlayer.get(i)[0]));
            pt.putInt("Done", (int) completedByPlayer.get(i)[1]);
            top.add(pt);
        }
        t.put("Top", top);
        return t;
    }

    public static String name(MinecraftServer server, UUID id) {
        // Tries, in order, the online player, the server's profile cache and the territory
        // profile's stored name. The last fallback is the part of the UUID before the first dash.
        ServerPlayer online = server.getPlayerList().getPlayer(id);
        if (online != null) return online.getGameProfile().getName();
        var cache = server.getProfileCache();
        if (cache != null) {
            var p = cache.get(id);
            if (p.isPresent()) return p.get().getName();
        }
        Claims.Profile tp = Claims.get(server).profileIfPresent(id);
        return tp != null && !tp.name.isBlank() ? tp.name : id.toString().substring(0, 8);
    }

    /** millis; online counts as now (the file lags a live session) */
    private static long lastSeen(MinecraftServer server, UUID id) {
        // The player data file is written only on save, so an online player's file would show an
        // old time.
        if (server.getPlayerList().getPlayer(id) != null) return System.currentTimeMillis();
        try {
            Path f = server.getWorldPath(LevelResource.PLAYER_DATA_DIR).resolve(id + ".dat");
            // 0 means never seen, either because there is no data file or because reading it
            // failed.
            return Files.exists(f) ? Files.getLastModifiedTime(f).toMillis() : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    public static CompoundTag players(MinecraftServer server) {
        ProgressData data = ProgressData.get(server);
        // Starts from players with saved progress and adds everyone online, so a newly joined
        // player without progress still appears.
        java.util.Set<UUID> ids = new HashSet<>(data.knownPlayers());
        server.getPlayerList().getPlayers().forEach(player -> ids.add(player.getUUID()));
        Claims claims = Claims.get(server);
        ListTag list = new ListTag();
        for (UUID u : ids) {
            PlayerProgress p = data.get(u);
            CompoundTag t = new CompoundTag();
            t.putString("Id", u.toString());
            t.putString("Name", name(server, u));
            t.putBoolean("Online", server.getPlayerList().getPlayer(u) != null);
            // Counts come from the raw progress sets, so completions of quests no longer in the
            // draft are included too.
            t.putInt("Done", p.completed.size());
            t.putInt("Stages", p.stages.size());
            t.putInt("Claims", claims.count(u, false));
            t.putLong("Seen", lastSeen(server, u));
            list.add(t);
        }
        CompoundTag t = new CompoundTag();
        t.put("Players", list);
        t.putInt("Quests", QuestEngine.draft().questCount());
        return t;
    }

    public static CompoundTag player(MinecraftServer server, UUID id) {
        PlayerProgress p = ProgressData.get(server).get(id);
        QuestBook b = QuestEngine.draft();
        CompoundTag t = new CompoundTag();
        t.putString("Id", id.toString());
        t.putString("Name", name(server, id));
        t.putBoolean("Online", server.getPlayerList().getPlayer(id) != null);
        ListTag done = new ListTag();
        // Only quests that still exist in the draft are listed, in draft order.
        for (Quest q : b.allQuests()) if (p.isCompleted(q.id())) done.add(StringTag.valueOf(q.id()));
        t.put("Completed", done);
        ListTag stages = new ListTag();
        // Stages are sorted so the panel shows a stable order.
        p.stages.stream().sorted().forEach(s -> stages.add(StringTag.valueOf(s)));
        t.put("StageList", stages);
        Claims claims = Claims.get(server);
        Claims.Profile tp = claims.profileIfPresent(id);
        t.putInt("Claims", claims.count(id, false));
        t.putInt("Forced", claims.count(id, true));
        // Bonus counts are 0 when the player has no territory profile yet.
        t.putInt("BonusClaims", tp == null ? 0 : tp.bonusClaims);
        t.putInt("BonusForce", tp == null ? 0 : tp.bonusForce);
        t.putLong("Energy", p.energyBank);
        t.putInt("Jobs", p.jobs.size());
        t.putLong("Seen", lastSeen(server, id));
        return t;
    }

    // ---------- actions ----------

    public static void action(MinecraftServer server, UUID id, String action, String value) {
        // Progress is fetched for the id whether or not the player is online. Online players go
        // through QuestEngine, which acts on the live session; offline players are edited directly
        // in PlayerProgress.
        ServerPlayer online = server.getPlayerList().getPlayer(id);
        PlayerProgress p = ProgressData.get(server).get(id);
        QuestBook b = QuestEngine.draft();
        switch (action) {
            case "complete" -> {
                // An unknown quest id returns early, skipping markDirty and the refresh below.
                Quest q = b.quest(value);
                if (q == null) return;
                if (online != null) {
                    QuestEngine.forceComplete(online, q);
                } else if (!p.isCompleted(q.id())) {
                    // no live session: set the state directly
                    for (Task t : q.tasks()) p.setTaskProgress(q.id(), t.id(), t.target());
                    p.completed.add(q.id());
                    // A quest with no rewards is also marked claimed, so it is not left waiting
                    // for a claim.
                    if (q.rewards().isEmpty()) p.claimed.add(q.id());
                }
            }
            case "reset" -> {
                Quest q = b.quest(value);
                // Resetting uses PlayerProgress directly for online and offline players alike.
                if (q != null) p.resetQuest(q.id());
            }
            case "stage_add" -> {
                // A blank stage is ignored, and a given one is trimmed before it is added.
                if (value.isBlank()) return;
                if (online != null) QuestEngine.setStage(online, value.trim(), true);
                else p.stages.add(value.trim());
            }
            case "stage_remove" -> {
                // Unlike stage_add, the value is used untrimmed, so it has to match the stored
                // name exactly.
                if (online != null) QuestEngine.setStage(online, value, false);
                else p.stages.remove(value);
            }
            case "bonus" -> {
                // Expects "claims" or "claims:force"; for example "3:1" adds 3 claims and 1 forced
                // claim, and "2" adds 2 claims and no forced claims.
                String[] parts = value.split(":");
                try {
                    Territory.addBonus(
                            server, id,
                            Integer.parseInt(parts[0]),
                            parts.length > 1 ? Integer.parseInt(parts[1]) : 0);
                } catch (NumberFormatException e) {
                    // a malformed value grants nothing
                }
            }
            case "reset_all" -> {
                // Clears quest progress and territory data for the player together.
                QuestEngine.resetEverything(server, id);
                Territory.resetPlayer(server, id);
            }
            default -> {
                // An unknown action returns before markDirty, so nothing is saved or refreshed.
                return;
            }
        }
        // Runs after every known action that did not return early, so the change is saved and an
        // online player's client gets the new state.
        QuestEngine.markDirty(server, id);
        if (online != null) QuestEngine.refresh(online);
    }

    /**
     * Private constructor: the class has only static members and is never instantiated.
     */
    private AdminPanel() {
    }
}
