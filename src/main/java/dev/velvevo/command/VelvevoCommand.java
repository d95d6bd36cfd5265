/*
 * Registers every server command of the mod: a permission-free `/territory accept|decline` root
 * for answering claim invites, and an operator-only `/velvevo` tree. That tree covers quests,
 * tokens, stages, block, dimension and recipe rules, crates, theme, events, territory settings,
 * player resets and the factory reset. Each branch parses its Brigadier arguments and then calls
 * into QuestEngine, ShopEngine, EditModes, ServerSettings, Territory or the recipe rule classes.
 * Rule edits go through shared helpers that mark the rule set unsaved and push or apply it right
 * away. The two destructive resets need a second "confirm" call; the factory reset also keeps a
 * per-sender pending record that expires after a fixed window.
 */
package dev.velvevo.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.logging.LogUtils;

import dev.velvevo.EditModes;
import dev.velvevo.quest.Chapter;
import dev.velvevo.quest.Quest;
import dev.velvevo.quest.QuestEngine;
import dev.velvevo.quest.ShopEngine;
import dev.velvevo.territory.Territory;

import java.util.Collection;

import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.commands.arguments.item.ItemArgument;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/**
 * Server-Admin-Befehle über /velvevo – Fortschritt, Rezepte, Regeln und Servereinstellungen.
 */
public final class VelvevoCommand {
    /**
     * Holds only static members, so the constructor is private and the class is never
     * instantiated.
     */
    private VelvevoCommand() {}

    /**
     * Each exception type produces a fresh CommandSyntaxException through create(); Brigadier
     * shows its translated message to the sender and the command counts as failed.
     */
    private static final SimpleCommandExceptionType UNKNOWN_QUEST = new SimpleCommandExceptionType(Component.translatable("velvevo.command.unknown_quest"));
    /**
     * Thrown by giveCrates only after both the published book and the draft have been searched for
     * the treasure id.
     */
    private static final SimpleCommandExceptionType UNKNOWN_TREASURE = new SimpleCommandExceptionType(Component.translatable("velvevo.command.unknown_treasure"));
    /**
     * Shared by the "recipes" branch and openEditor, so both refuse to run for a player who is not
     * in edit mode.
     */
    private static final SimpleCommandExceptionType EDIT_MODE_REQUIRED = new SimpleCommandExceptionType(Component.translatable("velvevo.edit_mode_required"));
    /**
     * Raised by openEditor when an id resolves to no recipe, has no custom override and is outside
     * the "velvevo" namespace.
     */
    private static final SimpleCommandExceptionType UNKNOWN_RECIPE = new SimpleCommandExceptionType(Component.translatable("velvevo.command.unknown_recipe"));
    /**
     * Raised by openEditor when a recipe was found but RecipeEditing.isGridEditable rejects it.
     */
    private static final SimpleCommandExceptionType NOT_GRID = new SimpleCommandExceptionType(Component.translatable("velvevo.command.not_grid"));

    /**
     * The suggestion stream is rebuilt on every tab completion, so quests added by a reload show
     * up without registering the commands again.
     */
    private static final SuggestionProvider<CommandSourceStack> QUESTS =
            (ctx, b) -> SharedSuggestionProvider.suggest(questIds(), b);
    /**
     * Suggests only ids the live recipe manager knows, so ids that exist purely as overrides are
     * not offered for "disable" and "lock".
     */
    private static final SuggestionProvider<CommandSourceStack> RECIPES =
            (ctx, b) -> SharedSuggestionProvider.suggestResource(ctx.getSource().getServer().getRecipeManager().getRecipeIds(), b);
    /** Vorschläge für Rezept-Editor/-Overrides: existierende Rezepte plus Overrides (deaktiviert/angepasst/gesperrt). */
    private static final SuggestionProvider<CommandSourceStack> ALL_RECIPES =
            (ctx, b) -> SharedSuggestionProvider.suggestResource(
                    java.util.stream.Stream.concat(ctx.getSource().getServer().getRecipeManager().getRecipeIds(),
                            java.util.stream.Stream.concat(dev.velvevo.recipe.RecipeOverrides.disabled.stream(),
                                    java.util.stream.Stream.concat(
                                            dev.velvevo.recipe.RecipeOverrides.custom.keySet().stream(),
                                            dev.velvevo.recipe.RecipeOverrides.locked.keySet().stream()))).distinct(), b);

    /** Vorschläge für Sperr-Anforderungen: bekannte Quest-IDs und Stufen (stage:). */
    private static final SuggestionProvider<CommandSourceStack> REQUIREMENTS =
            (ctx, b) -> SharedSuggestionProvider.suggest(java.util.stream.Stream.concat(
                            questIds().map(id -> "quest:" + id), java.util.stream.Stream.of("stage:")), b);

    /**
     * Flattens the chapters in book order into one stream of quest ids; an id that occurs in two
     * chapters is listed twice, since no distinct() is applied here.
     */
    private static java.util.stream.Stream<String> questIds() {
        // Reads QuestEngine.book() on each call, so callers always see the book as it is at that
        // moment.
        return QuestEngine.book().chapters.stream().flatMap(c -> c.quests.stream()).map(Quest::id);
    }

