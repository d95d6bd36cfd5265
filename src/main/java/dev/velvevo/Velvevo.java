/*
 * Wires a NeoForge mod together at load time: the constructor registers deferred registries,
 * capabilities, compatibility modules and many listeners on the mod bus and the game event bus,
 * and each listener hands its event to a static engine for quests, territory, rules, NPCs or timed
 * events. Server start loads settings, quests and rule files and then rewrites the recipe
 * manager's contents. Each later datapack sync without a single joining player reapplies that
 * rewrite, and every sync pushes rule state to the affected players. registerPayloads declares the
 * network protocol: client-bound packets are queued onto the client thread and passed to the
 * replaceable clientHooks object, while server-bound ones go to handler methods or to inline
 * lambdas that first require a ServerPlayer. Config migration must run before anything reads the
 * config folder, and the quest book is handed out once per player through a persisted NBT flag.
 */
package dev.velvevo;

import com.mojang.logging.LogUtils;

import dev.velvevo.command.VelvevoCommand;
import dev.velvevo.compat.Compat;
import dev.velvevo.compat.cobblemon.CobblemonCompat;
import dev.velvevo.compat.create.CreateCompat;
import dev.velvevo.compat.create.StressPortNet;
import dev.velvevo.compat.mekanism.MekanismCompat;
import dev.velvevo.config.ConfigNet;
import dev.velvevo.content.CustomContent;
import dev.velvevo.energy.EnergyPortNet;
import dev.velvevo.event.EventEngine;
import dev.velvevo.network.Payloads;
import dev.velvevo.network.ServerPayloadHandler;
import dev.velvevo.npc.NpcEngine;
import dev.velvevo.port.PortNet;
import dev.velvevo.quest.QuestEngine;
import dev.velvevo.quest.ScanEngine;
import dev.velvevo.recipe.BlockRules;
import dev.velvevo.recipe.DimensionRules;
import dev.velvevo.recipe.IdRuleSet;
import dev.velvevo.recipe.ItemRules;
import dev.velvevo.recipe.LootRules;
import dev.velvevo.recipe.RecipeOverrides;
import dev.velvevo.recipe.VillagerTrades;
import dev.velvevo.recipe.WorldRules;
import dev.velvevo.registry.ModBlocks;
import dev.velvevo.registry.ModComponents;
import dev.velvevo.registry.ModEntities;
import dev.velvevo.registry.ModItems;
import dev.velvevo.registry.ModLoot;
import dev.velvevo.registry.ModMenus;
import dev.velvevo.territory.Territory;

import java.io.IOException;
import java.nio.file.Path;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.player.AdvancementEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.slf4j.Logger;

/**
 * Velvevo — Hauptklasse (NeoForge).
 * <p>
 * Alles wird hier verdrahtet. Die fachliche Arbeit steckt in einzelnen Engines.
 */
@Mod(Velvevo.MODID)
public final class Velvevo {

    public static final String MODID = "velvevo";
    /**
     * Shared logger; migrateConfig reports the outcome of the folder move through it.
     */
    public static final Logger LOGGER = LogUtils.getLogger();

    /** Client-Seite; standardmäßig ohne Wirkung. */
    public static ClientHooks clientHooks = new ClientHooks() {};

    /** Schnittstelle zur Client-Seite — auf dem Server ohne Wirkung. */
    public interface ClientHooks {
        /**
         * Does nothing until a client-side implementation is assigned to clientHooks.
         */
        default void openQuestBook() {
        }

        /**
         * Every client-bound payload registered in registerPayloads ends up here on the client
         * thread, via enqueueWork. The default drops it, so an implementation has to tell the
         * payload types apart itself.
         */
        default void handlePayload(CustomPacketPayload payload) {
        }

        /** false = dieser NPC wird ausgeblendet. */
        default boolean npcVisible(dev.velvevo.npc.NpcEntity npc) {
            // The default keeps every NPC visible; an implementation returns false to hide only
            // the NPC it is given.
            return true;
        }

        /** true = dieses Item ist gesperrt. */
        default boolean itemBlocked(net.minecraft.world.item.ItemStack stack) {
            // The default blocks nothing; an implementation decides per stack.
            return false;
        }
    }

    /**
     * Migration Mod-ID-Wechsel: einmalig eine vorhandene config/jcore-Ordnerstruktur nach config/velvevo
     * übernehmen.
     */
    private static void migrateConfig() {
        // Both paths are resolved against the loader's config directory, so the old and new
        // folders are siblings, for example config/jcore and config/velvevo.
        Path config = FMLPaths.CONFIGDIR.get();
        Path old = config.resolve("jcore");
        Path now = config.resolve("velvevo");
        // Moves the folder only if config/jcore exists and config/velvevo does not yet exist. An
        // existing velvevo folder is never merged or overwritten. If the move fails, the error is
        // logged and startup goes on without the old files.
        if (java.nio.file.Files.isDirectory(old) && !java.nio.file.Files.exists(now)) {
            try {
                // No copy options are passed, so the whole folder and its contents are moved in a
                // single call rather than being copied file by file.
                java.nio.file.Files.move(old, now);
                LOGGER.info("Velvevo: config/jcore nach config/velvevo übernommen");
            } catch (IOException e) {
                // The exception is logged and not rethrown, so a failed move never stops the mod
                // from loading.
                LOGGER.error("Velvevo: Konnte config/jcore nicht übernehmen", e);
            }
        }
    }

