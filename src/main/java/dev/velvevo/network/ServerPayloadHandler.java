/*
 * Receives editor, quest, recipe, loot, content and admin payloads from clients and applies them
 * on the server. Every public handler goes through run, which moves the work onto the server
 * thread, resolves the sending ServerPlayer and, for most handlers, refuses players whose edit
 * mode is not active. Quest-book edits change the draft book from QuestEngine.draft() and then
 * call QuestEngine.draftChanged(). Recipe, loot, rule and trade edits change static override
 * collections, mark recipes dirty through EditModes, and then apply or sync them. Replies go back
 * to the sender as payloads through PacketDistributor, or as chat and action-bar messages, and
 * malformed input is mostly dropped or answered with an error message.
 */
package dev.velvevo.network;

import dev.velvevo.EditModes;
import dev.velvevo.quest.Chapter;
import dev.velvevo.quest.Ids;
import dev.velvevo.quest.Quest;
import dev.velvevo.quest.QuestBook;
import dev.velvevo.quest.QuestEngine;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server-side handling of client payloads. All handlers hop onto the server thread via enqueueWork. */
public final class ServerPayloadHandler {
    /**
     * Every member is a static handler, and the private constructor keeps the class from being
     * instantiated.
     */
    private ServerPayloadHandler() {}