    /**
     * Builds both command roots on the dispatcher; the build context is needed because
     * ItemArgument.item parses item ids against the game's registries.
     */
    public static void register(CommandDispatcher<CommandSourceStack> d, CommandBuildContext build) {
        // Gebiets-Einladung annehmen/ablehnen; ohne OP-Rechte verfügbar.
        d.register(
                Commands.literal("territory")
                        .then(Commands.literal("accept").then(Commands.argument("owner", StringArgumentType.word())
                                .executes(ctx -> {
                                    // getPlayerOrException throws when the source is not a player,
                                    // such as the server console, so only players can answer an
                                    // invite; true means accept.
                                    Territory.respondInvite(ctx.getSource().getPlayerOrException(),
                                            StringArgumentType.getString(ctx, "owner"), true);
                                    // Brigadier treats the returned int as the command result; 1
                                    // signals one successful action.
                                    return 1;
                                })))
                        .then(Commands.literal("decline").then(Commands.argument("owner", StringArgumentType.word())
                                .executes(ctx -> {
                                    // Same call as accept, but false declines the invite from the
                                    // named owner.
                                    Territory.respondInvite(ctx.getSource().getPlayerOrException(),
                                            StringArgumentType.getString(ctx, "owner"), false);
                                    // Declining also reports a result of 1.
                                    return 1;
                                })))
        );

        // Everything under /velvevo needs permission level 2. The territory accept/decline commands
        // above are registered on their own root and have no such requirement.
        var root = Commands.literal("velvevo").requires(s -> s.hasPermission(2));

        // Reloads quests and all rule sets from storage, discarding unsaved edits; each rule set
        // is loaded before it is synced or reapplied, so players receive the stored state rather
        // than the edited one.
        root.then(Commands.literal("reload").executes(ctx -> {
            // The server is needed by LootRules.reload and RecipeOverrides.applyNow further down.
            var server = ctx.getSource().getServer();
            QuestEngine.reload();
            // The recipe overrides are loaded here, but applied only at the end, after every other
            // rule set has been reloaded.
            dev.velvevo.recipe.RecipeOverrides.load();   // Rezept-Overrides zurück auf gespeicherten Stand
            dev.velvevo.recipe.BlockRules.load();
            // The same sync(null) call that blockChanged uses to mirror block rules to the players
            // after an edit.
            dev.velvevo.recipe.BlockRules.sync(null);
            dev.velvevo.recipe.DimensionRules.load();
            // Dimension rules follow the same load-then-sync order as the block rules.
            dev.velvevo.recipe.DimensionRules.sync(null);
            dev.velvevo.recipe.LootRules.load();
            // Loot rules are reloaded against the running server after their stored state is read.
            dev.velvevo.recipe.LootRules.reload(server);
            // Pushes the freshly loaded recipe overrides into the live game as the last step of
            // the reload.
            dev.velvevo.recipe.RecipeOverrides.applyNow(server);
            // A true logging flag lets the game also inform other operators and the log; a false
            // flag replies to the sender only.
            ctx.getSource().sendSuccess(() -> Component.translatable("velvevo.command.reloaded"), true);
            return 1;
        }));

        // /velvevo quest ...
        root.then(Commands.literal("quest")
            .then(Commands.literal("list").executes(ctx -> {
                // Prints each chapter title with its id, then its quests indented below, using
                // section-sign colour codes; the output goes only to the sender.
                for (Chapter c : QuestEngine.book().chapters) {
                    ctx.getSource().sendSystemMessage(Component.literal("\u00a76" + c.title + " \u00a78(" + c.id + ")"));
                    for (Quest q : c.quests) {
                        // Each quest line shows title and id, the id being the value the quest
                        // argument of other commands expects.
                        ctx.getSource().sendSystemMessage(Component.literal("  \u00a77- \u00a7f" + q.title() + " \u00a78" + q.id()));
                    }
                }
                // The listing always reports 1, whatever the number of chapters.
                return 1;
            }))
            .then(Commands.literal("complete")
                .then(Commands.argument("targets", EntityArgument.players())
                    .then(Commands.argument("quest", StringArgumentType.word()).suggests(QUESTS)
                        .executes(ctx -> {
                            // The quest is resolved before the targets, so an unknown quest id
                            // fails the command before any player is touched.
                            Quest q = quest(ctx);
                            // EntityArgument.getPlayers throws when the selector matches no
                            // player, so players is never empty below.
                            var players = EntityArgument.getPlayers(ctx, "targets");
                            // Completes the one quest separately for every matched player.
                            players.forEach(p -> QuestEngine.forceComplete(p, q));
                            ctx.getSource().sendSuccess(() -> Component.translatable("velvevo.command.quest_completed", q.title(), players.size()), true);
                            // Returning the player count lets command blocks and execute chains
                            // see how many players were affected.
                            return players.size();
                        }))))
            .then(Commands.literal("completeall")
                .then(Commands.argument("targets", EntityArgument.players())
                    .executes(ctx -> completeAll(ctx.getSource(), EntityArgument.getPlayers(ctx, "targets"), null))
                    .then(Commands.argument("chapter", StringArgumentType.word())
                        .suggests((c, b) -> SharedSuggestionProvider.suggest(
                                QuestEngine.book().chapters.stream().map(ch -> ch.id), b))
                        .executes(ctx -> completeAll(ctx.getSource(),
                                EntityArgument.getPlayers(ctx, "targets"),
                                StringArgumentType.getString(ctx, "chapter"))))))
            .then(Commands.literal("reset")
                .then(Commands.argument("targets", EntityArgument.players())
                    .executes(ctx -> {
                        // Without a quest argument QuestEngine.reset is called with null for each
                        // player; the branch below passes the resolved quest instead.
                        var players = EntityArgument.getPlayers(ctx, "targets");
                        players.forEach(p -> QuestEngine.reset(p, null));
                        // Both reset variants report with the same key, giving only the player
                        // count.
                        ctx.getSource().sendSuccess(() -> Component.translatable("velvevo.command.progress_reset", players.size()), true);
                        return players.size();
                    })
                    .then(Commands.argument("quest", StringArgumentType.word()).suggests(QUESTS)
                        .executes(ctx -> {
                            // The quest is resolved first, so an unknown id throws before any
                            // progress is reset.
                            Quest q = quest(ctx);
                            var players = EntityArgument.getPlayers(ctx, "targets");
                            // Resets only the given quest for each matched player.
                            players.forEach(p -> QuestEngine.reset(p, q));
                            ctx.getSource().sendSuccess(() -> Component.translatable("velvevo.command.progress_reset", players.size()), true);
                            // Returns the number of players whose progress was reset.
                            return players.size();
                        })))));

        // /velvevo tokens give|take|set <targets> <amount> | get <target>  (Belohnungs-Token)
        root.then(Commands.literal("tokens")
            .then(Commands.literal("give")
                .then(Commands.argument("targets", EntityArgument.players())
                    .then(Commands.argument("amount", LongArgumentType.longArg(1)).executes(ctx -> {
                        // longArg(1) rejects zero and negative amounts, so give always adds a
                        // positive number of tokens.
                        long n = LongArgumentType.getLong(ctx, "amount");
                        var targets = EntityArgument.getPlayers(ctx, "targets");
                        // Each target receives the full amount; it is not split among them.
                        for (var p : targets) ShopEngine.addTokens(p, n);
                        ctx.getSource().sendSuccess(() -> Component.translatable("velvevo.shop.cmd.gave", n, targets.size()), true);
                        // Returns the number of players credited.
                        return targets.size();
                    }))))
            .then(Commands.literal("take")
                .then(Commands.argument("targets", EntityArgument.players())
                    .then(Commands.argument("amount", LongArgumentType.longArg(1)).executes(ctx -> {
                        // The amount is again at least 1; the sign is flipped when passed on.
                        long n = LongArgumentType.getLong(ctx, "amount");
                        var targets = EntityArgument.getPlayers(ctx, "targets");
                        // Take reuses addTokens with a negative amount, so any limit on a negative
                        // balance lies inside ShopEngine.
                        for (var p : targets) ShopEngine.addTokens(p, -n);
                        // The reply names the positive amount the sender typed.
                        ctx.getSource().sendSuccess(() -> Component.translatable("velvevo.shop.cmd.took", n, targets.size()), true);
                        return targets.size();
                    }))))
            .then(Commands.literal("set")
                .then(Commands.argument("targets", EntityArgument.players())
                    .then(Commands.argument("amount", LongArgumentType.longArg(0)).executes(ctx -> {
                        // longArg(0) allows setting a balance of exactly zero.
                        long n = LongArgumentType.getLong(ctx, "amount");
                        var targets = EntityArgument.getPlayers(ctx, "targets");
                        // Set has no direct setter; it adds the difference to each player's own
                        // balance, e.g. a balance of 30 set to 100 adds 70, and set to 0 adds -30.
                        for (var p : targets) ShopEngine.addTokens(p, n - QuestEngine.progress(p).tokens);
                        ctx.getSource().sendSuccess(() -> Component.translatable("velvevo.shop.cmd.set", n, targets.size()), true);
                        // Returns the number of players whose balance was set.
                        return targets.size();
                    }))))
            .then(Commands.literal("get")
                .then(Commands.argument("target", EntityArgument.player()).executes(ctx -> {
                    // Uses the single-player selector, so exactly one player is read.
                    var p = EntityArgument.getPlayer(ctx, "target");
                    // The balance comes from the player's quest progress record, the same field
                    // the set branch reads.
                    long n = QuestEngine.progress(p).tokens;
                    ctx.getSource().sendSuccess(() -> Component.translatable("velvevo.shop.cmd.get", p.getGameProfile().getName(), n), false);
                    // The balance is a long but a command result is an int, so large balances are
                    // clamped: 5,000,000,000 tokens return 2,147,483,647.
                    return (int) Math.min(Integer.MAX_VALUE, n);
                }))));

        // /velvevo shop reset
        root.then(Commands.literal("shop")
            .then(Commands.literal("reset").executes(ctx -> {
                // Resets the shop for the whole server; no player argument is involved.
                ShopEngine.reset(ctx.getSource().getServer());
                ctx.getSource().sendSuccess(() -> Component.translatable("velvevo.shop.cmd.reset"), true);
                // Reports 1 after the shop reset.
                return 1;
            })));

        // /velvevo stage add|remove <targets> <stage> | list <target>
        root.then(Commands.literal("stage")
            .then(Commands.literal("add")
                .then(Commands.argument("targets", EntityArgument.players())
                    .then(Commands.argument("stage", StringArgumentType.word())
                        .executes(ctx -> stage(ctx, true)))))
            .then(Commands.literal("remove")
                .then(Commands.argument("targets", EntityArgument.players())
                    .then(Commands.argument("stage", StringArgumentType.word())
                        .executes(ctx -> stage(ctx, false)))))
            .then(Commands.literal("list")
                .then(Commands.argument("target", EntityArgument.player()).executes(ctx -> {
                    // Listing shows one player's stages joined by commas, or "-" when the set is
                    // empty.
                    var p = EntityArgument.getPlayer(ctx, "target");
                    var progress = QuestEngine.progress(p);
                    ctx.getSource().sendSystemMessage(Component.translatable("velvevo.command.stages", p.getDisplayName(),
                            progress.stages.isEmpty() ? "-" : String.join(", ", progress.stages)));
                    // Returns the number of stages, so a player without stages yields 0.
                    return progress.stages.size();
                }))));

        // /velvevo recipes  (Bearbeitungsmodus nötig; öffnet beim Spieler die Rezeptverwaltung)
        root.then(Commands.literal("recipes").executes(ctx -> {
            // Needs a player source; the console cannot open the recipe manager.
            var player = ctx.getSource().getPlayerOrException();
            // Edit mode is checked before anything is sent, so nothing reaches a client that is
            // not editing.
            if (!dev.velvevo.EditModes.isActive(player)) throw EDIT_MODE_REQUIRED.create();
            // Sends the OpenRecipeManager payload to this player only; the client side decides
            // what to show.
            net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(player, new dev.velvevo.network.Payloads.OpenRecipeManager());
            // Reports 1 once the payload has been sent.
            return 1;
        }));

        // /velvevo block disable|enable <block> | lock <block> <requirement> | unlock <block>
        SuggestionProvider<CommandSourceStack> blocks = (ctx, b) ->
                SharedSuggestionProvider.suggestResource(BuiltInRegistries.BLOCK.keySet(), b);
        // Suggestions come from the block registry, yet any namespaced id is accepted as the
        // argument, including ids missing from the registry.
        root.then(Commands.literal("block")
            .then(Commands.literal("disable")
                .then(Commands.argument("block", ResourceLocationArgument.id()).suggests(blocks)
                    .executes(ctx -> blockChanged(ctx,
                            () -> dev.velvevo.recipe.BlockRules.disabled.add(ResourceLocationArgument.getId(ctx, "block")),
                            "velvevo.block.cmd_disabled"))))
            .then(Commands.literal("enable")
                .then(Commands.argument("block", ResourceLocationArgument.id()).suggests(blocks)
                    .executes(ctx -> blockChanged(ctx,
                            () -> dev.velvevo.recipe.BlockRules.disabled.remove(ResourceLocationArgument.getId(ctx, "block")),
                            "velvevo.block.cmd_enabled"))))
            .then(Commands.literal("lock")
                .then(Commands.argument("block", ResourceLocationArgument.id()).suggests(blocks)
                    .then(Commands.argument("requirement", StringArgumentType.greedyString()).suggests(REQUIREMENTS)
                        .executes(ctx -> {
                            // normalizeLock turns the typed requirement into its stored form, or
                            // yields null when it cannot.
                            String lock = dev.velvevo.recipe.RecipeOverrides.normalizeLock(StringArgumentType.getString(ctx, "requirement"));
                            // A null requirement ends the command with 0 and stores nothing; no
                            // reply is sent from this branch.
                            if (lock == null) return 0;
                            // put replaces any lock already stored for the same block.
                            return blockChanged(ctx, () -> dev.velvevo.recipe.BlockRules.locked.put(
                                    ResourceLocationArgument.getId(ctx, "block"), lock), "velvevo.block.cmd_locked");
                        }))))
            .then(Commands.literal("unlock")
                .then(Commands.argument("block", ResourceLocationArgument.id()).suggests(blocks)
                    .executes(ctx -> blockChanged(ctx,
                            () -> dev.velvevo.recipe.BlockRules.locked.remove(ResourceLocationArgument.getId(ctx, "block")),
                            "velvevo.block.cmd_unlocked")))));

        // /velvevo save | /velvevo discard
        root.then(Commands.literal("save").executes(ctx -> {
            // Saves all pending edits of the edit session for the whole server.
            EditModes.saveAll(ctx.getSource().getServer());
            // Confirms the save to the sender and, through the logging flag, to other operators.
            ctx.getSource().sendSuccess(() -> Component.translatable("velvevo.command.saved"), true);
            return 1;
        }));
        root.then(Commands.literal("discard").executes(ctx -> {
            // Drops all pending edits server-wide instead of saving them.
            EditModes.discardAll(ctx.getSource().getServer());
            // Confirms the discard to the sender and other operators.
            ctx.getSource().sendSuccess(() -> Component.translatable("velvevo.editor.discarded"), true);
            return 1;
        }));

        // /velvevo dimension disable|enable <id> | lock <id> <requirement> | unlock <id>
        SuggestionProvider<CommandSourceStack> dims = (ctx, b) ->
                SharedSuggestionProvider.suggestResource(ctx.getSource().getServer().levelKeys().stream()
                        .map(k -> k.location()), b);
        // Suggestions list the dimensions the running server has levels for; the argument itself
        // accepts any id.
        root.then(Commands.literal("dimension")
            .then(Commands.literal("disable")
                .then(Commands.argument("dimension", ResourceLocationArgument.id()).suggests(dims)
                    .executes(ctx -> dimChanged(ctx,
                            () -> dev.velvevo.recipe.DimensionRules.disabled.add(ResourceLocationArgument.getId(ctx, "dimension")),
                            "velvevo.dimension.cmd_disabled"))))
            .then(Commands.literal("enable")
                .then(Commands.argument("dimension", ResourceLocationArgument.id()).suggests(dims)
                    .executes(ctx -> dimChanged(ctx,
                            () -> dev.velvevo.recipe.DimensionRules.disabled.remove(ResourceLocationArgument.getId(ctx, "dimension")),
                            "velvevo.dimension.cmd_enabled"))))
            .then(Commands.literal("lock")
                .then(Commands.argument("dimension", ResourceLocationArgument.id()).suggests(dims)
                    .then(Commands.argument("requirement", StringArgumentType.greedyString()).suggests(REQUIREMENTS)
                        .executes(ctx -> {
                            // Same requirement handling as for blocks: null from normalizeLock
                            // aborts with 0 and stores nothing.
                            String lock = dev.velvevo.recipe.RecipeOverrides.normalizeLock(StringArgumentType.getString(ctx, "requirement"));
                            if (lock == null) return 0;
                            // Replaces any earlier lock of this dimension with the normalized
                            // requirement.
                            return dimChanged(ctx, () -> dev.velvevo.recipe.DimensionRules.locked.put(
                                    ResourceLocationArgument.getId(ctx, "dimension"), lock), "velvevo.dimension.cmd_locked");
                        }))))
            .then(Commands.literal("unlock")
                .then(Commands.argument("dimension", ResourceLocationArgument.id()).suggests(dims)
                    .executes(ctx -> dimChanged(ctx,
                            () -> dev.velvevo.recipe.DimensionRules.locked.remove(ResourceLocationArgument.getId(ctx, "dimension")),
                            "velvevo.dimension.cmd_unlocked")))));

        // /velvevo crate give <targets> <treasure> [count]
        SuggestionProvider<CommandSourceStack> treasures = (ctx, b) ->
                SharedSuggestionProvider.suggest(
                        java.util.stream.Stream.concat(QuestEngine.book().treasures.stream(),
                                QuestEngine.draft().treasures.stream()).map(dev.velvevo.quest.Treasure::id).distinct(), b);
        // Without a count one crate is given; the optional count is limited to 1..64 by the
        // argument type.
        root.then(Commands.literal("crate")
            .then(Commands.literal("give")
                .then(Commands.argument("targets", EntityArgument.players())
                    .then(Commands.argument("treasure", StringArgumentType.word()).suggests(treasures)
                        .executes(ctx -> giveCrates(ctx, 1))
                        .then(Commands.argument("count", IntegerArgumentType.integer(1, 64))
                            .executes(ctx -> giveCrates(ctx, IntegerArgumentType.getInteger(ctx, "count"))))))));

        // /velvevo theme [name] – serverweites Farbschema ansehen/setzen.
        root.then(Commands.literal("theme")
            .executes(ctx -> {
                // The bare theme command shows the current theme and every allowed name, without
                // changing anything.
                ctx.getSource().sendSuccess(() -> Component.translatable("velvevo.command.theme.current",
                        dev.velvevo.ServerSettings.theme, String.join(", ", dev.velvevo.ServerSettings.THEMES)), false);
                // Reports 1 for the status reply.
                return 1;
            })
            .then(Commands.argument("theme", StringArgumentType.word())
                .suggests((ctx, b) -> SharedSuggestionProvider.suggest(dev.velvevo.ServerSettings.THEMES, b))
                .executes(ctx -> {
                    // Any word is parsed; validation against THEMES follows, so unknown names get
                    // a readable error instead of a parse error.
                    String t = StringArgumentType.getString(ctx, "theme");
                    // Only names listed in THEMES are accepted; anything else is reported with the
                    // allowed list and returns 0.
                    if (!dev.velvevo.ServerSettings.THEMES.contains(t)) {
                        ctx.getSource().sendFailure(Component.translatable("velvevo.command.theme.unknown",
                                t, String.join(", ", dev.velvevo.ServerSettings.THEMES)));
                        return 0;
                    }
                    // Setting the live theme also clears draftTheme, so a pending draft does not
                    // remain beside the directly chosen theme.
                    dev.velvevo.ServerSettings.theme = t;
                    dev.velvevo.ServerSettings.draftTheme = null;
                    // The setting is saved before syncAll pushes it to connected players.
                    dev.velvevo.ServerSettings.save();
                    dev.velvevo.ServerSettings.syncAll(ctx.getSource().getServer());
                    ctx.getSource().sendSuccess(() -> Component.translatable("velvevo.command.theme.set", t), true);
                    // Reports 1 once the theme has been set, saved and synced.
                    return 1;
                })));

        // /velvevo event list – Übersicht aller Events mit Schalter und aktuellem Stand
        SuggestionProvider<CommandSourceStack> events = (ctx, b) -> SharedSuggestionProvider.suggest(
                QuestEngine.book().events.stream().map(dev.velvevo.quest.EventDef::id), b);
        // Start and stop use StringArgumentType.string(), which also takes a quoted value, so an
        // event name with spaces can be given.
        root.then(Commands.literal("event")
            .then(Commands.literal("list").executes(ctx -> {
                // Lists the events of the published book only.
                var list = QuestEngine.book().events;
                // With no events the "none" reply is sent, the loop does not run and the command
                // returns 0.
                if (list.isEmpty()) {
                    ctx.getSource().sendSuccess(() -> Component.translatable("velvevo.command.event.none"), false);
                }
                for (var e : list) {
                    // Each event gets one of three marker prefixes: active wins, then
                    // enabled-but-not-running, otherwise the disabled marker.
                    boolean on = dev.velvevo.event.EventEngine.isActive(e.id());
                    ctx.getSource().sendSuccess(() -> Component.literal(
                            (on ? "\u00a7a\u25cf " : e.enabled() ? "\u00a77\u25cb " : "\u00a78\u00d7 ") + "\u00a7f" + e.name()
                            + " \u00a78" + e.id() + " \u00a77stage:" + e.stageName()), false);
                }
                // Returns the number of events defined, not the number running.
                return list.size();
            }))
            .then(Commands.literal("start").then(Commands.argument("event", StringArgumentType.string())
                    .suggests(events)
                    .executes(ctx -> eventCommand(ctx.getSource(), StringArgumentType.getString(ctx, "event"), true))))
            .then(Commands.literal("stop").then(Commands.argument("event", StringArgumentType.string())
                    .suggests(events)
                    .executes(ctx -> eventCommand(ctx.getSource(), StringArgumentType.getString(ctx, "event"), false)))));

        // /velvevo territory – Gebietsansprüche. Ohne Argument: Status. Nur OP darf die
        // Einstellungen setzen.
        root.then(Commands.literal("territory")
            .executes(ctx -> {
                // The bare territory command reports the enabled switch, claim limit, force-load
                // limit and offline force-loading without changing them.
                ctx.getSource().sendSuccess(() -> Component.translatable("velvevo.command.territory.status",
                        Component.translatable(dev.velvevo.ServerSettings.territory.enabled ? "options.on" : "options.off"),
                        dev.velvevo.ServerSettings.territory.claims,
                        dev.velvevo.ServerSettings.territory.forceLoads,
                        Component.translatable(dev.velvevo.ServerSettings.territory.forceLoadOffline ? "options.on" : "options.off")), false);
                // Reports 1 for the status reply.
                return 1;
            })
            .then(Commands.literal("on").executes(ctx -> territorySetting(ctx.getSource(),
                    () -> dev.velvevo.ServerSettings.territory.enabled = true)))
            .then(Commands.literal("off").executes(ctx -> territorySetting(ctx.getSource(),
                    () -> dev.velvevo.ServerSettings.territory.enabled = false)))
            .then(Commands.literal("limits")
                .then(Commands.argument("claims", IntegerArgumentType.integer(0, 100000))
                .then(Commands.argument("force_loads", IntegerArgumentType.integer(0, 100000))
                    .executes(ctx -> {
                        // Both limits are 0..100000; territorySetting stores them together in one
                        // step.
                        int c = IntegerArgumentType.getInteger(ctx, "claims");
                        // Read before the lambda so the captured values are effectively final.
                        int f = IntegerArgumentType.getInteger(ctx, "force_loads");
                        // The two limits are set inside one change, so save and reconcile see both
                        // new values.
                        return territorySetting(ctx.getSource(), () -> {
                            dev.velvevo.ServerSettings.territory.claims = c;
                            dev.velvevo.ServerSettings.territory.forceLoads = f;
                        });
                    }))))
            .then(Commands.literal("offline")
                .then(Commands.literal("on").executes(ctx -> territorySetting(ctx.getSource(),
                        () -> dev.velvevo.ServerSettings.territory.forceLoadOffline = true)))
                .then(Commands.literal("off").executes(ctx -> territorySetting(ctx.getSource(),
                        () -> dev.velvevo.ServerSettings.territory.forceLoadOffline = false))))
            .then(Commands.literal("bonus")
                .then(Commands.argument("targets", EntityArgument.players())
                .then(Commands.argument("claims", IntegerArgumentType.integer(-100000, 100000))
                .then(Commands.argument("force_loads", IntegerArgumentType.integer(-100000, 100000))
                    .executes(ctx -> {
                        // Bonus values may be negative, from -100000 to 100000, so a bonus can
                        // also lower a player's allowance.
                        int c = IntegerArgumentType.getInteger(ctx, "claims");
                        // The force-load bonus uses the same signed range as the claims bonus.
                        int f = IntegerArgumentType.getInteger(ctx, "force_loads");
                        // The bonus is only given to online players matched by the selector.
                        var targets = EntityArgument.getPlayers(ctx, "targets");
                        // The bonus is stored by UUID against the player's own server reference.
                        for (var p : targets) dev.velvevo.territory.Territory.addBonus(p.server, p.getUUID(), c, f);
                        ctx.getSource().sendSuccess(() -> Component.translatable("velvevo.command.territory.bonus",
                                targets.size(), c, f), true);
                        // Returns the number of players given the bonus.
                        return targets.size();
                    })))))
            .then(Commands.literal("unclaimall")
                .then(Commands.argument("targets", EntityArgument.players()).executes(ctx -> {
                    // The targets are the online players the selector matches.
                    var targets = EntityArgument.getPlayers(ctx, "targets");
                    // Sums the claims removed across all targets, e.g. 3 and 5 removed claims give
                    // 8.
                    int n = 0;
                    // unclaimAll returns the number of claims it removed for that UUID, which is
                    // added to the running total.
                    for (var p : targets) n += dev.velvevo.territory.Territory.unclaimAll(p.server, p.getUUID());
                    // The running sum is copied to a final local because the reply lambda cannot
                    // capture a changing variable.
                    int total = n;
                    ctx.getSource().sendSuccess(() -> Component.translatable("velvevo.command.territory.unclaimed", total), true);
                    // The command result is the total number of claims removed, not the player
                    // count.
                    return total;
                }))));

        // /velvevo reset everyone|<targets> confirm  (Gebiet + Quests zurücksetzen)
        root.then(Commands.literal("reset")
            .then(Commands.literal("everyone")
                .executes(ctx -> resetWarning(ctx.getSource(),
                        Component.translatable("velvevo.command.reset.everyone_target")))
                .then(Commands.literal("confirm").executes(ctx -> {
                    // The everyone variant resets every player the mod has stored data about, not
                    // only those online.
                    var server = ctx.getSource().getServer();
                    // Starts from the players known to the progress data; the HashSet drops
                    // duplicate UUIDs.
                    java.util.Set<java.util.UUID> all = new java.util.HashSet<>(
                            dev.velvevo.progress.ProgressData.get(server).knownPlayers());
                    // Adds every owner with a claim profile, so a player with territory but no
                    // progress record is included.
                    all.addAll(dev.velvevo.territory.Claims.get(server).profiles().keySet());
                    // Adds online players too, in case they appear in neither stored set yet.
                    server.getPlayerList().getPlayers().forEach(p -> all.add(p.getUUID()));
                    // Each UUID is reset once, whether or not that player is online.
                    for (java.util.UUID id : all) resetPlayer(server, id);
                    ctx.getSource().sendSuccess(() -> Component.translatable(
                            "velvevo.command.reset.done", all.size()), true);
                    // Returns the number of distinct players reset.
                    return all.size();
                })))
            .then(Commands.argument("targets", EntityArgument.players())
                .executes(ctx -> resetWarning(ctx.getSource(), Component.translatable(
                        "velvevo.command.reset.players_target",
                        EntityArgument.getPlayers(ctx, "targets").size())))
                .then(Commands.literal("confirm").executes(ctx -> {
                    // The targeted variant resets only online players matched by the selector.
                    var players = EntityArgument.getPlayers(ctx, "targets");
                    // Uses the same per-UUID reset as the everyone variant.
                    for (var p : players) resetPlayer(ctx.getSource().getServer(), p.getUUID());
                    ctx.getSource().sendSuccess(() -> Component.translatable(
                            "velvevo.command.reset.done", players.size()), true);
                    // Returns the number of targets reset.
                    return players.size();
                }))));

        // /velvevo factoryreset [everything] | confirm – Werkseinstellungen (mit Backup)
        root.then(Commands.literal("factoryreset")
            .executes(ctx -> factoryWarning(ctx.getSource(), false))
            .then(Commands.literal("everything").executes(ctx -> factoryWarning(ctx.getSource(), true)))
            .then(Commands.literal("confirm").executes(ctx -> factoryConfirm(ctx.getSource()))));

        // /velvevo questbook [on|off] – Welt-Quest-Buch erlauben/verbieten
        root.then(Commands.literal("questbook")
            .executes(ctx -> {
                // Reports whether the world quest book is allowed, without changing it.
                ctx.getSource().sendSuccess(() -> Component.translatable(
                        dev.velvevo.ServerSettings.questBook
                                ? "velvevo.command.questbook.is_on" : "velvevo.command.questbook.is_off"), false);
                // Reports 1 for the status reply.
                return 1;
            })
            .then(Commands.literal("on").executes(ctx -> setQuestBook(ctx.getSource(), true)))
            .then(Commands.literal("off").executes(ctx -> setQuestBook(ctx.getSource(), false))));

        // /velvevo editmode [on|off] – den Bearbeitungsmodus umschalten.
        root.then(Commands.literal("editmode")
            .executes(ctx -> {
                // Without an argument the player's edit mode is flipped; the sender must be a
                // player.
                ServerPlayer p = ctx.getSource().getPlayerOrException();
                // Reads the current state first, so repeated calls alternate between on and off.
                EditModes.set(p, !EditModes.isActive(p));
                return 1;
            })
            .then(Commands.literal("on").executes(ctx -> {
                // Sets edit mode on explicitly, whatever it was before.
                EditModes.set(ctx.getSource().getPlayerOrException(), true);
                return 1;
            }))
            .then(Commands.literal("off").executes(ctx -> {
                // Sets edit mode off explicitly.
                EditModes.set(ctx.getSource().getPlayerOrException(), false);
        return 1;
        })));

        // /velvevo recipe … – Rezeptfilter, -sperren und -editor; wirkt sofort.
        root.then(Commands.literal("recipe")
            // edit [id] – Rezept-Editor öffnen; ohne id für ein neues Rezept.
            .then(Commands.literal("edit")
                .executes(ctx -> openEditor(ctx.getSource().getPlayerOrException(), null))
                .then(Commands.argument("id", ResourceLocationArgument.id()).suggests(ALL_RECIPES)
                    .executes(ctx -> openEditor(ctx.getSource().getPlayerOrException(), ResourceLocationArgument.getId(ctx, "id")))))
            .then(Commands.literal("disable")
                .then(Commands.argument("id", ResourceLocationArgument.id()).suggests(RECIPES)
                    .executes(ctx -> {
                        // Disables one recipe by id; the id is not checked against the recipe
                        // manager.
                        var id = ResourceLocationArgument.getId(ctx, "id");
                        // Adding to a set makes a repeated disable have no further effect.
                        dev.velvevo.recipe.RecipeOverrides.disabled.add(id);
                        // changed marks the overrides unsaved and applies them right away.
                        return changed(ctx, Component.translatable("velvevo.recipe.disabled", id.toString()));
                    })))
            .then(Commands.literal("enable")
                .then(Commands.argument("id", ResourceLocationArgument.id()).suggests(ALL_RECIPES)
                    .executes(ctx -> {
                        // Enable only removes the id from the disabled set; locks and custom
                        // versions stay.
                        var id = ResourceLocationArgument.getId(ctx, "id");
                        // Removing an id that was never disabled leaves the set unchanged.
                        dev.velvevo.recipe.RecipeOverrides.disabled.remove(id);
                        return changed(ctx, Component.translatable("velvevo.recipe.enabled", id.toString()));
                    })))
            // Disable/enable EVERY recipe that produces the given item.
            .then(Commands.literal("disable_item")
                .then(Commands.argument("item", ItemArgument.item(build))
                    .executes(ctx -> {
                        // The item's registry key is stored, so the rule covers every recipe whose
                        // output is that item.
                        var id = BuiltInRegistries.ITEM.getKey(ItemArgument.getItem(ctx, "item").getItem());
                        // The output rule is kept apart from the per-recipe disabled set.
                        dev.velvevo.recipe.RecipeOverrides.disabledOutputs.add(id);
                        return changed(ctx, Component.translatable("velvevo.recipe.disabled_item", id.toString()));
                    })))
            .then(Commands.literal("enable_item")
                .then(Commands.argument("item", ItemArgument.item(build))
                    .executes(ctx -> {
                        // Removes the output-based rule; recipes disabled one by one stay
                        // disabled.
                        var id = BuiltInRegistries.ITEM.getKey(ItemArgument.getItem(ctx, "item").getItem());
                        // Removing a key that was never stored leaves the set unchanged.
                        dev.velvevo.recipe.RecipeOverrides.disabledOutputs.remove(id);
                        return changed(ctx, Component.translatable("velvevo.recipe.enabled_item", id.toString()));
                    })))
            .then(Commands.literal("lock")
                .then(Commands.argument("id", ResourceLocationArgument.id()).suggests(RECIPES)
                    .then(Commands.argument("requirement", StringArgumentType.greedyString())
                        .suggests(REQUIREMENTS)
                        .executes(ctx -> {
                            // The recipe id is read first, then the requirement is normalized.
                            var id = ResourceLocationArgument.getId(ctx, "id");
                            String lock = dev.velvevo.recipe.RecipeOverrides.normalizeLock(
                                    StringArgumentType.getString(ctx, "requirement"));
                            // A null result from normalizeLock aborts with 0 and stores nothing.
                            if (lock == null) return 0;
                            // Replaces any lock already stored for this recipe id.
                            dev.velvevo.recipe.RecipeOverrides.locked.put(id, lock);
                            // The reply shows the lock through describe rather than its stored
                            // form.
                            return changed(ctx, Component.translatable("velvevo.recipe.locked_set",
                                    id.toString(), dev.velvevo.recipe.RecipeOverrides.describe(lock)));
                        }))))
            .then(Commands.literal("unlock")
                .then(Commands.argument("id", ResourceLocationArgument.id()).suggests(ALL_RECIPES)
                    .executes(ctx -> {
                        // Removes the per-recipe lock only; an output-based lock on the same item
                        // still applies.
                        var id = ResourceLocationArgument.getId(ctx, "id");
                        // Removing an id that has no lock leaves the map unchanged.
                        dev.velvevo.recipe.RecipeOverrides.locked.remove(id);
                        return changed(ctx, Component.translatable("velvevo.recipe.unlocked", id.toString()));
                    })))
            // Lock/unlock EVERY recipe producing a given item.
            .then(Commands.literal("lock_item")
                .then(Commands.argument("item", ItemArgument.item(build))
                    .then(Commands.argument("requirement", StringArgumentType.greedyString())
                        .suggests(REQUIREMENTS)
                        .executes(ctx -> {
                            // Locks key on the output item's registry id, covering each recipe
                            // that produces it.
                            var id = BuiltInRegistries.ITEM.getKey(ItemArgument.getItem(ctx, "item").getItem());
                            String lock = dev.velvevo.recipe.RecipeOverrides.normalizeLock(
                                    StringArgumentType.getString(ctx, "requirement"));
                            // A requirement normalizeLock rejects stores nothing and returns 0.
                            if (lock == null) return 0;
                            // Replaces any earlier lock for this output item.
                            dev.velvevo.recipe.RecipeOverrides.lockedOutputs.put(id, lock);
                            return changed(ctx, Component.translatable("velvevo.recipe.locked_set",
                                    id.toString(), dev.velvevo.recipe.RecipeOverrides.describe(lock)));
                        }))))
            .then(Commands.literal("unlock_item")
                .then(Commands.argument("item", ItemArgument.item(build))
                    .executes(ctx -> {
                        // Removes only the output-based lock for this item.
                        var id = BuiltInRegistries.ITEM.getKey(ItemArgument.getItem(ctx, "item").getItem());
                        // Per-recipe locks on recipes producing this item stay in place.
                        dev.velvevo.recipe.RecipeOverrides.lockedOutputs.remove(id);
                        return changed(ctx, Component.translatable("velvevo.recipe.unlocked", id.toString()));
                    })))
            .then(Commands.literal("reset")
                .then(Commands.argument("id", ResourceLocationArgument.id()).suggests(ALL_RECIPES)
                    .executes(ctx -> {
                        // Reset clears the custom version, the disabled flag and the lock of one
                        // recipe id.
                        var id = ResourceLocationArgument.getId(ctx, "id");
                        // Removes any custom or modified version stored for this id.
                        dev.velvevo.recipe.RecipeOverrides.custom.remove(id);
                        // Per-item rules in disabledOutputs and lockedOutputs are not touched by
                        // this reset.
                        dev.velvevo.recipe.RecipeOverrides.disabled.remove(id);
                        dev.velvevo.recipe.RecipeOverrides.locked.remove(id);
                        // Applies the cleared overrides through the same helper as the other
                        // recipe edits.
                        return changed(ctx, Component.translatable("velvevo.recipe.reset", id.toString()));
                    })))
            .then(Commands.literal("list").executes(ctx -> {
                // Prints each override collection with its own string form, only to the sender.
                var s = ctx.getSource();
                s.sendSystemMessage(Component.literal("\u00a76Disabled: \u00a7f" + dev.velvevo.recipe.RecipeOverrides.disabled));
                s.sendSystemMessage(Component.literal("\u00a76Disabled items: \u00a7f" + dev.velvevo.recipe.RecipeOverrides.disabledOutputs));
                s.sendSystemMessage(Component.literal("\u00a76Locked: \u00a7f" + dev.velvevo.recipe.RecipeOverrides.locked));
                s.sendSystemMessage(Component.literal("\u00a76Locked items: \u00a7f" + dev.velvevo.recipe.RecipeOverrides.lockedOutputs));
                s.sendSystemMessage(Component.literal("\u00a76Custom/modified: \u00a7f" + dev.velvevo.recipe.RecipeOverrides.custom.keySet()));
                // Always reports 1, whatever the collections contain.
                return 1;
            })));

        // The root is registered once every branch has been attached to the builder.
        d.register(root);
    }