    /** Replaces the datapack recipes just loaded with their overridden list (recipes.json). */
    private static void applyRecipeOverrides(net.minecraft.server.MinecraftServer server) {
        // Uses whatever the manager holds at call time as input, so it has to run after the
        // datapacks have filled the manager. The constructor calls it at server start and again
        // after each full data reload.
        var recipes = server.getRecipeManager();
        // The list returned by RecipeOverrides replaces the manager's whole recipe set, not just
        // the entries that changed.
        recipes.replaceRecipes(RecipeOverrides.onRecipesLoaded(recipes.getRecipes(), server.registryAccess()));
    }

    /**
     * NeoForge passes in the mod event bus. Every addListener on modBus below is for loading-phase
     * events, while NeoForge.EVENT_BUS carries the game and server events.
     */
    public Velvevo(IEventBus modBus) {
        // Keep this first in the constructor, so that any init call below that reads config/velvevo
        // already sees the moved files.
        migrateConfig();
        // Each deferred register hooks itself to the mod bus here. Its entries only become
        // available once the registry events fire, so this has to happen in the constructor,
        // before those events run.
        ModItems.ITEMS.register(modBus);
        ModComponents.COMPONENTS.register(modBus);
        ModMenus.MENUS.register(modBus);
        ModLoot.MODIFIERS.register(modBus);
        ModEntities.ENTITIES.register(modBus);
        ModBlocks.BLOCKS.register(modBus);
        ModBlocks.BLOCK_ENTITIES.register(modBus);

        // Energie- und Flüssigkeits-Ports bieten ihre Speicher per Capability an.
        modBus.addListener((net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent e) ->
                e.registerBlockEntity(net.neoforged.neoforge.capabilities
                                .Capabilities.EnergyStorage.BLOCK,
                        ModBlocks.ENERGY_PORT_BE.get(),
                        (be, side) -> be.storage(side)));
        // The ModBlocks get() calls sit inside the listener lambdas, so they run only when
        // RegisterCapabilitiesEvent fires, after registration has bound the holders. The side
        // argument is passed straight through, so the block entity decides per face what it
        // exposes.
        modBus.addListener((net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent e) ->
                e.registerBlockEntity(net.neoforged.neoforge.capabilities
                                .Capabilities.FluidHandler.BLOCK,
                        ModBlocks.FLUID_PORT_BE.get(),
                        (be, side) -> be.handler(side)));

        // Eigene Inhalte vor den Kompatibilitätsmodulen registrieren.
        CustomContent.init(modBus);
        // Feste Inhalte der Mod-Kompatibilität — nur was tatsächlich installiert ist.
        if (Compat.cobblemon()) CobblemonCompat.init();
        // CreateCompat and MekanismCompat receive the mod bus so they can add their own
        // registrations, while CobblemonCompat.init takes none. Each module is only called when
        // its Compat check passes.
        if (Compat.create()) CreateCompat.init(modBus);
        if (Compat.mekanism()) MekanismCompat.init(modBus);
        // Scanner initialisieren.
        ScanEngine.init(modBus);
        // Unlike the calls around it, ItemRules.init gets no bus.
        ItemRules.init();
        // Method references are registered by their parameter type, so addPackFinder receives
        // whichever mod-bus event its signature declares.
        modBus.addListener(CustomContent::addPackFinder);

        // A living entity type needs its attributes registered through this event before it can be
        // spawned. The NPC gets the default mob attributes plus a movement speed of 0.25.
        modBus.addListener((EntityAttributeCreationEvent e) ->
                e.put(ModEntities.NPC.get(),
                        net.minecraft.world.entity.Mob.createMobAttributes()
                                .add(net.minecraft.world.entity.ai.attributes.Attributes.MOVEMENT_SPEED, 0.25)
                                .build()));

        // A second pack finder, next to the one from CustomContent.
        modBus.addListener(LootRules::addPackFinder);

        // Declares every payload type; see registerPayloads.
        modBus.addListener(Velvevo::registerPayloads);
        // Quest-Buch und Ports in die passenden Vanilla-Creative-Tabs eintragen.
        modBus.addListener(Velvevo::buildCreativeTabs);

        // Beim Serverstart Einstellungen, Quests und Regeln laden.
        NeoForge.EVENT_BUS.addListener((ServerStartingEvent e) -> {
            // Runs in this order each time a server starts. Settings come first because
            // onPlayerLogin later reads ServerSettings.questBook. The recipe rewrite comes last
            // and acts on the recipes the datapacks loaded for this server.
            ServerSettings.load();
            QuestEngine.onServerStarting(e.getServer());
            BlockRules.load();
            DimensionRules.load();
            LootRules.load();
            IdRuleSet.loadAll();
            applyRecipeOverrides(e.getServer());
        });
        // Block-Regeln: Rechtsklick und Platzieren.
        NeoForge.EVENT_BUS.addListener(BlockRules::onRightClickBlock);
        // BlockRules and Territory each listen to right-click and place events; each listener
        // decides on its own whether to cancel.
        NeoForge.EVENT_BUS.addListener(BlockRules::onPlace);

        // Gebietsschutz
        NeoForge.EVENT_BUS.addListener(Territory::onBreak);
        // The Territory handlers cover breaking, placing, block and entity interaction, attacks
        // and explosions; each gets its own event type through the method reference.
        NeoForge.EVENT_BUS.addListener(Territory::onPlace);
        NeoForge.EVENT_BUS.addListener(Territory::onRightClickBlock);
        NeoForge.EVENT_BUS.addListener(Territory::onEntityInteract);
        NeoForge.EVENT_BUS.addListener(Territory::onEntityInteractSpecific);
        NeoForge.EVENT_BUS.addListener(Territory::onAttack);
        NeoForge.EVENT_BUS.addListener(Territory::onExplosion);
        // Runs once the server has fully started, after the worlds are loaded.
        NeoForge.EVENT_BUS.addListener((ServerStartedEvent e) -> Territory.reconcile(e.getServer()));
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedInEvent e) -> {
            if (e.getEntity() instanceof ServerPlayer sp) {
                // Marks the owner as online and passes the profile name. The logout listener
                // further down passes false and an empty name for the same UUID.
                Territory.onOwnerOnline(sp.server, sp.getUUID(), true,
                        sp.getGameProfile().getName());
            }
        });
        // Dimensionen
        NeoForge.EVENT_BUS.addListener(DimensionRules::onTravel);
        // Loot-Regeln
        NeoForge.EVENT_BUS.addListener(LootRules::onRightClickBlock);
        // LootRules hooks into right-clicks on blocks, entity interaction and block breaking.
        NeoForge.EVENT_BUS.addListener(LootRules::onEntityInteract);
        NeoForge.EVENT_BUS.addListener(LootRules::onBreak);
        // Welt-Regeln: Spawns, Verzauberungen, Amboss
        NeoForge.EVENT_BUS.addListener(WorldRules::onFinalizeSpawn);
        // WorldRules hooks into mob spawn finalising, enchantment level lookups and anvil updates.
        NeoForge.EVENT_BUS.addListener(WorldRules::onGetEnchantmentLevel);
        NeoForge.EVENT_BUS.addListener(WorldRules::onAnvil);
        // Villager-/Wanderhändler-Trades mit niedrigster Priorität anpassen.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, VillagerTrades::onVillagerTrades);
        // LOWEST priority runs after listeners at every higher priority, so these handlers see the
        // trade lists as other mods have already changed them.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, VillagerTrades::onWandererTrades);

        // Crafted and smelted results both go to QuestEngine.onCraft, so a quest that counts
        // crafting also counts smelting output. The instanceof check keeps only server-side
        // players, because these events also fire on the client.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.ItemCraftedEvent e) -> {
            if (e.getEntity() instanceof ServerPlayer sp)
                QuestEngine.onCraft(sp, e.getCrafting());
        });
        NeoForge.EVENT_BUS.addListener((PlayerEvent.ItemSmeltedEvent e) -> {
            if (e.getEntity() instanceof ServerPlayer sp)
                QuestEngine.onCraft(sp, e.getSmelting());
        });
        // Hörbare Weltgeräusche als Quest-Ereignis weiterreichen.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, (net.neoforged.neoforge.event
                .PlayLevelSoundEvent e) -> {
            // Only sounds played in a server level are passed on.
            if (!(e.getLevel() instanceof ServerLevel sl)) return;
            // LOWEST priority lets this listener see the final cancel state and volume after other
            // listeners have run. A cancelled or silenced sound, meaning a volume of 0 or less, is
            // skipped.
            if (e.isCanceled() || e.getNewVolume() <= 0) return;
            java.util.Optional<net.minecraft.resources.ResourceKey<net.minecraft.sounds.SoundEvent>>
                    key = e.getSound().unwrapKey();
            // A sound holder without a registry key has no id to match on, so it is ignored.
            if (key.isEmpty()) return;
            String id = key.get().location().toString();
            // A sound played at an entity reports that entity's position, and it passes the player
            // only when the entity is a ServerPlayer. A sound played at a position passes no
            // player. Any other event subtype is ignored.
            if (e instanceof net.neoforged.neoforge.event.PlayLevelSoundEvent.AtEntity ae) {
                QuestEngine.onWorldSound(sl, ae.getEntity().position(),
                        id, e.getNewVolume(),
                        ae.getEntity() instanceof ServerPlayer sp ? sp : null);
            } else if (e instanceof net.neoforged.neoforge.event
                    .PlayLevelSoundEvent.AtPosition ap) {
                QuestEngine.onWorldSound(sl, ap.getPosition(),
                        id, e.getNewVolume(), null);
            }
        });
        // Platzieren abgebrochen? Dann zählt das Platzieren nicht als Quest-Schritt.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST,
                (net.neoforged.neoforge.event.level.BlockEvent.EntityPlaceEvent e) -> {
            // Registered at LOWEST so that cancellations from the normal-priority place listeners,
            // such as BlockRules.onPlace and Territory.onPlace, are already known when this runs.
            if (e.getEntity() instanceof ServerPlayer sp && !e.isCanceled())
                QuestEngine.onPlace(sp, e.getPlacedBlock());
        });
        NeoForge.EVENT_BUS.addListener((BlockEvent.BreakEvent e) -> {
            // A cancelled break is not counted; the check sees cancellations made by listeners
            // that ran before this one.
            if (e.getPlayer() instanceof ServerPlayer sp && !e.isCanceled())
                QuestEngine.onMine(sp, e.getState());
        });
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent e) -> {
            // The engines keep static state, and this is cleared when the server stops, so a
            // server started again in the same process, such as reopening a singleplayer world,
            // starts fresh.
            QuestEngine.onServerStopped();
            EventEngine.onServerStopped();
            Territory.onServerStopped();
            EditModes.clear();
        });
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> {
            // Per-player state keyed by UUID is dropped on logout. These two calls run for any
            // player entity, while the territory update only runs for a ServerPlayer.
            EditModes.remove(e.getEntity().getUUID());
            ConfigNet.onLogout(e.getEntity().getUUID());
            if (e.getEntity() instanceof ServerPlayer sp) {
                Territory.onOwnerOnline(sp.server, sp.getUUID(), false, "");
            }
        });
        // Events, Quests und NPCs jeden Tick; Gebiete einmal pro Sekunde.
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post e) -> {
            // Post means the tick has already been processed. The order of calls is fixed: timed
            // events, then territory, quests, NPCs and NPC jobs.
            EventEngine.onServerTick(e.getServer());
            // The server runs at 20 ticks per second, so this is true on ticks 0, 20, 40 and so
            // on, which is once a second.
            if (e.getServer().getTickCount() % 20 == 0) {
                Territory.tick(e.getServer());
            }
            QuestEngine.onServerTick(e.getServer());
            NpcEngine.onServerTick(e.getServer());
            dev.velvevo.npc.NpcJobs.onServerTick(e.getServer());
        });
        // The build context is passed along so that command arguments can refer to registry
        // entries such as items and blocks.
        NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent e) ->
                VelvevoCommand.register(e.getDispatcher(), e.getBuildContext()));
        // Beim Login Quests, Inhalte und Einstellungen synchronisieren.
        NeoForge.EVENT_BUS.addListener(Velvevo::onPlayerLogin);

        // Nach jedem Datapack-Sync Rezept-Status, Regeln und Trades an die Spieler senden.
        NeoForge.EVENT_BUS.addListener((net.neoforged.neoforge.event.OnDatapackSyncEvent e) -> {
            // A data reload (no single joining player) brought the datapack recipes back: the
            // overrides are applied to them again, as at server start.
            if (e.getPlayer() == null) applyRecipeOverrides(net.neoforged.neoforge.server.ServerLifecycleHooks.getCurrentServer());
                // On a full reload getRelevantPlayers holds every online player, and on a join it
                // holds only the joining player. This means the per-player sync below also runs at
                // each login, while the recipe rewrite does not.
                e.getRelevantPlayers().forEach(p -> {
                    RecipeOverrides.syncStatus(p.server, p);
                    BlockRules.sync(p);
                    DimensionRules.sync(p);
                    LootRules.sync(p);
                    // Every rule set in IdRuleSet.ALL sends its own state to the player.
                    dev.velvevo.recipe.IdRuleSet.ALL.forEach(r -> r.sync(p));
                    dev.velvevo.recipe.VillagerTrades.sync(p);
                });
        });
        // Kills für Quests zählen.
        NeoForge.EVENT_BUS.addListener(Velvevo::onLivingDeath);
        // Erreichte Fortschritte sofort in die Quests übernehmen.
        NeoForge.EVENT_BUS.addListener(
                (AdvancementEvent.AdvancementEarnEvent e) -> {
                    // Earning an advancement makes the quests re-check that player's progress at
                    // once, rather than waiting for another event.
                    if (e.getEntity() instanceof ServerPlayer sp) QuestEngine.refresh(sp);
                });
    }

    private static void registerPayloads(RegisterPayloadHandlersEvent event) {
        // The registrar version is exchanged with the other side; both ends must report the same
        // version for these payloads to be accepted.
        PayloadRegistrar r = event.registrar("1");
        // The client-bound pattern, repeated for every client-bound payload below: enqueueWork
        // moves the handling off the network thread onto the client's main thread, and then
        // clientHooks decides what happens.
        r.playToClient(Payloads.SyncBook.TYPE, Payloads.SyncBook.CODEC,
                (p, c) -> c.enqueueWork(() -> clientHooks.handlePayload(p)));
        r.playToClient(Payloads.SyncProgress.TYPE, Payloads.SyncProgress.CODEC,
                (p, c) -> c.enqueueWork(() -> clientHooks.handlePayload(p)));
        r.playToClient(Payloads.QuestCompleted.TYPE, Payloads.QuestCompleted.CODEC,
                (p, c) -> c.enqueueWork(() -> clientHooks.handlePayload(p)));
        r.playToClient(Payloads.RecipeStatus.TYPE, Payloads.RecipeStatus.CODEC,
                (p, c) -> c.enqueueWork(() -> clientHooks.handlePayload(p)));
        r.playToClient(Payloads.OpenRecipeManager.TYPE, Payloads.OpenRecipeManager.CODEC,
                (p, c) -> c.enqueueWork(() -> clientHooks.handlePayload(p)));

        // Unlike the inline server handlers further down, these method references are not wrapped
        // in enqueueWork here; the ServerPayloadHandler method receives the payload and the
        // context directly.
        r.playToServer(Payloads.SubmitTask.TYPE, Payloads.SubmitTask.CODEC,
                ServerPayloadHandler::submitTask);
        r.playToServer(Payloads.ClaimRewards.TYPE, Payloads.ClaimRewards.CODEC,
                ServerPayloadHandler::claimRewards);
        r.playToServer(Payloads.EditQuest.TYPE, Payloads.EditQuest.CODEC,
                ServerPayloadHandler::editQuest);
        r.playToServer(Payloads.DeleteQuest.TYPE, Payloads.DeleteQuest.CODEC,
                ServerPayloadHandler::deleteQuest);
        r.playToServer(Payloads.EditChapter.TYPE, Payloads.EditChapter.CODEC,
                ServerPayloadHandler::editChapter);
        r.playToServer(Payloads.DeleteChapter.TYPE, Payloads.DeleteChapter.CODEC,
                ServerPayloadHandler::deleteChapter);
        r.playToServer(Payloads.RecipeEditorAction.TYPE, Payloads.RecipeEditorAction.CODEC,
                ServerPayloadHandler::recipeEditorAction);
        r.playToServer(Payloads.RecipeAdmin.TYPE, Payloads.RecipeAdmin.CODEC,
                ServerPayloadHandler::recipeAdmin);
        r.playToServer(Payloads.SetGhostSlot.TYPE, Payloads.SetGhostSlot.CODEC,
                ServerPayloadHandler::setGhostSlot);
        r.playToServer(Payloads.SetEditMode.TYPE, Payloads.SetEditMode.CODEC,
                ServerPayloadHandler::setEditMode);
        r.playToServer(Payloads.EditDecoration.TYPE, Payloads.EditDecoration.CODEC,
                ServerPayloadHandler::editDecoration);
        r.playToServer(Payloads.DeleteDecoration.TYPE, Payloads.DeleteDecoration.CODEC,
                ServerPayloadHandler::deleteDecoration);
        r.playToServer(Payloads.SetSlotTag.TYPE, Payloads.SetSlotTag.CODEC,
                ServerPayloadHandler::setSlotTag);
        r.playToServer(Payloads.EditorCommand.TYPE, Payloads.EditorCommand.CODEC,
                ServerPayloadHandler::editorCommand);
        r.playToServer(Payloads.SaveRecipeJson.TYPE, Payloads.SaveRecipeJson.CODEC,
                ServerPayloadHandler::saveRecipeJson);
        r.playToServer(Payloads.EditTimedStage.TYPE, Payloads.EditTimedStage.CODEC,
                ServerPayloadHandler::editTimedStage);
        r.playToServer(Payloads.TimeSettings.TYPE, Payloads.TimeSettings.CODEC,
                ServerPayloadHandler::timeSettings);
        r.playToClient(Payloads.TimeSync.TYPE, Payloads.TimeSync.CODEC,
                (p, c) -> c.enqueueWork(() -> clientHooks.handlePayload(p)));
        r.playToClient(Payloads.DimensionStatus.TYPE, Payloads.DimensionStatus.CODEC,
                (p, c) -> c.enqueueWork(() -> clientHooks.handlePayload(p)));
        r.playToClient(Payloads.OpenCrate.TYPE, Payloads.OpenCrate.CODEC,
                (p, c) -> c.enqueueWork(() -> clientHooks.handlePayload(p)));
        r.playToClient(Payloads.RecipeJsonResult.TYPE, Payloads.RecipeJsonResult.CODEC,
                (p, c) -> c.enqueueWork(() -> clientHooks.handlePayload(p)));
        // A request and response pair: the server answers ConfigRequest with the client-bound
        // ConfigResponse registered just below.
        r.playToServer(Payloads.ConfigRequest.TYPE, Payloads.ConfigRequest.CODEC,
                ServerPayloadHandler::configRequest);
        r.playToClient(Payloads.ConfigResponse.TYPE, Payloads.ConfigResponse.CODEC,
                (p, c) -> c.enqueueWork(() -> clientHooks.handlePayload(p)));
        // Inline server handlers first move to the server thread, and then act only when the
        // sender is a ServerPlayer.
        r.playToServer(Payloads.ShopBuy.TYPE, Payloads.ShopBuy.CODEC, (p, c) ->
                c.enqueueWork(() -> {
                    if (c.player() instanceof ServerPlayer sp)
                        dev.velvevo.quest.ShopEngine.buy(sp, p.offerId());
                }));
        r.playToServer(Payloads.ShopEdit.TYPE, Payloads.ShopEdit.CODEC,
                ServerPayloadHandler::editShop);
        r.playToServer(Payloads.ShopAdmin.TYPE, Payloads.ShopAdmin.CODEC,
                ServerPayloadHandler::shopAdmin);
        r.playToClient(Payloads.ShopInfo.TYPE, Payloads.ShopInfo.CODEC,
                (p, c) -> c.enqueueWork(() -> clientHooks.handlePayload(p)));
        r.playToServer(Payloads.EditTreasure.TYPE, Payloads.EditTreasure.CODEC,
                ServerPayloadHandler::editTreasure);
        r.playToServer(Payloads.DeleteTreasure.TYPE, Payloads.DeleteTreasure.CODEC,
                ServerPayloadHandler::deleteTreasure);
        r.playToServer(Payloads.LootAdmin.TYPE, Payloads.LootAdmin.CODEC,
                ServerPayloadHandler::lootAdmin);
        r.playToServer(Payloads.RuleAdmin.TYPE, Payloads.RuleAdmin.CODEC,
                ServerPayloadHandler::ruleAdmin);
        r.playToServer(Payloads.DefineStage.TYPE, Payloads.DefineStage.CODEC,
                ServerPayloadHandler::defineStage);
        r.playToClient(Payloads.OpenNpcDialog.TYPE, Payloads.OpenNpcDialog.CODEC,
                (p, c) -> c.enqueueWork(() -> clientHooks.handlePayload(p)));
        r.playToClient(Payloads.OpenQuest.TYPE, Payloads.OpenQuest.CODEC,
                (p, c) -> c.enqueueWork(() -> clientHooks.handlePayload(p)));
        // The payload carries the NPC's entity id, the dialog node and the chosen option, and all
        // three go to NpcEngine.choose.
        r.playToServer(Payloads.NpcChoose.TYPE, Payloads.NpcChoose.CODEC, (p, c) ->
                c.enqueueWork(() -> {
                    if (c.player() instanceof ServerPlayer sp)
                        dev.velvevo.npc.NpcEngine.choose(sp, p.entityId(), p.nodeId(), p.option());
                }));
        r.playToServer(Payloads.EditNpc.TYPE, Payloads.EditNpc.CODEC,
                ServerPayloadHandler::editNpc);
        r.playToServer(Payloads.NpcAdmin.TYPE, Payloads.NpcAdmin.CODEC,
                ServerPayloadHandler::npcAdmin);
        r.playToClient(Payloads.OpenEnergyPort.TYPE, Payloads.OpenEnergyPort.CODEC,
                (p, c) -> c.enqueueWork(() -> clientHooks.handlePayload(p)));
        // The whole payload is passed on, so EnergyPortNet reads whichever fields it needs.
        r.playToServer(Payloads.EnergyPortAction.TYPE, Payloads.EnergyPortAction.CODEC,
                (p, c) -> c.enqueueWork(() -> {
                    if (c.player() instanceof ServerPlayer sp)
                        EnergyPortNet.action(sp, p);
                }));
        r.playToClient(Payloads.ContentSync.TYPE, Payloads.ContentSync.CODEC,
                (p, c) -> c.enqueueWork(() -> clientHooks.handlePayload(p)));
        r.playToServer(Payloads.EditContent.TYPE, Payloads.EditContent.CODEC,
                ServerPayloadHandler::editContent);
        r.playToServer(Payloads.UploadTexture.TYPE, Payloads.UploadTexture.CODEC,
                ServerPayloadHandler::uploadTexture);
        r.playToClient(Payloads.OpenNpcJob.TYPE, Payloads.OpenNpcJob.CODEC,
                (p, c) -> c.enqueueWork(() -> clientHooks.handlePayload(p)));
        // The payload's entity id and action go to NpcJobs.
        r.playToServer(Payloads.NpcJobAction.TYPE, Payloads.NpcJobAction.CODEC, (p, c) ->
                c.enqueueWork(() -> {
                    if (c.player() instanceof ServerPlayer sp)
                        dev.velvevo.npc.NpcJobs.action(sp, p.entityId(), p.action());
                }));
        r.playToClient(Payloads.RuleStatus.TYPE, Payloads.RuleStatus.CODEC,
                (p, c) -> c.enqueueWork(() -> clientHooks.handlePayload(p)));
        r.playToServer(Payloads.TradeAdmin.TYPE, Payloads.TradeAdmin.CODEC,
                ServerPayloadHandler::tradeAdmin);
        r.playToClient(Payloads.TradeStatus.TYPE, Payloads.TradeStatus.CODEC,
                (p, c) -> c.enqueueWork(() -> clientHooks.handlePayload(p)));
        r.playToClient(Payloads.LootStatus.TYPE, Payloads.LootStatus.CODEC,
                (p, c) -> c.enqueueWork(() -> clientHooks.handlePayload(p)));
        r.playToClient(Payloads.LootTableData.TYPE, Payloads.LootTableData.CODEC,
                (p, c) -> c.enqueueWork(() -> clientHooks.handlePayload(p)));
        r.playToClient(Payloads.RecipeJsonData.TYPE, Payloads.RecipeJsonData.CODEC,
                (p, c) -> c.enqueueWork(() -> clientHooks.handlePayload(p)));
        r.playToClient(Payloads.EditorState.TYPE, Payloads.EditorState.CODEC,
                (p, c) -> c.enqueueWork(() -> clientHooks.handlePayload(p)));
        r.playToClient(Payloads.BlockStatus.TYPE, Payloads.BlockStatus.CODEC,
                (p, c) -> c.enqueueWork(() -> clientHooks.handlePayload(p)));
        r.playToClient(Payloads.RegistryLists.TYPE, Payloads.RegistryLists.CODEC,
                (p, c) -> c.enqueueWork(() -> clientHooks.handlePayload(p)));
        r.playToClient(Payloads.EditModeSync.TYPE, Payloads.EditModeSync.CODEC,
                (p, c) -> c.enqueueWork(() -> clientHooks.handlePayload(p)));
        r.playToClient(Payloads.SettingsSync.TYPE, Payloads.SettingsSync.CODEC,
                (p, c) -> c.enqueueWork(() -> clientHooks.handlePayload(p)));
        r.playToServer(Payloads.SetTheme.TYPE, Payloads.SetTheme.CODEC,
                ServerPayloadHandler::setTheme);
        r.playToClient(Payloads.EventStatus.TYPE, Payloads.EventStatus.CODEC,
                (p, c) -> c.enqueueWork(() -> clientHooks.handlePayload(p)));
        r.playToClient(Payloads.EventAnnounce.TYPE, Payloads.EventAnnounce.CODEC,
                (p, c) -> c.enqueueWork(() -> clientHooks.handlePayload(p)));
        r.playToServer(Payloads.EditEvent.TYPE, Payloads.EditEvent.CODEC,
                ServerPayloadHandler::editEvent);
        r.playToServer(Payloads.EventAdmin.TYPE, Payloads.EventAdmin.CODEC,
                ServerPayloadHandler::eventAdmin);
        r.playToClient(Payloads.TerritoryView.TYPE, Payloads.TerritoryView.CODEC,
                (p, c) -> c.enqueueWork(() -> clientHooks.handlePayload(p)));
        r.playToClient(Payloads.TerritoryProfile.TYPE, Payloads.TerritoryProfile.CODEC,
                (p, c) -> c.enqueueWork(() -> clientHooks.handlePayload(p)));
        r.playToClient(Payloads.TerritoryLog.TYPE, Payloads.TerritoryLog.CODEC,
                (p, c) -> c.enqueueWork(() -> clientHooks.handlePayload(p)));
        r.playToClient(Payloads.TerritoryConfigSync.TYPE, Payloads.TerritoryConfigSync.CODEC,
                (p, c) -> c.enqueueWork(() -> clientHooks.handlePayload(p)));
        // Aktion 5 = Profil, 6 = Log, 0 = nur Ansicht; sonst Aktion ausführen und Ansicht senden.
        r.playToServer(Payloads.TerritoryAction.TYPE, Payloads.TerritoryAction.CODEC, (p, c) ->
                c.enqueueWork(() -> {
                    // Payloads without a ServerPlayer sender are dropped.
                    if (!(c.player() instanceof ServerPlayer sp)) return;
                    // PROFILE and LOG each send their own data and return, so no view follows
                    // them.
                    if (p.action() == Payloads.TerritoryAction.PROFILE) {
                        Territory.sendProfile(sp, p.owner());
                        return;
                    }
                    if (p.action() == Payloads.TerritoryAction.LOG) {
                        Territory.sendLog(sp, p.owner());
                        return;
                    }
                    // Any other action except VIEW is carried out first. For example, VIEW alone
                    // only resends the view, while a claim-type action runs act and then resends
                    // the view.
                    if (p.action() != Payloads.TerritoryAction.VIEW) {
                        Component msg = Territory.act(sp, p.action(), p.chunks(), p.owner());
                        // The true flag shows the message in the action bar above the hotbar
                        // rather than in chat. A null result shows nothing.
                        if (msg != null) sp.displayClientMessage(msg, true);
                    }
                    // The view is sent after every non-PROFILE, non-LOG action, so the client
                    // always gets the map as it stands after any change.
                    Territory.sendView(sp, p.owner(), p.radius(), p.center());
                }));
        r.playToServer(Payloads.TerritoryEdit.TYPE, Payloads.TerritoryEdit.CODEC, (p, c) ->
                c.enqueueWork(() -> {
                    if (c.player() instanceof ServerPlayer sp)
                        Territory.edit(sp, p);
                }));
        r.playToServer(Payloads.AdminRequest.TYPE, Payloads.AdminRequest.CODEC,
                ServerPayloadHandler::adminRequest);
        r.playToServer(Payloads.ScanRequest.TYPE, Payloads.ScanRequest.CODEC, (p, c) ->
                c.enqueueWork(() -> {
                    // ScanEngine receives the full request together with the player.
                    if (c.player() instanceof ServerPlayer sp)
                        ScanEngine.handle(sp, p);
                }));
        r.playToClient(Payloads.ScanResult.TYPE, Payloads.ScanResult.CODEC,
                (p, c) -> c.enqueueWork(() -> clientHooks.handlePayload(p)));
        r.playToClient(Payloads.ResourcePortData.TYPE, Payloads.ResourcePortData.CODEC,
                (p, c) -> c.enqueueWork(() -> clientHooks.handlePayload(p)));
        r.playToServer(Payloads.ResourcePortAction.TYPE, Payloads.ResourcePortAction.CODEC,
                (p, c) -> c.enqueueWork(() -> {
                    // PortNet receives the whole action payload.
                    if (c.player() instanceof ServerPlayer sp) PortNet.action(sp, p);
                }));
        r.playToClient(Payloads.StressPortData.TYPE, Payloads.StressPortData.CODEC,
                (p, c) -> c.enqueueWork(() -> clientHooks.handlePayload(p)));
        r.playToServer(Payloads.StressPortAction.TYPE, Payloads.StressPortAction.CODEC,
                (p, c) -> c.enqueueWork(() -> {
                    // The payload is registered even when Create is absent, so a client can still
                    // send it; the second Compat check keeps StressPortNet from running in that
                    // case.
                    if (c.player() instanceof ServerPlayer sp && Compat.create())
                        StressPortNet.action(sp, p);
                }));
        r.playToClient(Payloads.AdminData.TYPE, Payloads.AdminData.CODEC,
                (p, c) -> c.enqueueWork(() -> clientHooks.handlePayload(p)));
        r.playToServer(Payloads.TerritoryAdmin.TYPE, Payloads.TerritoryAdmin.CODEC,
                (p, c) -> c.enqueueWork(() -> {
                    // Only the payload's JSON text is passed on, and Territory.admin handles it.
                    if (c.player() instanceof ServerPlayer sp) Territory.admin(sp, p.json());
                }));
    }

    /**
     * Trägt das Quest-Buch in den Werkzeug-Tab und die Ports in die Redstone- und
     * Funktionsblock-Tabs ein.
     */
    private static void buildCreativeTabs(BuildCreativeModeTabContentsEvent event) {
        // The event fires once per creative tab, and tab keys are ResourceKey constants compared
        // by identity.
        if (event.getTabKey() == net.minecraft.world.item.CreativeModeTabs.TOOLS_AND_UTILITIES) {
            event.accept(ModItems.QUEST_BOOK.get());
        }
        // Both ports are added to two tabs, so each one shows up in the Redstone tab and in the
        // Functional Blocks tab.
        if (event.getTabKey() == net.minecraft.world.item.CreativeModeTabs.REDSTONE_BLOCKS
                || event.getTabKey() == net.minecraft.world.item.CreativeModeTabs.FUNCTIONAL_BLOCKS) {
            event.accept(ModItems.ENERGY_PORT.get());
            event.accept(ModItems.FLUID_PORT.get());
        }
    }

    /** Synchronisiert beim Login und gibt neuen Spielern einmalig ein Quest-Buch. */
    private static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Only server-side player logins are handled.
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // Quest state is set up first, followed by the custom content packet, the settings and the
        // event state; the quest book check comes last.
        QuestEngine.onPlayerJoin(player);
        PacketDistributor.sendToPlayer(player, CustomContent.syncPacket(false));
        ServerSettings.sync(player);
        dev.velvevo.event.EventEngine.sync(player);
        net.minecraft.nbt.CompoundTag root = player.getPersistentData();
        // The flag lives in the part kept across respawn; a flag at the top level still counts.
        net.minecraft.nbt.CompoundTag data = root.getCompound(Player.PERSISTED_NBT_TAG);
        // Neither flag set means a new player. The old jcore flag is still read, so players who
        // got the book under the old ID get no second copy. Only the velvevo flag is ever written.
        boolean book = ServerSettings.questBook
                && !(data.getBoolean("velvevo_book_given")
                || root.getBoolean("velvevo_book_given")
                || root.getBoolean("jcore_book_given"));
        // For example, if questBook is true and none of the three flags is set, the book is given
        // and the flag is written. If questBook is false, nothing is written, so turning the
        // setting on later still gives the book at that player's next login.
        if (book) {
            data.putBoolean("velvevo_book_given", true);
            // getCompound returns a new, detached tag when the key is missing, so the tag has to
            // be put back into root for the flag to be stored.
            root.put(Player.PERSISTED_NBT_TAG, data);
            player.getInventory().add(new ItemStack(ModItems.QUEST_BOOK.get()));
        }
    }

    /** Meldet Kills eines Spielers an die Quests. */
    private static void onLivingDeath(net.neoforged.neoforge.event.entity.living.LivingDeathEvent event) {
        // getEntity on the damage source is the entity responsible for the damage, such as the
        // shooter of an arrow, so ranged kills by a player also count.
        if (event.getSource().getEntity() instanceof ServerPlayer player) {
            QuestEngine.onKill(player, event.getEntity());
        }
    }
}