    /**
     * This is the shared gate for every handler. The lambda runs later on the server thread, so
     * player state is read there. If the context player is not a ServerPlayer, the action is
     * skipped with no reply. With requireEdit set and edit mode off, the player gets an action-bar
     * message instead and the action never runs. Players at permission level 2 or higher are told
     * that edit mode is required, and others that they lack permission.
     */
    private static void run(IPayloadContext ctx, boolean requireEdit, java.util.function.Consumer<ServerPlayer> action) {
        ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer sp) {
                if (requireEdit && !EditModes.isActive(sp)) {
                    sp.displayClientMessage(
                            Component.translatable(sp.hasPermissions(2)
                                    ? "velvevo.edit_mode_required" : "velvevo.no_permission"), true);
                    return;
                }
                action.accept(sp);
            }
        });
    }

    /**
     * This passes requireEdit false. With true, the gate would reject every request from a player
     * whose edit mode is off, so edit mode could never be turned on through this payload.
     */
    public static void setEditMode(Payloads.SetEditMode p, IPayloadContext ctx) {
        run(ctx, false, sp -> EditModes.set(sp, p.active()));
    }

    /**
     * Quest progress from ordinary players is not gated on edit mode, and QuestEngine.submit
     * decides what the submission means for the given quest and task.
     */
    public static void submitTask(Payloads.SubmitTask p, IPayloadContext ctx) {
        run(ctx, false, sp -> QuestEngine.submit(sp, p.questId(), p.taskId()));
    }

    /**
     * This is also ungated, so any player can ask to claim, and whether the claim succeeds is left
     * to QuestEngine.claim.
     */
    public static void claimRewards(Payloads.ClaimRewards p, IPayloadContext ctx) {
        run(ctx, false, sp -> QuestEngine.claim(sp, p.questId()));
    }

    public static void editQuest(Payloads.EditQuest p, IPayloadContext ctx) {
        run(ctx, true, sp -> {
            QuestBook b = QuestEngine.draft();
            // An unknown chapter id drops the edit silently, so a quest is never stored under a
            // chapter missing from the draft.
            if (b.chapter(p.chapterId()) == null) return;
            Quest q = p.quest();
            // A blank title is rejected only when the quest id is not yet in the draft, so an
            // existing quest can still be updated to a blank title.
            if (q.title().isBlank() && b.quest(q.id()) == null) return;
            // dependencies: drop self-references and duplicates
            java.util.List<String> deps = q.dependencies().stream()
                    .filter(d -> !d.equals(q.id()))
                    .distinct().toList();
            // The cleaned list replaces the dependencies that were sent. For example, quest A sent
            // with [B, A, B] is stored with [B].
            b.upsertQuest(p.chapterId(), q.withDependencies(deps));
            QuestEngine.draftChanged();
        });
    }

    /**
     * The quest id is handed to deleteQuest unchecked, and draftChanged runs whether or not
     * anything was removed.
     */
    public static void deleteQuest(Payloads.DeleteQuest p, IPayloadContext ctx) {
        run(ctx, true, sp -> { QuestEngine.draft().deleteQuest(p.questId()); QuestEngine.draftChanged(); });
    }

    public static void editChapter(Payloads.EditChapter p, IPayloadContext ctx) {
        run(ctx, true, sp -> {
            QuestBook b = QuestEngine.draft();
            // A blank title rejects both creation and update, so a move-only request must still
            // carry a non-blank title.
            if (p.title().isBlank()) return;
            String title = p.title().trim(), group = p.group().trim();
            Chapter c;
            // An empty chapterId means a new chapter with a random id, appended at the end of the
            // draft's chapter list.
            if (p.chapterId().isEmpty()) {
                c = new Chapter(Ids.random(), title, p.icon(), java.util.List.of());
                c.group = group;
                b.chapters.add(c);
            } else {
                // A non-empty id that matches no chapter drops the request.
                c = b.chapter(p.chapterId());
                if (c == null) return;
                c.title = title;
                c.icon = p.icon();
                c.group = group;
            }
            // A move of 0 is a content edit: rewards are replaced wholesale and the lock
            // requirements are rebuilt. With a non-zero move these fields keep their old values,
            // while title, icon and group above are still applied.
            if (p.move() == 0) {
                c.rewards.clear();
                c.rewards.addAll(p.rewards());
                c.requires.clear();
                // Blank entries are skipped and the rest are trimmed. An entry equal to "chapter:"
                // plus this chapter's own id is dropped so the chapter cannot require itself; for
                // id abc, the entry " chapter:abc " is removed.
                for (String r : p.lock().requires()) {
                    if (!r.isBlank() && !r.trim().equals("chapter:" + c.id)) c.requires.add(r.trim());
                }
                c.hideLocked = p.lock().hide();
            }
            if (p.move() != 0) {
                int i = b.chapters.indexOf(c);
                // Only the sign of move counts, so the chapter moves one place, clamped to the
                // list bounds. Example: three chapters, the chapter at index 2, move 5. signum
                // gives 1, 2+1=3 clamps to 2, and it is reinserted at index 2, leaving the order
                // unchanged. A move of -5 from index 0 likewise stays at 0.
                int to = Math.max(0, Math.min(b.chapters.size() - 1, i + Integer.signum(p.move())));
                // Removing before inserting keeps the target valid. to is at most the old size-1,
                // which is exactly the largest index add accepts once the list has shrunk by one.
                b.chapters.remove(i);
                b.chapters.add(to, c);
            }
            // Reindexing runs on every accepted path, after both the chapter list and the
            // chapter's fields are final.
            b.reindex();
            QuestEngine.draftChanged();
        });
    }

    /**
     * As with quests, deleteChapter receives the id unchecked and draftChanged always follows.
     */
    public static void deleteChapter(Payloads.DeleteChapter p, IPayloadContext ctx) {
        run(ctx, true, sp -> { QuestEngine.draft().deleteChapter(p.chapterId()); QuestEngine.draftChanged(); });
    }

    public static void editorCommand(Payloads.EditorCommand p, IPayloadContext ctx) {
        run(ctx, true, sp -> {
            // SAVE publishes all pending edits through EditModes.saveAll and announces it to every
            // player with the editor's display name. Any other action value discards all pending
            // edits and tells only the sender.
            if (p.action() == Payloads.EditorCommand.SAVE) {
                EditModes.saveAll(sp.server);
                sp.server.getPlayerList().broadcastSystemMessage(
                        Component.translatable("velvevo.editor.published", sp.getDisplayName()), false);
            } else {
                EditModes.discardAll(sp.server);
                sp.displayClientMessage(Component.translatable("velvevo.editor.discarded"), true);
            }
        });
    }

    public static void editTreasure(Payloads.EditTreasure p, IPayloadContext ctx) {
        run(ctx, true, sp -> {
            // A treasure with a blank name is ignored, and otherwise upsertTreasure stores the one
            // sent.
            if (p.treasure().name().isBlank()) return;
            QuestEngine.draft().upsertTreasure(p.treasure());
            QuestEngine.draftChanged();
        });
    }

    public static void configRequest(Payloads.ConfigRequest p, IPayloadContext ctx) {
        // Config requests reach ConfigNet.handle unchanged, but only after the edit-mode gate.
        run(ctx, true, sp -> dev.velvevo.config.ConfigNet.handle(sp, p));
    }

    public static void editShop(Payloads.ShopEdit p, IPayloadContext ctx) {
        // The whole shop is replaced by the one in the payload, not merged.
        run(ctx, true, sp -> { QuestEngine.draft().shop = p.shop(); QuestEngine.draftChanged(); });
    }

    public static void shopAdmin(Payloads.ShopAdmin p, IPayloadContext ctx) {
        // Edit mode is required only for RESET. Any other action value, from any player, just
        // sends shop info to that player.
        run(ctx, p.action() == Payloads.ShopAdmin.RESET, sp -> {
            if (p.action() == Payloads.ShopAdmin.RESET) dev.velvevo.quest.ShopEngine.reset(sp.server);
            else dev.velvevo.quest.ShopEngine.sendInfo(sp); // send the shop info
        });
    }

    public static void deleteTreasure(Payloads.DeleteTreasure p, IPayloadContext ctx) {
        run(ctx, true, sp -> {
            // Every treasure whose id matches is removed, and draftChanged runs even if nothing
            // matched.
            QuestEngine.draft().treasures.removeIf(t -> t.id().equals(p.treasureId()));
            QuestEngine.draftChanged();
        });
    }

    public static void saveRecipeJson(Payloads.SaveRecipeJson p, IPayloadContext ctx) {
        run(ctx, true, sp -> {
            // The id is parsed from the trimmed text, and tryParse returns null when it is
            // invalid. The separate isBlank check also rejects empty or whitespace-only input.
            var id = net.minecraft.resources.ResourceLocation.tryParse(p.recipeId().trim());
            if (id == null || p.recipeId().isBlank()) {
                PacketDistributor.sendToPlayer(sp, new Payloads.RecipeJsonResult(false, "Invalid recipe id"));
                return;
            }
            com.google.gson.JsonElement json;
            try {
                // JsonParser throws on malformed text, and its message is sent back with a "JSON:
                // " prefix.
                json = com.google.gson.JsonParser.parseString(p.json());
            } catch (Exception e) {
                PacketDistributor.sendToPlayer(sp, new Payloads.RecipeJsonResult(false, "JSON: " + e.getMessage()));
                return;
            }
            // Validate against the recipe codec first so a bad definition never reaches the manager.
            // Exceptions thrown by the codec are reported back to the client as well.
            com.mojang.serialization.DataResult<?> r;
            try {
                // createSerializationContext wraps JsonOps with the server's registry access,
                // which the recipe codec uses to resolve registry entries such as items.
                var ops = sp.server.registryAccess().createSerializationContext(com.mojang.serialization.JsonOps.INSTANCE);
                r = net.minecraft.world.item.crafting.Recipe.CODEC.parse(ops, json);
            } catch (Throwable t) {
                PacketDistributor.sendToPlayer(sp, new Payloads.RecipeJsonResult(false, "Invalid recipe: " + t.getMessage()));
                return;
            }
            // A DataResult holding an error is reported with its message, and nothing is stored.
            if (r.error().isPresent()) {
                PacketDistributor.sendToPlayer(sp, new Payloads.RecipeJsonResult(false, r.error().get().message()));
                return;
            }
            // Storing the custom JSON also clears a disabled flag on the same id, so a newly saved
            // recipe is not left disabled.
            dev.velvevo.recipe.RecipeOverrides.custom.put(id, json);
            dev.velvevo.recipe.RecipeOverrides.disabled.remove(id);
            String lock = dev.velvevo.recipe.RecipeOverrides.normalizeLock(p.lock());
            // A null from normalizeLock removes any lock on the id, and any other value replaces
            // it.
            if (lock == null) dev.velvevo.recipe.RecipeOverrides.locked.remove(id);
            else dev.velvevo.recipe.RecipeOverrides.locked.put(id, lock);
            EditModes.markRecipesDirty(sp.server);
            dev.velvevo.recipe.RecipeOverrides.applyNow(sp.server);
            // The success reply carries the parsed id, so an id without a namespace comes back
            // with one: "stick" returns "minecraft:stick".
            PacketDistributor.sendToPlayer(sp, new Payloads.RecipeJsonResult(true, id.toString()));
        });
    }

    public static void editTimedStage(Payloads.EditTimedStage p, IPayloadContext ctx) {
        run(ctx, true, sp -> {
            // A timed stage whose stage name is blank is ignored.
            if (p.stage().stage().isBlank()) return;
            var list = QuestEngine.draft().timedStages;
            // Any stage with the same id is removed and the sent one is appended, so an edited
            // stage moves to the end of the list.
            list.removeIf(t -> t.id().equals(p.stage().id()));
            list.add(p.stage());
            QuestEngine.draftChanged();
        });
    }

    /** Removes the timed stage whose id is carried in the action field. */
    public static void timeSettings(Payloads.TimeSettings p, IPayloadContext ctx) {
        run(ctx, true, sp -> {
            // The match uses p.action() as an id string. An id that matches nothing changes
            // nothing, but draftChanged still runs.
            QuestEngine.draft().timedStages.removeIf(t -> t.id().equals(p.action()));
            QuestEngine.draftChanged();
        });
    }

    public static void editDecoration(Payloads.EditDecoration p, IPayloadContext ctx) {
        run(ctx, true, sp -> {
            Chapter c = QuestEngine.draft().chapter(p.chapterId());
            // Decoration edits for an unknown chapter are dropped, and upsertDecoration handles
            // the insert or replace inside the chapter.
            if (c == null) return;
            c.upsertDecoration(p.decoration());
            QuestEngine.draftChanged();
        });
    }

    public static void deleteDecoration(Payloads.DeleteDecoration p, IPayloadContext ctx) {
        run(ctx, true, sp -> {
            Chapter c = QuestEngine.draft().chapter(p.chapterId());
            if (c == null) return;
            // Only that chapter's decorations are searched, and every one with the matching id is
            // removed.
            c.decorations.removeIf(d -> d.id().equals(p.decorationId()));
            QuestEngine.draftChanged();
        });
    }

    /** Editor: per-ingredient item tag filter for a grid slot (0-8). */
    public static void setSlotTag(Payloads.SetSlotTag p, IPayloadContext ctx) {
        run(ctx, true, sp -> {
            // This applies only while the sender has a RecipeEditorMenu open. A slot outside 0..8,
            // or any other open menu, makes the request do nothing. The tag string is stored
            // exactly as sent.
            if (sp.containerMenu instanceof dev.velvevo.menu.RecipeEditorMenu rm
                    && p.slot() >= 0 && p.slot() < 9) {
                rm.slotTags[p.slot()] = p.tag();
            }
        });
    }

    public static void recipeAdmin(Payloads.RecipeAdmin p, IPayloadContext ctx) {
        run(ctx, true, sp -> {
            // For OPEN_EDITOR, a blank id opens the editor with null, and a non-blank id that
            // fails tryParse also becomes null. A CommandSyntaxException from openEditor is shown
            // to the player on the action bar.
            if (p.action() == Payloads.RecipeAdmin.OPEN_EDITOR) { // open recipe editor
                try {
                    dev.velvevo.command.VelvevoCommand.openEditor(
                            sp, p.id().isBlank() ? null : net.minecraft.resources.ResourceLocation.tryParse(p.id()));
                } catch (com.mojang.brigadier.exceptions.CommandSyntaxException e) {
                    sp.displayClientMessage(net.minecraft.network.chat.ComponentUtils.fromMessage(e.getRawMessage()), true);
                }
                return;
            }
            // FETCH_JSON answers with an empty string when the id does not parse, no recipe has
            // that key, or encoding fails. The reply echoes the id text as sent, not the parsed
            // form.
            if (p.action() == Payloads.RecipeAdmin.FETCH_JSON) { // serialize the recipe for the JSON viewer
                var id = net.minecraft.resources.ResourceLocation.tryParse(p.id());
                String json = "";
                var holder = id == null ? java.util.Optional.<net.minecraft.world.item.crafting.RecipeHolder<?>>empty()
                        : sp.server.getRecipeManager().byKey(id);
                if (holder.isPresent()) {
                    var ops = sp.server.registryAccess().createSerializationContext(com.mojang.serialization.JsonOps.INSTANCE);
                    json = net.minecraft.world.item.crafting.Recipe.CODEC.encodeStart(ops, holder.get().value())
                            .result().map(Object::toString).orElse("");
                }
                PacketDistributor.sendToPlayer(sp, new Payloads.RecipeJsonData(p.id(), json));
                return;
            }
            // The remaining actions need a parsable id. The lock text is normalized once up front,
            // even for actions that ignore it.
            var id = net.minecraft.resources.ResourceLocation.tryParse(p.id());
            if (id == null) return;
            String lock = dev.velvevo.recipe.RecipeOverrides.normalizeLock(p.arg());
            switch (p.action()) {
                // The recipe and item-output cases leave the switch normally and reach the dirty
                // mark and applyNow at the end.
                case Payloads.RecipeAdmin.DISABLE -> dev.velvevo.recipe.RecipeOverrides.disabled.add(id);
                case Payloads.RecipeAdmin.ENABLE -> dev.velvevo.recipe.RecipeOverrides.disabled.remove(id);
                case Payloads.RecipeAdmin.LOCK -> { if (lock == null) dev.velvevo.recipe.RecipeOverrides.locked.remove(id); else dev.velvevo.recipe.RecipeOverrides.locked.put(id, lock); }
                case Payloads.RecipeAdmin.UNLOCK -> dev.velvevo.recipe.RecipeOverrides.locked.remove(id);
                // RESET clears the custom JSON, disabled flag and lock for the recipe id, and
                // leaves the item-output rules alone.
                case Payloads.RecipeAdmin.RESET -> { dev.velvevo.recipe.RecipeOverrides.custom.remove(id);
                            dev.velvevo.recipe.RecipeOverrides.disabled.remove(id);
                            dev.velvevo.recipe.RecipeOverrides.locked.remove(id); }
                case Payloads.RecipeAdmin.DISABLE_ITEM -> dev.velvevo.recipe.RecipeOverrides.disabledOutputs.add(id);
                case Payloads.RecipeAdmin.ENABLE_ITEM -> dev.velvevo.recipe.RecipeOverrides.disabledOutputs.remove(id);
                case Payloads.RecipeAdmin.LOCK_ITEM -> { if (lock == null) dev.velvevo.recipe.RecipeOverrides.lockedOutputs.remove(id);
                            else dev.velvevo.recipe.RecipeOverrides.lockedOutputs.put(id, lock); }
                case Payloads.RecipeAdmin.UNLOCK_ITEM -> dev.velvevo.recipe.RecipeOverrides.lockedOutputs.remove(id);
                // 10-13: block rules, 14-17: dimension rules
                case Payloads.RecipeAdmin.BLOCK_DISABLE, Payloads.RecipeAdmin.BLOCK_ENABLE,
                        Payloads.RecipeAdmin.BLOCK_LOCK, Payloads.RecipeAdmin.BLOCK_UNLOCK -> {
                    var set = dev.velvevo.recipe.BlockRules.disabled;
                    var map = dev.velvevo.recipe.BlockRules.locked;
                    // The inner switch picks the operation, and its default covers BLOCK_UNLOCK,
                    // the only code left in this group.
                    switch (p.action()) {
                        case Payloads.RecipeAdmin.BLOCK_DISABLE -> set.add(id); case Payloads.RecipeAdmin.BLOCK_ENABLE -> set.remove(id);
                        case Payloads.RecipeAdmin.BLOCK_LOCK -> { if (lock == null) map.remove(id); else map.put(id, lock); }
                        default -> map.remove(id);
                    }
                    // This group returns after its own sync, so RecipeOverrides.applyNow is not
                    // called for block rule changes.
                    EditModes.markRecipesDirty(sp.server); dev.velvevo.recipe.BlockRules.sync(null);
                    return;
                }
                case Payloads.RecipeAdmin.DIM_DISABLE, Payloads.RecipeAdmin.DIM_ENABLE,
                        Payloads.RecipeAdmin.DIM_LOCK, Payloads.RecipeAdmin.DIM_UNLOCK -> {
                    var set = dev.velvevo.recipe.DimensionRules.disabled;
                    var map = dev.velvevo.recipe.DimensionRules.locked;
                    // This mirrors the block group: default handles DIM_UNLOCK, and the group also
                    // returns before applyNow.
                    switch (p.action()) {
                        case Payloads.RecipeAdmin.DIM_DISABLE -> set.add(id); case Payloads.RecipeAdmin.DIM_ENABLE -> set.remove(id);
                        case Payloads.RecipeAdmin.DIM_LOCK -> { if (lock == null) map.remove(id); else map.put(id, lock); }
                        default -> map.remove(id);
                    }
                    EditModes.markRecipesDirty(sp.server); dev.velvevo.recipe.DimensionRules.sync(null);
                    return;
                }
                // Unknown action codes return before anything is marked dirty.
                default -> { return; }
            }
            // Only the recipe and item-output cases reach this point.
            EditModes.markRecipesDirty(sp.server);
            dev.velvevo.recipe.RecipeOverrides.applyNow(sp.server);
        });
    }

    /** Recipe editor: set a ghost ingredient slot. */
    public static void setGhostSlot(Payloads.SetGhostSlot p, IPayloadContext ctx) {
        run(ctx, true, sp -> {
            // The slot bound comes from the grid's own container size, not a fixed count.
            if (sp.containerMenu instanceof dev.velvevo.menu.RecipeEditorMenu rm
                    && p.slot() >= 0 && p.slot() < rm.grid.getContainerSize()) {
                // The payload stack is copied so the grid holds its own instance.
                var stack = p.stack().copy();
                // Slot 9 keeps the count that was sent, and every other non-empty stack is cut to
                // one; for example, 64 planks sent for slot 3 become 1.
                if (p.slot() != 9 && !stack.isEmpty()) stack.setCount(1); // ghost inputs are single items
                rm.grid.setItem(p.slot(), stack);
                // Placing an item into slots 0..8 clears the tag filter that setSlotTag stored for
                // that slot.
                if (p.slot() < 9) rm.slotTags[p.slot()] = "";
                // broadcastChanges pushes the updated grid to the client viewing the menu.
                rm.broadcastChanges();
            }
        });
    }

    public static void recipeEditorAction(Payloads.RecipeEditorAction p, IPayloadContext ctx) {
        run(ctx, true, sp -> {
            // The action works on the sender's open RecipeEditorMenu, and any other open menu
            // drops the request.
            if (!(sp.containerMenu instanceof dev.velvevo.menu.RecipeEditorMenu menu)) return;
            var id = net.minecraft.resources.ResourceLocation.tryParse(p.recipeId().trim());
            if (id == null || p.recipeId().isBlank()) {
                // An invalid id is reported in chat rather than the action bar, and nothing else
                // happens.
                sp.displayClientMessage(Component.translatable("velvevo.editor.error.invalid_id"), false);
                return;
            }
            switch (p.action()) {
                case Payloads.RecipeEditorAction.SAVE -> { // save
                    net.minecraft.world.item.crafting.Recipe<?> recipe;
                    try {
                        // build turns the menu mode, grid, slot tags, xp and cook time into a
                        // recipe. An InvalidRecipeException carries a translation key as its
                        // message, which is shown to the player.
                        recipe = dev.velvevo.recipe.RecipeEditing.build(menu.mode(), menu.grid, menu.slotTags,
                                p.xp(), p.cookTime());
                    } catch (dev.velvevo.recipe.RecipeEditing.InvalidRecipeException e) {
                        sp.displayClientMessage(Component.translatable(e.getMessage()), false);
                        return;
                    }
                    var ops = sp.server.registryAccess().createSerializationContext(com.mojang.serialization.JsonOps.INSTANCE);
                    // The built recipe is encoded to JSON and stored in the same custom map as
                    // saveRecipeJson uses. getOrThrow throws if encoding fails.
                    var json = net.minecraft.world.item.crafting.Recipe.CODEC.encodeStart(ops, recipe).getOrThrow();
                    dev.velvevo.recipe.RecipeOverrides.custom.put(id, json);
                    dev.velvevo.recipe.RecipeOverrides.disabled.remove(id);
                    String lock = dev.velvevo.recipe.RecipeOverrides.normalizeLock(p.lock());
                    if (lock == null) dev.velvevo.recipe.RecipeOverrides.locked.remove(id);
                    else dev.velvevo.recipe.RecipeOverrides.locked.put(id, lock);
                    sp.displayClientMessage(Component.translatable("velvevo.editor.saved", id.toString()), false);
                }
                case Payloads.RecipeEditorAction.DISABLE -> { // disable
                    // DISABLE only adds the disabled flag, and any custom JSON and lock for the id
                    // stay.
                    dev.velvevo.recipe.RecipeOverrides.disabled.add(id);
                    sp.displayClientMessage(Component.translatable("velvevo.recipe.disabled", id.toString()), false);
                }
                case Payloads.RecipeEditorAction.RESET -> { // reset everything for that id
                    dev.velvevo.recipe.RecipeOverrides.custom.remove(id);
                    dev.velvevo.recipe.RecipeOverrides.disabled.remove(id);
                    dev.velvevo.recipe.RecipeOverrides.locked.remove(id);
                    sp.displayClientMessage(Component.translatable("velvevo.recipe.reset", id.toString()), false);
                }
                // Unknown actions return before applying anything, so the menu stays open.
                default -> { return; }
            }
            // After SAVE, DISABLE or RESET, the overrides are applied at once and the editor menu
            // is closed.
            EditModes.markRecipesDirty(sp.server);
            dev.velvevo.recipe.RecipeOverrides.applyNow(sp.server);
            sp.closeContainer();
        });
    }

    /** Loot table operations: view, disable, lock, restore default, replace with JSON or inject pools. */
    public static void lootAdmin(Payloads.LootAdmin p, IPayloadContext ctx) {
        run(ctx, true, sp -> {
            var id = net.minecraft.resources.ResourceLocation.tryParse(p.id().trim());
            // Errors from this handler reuse the RecipeJsonResult payload.
            if (id == null || p.id().isBlank()) {
                PacketDistributor.sendToPlayer(sp, new Payloads.RecipeJsonResult(false, "Invalid loot table id"));
                return;
            }
            switch (p.action()) {
                case Payloads.LootAdmin.REQUEST -> { // view
                    // REQUEST only reads. It sends the table JSON, or an empty string when
                    // tableJson returns null, and returns before anything is marked dirty.
                    String json = dev.velvevo.recipe.LootRules.tableJson(sp.server, id);
                    PacketDistributor.sendToPlayer(sp,
                            new Payloads.LootTableData(id.toString(), json == null ? "" : json));
                    return;
                }
                case Payloads.LootAdmin.DISABLE -> dev.velvevo.recipe.LootRules.disabled.add(id);
                case Payloads.LootAdmin.ENABLE -> dev.velvevo.recipe.LootRules.disabled.remove(id);
                case Payloads.LootAdmin.LOCK -> { // lock
                    // The lock text goes through the recipe normalizer, and null clears the loot
                    // lock.
                    String msg = dev.velvevo.recipe.RecipeOverrides.normalizeLock(p.arg());
                    if (msg == null) dev.velvevo.recipe.LootRules.locked.remove(id);
                    else dev.velvevo.recipe.LootRules.locked.put(id, msg);
                }
                case Payloads.LootAdmin.UNLOCK -> dev.velvevo.recipe.LootRules.locked.remove(id);
                case Payloads.LootAdmin.RESET -> { // restore: drop the override, injected pools, disable and lock
                    dev.velvevo.recipe.LootRules.removeOverride(id);
                    // Passing null to setInjections clears injected pools, the same as INJECT with
                    // a blank arg.
                    dev.velvevo.recipe.LootRules.setInjections(id, null);
                    dev.velvevo.recipe.LootRules.disabled.remove(id);
                    dev.velvevo.recipe.LootRules.locked.remove(id);
                }
                case Payloads.LootAdmin.SAVE_JSON -> { // custom JSON: full replacement
                    com.google.gson.JsonElement json;
                    try {
                        json = com.google.gson.JsonParser.parseString(p.arg());
                    } catch (Exception e) {
                        PacketDistributor.sendToPlayer(sp,
                                new Payloads.RecipeJsonResult(false, "JSON: " + e.getMessage()));
                        return;
                    }
                    // setOverride returns null on success or an error text otherwise. The error
                    // text is sent back and the action stops there.
                    String error = dev.velvevo.recipe.LootRules.setOverride(sp.server, id, json);
                    if (error != null) {
                        PacketDistributor.sendToPlayer(sp, new Payloads.RecipeJsonResult(false, error));
                        return;
                    }
                    // On success the client gets this RecipeJsonResult and then, after the switch,
                    // the refreshed LootTableData as well.
                    PacketDistributor.sendToPlayer(sp, new Payloads.RecipeJsonResult(true, id.toString()));
                }
                case Payloads.LootAdmin.INJECT -> { // inject pools: arg = JSON array of pools, '' = remove the injections
                    com.google.gson.JsonArray arr = null;
                    try {
                        // A blank arg leaves arr null, which clears the injections. A non-blank
                        // arg that is malformed, or is not a JSON array, throws in parseString or
                        // getAsJsonArray and is dropped with no reply.
                        if (!p.arg().isBlank()) {
                            arr = com.google.gson.JsonParser.parseString(p.arg()).getAsJsonArray();
                        }
                    } catch (Exception e) {
                        return; // malformed data is dropped
                    }
                    dev.velvevo.recipe.LootRules.setInjections(id, arr);
                }
                default -> { return; }
            }
            // Every mutating case ends here: the change is marked dirty, loot rules are synced,
            // and the current table is sent back to the editor.
            EditModes.markRecipesDirty(sp.server);
            dev.velvevo.recipe.LootRules.sync(null);
            // Send back the updated table ('' when there is none).
            String json = dev.velvevo.recipe.LootRules.tableJson(sp.server, id);
            PacketDistributor.sendToPlayer(sp,
                    new Payloads.LootTableData(id.toString(), json == null ? "" : json));
        });
    }

    /** Enable/disable and lock rules for the id rule set selected by kind. */
    public static void ruleAdmin(Payloads.RuleAdmin p, IPayloadContext ctx) {
        run(ctx, true, sp -> {
            var rules = dev.velvevo.recipe.IdRuleSet.byKind(p.kind());
            var id = net.minecraft.resources.ResourceLocation.tryParse(p.id());
            // An unknown kind makes byKind return null, and the request is dropped, as it is for
            // an unparseable id.
            if (rules == null || id == null) return;
            switch (p.action()) {
                case Payloads.RuleAdmin.DISABLE -> rules.disabled.add(id);
                case Payloads.RuleAdmin.ENABLE -> rules.disabled.remove(id);
                case Payloads.RuleAdmin.LOCK -> {
                    String msg = dev.velvevo.recipe.RecipeOverrides.normalizeLock(p.arg());
                    if (msg == null) rules.locked.remove(id); else rules.locked.put(id, msg);
                }
                case Payloads.RuleAdmin.UNLOCK -> rules.locked.remove(id);
                default -> { return; }
            }
            // Like the block and dimension groups, this only marks dirty and syncs the rule set,
            // and RecipeOverrides.applyNow is not called.
            EditModes.markRecipesDirty(sp.server);
            rules.sync(null);
        });
    }

    /** Villager trade overrides: override or reset (empty json) for one profession. */
    public static void tradeAdmin(Payloads.TradeAdmin p, IPayloadContext ctx) {
        run(ctx, true, sp -> {
            var id = net.minecraft.resources.ResourceLocation.tryParse(p.profession());
            if (id == null) return;
            com.google.gson.JsonObject cfg = null;
            try {
                // Blank json leaves cfg null for VillagerTrades.set. A value that is not a JSON
                // object throws in getAsJsonObject and is dropped.
                if (!p.json().isBlank())
                    cfg = com.google.gson.JsonParser.parseString(p.json()).getAsJsonObject();
            } catch (Exception e) {
                return; // malformed payloads are dropped
            }
            dev.velvevo.recipe.VillagerTrades.set(id, cfg);
            EditModes.markRecipesDirty(sp.server);
            dev.velvevo.recipe.VillagerTrades.sync(null);
        });
    }

    public static void defineStage(Payloads.DefineStage p, IPayloadContext ctx) {
        run(ctx, true, sp -> {
            // Stage names are trimmed, spaces become underscores, and the result must match the
            // pattern. For example, " iron age " becomes "iron_age" and is accepted, while
            // "iron/age" is rejected.
            String s = p.stage().trim().replace(' ', '_');
            if (!s.matches("[A-Za-z0-9_.+-]+")) return;
            QuestBook b = QuestEngine.draft();
            // Adding skips a name that is already present, so it is never listed twice. Removing
            // an absent name changes nothing, yet draftChanged still runs.
            if (p.add()) { if (!b.stages.contains(s)) b.stages.add(s); } else b.stages.remove(s);
            QuestEngine.draftChanged();
        });
    }

    public static void editNpc(Payloads.EditNpc p, IPayloadContext ctx) {
        run(ctx, true, sp -> {
            // The NPC definition is upserted as sent, with no field checks in this handler.
            QuestEngine.draft().upsertNpc(p.npc());
            QuestEngine.draftChanged();
        });
    }

    public static void npcAdmin(Payloads.NpcAdmin p, IPayloadContext ctx) {
        run(ctx, true, sp -> {
            // Action values other than the three cases do nothing.
            switch (p.action()) {
                // DELETE removes only the definition from the draft, and NPC entities already
                // spawned with that id stay in the world.
                case Payloads.NpcAdmin.DELETE -> { QuestEngine.draft().npcs.removeIf(n -> n.id().equals(p.npcId())); QuestEngine.draftChanged(); }
                case Payloads.NpcAdmin.SPAWN -> { // spawn an instance of this definition next to the editor
                    var npc = dev.velvevo.registry.ModEntities.NPC.get().create(sp.serverLevel());
                    // create can return null, in which case nothing is spawned or announced.
                    if (npc == null) return;
                    // The NPC is placed at the editor's position with the editor's yaw and a pitch
                    // of 0, and its head and body yaw are set to the same value.
                    npc.moveTo(sp.getX(), sp.getY(), sp.getZ(), sp.getYRot(), 0f);
                    npc.setYHeadRot(sp.getYRot());
                    npc.setYBodyRot(sp.getYRot());
                    npc.setNpcId(p.npcId());
                    sp.serverLevel().addFreshEntity(npc);
                    sp.displayClientMessage(Component.translatable("velvevo.npc.spawned"), true);
                }
                case Payloads.NpcAdmin.REMOVE_NEARBY -> { // remove instances of this definition within 32 blocks
                    // inflate(32) grows the player's bounding box by 32 blocks on every side, so
                    // the search covers a box rather than a sphere. The number of discarded
                    // entities is reported.
                    var found = sp.serverLevel().getEntitiesOfClass(dev.velvevo.npc.NpcEntity.class,
                            sp.getBoundingBox().inflate(32), n -> n.npcId().equals(p.npcId()));
                    found.forEach(net.minecraft.world.entity.Entity::discard);
                    sp.displayClientMessage(Component.translatable("velvevo.npc.removed_nearby", found.size()), true);
                }
            }
        });
    }

    public static void editContent(Payloads.EditContent p, IPayloadContext ctx) {
        run(ctx, true, sp -> {
            // Each with or without call's result is reassigned to defs, and changes persist only
            // through CustomContent.save below.
            dev.velvevo.content.ContentDefs defs = dev.velvevo.content.CustomContent.current();
            com.mojang.serialization.JsonOps ops = com.mojang.serialization.JsonOps.INSTANCE;
            try {
                if (p.kind() == Payloads.EditContent.DELETE_TEXTURE) { // delete texture: p.json carries the file name
                    // When deleteTexture returns false, nothing is broadcast and no message is
                    // sent.
                    if (dev.velvevo.content.CustomContent.deleteTexture(p.json())) {
                        dev.velvevo.content.CustomContent.broadcast(sp.server, sp);
                        sp.displayClientMessage(Component.translatable("velvevo.content.texture_deleted", p.json()), true);
                    }
                    return;
                }
                if (p.kind() == Payloads.EditContent.DELETE_ACHIEVEMENT || p.kind() == Payloads.EditContent.ACHIEVEMENT) { // achievement delete / save
                    if (p.kind() == Payloads.EditContent.DELETE_ACHIEVEMENT) {
                        defs = defs.withoutAchievement(p.json());
                    } else {
                        // The codec parse and getOrThrow raise on bad JSON or an invalid
                        // definition, and the outer catch reports this as velvevo.content.invalid.
                        var def = dev.velvevo.content.ContentDefs.AchievementDef.CODEC
                                .parse(ops, com.google.gson.JsonParser.parseString(p.json())).getOrThrow();
                        if (!dev.velvevo.content.ContentDefs.ID.matcher(def.id()).matches()) {
                            sp.displayClientMessage(Component.translatable("velvevo.content.bad_id", def.id()), false);
                            return;
                        }
                        // An id already used by another achievement is refused, while keeping the
                        // old id is allowed.
                        if (!def.id().equals(p.oldId()) && defs.achievement(def.id()) != null) {
                            sp.displayClientMessage(Component.translatable("velvevo.content.id_taken", def.id()), false);
                            return;
                        }
                        // Renaming an achievement relinks the children whose parent is the old id.
                        if (!p.oldId().isEmpty() && !p.oldId().equals(def.id())) {
                            // The rebuilt list drops the old entry and copies every child whose
                            // parent is the old id, with the new id as parent, while items and
                            // blocks carry over. Example: renaming a to b turns child c with
                            // parent a into c with parent b, and withAchievement then adds b.
                            java.util.List<dev.velvevo.content.ContentDefs.AchievementDef> relinked =
                                    new java.util.ArrayList<>();
                            for (var a : defs.achievements()) {
                                if (a.id().equals(p.oldId())) continue;
                                relinked.add(a.parent().equals(p.oldId()) ? new dev.velvevo.content.ContentDefs
                                        .AchievementDef(a.id(), a.title(), a.description(), a.icon(),
                                        a.frame(), def.id(), a.background(), a.trigger(), a.target(),
                                        a.count(), a.hidden(), a.announce(), a.toast(), a.xp()) : a);
                            }
                            defs = new dev.velvevo.content.ContentDefs(defs.items(), defs.blocks(), relinked);
                        }
                        defs = defs.withAchievement(def);
                    }
                    // Every achievement change is saved, broadcast to clients, and then followed
                    // by a loot-rule reload on the server.
                    dev.velvevo.content.CustomContent.save(defs);
                    dev.velvevo.content.CustomContent.broadcast(sp.server, sp);
                    dev.velvevo.recipe.LootRules.reload(sp.server);
                    sp.displayClientMessage(
                            Component.translatable(p.kind() == Payloads.EditContent.DELETE_ACHIEVEMENT ? "velvevo.achievement.deleted" : "velvevo.achievement.saved"), true);
                    return;
                }
                if (p.kind() == Payloads.EditContent.DELETE) { // delete: p.json carries the id
                    // DELETE sends no confirmation message.
                    defs = defs.without(p.json());
                    dev.velvevo.content.CustomContent.save(defs);
                    dev.velvevo.content.CustomContent.broadcast(sp.server, sp);
                    return;
                }
                com.google.gson.JsonElement json = com.google.gson.JsonParser.parseString(p.json());
                String id;
                // Every other kind that reaches this point, besides ITEM, is parsed as a block
                // definition.
                if (p.kind() == Payloads.EditContent.ITEM) {
                    var def = dev.velvevo.content.ContentDefs.ItemDef.CODEC.parse(ops, json).getOrThrow();
                    id = def.id();
                    if (!validId(sp, defs, id, p.oldId())) return;
                    // A rename removes the old entry before adding the new one, and validId has
                    // already checked that the new id is free.
                    if (!p.oldId().isEmpty() && !p.oldId().equals(id)) defs = defs.without(p.oldId());
                    defs = defs.withItem(def);
                } else {
                    var def = dev.velvevo.content.ContentDefs.BlockDef.CODEC.parse(ops, json).getOrThrow();
                    id = def.id();
                    if (!validId(sp, defs, id, p.oldId())) return;
                    if (!p.oldId().isEmpty() && !p.oldId().equals(id)) defs = defs.without(p.oldId());
                    defs = defs.withBlock(def);
                }
                dev.velvevo.content.CustomContent.save(defs);
                dev.velvevo.content.CustomContent.broadcast(sp.server, sp);
                // needsRestart chooses between the plain saved message and one saying a restart is
                // needed.
                sp.displayClientMessage(Component.translatable(
                        dev.velvevo.content.CustomContent.needsRestart(id)
                                ? "velvevo.content.saved_restart" : "velvevo.content.saved"), true);
            } catch (Exception e) {
                // Failures from JSON parsing, the codecs, saving and broadcasting all land here
                // with the exception message.
                sp.displayClientMessage(Component.translatable("velvevo.content.invalid", e.getMessage()), false);
            }
        });
    }

    /**
     * Returns false after telling the player why: the id fails the ID pattern, is reserved, or is
     * already used. An id equal to oldId skips the exists check, so an edit that keeps its id is
     * accepted.
     */
    private static boolean validId(ServerPlayer sp, dev.velvevo.content.ContentDefs defs, String id, String oldId) {
        if (!dev.velvevo.content.ContentDefs.ID.matcher(id).matches()
                || dev.velvevo.content.CustomContent.RESERVED.contains(id)) {
            sp.displayClientMessage(Component.translatable("velvevo.content.bad_id", id), false);
            return false;
        }
        if (!id.equals(oldId) && defs.exists(id)) {
            sp.displayClientMessage(Component.translatable("velvevo.content.id_taken", id), false);
            return false;
        }
        return true;
    }

    public static void uploadTexture(Payloads.UploadTexture p, IPayloadContext ctx) {
        run(ctx, true, sp -> {
            // The texture is broadcast only when saveTexture reports success, and otherwise an
            // invalid-texture message goes to chat.
            if (dev.velvevo.content.CustomContent.saveTexture(p.name(), p.png())) {
                dev.velvevo.content.CustomContent.broadcast(sp.server, sp);
                sp.displayClientMessage(Component.translatable("velvevo.content.texture_saved", p.name()), true);
            } else {
                sp.displayClientMessage(Component.translatable("velvevo.content.texture_invalid"), false);
            }
        });
    }

    public static void setTheme(Payloads.SetTheme p, IPayloadContext ctx) {
        run(ctx, true, sp -> {
            // Only names in THEMES are accepted. The theme is set through ServerSettings rather
            // than the quest draft, so draftChanged is not called.
            if (!dev.velvevo.ServerSettings.THEMES.contains(p.theme())) return;
            dev.velvevo.ServerSettings.setDraftTheme(sp.server, p.theme());
        });
    }

    public static void editEvent(Payloads.EditEvent p, IPayloadContext ctx) {
        run(ctx, true, sp -> {
            QuestEngine.draft().upsertEvent(p.event());
            QuestEngine.draftChanged();
            // After upserting the event, EventEngine.sync is called with the editor as its
            // argument.
            dev.velvevo.event.EventEngine.sync(sp);
        });
    }

    public static void eventAdmin(Payloads.EventAdmin p, IPayloadContext ctx) {
        run(ctx, true, sp -> {
            switch (p.action()) {
                case Payloads.EventAdmin.DELETE -> { QuestEngine.draft().events.removeIf(e -> e.id().equals(p.eventId())); QuestEngine.draftChanged(); }
                // A false return from start tells the editor to save first. STOP sends no message,
                // and unknown action values do nothing.
                case Payloads.EventAdmin.START -> { if (!dev.velvevo.event.EventEngine.start(sp.server, p.eventId()))
                    sp.displayClientMessage(Component.translatable("velvevo.event.save_first"), true); }
                case Payloads.EventAdmin.STOP -> dev.velvevo.event.EventEngine.stop(sp.server, p.eventId());
            }
        });
    }

    // ---- server administration ----

    /** Admin panel requests: tag check, stats, player list, player detail and player actions; an action answers with the updated detail and list. */
    public static void adminRequest(Payloads.AdminRequest p, IPayloadContext ctx) {
        run(ctx, true, sp -> {
            net.minecraft.server.MinecraftServer server = sp.server;
            // Each reply is an AdminData payload tagged with the request kind.
            switch (p.kind()) {
                case Payloads.AdminRequest.CHECK -> send(sp, p.kind(), dev.velvevo.admin.AdminPanel.checkTag(server));
                case Payloads.AdminRequest.STATS -> send(sp, p.kind(), dev.velvevo.admin.AdminPanel.stats(server));
                case Payloads.AdminRequest.PLAYERS -> send(sp, p.kind(), dev.velvevo.admin.AdminPanel.players(server));
                case Payloads.AdminRequest.PLAYER -> { // DETAIL
                    // An arg that is not a UUID produces no reply.
                    var id = uuid(p.arg());
                    if (id != null) send(sp, p.kind(), dev.velvevo.admin.AdminPanel.player(server, id));
                }
                case Payloads.AdminRequest.ACTION -> { // ACTION: uuid|op|arg
                    // Pattern.quote is needed because split takes a regex, and a bare "|" would
                    // match the empty string. The limit of 3 keeps any further "|" inside the
                    // argument: "<uuid>|op|a|b" splits into "<uuid>", "op" and "a|b".
                    String[] parts = p.arg().split(java.util.regex.Pattern.quote("|"), 3);
                    // Fewer than two parts, or an invalid UUID, drops the request with no reply. A
                    // missing third part becomes an empty argument.
                    var id = parts.length < 2 ? null : uuid(parts[0]);
                    if (id == null) return;
                    dev.velvevo.admin.AdminPanel.action(server, id, parts[1], parts.length > 2 ? parts[2] : "");
                    // answer with the (possibly refreshed) detail and the updated list
                    send(sp, Payloads.AdminRequest.PLAYER, dev.velvevo.admin.AdminPanel.player(server, id));
                    send(sp, Payloads.AdminRequest.PLAYERS, dev.velvevo.admin.AdminPanel.players(server));
                }
            }
        });
    }

    private static void send(ServerPlayer sp, int kind, net.minecraft.nbt.CompoundTag data) {
        // The kind and tag travel together in one AdminData payload to the given player.
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(sp,
                new Payloads.AdminData(kind, data));
    }

    private static @org.jetbrains.annotations.Nullable java.util.UUID uuid(String s) {
        // Returns null instead of throwing when the text is not a valid UUID, so callers test for
        // null.
        try { return java.util.UUID.fromString(s); } catch (IllegalArgumentException e) { return null; }
    }
}