    /** Quest aus dem Argument "quest", sonst Fehler. */
    private static Quest quest(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // Looks the id up in the published book only; draft quests are not found here.
        Quest q = QuestEngine.book().quest(StringArgumentType.getString(ctx, "quest"));
        // A missing quest throws, so callers never receive null.
        if (q == null) throw UNKNOWN_QUEST.create();
        return q;
    }

    /** Stufe für die Ziele setzen/entfernen; meldet Stufe + Spielerzahl. */
    private static int stage(CommandContext<CommandSourceStack> ctx, boolean add) throws CommandSyntaxException {
        // Shared by stage add and remove; the boolean picks both the action and the reply key.
        String stage = StringArgumentType.getString(ctx, "stage");
        var players = EntityArgument.getPlayers(ctx, "targets");
        // Applies the stage change separately to each matched player.
        players.forEach(p -> QuestEngine.setStage(p, stage, add));
        ctx.getSource().sendSuccess(() -> Component.translatable(add ? "velvevo.command.stage_added" : "velvevo.command.stage_removed", stage, players.size()), true);
        // Returns the number of players changed.
        return players.size();
    }

    /** Block-Filter ändern, als ungespeichert markieren und den Spielern spiegeln. */
    private static int blockChanged(CommandContext<CommandSourceStack> ctx, Runnable change, String key)
            throws CommandSyntaxException {
        // The block id is read for the reply; the mutation itself reads the same argument inside
        // the Runnable.
        var id = ResourceLocationArgument.getId(ctx, "block");
        // The change runs first, so the following sync already mirrors the edited rules.
        change.run();
        // Block rules share the recipe rule set's unsaved flag, so save and discard cover them as
        // well.
        dev.velvevo.EditModes.markRecipesDirty(ctx.getSource().getServer());
        // sync runs after every block edit, so players see the new rule without waiting for a
        // save.
        dev.velvevo.recipe.BlockRules.sync(null);
        ctx.getSource().sendSuccess(() -> Component.translatable(key, id.toString()), true);
        // Reports 1 whether or not the set or map actually changed.
        return 1;
    }

    /** Dimensions-Filter ändern, als ungespeichert markieren und den Spielern spiegeln. */
    private static int dimChanged(CommandContext<CommandSourceStack> ctx, Runnable change, String key)
            throws CommandSyntaxException {
        // Works like blockChanged, but reads the "dimension" argument and syncs the dimension
        // rules.
        var id = ResourceLocationArgument.getId(ctx, "dimension");
        // The mutation runs before the dirty mark and the sync.
        change.run();
        dev.velvevo.EditModes.markRecipesDirty(ctx.getSource().getServer());
        // Pushes the edited dimension rules to players right away.
        dev.velvevo.recipe.DimensionRules.sync(null);
        ctx.getSource().sendSuccess(() -> Component.translatable(key, id.toString()), true);
        // Reports 1 whether or not the set or map actually changed.
        return 1;
    }

    /** /velvevo crate give … – Kisten eines Schatzes an die Ziele ausgeben. */
    private static int giveCrates(CommandContext<CommandSourceStack> ctx, int count) throws CommandSyntaxException {
        // Treasures are looked up in the published book first, then in the draft.
        String id = StringArgumentType.getString(ctx, "treasure");
        var t = QuestEngine.book().treasure(id);
        // When an id exists in both, the published book's treasure is the one given.
        if (t == null) t = QuestEngine.draft().treasure(id);   // auch Schätze aus dem Entwurf sind ausgebbar
        // Fails before any item is created when neither source has the id.
        if (t == null) throw UNKNOWN_TREASURE.create();
        var players = EntityArgument.getPlayers(ctx, "targets");
        for (var p : players) {
            // Each player receives a crate stack of the given count; NeoForge's helper drops
            // whatever does not fit in the inventory.
            net.neoforged.neoforge.items.ItemHandlerHelper.giveItemToPlayer(p, dev.velvevo.registry.ModItems.crate(t, count));
        }
        // The name is read into a local so the reply lambda captures a plain value.
        String name = t.name();
        ctx.getSource().sendSuccess(() -> Component.translatable("velvevo.crate.given", count, name, players.size()), true);
        // Returns the number of players given crates.
        return players.size();
    }

    /** Rezept-Override geändert: als ungespeichert markieren und sofort anwenden. */
    private static int changed(CommandContext<CommandSourceStack> ctx, Component message) {
        // Marks the overrides unsaved first, then applies them, so a later discard can undo the
        // live change.
        dev.velvevo.EditModes.markRecipesDirty(ctx.getSource().getServer());
        // Overrides take effect right away instead of waiting for a save or reload.
        dev.velvevo.recipe.RecipeOverrides.applyNow(ctx.getSource().getServer());
        ctx.getSource().sendSuccess(() -> message, true);
        // Always reports 1.
        return 1;
    }

    /** Opens the recipe editor menu. {@code null} id = random id for a new recipe. */
    public static int openEditor(ServerPlayer player, @Nullable ResourceLocation id) throws CommandSyntaxException {
        // Public so the editor can also be opened from outside this class; edit mode is required
        // in every case.
        if (!dev.velvevo.EditModes.isActive(player)) throw EDIT_MODE_REQUIRED.create();
        var server = player.server;
        // Prefill holds ten stacks and tags ten strings; these, mode 0, 0.1 experience and 200
        // cooking ticks stay the start values unless a recipe is loaded.
        var prefill = new net.minecraft.world.SimpleContainer(10);
        String[] tags = {"", "", "", "", "", "", "", "", "", ""};
        int mode = 0;
        float xp = 0.1f;
        int cookTime = 200;
        // Without an id a fresh id under "velvevo:custom/" is generated, so a new recipe never
        // reuses an existing key.
        String recipeId = id == null ? "velvevo:custom/" + dev.velvevo.quest.Ids.random() : id.toString();
        // Lookup covers the live recipe manager first, then the stored original for ids the
        // overrides have changed.
        if (id != null) {
            var holder = server.getRecipeManager().byKey(id)
                    .or(() -> dev.velvevo.recipe.RecipeOverrides.originalRecipe(id));
            // An unknown id is only an error if it has no custom override and is outside the
            // "velvevo" namespace. Any velvevo: id therefore opens the editor, empty if nothing is
            // found.
            if (holder.isEmpty() && !dev.velvevo.recipe.RecipeOverrides.custom.containsKey(id)
                    && !id.getNamespace().equals("velvevo"))
                throw UNKNOWN_RECIPE.create();
            // A velvevo id with no recipe behind it skips loading and opens the editor with the
            // defaults.
            if (holder.isPresent()) {
                // Only grid-editable recipes are loaded; others throw before anything is changed.
                var recipe = holder.get().value();
                if (!dev.velvevo.recipe.RecipeEditing.isGridEditable(recipe))
                    throw NOT_GRID.create();
                // RecipeEditing.load fills prefill and tags and returns the editor mode.
                mode = dev.velvevo.recipe.RecipeEditing.load(recipe, prefill, tags, server.registryAccess());
                // Only cooking recipes carry experience and cooking time; other recipes keep the
                // defaults.
                if (recipe instanceof net.minecraft.world.item.crafting.AbstractCookingRecipe cr) {
                    xp = cr.getExperience();
                    cookTime = cr.getCookingTime();
                }
            }
        }
        // An empty string stands for no lock, both for new recipes and for ids without an entry.
        String lock = id == null ? "" : dev.velvevo.recipe.RecipeOverrides.locked.getOrDefault(id, "");
        // The final copies let the menu factory and the buffer writer capture the values.
        int fMode = mode;
        float fXp = xp;
        int fCook = cookTime;
        // The menu factory builds the server-side menu, while the second lambda writes the start
        // data the client reads to build its copy.
        player.openMenu(new net.minecraft.world.SimpleMenuProvider(
                (containerId, inv, p) -> {
                    var menu = new dev.velvevo.menu.RecipeEditorMenu(containerId, inv, recipeId, fMode, lock, fXp, fCook);
                    // Copies every prefill slot into the menu grid.
                    for (int i = 0; i < prefill.getContainerSize(); i++) menu.grid.setItem(i, prefill.getItem(i));
                    // Only the first nine tag entries are copied; the tenth entry stays unused
                    // here.
                    System.arraycopy(tags, 0, menu.slotTags, 0, 9);   // Tag-Markierungen der 9 Rasterslots
                    return menu;
                },
                Component.translatable("velvevo.editor.title")),
                // Startdaten für den Editor auf dem Client.
                buf -> {
                    // The client must read these fields in the same order: id, mode, lock,
                    // experience, cooking time, then nine tags.
                    buf.writeUtf(recipeId);
                    buf.writeVarInt(fMode);
                    buf.writeUtf(lock);
                    buf.writeFloat(fXp);
                    buf.writeVarInt(fCook);
                    // Nine tags are written, matching the nine slots the menu copies.
                    for (int i = 0; i < 9; i++) buf.writeUtf(tags[i]);   // Tags der 9 Rasterslots
                });
        // Reports 1 once the menu has been opened.
        return 1;
    }
    /** /velvevo event start|stop – Event per id oder Name starten bzw. stoppen. */
    private static int eventCommand(CommandSourceStack source, String key, boolean start) {
        // Matches an exact id or a case-insensitive name; the first match in book order wins.
        var event = QuestEngine.book().events.stream()
                .filter(e -> e.id().equals(key) || e.name().equalsIgnoreCase(key)).findFirst().orElse(null);
        // An unknown key is reported with 0 and nothing is started or stopped.
        if (event == null) {
            source.sendFailure(Component.translatable("velvevo.command.event.unknown", key));
            return 0;
        }
        // The engine is always called with the event's id, even when the user typed its name.
        boolean ok = start ? dev.velvevo.event.EventEngine.start(source.getServer(), event.id())
                : dev.velvevo.event.EventEngine.stop(source.getServer(), event.id());
        // A false result from start or stop is reported with the "disabled" message.
        if (!ok) {
            source.sendFailure(Component.translatable("velvevo.command.event.disabled", event.name()));
            return 0;
        }
        source.sendSuccess(() -> Component.translatable(
                start ? "velvevo.command.event.started" : "velvevo.command.event.stopped", event.name()), true);
        // Reports 1 once the engine accepted the change.
        return 1;
    }

    /** /velvevo territory ... – Einstellung ändern, speichern, abgleichen und Status melden. */
    private static int territorySetting(CommandSourceStack source, Runnable change) {
        // The change runs first, then the settings are saved, then the territory state is
        // reconciled.
        change.run();
        // Saving before reconcile keeps the stored file in line with what reconcile acts on.
        dev.velvevo.ServerSettings.save();
        // Reconcile applies the new limits and switches to the server's territory state.
        dev.velvevo.territory.Territory.reconcile(source.getServer());
        source.sendSuccess(() -> Component.translatable("velvevo.command.territory.status",
                Component.translatable(dev.velvevo.ServerSettings.territory.enabled ? "options.on" : "options.off"),
                dev.velvevo.ServerSettings.territory.claims,
                dev.velvevo.ServerSettings.territory.forceLoads,
                Component.translatable(dev.velvevo.ServerSettings.territory.forceLoadOffline ? "options.on" : "options.off")),
                true);
        // Reports 1 after replying with the full updated status.
        return 1;
    }

    /** /velvevo completeall – alle Quests (oder die eines Kapitels) für die Spieler abschließen. */
    private static int completeAll(CommandSourceStack source, Collection<ServerPlayer> players,
                                   @Nullable String chapterId) {
        // Works on either one chapter's quests or the whole book, chosen by whether chapterId is
        // null.
        Iterable<dev.velvevo.quest.Quest> quests;
        if (chapterId != null) {
            var c = QuestEngine.book().chapter(chapterId);
            // An unknown chapter is reported with 0 before any player is touched.
            if (c == null) {
                source.sendFailure(Component.translatable("velvevo.command.unknown_chapter", chapterId));
                return 0;
            }
            // Copies the chapter's quest list, so the loop below works on a fixed list taken at
            // this point.
            quests = java.util.List.copyOf(c.quests);
        } else {
            // Without a chapter, allQuests from the book is used as is.
            quests = QuestEngine.book().allQuests();
        }
        int total = 0;
        // Sums the value forceCompleteAll returns for each player, e.g. 4 and 2 give 6.
        for (var p : players) total += QuestEngine.forceCompleteAll(p, quests);
        int t = total;
        source.sendSuccess(() -> Component.translatable("velvevo.command.completeall", t, players.size()), true);
        // The command result is that summed total, not the player count.
        return total;
    }

    /** Destructive reset commands first reply with a gold warning; only "confirm" runs them. */
    private static int resetWarning(CommandSourceStack source, Component target) {
        // The warning goes only to the sender and returns 0, so scripts see that nothing happened
        // yet.
        source.sendSuccess(() -> Component.translatable("velvevo.command.reset.warning", target)
                .withStyle(net.minecraft.ChatFormatting.GOLD), false);
        return 0;
    }

    /** Everything that "reset" wipes: Quest-Fortschritt + Gebiet. */
    private static void resetPlayer(net.minecraft.server.MinecraftServer server,
                                    java.util.UUID id) {
        // Quest data is reset first, then the territory data; both work by UUID, so offline
        // players can be reset too.
        QuestEngine.resetEverything(server, id);
        dev.velvevo.territory.Territory.resetPlayer(server, id);
    }

    // ---- Werkseinstellungen: zweistufig wie /velvevo reset, mit Backup davor ----
    private record PendingReset(boolean everything, long at) {}
    /**
     * One pending factory reset per sender key; a new warning replaces the previous one along with
     * its timestamp.
     */
    private static final java.util.Map<String, PendingReset> PENDING_RESET = new java.util.HashMap<>();
    /**
     * The window is in milliseconds, since it is compared with differences of
     * System.currentTimeMillis().
     */
    private static final long CONFIRM_WINDOW = 60_000;   // 60 s zum Bestätigen

    /**
     * Entity sources are keyed by UUID; other sources by "server:" plus their text name, so the
     * console gets its own pending slot.
     */
    private static String sourceKey(CommandSourceStack source) {
        return source.getEntity() != null
                ? source.getEntity().getUUID().toString() : "server:" + source.getTextName();
    }

    private static int factoryWarning(CommandSourceStack source, boolean everything) {
        // Stores whether "everything" was asked for, so confirm runs the variant that was warned
        // about.
        PENDING_RESET.put(sourceKey(source), new PendingReset(everything, System.currentTimeMillis()));
        source.sendSuccess(() -> Component.translatable(everything
                ? "velvevo.command.factory.warning_everything" : "velvevo.command.factory.warning")
                .withStyle(net.minecraft.ChatFormatting.GOLD), false);
        // Returns 0, since the warning itself changes nothing.
        return 0;
    }

    private static int factoryConfirm(CommandSourceStack source) {
        // The entry is removed before the age check, so even an expired confirm uses it up.
        PendingReset pending = PENDING_RESET.remove(sourceKey(source));
        // A warning at time 0 confirmed at 61,000 ms is 61,000 > 60,000 and refused; at exactly
        // 60,000 it is still accepted.
        if (pending == null || System.currentTimeMillis() - pending.at() > CONFIRM_WINDOW) {
            source.sendFailure(Component.translatable("velvevo.command.factory.no_pending"));
            return 0;
        }
        // Runs the reset with the scope chosen at warning time.
        return factoryReset(source, pending.everything());
    }

    private static int factoryReset(CommandSourceStack source, boolean everything) {
        try {
            // FactoryReset.run returns the backup path, or null when it gives none.
            java.nio.file.Path backup = dev.velvevo.FactoryReset.run(source.getServer(), everything);
            // The reply names the backup as "config/" plus its file name, or "-" when no path was
            // returned.
            String where = backup == null ? "-" : "config/" + backup.getFileName();
            source.sendSuccess(() -> Component.translatable(
                    everything ? "velvevo.command.factory.done_everything" : "velvevo.command.factory.done",
                    where), true);
            // Reports 1 after a finished reset.
            return 1;
        } catch (Exception e) {
            // Any exception is logged with its stack trace and reported to the sender, so the
            // command returns 0 instead of failing in Brigadier.
            LogUtils.getLogger().error("Velvevo: Werkseinstellungen fehlgeschlagen", e);
            // String.valueOf keeps a null exception message as the text "null" in the reply.
            source.sendFailure(Component.translatable("velvevo.command.factory.failed", String.valueOf(e.getMessage())));
            return 0;
        }
    }

    /** Welt-Quest-Buch serverweit erlauben/verbieten. */
    private static int setQuestBook(CommandSourceStack source, boolean on) {
        // Sets the flag, saves it, then syncs all players, the same order the theme command uses.
        dev.velvevo.ServerSettings.questBook = on;
        dev.velvevo.ServerSettings.save();
        dev.velvevo.ServerSettings.syncAll(source.getServer());
        source.sendSuccess(() -> Component.translatable(on
                ? "velvevo.command.questbook.on" : "velvevo.command.questbook.off"), true);
        // Reports 1 once the setting has been saved and synced.
        return 1;
    }

}
